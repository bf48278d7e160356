/*
 * Callback with one int, which adapters fill with a row position or a selection count.
 */
package cn.sylatec.medicinehelper.common.takeimage

interface OnSelectionChangedListener {
    fun onSelectionChanged(position: Int)
}
