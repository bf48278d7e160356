/*
 * Holds a category list response; hasData needs a first category with at least one child.
 */
package cn.sylatec.medicinehelper.common.model.exdbdownloadinfo

class DrugCategoryDownloadInfo {
    var newEncryptSecret: String = ""
    var latestVersion: String = ""
    var category: List<DrugCategory> = arrayListOf()

    fun hasData() = category.isNotEmpty() && category[0].children.isNotEmpty()
}
