/*
 * Shows a list of drug data categories that can be downloaded or updated for offline use, and
 * drives each row's download state from taps on the row views. A tap on a row's status control
 * reaches handleStatusChange, which passes through startDownload's Wi-Fi check (with a confirm
 * dialog on other networks) to doDownload, which resets and re-marks the row through the adapter.
 * The top all-update row instead leads to startDownloadAll and the onDownloadAll hook. The adapter
 * and this fragment share layoutManager and progressMap, and mode decides whether a category's
 * status or its updateStatus is read and written. Subclasses supply mode and onCategoryClick, and
 * must assign downloadHandler before progressHandler is read or the view is destroyed, because it
 * is lateinit.
 */
package cn.sylatec.medicinehelper.exdatamanage

import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.sylatec.medicinehelper.R
import cn.sylatec.medicinehelper.common.base.mvp.BaseFragment
import cn.sylatec.medicinehelper.common.base.mvp.BasePresenter
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DownloadStatus
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DrugCategory
import cn.sylatec.medicinehelper.common.statelayout.StatusController
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils
import cn.sylatec.medicinehelper.common.util.DensityUtil
import cn.sylatec.medicinehelper.common.util.DialogUtils
import cn.sylatec.medicinehelper.common.util.NetworkUtils
import cn.sylatec.medicinehelper.exdatamanage.widget.ExDrugCategoryView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import java.util.ArrayList
import java.util.HashMap

abstract class BaseDownloadFragment<P : BasePresenter<DrugDownloadContract.DrugDownloadView>> : BaseFragment<P>(), DrugDownloadContract.DrugDownloadView {

    protected lateinit var updateAllView: TextView
    private var overlay: StatusController? = null
    protected lateinit var downloadHandler: Handler
    private var listener: StatusListener? = null
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Progress per category id for rows bound while paused; SparseIntArray.get yields 0 for an id
     * never stored.
     */
    val progressMap = SparseIntArray()
    protected val categoryList = ArrayList<DrugCategory>()
    /**
     * Built with its own empty list, separate from categoryList; as an inner class it uses this
     * fragment's layoutManager, so its view-updating methods need onViewCreated to have run first.
     */
    val adapter = DrugCategoryAdapter(ArrayList<DrugCategory>())

    /**
     * Compared with MODE_FULL_DOWNLOAD in most checks, where any other value takes the update
     * path.
     */
    abstract val mode: Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_ex_db_download, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        overlay = StatusController.wrap(view!!.findViewById<View>(R.id.downloadContent) as ConstraintLayout,
                object : StatusProvider() {

                    override fun getEmptyText(): String {
                        return getString(R.string.str_download_for_offline)
                    }
                })
        updateAllView = view!!.findViewById<View>(R.id.updateAll) as TextView
        // Set before binding so the first convert pass already uses the subclass's mode.
        adapter.mode = mode
        adapter.bindToRecyclerView(view!!.findViewById<View>(R.id.recyclerView) as RecyclerView)
        // Kept in a field because updateProgress, updateItemStatus and adjustFootPadding find
        // visible rows through it.
        layoutManager = LinearLayoutManager(mContext)
        (view!!.findViewById<View>(R.id.recyclerView) as RecyclerView).layoutManager = layoutManager
        (view!!.findViewById<View>(R.id.recyclerView) as RecyclerView).adapter = adapter
        adapter.onItemClickListener = object : BaseQuickAdapter.OnItemClickListener {

            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                val category = adapter.getItem(position) as DrugCategory

                onCategoryClick(category, position)
            }
        }
    }

    /**
     * A null network type counts as not Wi-Fi.
     */
    private fun isWifiConnected(): Boolean {
        val networkType = NetworkUtils.getNetworkType(mContext)
        return networkType != null && networkType == NetworkUtils.NetworkType.NETWORK_WIFI
    }

    /**
     * On a non-Wi-Fi network nothing starts until the dialog's continue button is pressed; cancel
     * only records an analytics event.
     */
    protected open fun startDownload(info: DrugCategory, position: Int) {
        // 需要检测网络
        if (!isWifiConnected()) {
            showNoWifiDialog(object : DialogUtils.DialogCallback {

                override fun onPositive() {
                    doDownload(info, position)
                    AnalyticsUtils.trackEvent(mContext, EVENT_LABEL, "click_page_download_nowifi_continue")
                }

                override fun onNegative() {
                    AnalyticsUtils.trackEvent(mContext, EVENT_LABEL, "click_page_download_nowifi_cancel")
                }
            })
        } else {
            doDownload(info, position)
        }
    }

    /**
     * Same Wi-Fi gate as startDownload, but the outcome only marks the row as downloading, with no
     * progress reset and no analytics.
     */
    protected open fun startUpdate(info: DrugCategory, position: Int) {
        if (!isWifiConnected()) {
            showNoWifiDialog(object : DialogUtils.DialogCallback {

                override fun onPositive() {
                    markDownloading(info, position)
                }

                override fun onNegative() {

                }
            })
        } else {
            markDownloading(info, position)
        }
    }

    protected open fun startDownloadAll() {
        if (!isWifiConnected()) {
            showNoWifiDialog(object : DialogUtils.DialogCallback {
                override fun onPositive() {
                    onDownloadAll()
                }

                override fun onNegative() {

                }
            })
        } else {
            onDownloadAll()
        }
    }


    /**
     * Progress is reset to 0 only for a row that starts fresh (DEFAULT in full mode, NEED_UPDATE
     * in update mode), so a resumed paused row keeps its progress. The reset runs before the
     * status change, while the item still holds its old status, because updateProgress skips rows
     * still marked PAUSE.
     */
    protected open fun doDownload(info: DrugCategory, position: Int) {
        // 全部更新进度界面中，处理数据更新进度
        if (adapter.mode == MODE_FULL_DOWNLOAD) {
            if (info.status == DownloadStatus.DEFAULT) {
                adapter.updateProgress(position, 0)
            }
        } else {
            if (info.updateStatus == DownloadStatus.NEED_UPDATE) {
                adapter.updateProgress(position, 0)
            }
        }
        adapter.updateItemStatus(position, DownloadStatus.DOWNLOADING)
    }

    protected open fun markDownloading(info: DrugCategory, position: Int) {
        adapter.updateItemStatus(position, DownloadStatus.DOWNLOADING)
    }

    private fun showNoWifiDialog(callback: DialogUtils.DialogCallback) {
        DialogUtils.showConfirmDialog(mContext, "当前非Wi-Fi网络，下载离线数据将产生流量费用，是否继续？",
                getString(R.string.str_continue), getString(R.string.cancel), callback)
    }

    /**
     * The only button's callback is EmptyDialogCallback, so pressing it triggers no further
     * action.
     */
    fun showStorageWarning() {
        DialogUtils.showAccentDialog(mContext, "提示", "你的存储空间不足，请清理后再进行下载",
                getString(R.string.str_get_it), EmptyDialogCallback)
    }

    /**
     * This class only stores the listener; it never calls it itself.
     */
    interface StatusListener {
        fun onItemChanged(cateId: Int)
    }

    fun getListener(): StatusListener? {
        return listener
    }

    fun setListener(listener: StatusListener) {
        this.listener = listener
    }

    override fun updateCategory(category: DrugCategory) {
    }


    /**
     * The second argument is a count, so every row except the last is rebound; with 6 rows, rows 0
     * to 4 refresh.
     */
    override fun showDownloadsStarted() {
        adapter.notifyItemRangeChanged(0, adapter.itemCount - 1)
    }

    override fun showLoading() {
        overlay?.showLoading()
    }

    override fun showEmpty() {
        overlay?.showEmpty()
    }

    /**
     * Only switches the overlay to content; the passed list is not put into the adapter here.
     */
    override fun showCategories(categoryInfo: List<DrugCategory>) {
        overlay?.showContent()
    }

    /**
     * Posted so it runs after layout, when the last row's view and positions are measured. If the
     * foot's top plus 85dp stays above updateAllView's top, the foot is stretched to reach it,
     * otherwise it gets a fixed 85dp. For example, at density 3 with foot top 400px and updateAll
     * top 900px, 400 + 255 = 655 < 900, so the height becomes 500px. A last row that is not laid
     * out leaves everything unchanged.
     */
    fun adjustFootPadding() {
        val itemCount = adapter.data.size
        if (itemCount < 3) {
            return
        }
        (view!!.findViewById<View>(R.id.recyclerView) as RecyclerView).post {
            val view = layoutManager.findViewByPosition(itemCount - 1)
            val footView = view?.findViewById(R.id.textFoot) as TextView?
            if (footView != null) {
                val layoutParams = footView.layoutParams
                val offset = footView.top + DensityUtil.dpToPx(mContext, 85f)
                if (offset < updateAllView.top) {
                    layoutParams.height = updateAllView.top - footView.top
                    footView.layoutParams = layoutParams
                    footView.setPadding(0, DensityUtil.dpToPx(mContext, 24f), 0, 0)
                } else {
                    layoutParams.height = DensityUtil.dpToPx(mContext, 85f)
                    footView.layoutParams = layoutParams
                    footView.setPadding(0, DensityUtil.dpToPx(mContext, 24f), 0, 0)
                }
            }
        }
    }

    /**
     * Linear scan returning the first row with the id, or -1 when none matches.
     */
    fun findPositionByCateId(cateId: Int): Int {
        val list = adapter.data
        for (i in list.indices) {
            if (adapter.data[i].cateId == cateId) {
                return i
            }
        }
        return -1
    }

    abstract fun onCategoryClick(info: DrugCategory, position: Int)

    protected open fun onCategoryPaused(info: DrugCategory) {

    }

    protected open fun onCategoryDownloaded(info: DrugCategory) {

    }

    protected open fun onCategoryCancelled(info: DrugCategory) {

    }

    protected open fun onDownloadAll() {

    }

    open fun onDataChanged() {

    }

    /**
     * Returns the fragment's own list, not a copy, and not the adapter's data.
     */
    override val categories: List<DrugCategory>
        get() = categoryList

    /**
     * "wifi" is always sent; "recommend" only when non-null and "packageName" only when non-empty.
     * Boolean values are sent as the strings "true" and "false".
     */
    fun trackEvent(event: String, packageName: String, recommend: Boolean?) {
        val extra = HashMap<String, Any>()
        extra.put("wifi", if (isWifiConnected()) "true" else "false")
        if (recommend != null) {
            extra.put("recommend", if (recommend) "true" else "false")
        }
        if (!TextUtils.isEmpty(packageName)) {
            extra.put("packageName", packageName)
        }
        AnalyticsUtils.trackEventWithExtra(mContext, EVENT_LABEL, event, extra)
    }

    override val progressHandler: Handler
        get() = downloadHandler

    /**
     * Returns 0 for a category with no stored progress.
     */
    override fun getProgress(categoryId: Int): Int {
        return progressMap.get(categoryId)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A null token removes every pending callback and message, so queued progress updates
        // cannot reach the destroyed views.
        downloadHandler.removeCallbacksAndMessages(null)
    }

    inner class DrugCategoryAdapter(list: MutableList<DrugCategory>) : BaseMultiItemQuickAdapter<DrugCategory, BaseViewHolder>(list) {

        var mode: Int = 0

        /**
         * The all-update and normal rows share one layout; only the foot row inflates a different
         * one.
         */
        init {
            addItemType(ITEM_TYPE_ALL_UPDATE, R.layout.layout_ex_drug_category_view)
            addItemType(ITEM_TYPE_NORMAL, R.layout.layout_ex_drug_category_view)
            addItemType(ITEM_TYPE_FOOT, R.layout.layout_category_foot_view)
        }

        /**
         * Foot rows have no exDrugCategoryView, so every call on it goes through ?. and does
         * nothing there. A paused row's progress is saved into progressMap from whichever status
         * field matches the mode.
         */
        override fun convert(helper: BaseViewHolder?, item: DrugCategory?) {
            if (helper != null) {
                val position = helper.adapterPosition
                val viewType = item?.itemType
                val exCategoryView: ExDrugCategoryView? = helper.getView(R.id.exDrugCategoryView)
                if (item != null && viewType == ITEM_TYPE_NORMAL) {
                    exCategoryView?.bindCategory(mode, item)
                    if (mode == MODE_FULL_DOWNLOAD && item.status == DownloadStatus.PAUSE) {
                        progressMap.put(item.cateId, item.progress)
                    } else if (mode == MODE_UPDATE && item.updateStatus === DownloadStatus.PAUSE) {
                        progressMap.put(item.cateId, item.progress)
                    }
                } else if (item != null && viewType == ITEM_TYPE_ALL_UPDATE) {
                    exCategoryView?.bindCategory(mode, item)
                }
                // Hides the divider on the row just above the last one, e.g. row 6 of 8.
                if (position == itemCount - 2) {
                    // 隐藏分割线
                    exCategoryView?.setDividerVisible(false)
                }
                // Re-registered on every bind and captures the item and position of this bind.
                exCategoryView?.setDownloadStatusChangeListener(object : ExDrugCategoryView.OnDownloadStatusChangeListener {
                    override fun onStatusChanged(status: DownloadStatus) {
                        val itemType = item?.itemType
                        when {
                            // The all-update row only stores the new status; a download of
                            // everything starts only in full-download mode.
                            itemType == ITEM_TYPE_ALL_UPDATE -> {
                                item?.status = status
                                if (mode == MODE_FULL_DOWNLOAD) {
                                    // 只有全部下载会有
                                    trackEvent("click_package_download_all", "", null)
                                    startDownloadAll()
                                }
                            }
                            item != null && (itemType == ITEM_TYPE_NORMAL || itemType == ITEM_TYPE_SEARCH) -> handleStatusChange(status, item, position)

                        }
                    }
                })
            }
        }

        /**
         * DOWNLOADING starts the download in both modes and differs only in the analytics event
         * name. PAUSE calls the hook before storing the status, and other statuses are ignored.
         * onDataChanged runs in every case, even while a Wi-Fi dialog is still open.
         */
        private fun handleStatusChange(status: DownloadStatus, item: DrugCategory, position: Int) {
            when (status) {
                DownloadStatus.DOWNLOADING -> if (mode == MODE_FULL_DOWNLOAD) {
                    startDownload(item, position)
                    trackEvent("click_package_download_single", item.cateName, item.recommend)
                } else {
                    startDownload(item, position)
                    trackEvent("click_package_download_update_single", item.cateName, item.recommend)
                }
                DownloadStatus.PAUSE -> {
                    if (mode == MODE_FULL_DOWNLOAD) {
                        onCategoryPaused(item)
                    } else {
                        onCategoryPaused(item)
                    }
                    updateItemStatus(position, status)
                }
                else -> {
                }
            }
            onDataChanged()
        }

        /**
         * Paused rows are skipped so late progress does not overwrite their display. Off-screen
         * rows are skipped too, and nothing is stored for them.
         */
        fun updateProgress(position: Int, progress: Int) {
            val item = getItem(position)
            val status = if (mode == MODE_FULL_DOWNLOAD) item?.status else item?.updateStatus
            if (status === DownloadStatus.PAUSE) {
                return
            }
            val view = layoutManager.findViewByPosition(position)
            val exDrugCategoryView = view?.findViewById(R.id.exDrugCategoryView) as ExDrugCategoryView?
            exDrugCategoryView?.updateProgress(status, progress)
        }

        /**
         * The on-screen view is updated only if visible, but the model field is always written
         * when getItem yields a row, so a later rebind shows the new status.
         */
        fun updateItemStatus(position: Int, status: DownloadStatus) {
            val view = layoutManager.findViewByPosition(position)
            val exDrugCategoryView = view?.findViewById(R.id.exDrugCategoryView) as ExDrugCategoryView?
            exDrugCategoryView?.updateDownloadStatus(status)
            val item = getItem(position)
            if (mode == MODE_FULL_DOWNLOAD) {
                item?.status = status
            } else {
                item?.updateStatus = status
            }
        }
    }

    /**
     * Mode values are compared with adapter.mode; item types are compared with
     * DrugCategory.itemType.
     */
    companion object {
        private const val EVENT_LABEL = "package_download_manage"

        // adapter modes
        private const val MODE_UPDATE = 0
        private const val MODE_FULL_DOWNLOAD = 1

        // list item types
        private const val ITEM_TYPE_ALL_UPDATE = 2
        private const val ITEM_TYPE_SEARCH = 3
        private const val ITEM_TYPE_NORMAL = 10
        private const val ITEM_TYPE_FOOT = 20
    }
}
