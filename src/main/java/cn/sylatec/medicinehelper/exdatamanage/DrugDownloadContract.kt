/*
 * Declares what the drug category download presenter needs from its screen: it reads the category
 * list, a progress Handler and per-category progress, and pushes loading, empty, list and
 * download-started states back.
 */
package cn.sylatec.medicinehelper.exdatamanage

import android.os.Handler
import cn.sylatec.medicinehelper.common.base.mvp.MvpView
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DrugCategory

interface DrugDownloadContract {

    interface DrugDownloadView : MvpView {
        val progressHandler: Handler

        val downloadCount: Int

        val categories: List<DrugCategory>

        fun getProgress(categoryId: Int): Int

        fun updateCategory(category: DrugCategory)

        fun showCategories(categories: List<DrugCategory>)

        fun showDownloadsStarted()

        fun showLoading()

        fun showEmpty()
    }
}
