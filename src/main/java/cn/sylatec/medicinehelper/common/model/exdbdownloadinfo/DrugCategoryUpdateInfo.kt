/*
 * Lists the update packages for one category id; an empty list means no update.
 */
package cn.sylatec.medicinehelper.common.model.exdbdownloadinfo

class DrugCategoryUpdateInfo {
    var cateId: Int = 0
    var pkgList: List<UpdateInfo> = arrayListOf()

    fun hasUpdatePackage() = pkgList.isNotEmpty()
}
