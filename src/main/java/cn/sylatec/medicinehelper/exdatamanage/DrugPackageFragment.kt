/*
 * Shows drug category packages as a list of parent header rows and category rows, and lets the
 * user start, pause, update, cancel or delete each package. Dialog choices and the update-all
 * button go to ExdbDownloadPresenter, while download messages come back through a Handler that
 * changes row status and progress. Each parent header's totalSize is kept in step as category rows
 * are added or removed. New category rows are inserted before the last row, so that final row
 * stays at the end. The update-all button is enabled only while some category row is NEED_UPDATE
 * or PAUSE.
 */
package cn.sylatec.medicinehelper.exdatamanage

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View
import cn.sylatec.medicinehelper.R
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DownloadStatus
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DrugCategory
import cn.sylatec.medicinehelper.common.util.DialogUtils
import cn.sylatec.medicinehelper.common.util.ToastUtil
import com.afollestad.materialdialogs.MaterialDialog
import java.lang.ref.WeakReference

class DrugPackageFragment : BaseDownloadFragment<ExdbDownloadPresenter<DrugDownloadContract.DrugDownloadView>>() {

    /**
     * Needs the arguments built by newInstance, since the list is read from the same "cats_" key.
     * The presenter is attached here, before any click or handler message can use it. The
     * update-all button is shown but starts disabled.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        categoryList.addAll(arguments?.get("cats_") as ArrayList<DrugCategory>)
        presenter = ExdbDownloadPresenter()
        presenter.attachView(activity!!, this@DrugPackageFragment)
        updateAllView.visibility = View.VISIBLE
        setUpdateAllEnabled(false)
    }

    /**
     * Enabling tints the text and attaches the handler that starts every download and logs the
     * click; disabling greys the text and detaches the handler.
     */
    private fun setUpdateAllEnabled(isEnabled: Boolean) {
        if (isEnabled) {
            updateAllView.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            updateAllView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    startDownloadAll()
                    trackEvent("click_package_download_update_all", "", null)
                }
            })
        } else {
            updateAllView.setTextColor(ContextCompat.getColor(mContext, R.color.color_cccccc))
            updateAllView.setOnClickListener(null)
        }
    }

    /**
     * doDownload and markDownloading both let the base class handle the row first, then ask the
     * presenter to download the category.
     */
    override fun doDownload(info: DrugCategory, pos: Int) {
        super.doDownload(info, pos)
        presenter.downloadCategory(info)
    }

    override fun markDownloading(info: DrugCategory, pos: Int) {
        super.markDownloading(info, pos)
        presenter.downloadCategory(info)
    }

    override fun onCategoryPaused(info: DrugCategory) {
        presenter.pauseCategory(info)
    }

    /**
     * Asks the presenter to delete the category with a no-op completion action. Callers have
     * already set the row back to NEED_UPDATE, so the row stays listed.
     */
    override fun onCategoryDownloaded(info: DrugCategory) {
        presenter.deleteCategory(info, CancelNoOpAction)
    }

    /**
     * Asks the presenter to remove the category from the database by cateId. removeCategory calls
     * this last, after the row has left the list.
     */
    override fun onCategoryCancelled(info: DrugCategory) {
        presenter.removeCategoryFromDb(info.cateId, DeleteNoOpAction)
    }

    override fun onDownloadAll() {
        super.onDownloadAll()
        presenter.startDownloads()
    }

    override fun showDownloadsStarted() {
        super.showDownloadsStarted()
        updateUpdateAllButton()
    }

    /**
     * Only category rows react to a click. DOWNLOADING, PAUSE and NEED_UPDATE fill both labels and
     * open a two-entry dialog. FINISH and WAITING fill only actionLabel and open a one-entry
     * dialog. Any other status opens nothing.
     */
    override fun onCategoryClick(info: DrugCategory, pos: Int) {
        var extraLabel = ""
        var actionLabel = ""
        if (info.itemType == DrugCategory.TYPE_CHILD) {
            when (info.updateStatus) {
                DownloadStatus.DOWNLOADING -> {
                    extraLabel = "暂停下载"
                    actionLabel = "取消下载"
                }
                DownloadStatus.FINISH -> {
                    actionLabel = "删除"
                }
                DownloadStatus.PAUSE -> {
                    extraLabel = "开始下载"
                    actionLabel = "取消下载"
                }
                DownloadStatus.NEED_UPDATE -> {
                    extraLabel = "更新"
                    actionLabel = "删除"
                }
                DownloadStatus.WAITING -> {
                    actionLabel = "取消下载"
                }
                else -> {
                }
            }

            if (!TextUtils.isEmpty(extraLabel) && !TextUtils.isEmpty(actionLabel)) {
                DialogUtils.showListDialog(mContext, object : MaterialDialog.ListCallback {
                    override fun onSelection(dialog: MaterialDialog?, itemView: View?, position: Int, text: CharSequence?) {
                        when (position) {
                            // First entry: a downloading row is paused in the adapter and through
                            // the presenter. A paused or NEED_UPDATE row is started again.
                            0 -> {
                                when (info.updateStatus) {
                                    DownloadStatus.DOWNLOADING -> {
                                        adapter.updateItemStatus(pos, DownloadStatus.PAUSE)
                                        onCategoryPaused(info)
                                    }
                                    else -> {
                                        startDownload(info, pos)
                                        trackEvent("click_package_download_popup_update", info.cateName, info.recommend)
                                    }
                                }
                            }
                            else -> {
                                // Second entry: a NEED_UPDATE row is removed from the list and the
                                // database. A downloading or paused row drops back to NEED_UPDATE
                                // and is deleted through onCategoryDownloaded, but stays listed.
                                when (info.updateStatus) {
                                    DownloadStatus.NEED_UPDATE -> {
                                        removeCategory(pos, info)
                                    }
                                    else -> {
                                        adapter.updateItemStatus(pos, DownloadStatus.NEED_UPDATE)
                                        onCategoryDownloaded(info)

                                    }
                                }
                                trackEvent("click_package_download_popup_delete", info.cateName, info.recommend)

                            }
                        }

                        // Any choice can change which rows are NEED_UPDATE or PAUSE, so the
                        // update-all button is rechecked.
                        updateUpdateAllButton()
                    }
                }, extraLabel, actionLabel)
            } else if (!TextUtils.isEmpty(actionLabel)) {
                DialogUtils.showListDialog(mContext, object : MaterialDialog.ListCallback {
                    override fun onSelection(dialog: MaterialDialog?, itemView: View?, position: Int, text: CharSequence?) {
                        // In the single-entry dialog, WAITING is set back to NEED_UPDATE and its files
                        // deleted; FINISH drops the row from the list and the database.
                        when (info.updateStatus) {
                            DownloadStatus.WAITING -> {
                                adapter.updateItemStatus(pos, DownloadStatus.NEED_UPDATE)
                                onCategoryDownloaded(info)
                                trackEvent("click_package_download_popup_delete", info.cateName, info.recommend)
                            }
                            DownloadStatus.FINISH -> {
                                removeCategory(pos, info)
                                trackEvent("click_package_download_popup_delete", info.cateName, info.recommend)
                            }
                            else -> {
                            }
                        }
                        updateUpdateAllButton()
                    }
                }, actionLabel)
            }
        }
    }

    /**
     * Scans rows in order, remembering the latest parent header and the row whose cateId matches.
     * At the first index where both have positive cateIds, it removes the target, subtracts the
     * target's totalSize from that header and redraws the header. If no row matches, nothing
     * changes.
     */
    fun removeCategoryByCateId(cateId: Int) {
        var header = DrugCategory()
        var target = DrugCategory()
        var targetPos = 0
        var headerPos = 0
        for (i in adapter.data.indices) {
            val temp = adapter.data[i]
            if (temp.itemType == DrugCategory.TYPE_PARENT) {
                headerPos = i
                header = temp
            }
            if (temp.cateId == cateId) {
                targetPos = i
                target = temp
            }
            if (header.cateId > 0 && target.cateId > 0) {
                val size = adapter.data.size
                // If the target is the second-to-last row, the row above it is also redrawn,
                // because it will then sit just before the final row. For example, with size 5 and
                // target 3, row 2 is redrawn.
                if (size > 2 && targetPos == size - 2) {
                    adapter.notifyItemChanged(size - 3)
                }
                val category = adapter.data.removeAt(targetPos)
                adapter.notifyItemRemoved(targetPos)
                adjustFootPadding()
                header.totalSize -= category.totalSize
                adapter.notifyItemChanged(headerPos)
                // Once no category row is left, the empty view is shown and update-all is
                // disabled.
                if (!hasCategoryRow) {
                    showEmpty()
                    setUpdateAllEnabled(false)
                }
                return
            }
        }
    }

    /**
     * Subtracts the size from the first parent header in the list. The listener is told the cateId
     * before the database removal in onCategoryCancelled, which runs last.
     */
    private fun removeCategory(pos: Int, info: DrugCategory) {
        val size = adapter.data.size
        if (pos == size - 2 && size > 2) {
            adapter.notifyItemChanged(size - 3)
        }
        val category = adapter.data.removeAt(pos)
        adapter.notifyItemRemoved(pos)
        adjustFootPadding()
        for (i in 0..adapter.data.size - 1) {
            val temp = adapter.data[i]
            if (temp.itemType == DrugCategory.TYPE_PARENT) {
                temp.totalSize -= category.totalSize
                adapter.notifyItemChanged(i)
                break
            }
        }
        getListener()?.onItemChanged(info.cateId)
        if (!hasCategoryRow) {
            showEmpty()
            setUpdateAllEnabled(false)
        }
        onCategoryCancelled(info)
    }

    // true while the list still holds at least one category row (item type 10)
    private val hasCategoryRow: Boolean
        get() {
            val rows = adapter.data
            for (temp in rows) {
                if (temp.itemType == DrugCategory.TYPE_CHILD) {
                    return true
                }
            }
            return false
        }

    override fun onDataChanged() {
        super.onDataChanged()
        updateUpdateAllButton()
    }

    /**
     * Enabled as soon as one category row is NEED_UPDATE or PAUSE. An empty list, or rows that are
     * only WAITING, DOWNLOADING or FINISH, leave it disabled.
     */
    private fun updateUpdateAllButton() {
        if (adapter.data.isEmpty()) {
            setUpdateAllEnabled(false)
        } else {
            val rows = adapter.data
            for (temp in rows) {
                if (temp.itemType == DrugCategory.TYPE_CHILD &&
                        (temp.updateStatus == DownloadStatus.NEED_UPDATE ||
                                temp.updateStatus == DownloadStatus.PAUSE)) {
                    setUpdateAllEnabled(true)
                    return
                }
            }
            setUpdateAllEnabled(false)

        }
    }

    /**
     * The first delivery fills the empty adapter and later ones replace the whole list. The button
     * and footer padding are then recomputed.
     */
    override fun showCategories(categoryInfo: List<DrugCategory>) {
        super.showCategories(categoryInfo)
        if (adapter.data.isEmpty()) {
            adapter.addData(categoryInfo)
        } else {
            adapter.replaceData(categoryInfo)
        }
        updateUpdateAllButton()
        adjustFootPadding()
    }

    /**
     * Counts every adapter row, headers included.
     */
    override val downloadCount: Int
        get() = adapter.data.size

    /**
     * A category row first adds its totalSize to the first parent header. It is then inserted just
     * before the final row, and the old second-to-last row is redrawn. For example, size 4 redraws
     * row 2 and inserts at 3. A TYPE_PARENT_DOWNLOADABLE header goes to the top, and other types
     * are not added.
     */
    override fun updateCategory(category: DrugCategory) {
        super.updateCategory(category)
        val size = adapter.data.size
        if (category.itemType == DrugCategory.TYPE_CHILD) {
            for (i in 0..adapter.data.size - 1) {
                val temp = adapter.data[i]
                if (temp.itemType == DrugCategory.TYPE_PARENT) {
                    temp.totalSize += category.totalSize
                    adapter.notifyItemChanged(i)
                    break
                }
            }
            adapter.notifyItemChanged(size - 2)
            adapter.addData(adapter.data.size - 1, category)
        } else if (category.itemType == DrugCategory.TYPE_PARENT_DOWNLOADABLE) {
            adapter.addData(0, category)
        }
        adjustFootPadding()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The handler is installed in onCreate, ahead of onViewCreated.
        downloadHandler = UpdateHandler(this)
    }

    /**
     * Passes every PAUSE row, of any item type, to setCategoryStates. Nothing is sent if no row is
     * paused.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val updates = ArrayList<DrugCategory>()
        val categories = adapter.data
        for (info in categories) {
            if (info.updateStatus == DownloadStatus.PAUSE) {
                updates.add(info)
            }
        }

        if (!updates.isEmpty()) {
            presenter.setCategoryStates(updates)
        }
    }

    override val mode: Int
        get() = 0

    /**
     * Runs on the Looper of the thread that builds it and keeps only a weak reference, so a
     * pending message does not hold the fragment. Once the fragment is collected, messages are
     * ignored. The cateId comes in arg2, and for 102 an Int progress comes in obj.
     */
    private class UpdateHandler(fragment: DrugPackageFragment) : Handler() {
        private val fragmentRef: WeakReference<DrugPackageFragment> = WeakReference(fragment)
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (fragmentRef.get() == null) {
                return
            }

            val fragment = fragmentRef.get()!!
            val cateId = msg?.arg2
            val data = msg?.obj
            when (msg?.what) {
                // 104 marks the row FINISH and rechecks the button. 105 and 106 reset the row to
                // NEED_UPDATE: 105 with an error toast, 106 after a storage warning. A cateId with
                // no row is skipped.
                104 -> {
                    val position = fragment.findPositionByCateId(cateId!!)
                    if (position >= 0) {
                        fragment.adapter.updateItemStatus(position, DownloadStatus.FINISH)
                    }
                    fragment.updateUpdateAllButton()
                }
                105 -> {
                    val position = fragment.findPositionByCateId(cateId!!)
                    if (position >= 0) {
                        fragment.adapter.updateItemStatus(position, DownloadStatus.NEED_UPDATE)
                    }
                    ToastUtil.showToast(fragment.mContext, "出错啦，请稍后重试")
                }
                102 -> {
                    // Progress is stored in progressMap even when no row has the cateId, then
                    // copied into the row and its view.
                    fragment.progressMap.put(cateId!!, data as Int)
                    val position = fragment.findPositionByCateId(cateId)
                    if (position >= 0) {
                        fragment.adapter.data[position].progress = data
                        fragment.adapter.updateProgress(position, data)
                    }
                }
                106 -> {
                    fragment.showStorageWarning()
                    val position = fragment.findPositionByCateId(cateId!!)
                    if (position >= 0) {
                        fragment.adapter.updateItemStatus(position, DownloadStatus.NEED_UPDATE)
                    }
                }
                // Asks the presenter to refresh that category.
                4 -> {
                    fragment.presenter.refreshCategory(cateId!!)
                }
            }
        }
    }

    companion object {
        /**
         * Stores the categories under "cats_", the key that onViewCreated reads back.
         */
        fun newInstance(categories: ArrayList<DrugCategory>): DrugPackageFragment {
            val fragment = DrugPackageFragment()
            val bundle = Bundle()
            bundle.putParcelableArrayList("cats_", categories)
            fragment.arguments = bundle
            return fragment
        }
    }
}
