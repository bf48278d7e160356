/*
 * A mutable record for one image whose natural order follows its selection index.
 */
package cn.sylatec.medicinehelper.common.takeimage

class PhotoItem : Comparable<PhotoItem> {
    var path = ""
    var name = ""
    var selectionIndex: Int = 0
    var imageCount = 0
    var dateModified: Long = 0L

    // Items are ordered by their selection index
    override fun compareTo(other: PhotoItem): Int {
        // Items with equal indices, such as unselected ones at 0, compare as equal.
        return selectionIndex.compareTo(other.selectionIndex)
    }
}
