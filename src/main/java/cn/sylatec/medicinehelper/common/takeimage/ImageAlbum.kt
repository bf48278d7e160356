/*
 * Holds one image folder: its folder key, its shown title and its images.
 */
package cn.sylatec.medicinehelper.common.takeimage

class ImageAlbum {
    var folderName:String = ""
    var displayName: String = ""
    var images: MutableList<PhotoItem> = mutableListOf()
}
