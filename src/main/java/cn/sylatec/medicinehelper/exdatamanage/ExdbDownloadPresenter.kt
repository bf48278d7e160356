/*
 * Manages the download, update, pause and deletion of extended drug-category databases for a
 * download view. attachView must run first: it stores the activity that every database call uses,
 * indexes the view's categories by cateId and registers the view's progress handler. It then loads
 * FINISH categories from the local database and prunes stale records. For the rest it builds a
 * display list and asks the server for update packages before showing it. Incremental updates run
 * as groups of package tasks, and whole-database updates run as one replacement download. The two
 * companion maps are shared by all instances and link live task ids and saved progress back to
 * category ids.
 */
package cn.sylatec.medicinehelper.exdatamanage

import android.os.Handler
import android.support.v4.app.FragmentActivity
import android.support.v4.util.SparseArrayCompat
import android.text.TextUtils
import android.util.SparseIntArray
import cn.sylatec.medicinehelper.common.base.mvp.BasePresenter
import cn.sylatec.medicinehelper.common.download.DownloadHelper
import cn.sylatec.medicinehelper.common.download.DownloadHelper.TaskInfo
import cn.sylatec.medicinehelper.common.download.DrugCatRepository
import cn.sylatec.medicinehelper.common.favorite.FilePaths
import cn.sylatec.medicinehelper.common.model.CommonResults
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DownloadStatus
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DrugCategory
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DrugCategoryUpdateInfo
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.ModelEntityConvertUtil
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback
import cn.sylatec.medicinehelper.common.provider.exdrugdb.data.DrugCatDatabase
import cn.sylatec.medicinehelper.common.provider.exdrugdb.data.ExDrugCategory
import cn.sylatec.medicinehelper.common.util.Encryption
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 扩展药典下載功能的 Presenter。
 */
class ExdbDownloadPresenter<V : DrugDownloadContract.DrugDownloadView>(): BasePresenter<V>() {

    /**
     * Companion state is shared by every presenter instance and outlives any one of them. Several
     * task ids can map to the same category, one per update package.
     */
    companion object {
        /**
         * 维护下载 ID 与分类 ID 的对应关系
         */
        private val taskIdToCateId = SparseIntArray()

        /**
         * 分类进度的 Map。以 cateId 作为键。
         */
        private val cateIdToProgress = SparseIntArray()
    }

    /**
     * Assigned only in attachView; any database or download call made before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fragmentActivity: FragmentActivity

    /**
     * 是否存在大类
     */
    private var hasBigCategory = false

    /**
     * 用于接收下载进度的 Handler。
     */
    private var handler: Handler? = null

    /**
     * 视图提供的分类信息，以 cateId 作为键。
     */
    private val categoryById = SparseArrayCompat<DrugCategory>()

    /**
     * 维护分类的下载状态。
     */
    private val downloadCategories = SparseArrayCompat<DrugCategory>()

    /**
     * Call before any other method. Repeated calls add to categoryById without clearing it, so
     * entries from an earlier view remain. The handler is also passed to DownloadHelper again
     * before each download start.
     */
    fun attachView(activity: FragmentActivity, view: V) {
        this.view = view
        fragmentActivity = activity
        view?.categories?.forEach { info ->
            categoryById.put(info.cateId, info)
            // One TYPE_CHILD entry is enough to switch on the pruning in checkCategoryLoaded.
            if (!hasBigCategory && info.itemType == DrugCategory.TYPE_CHILD) {
                hasBigCategory = true
            }
        }
        handler = view?.progressHandler
        //set handler
        DownloadHelper.setUpdateHandler(handler)

        // Runs last so that categoryById and hasBigCategory are already filled when the database
        // rows are filtered against them.
        loadCategoriesFromDatabase()
    }

    /**
     * 从数据库中获取已 FINISH 的分类，并请求其更新信息。
     */
    private fun loadCategoriesFromDatabase() {
        // Every branch below ends in showEmpty or showCategories, which replace this loading
        // state.
        view?.showLoading()
        // The query runs on the io scheduler and the result is handled on the main thread. The
        // subscription is registered with addDisposable so it follows the presenter's disposal.
        addDisposable(
            DrugCatDatabase.getInstance(fragmentActivity).drugCatDao()
                .queryByDownloadStatus(DownloadStatus.FINISH.ordinal)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { dbCategories ->
                    // filter category list
                    val filterList = dbCategories.filter { dbInfo ->
                        dbInfo.categoryType == 1 || hasLocalFile(dbInfo.categoryId) && checkCategoryLoaded(dbInfo.categoryId)
                    }

                    // Every row was filtered out, so there is nothing to show and no update
                    // request is made.
                    if (filterList.isEmpty()) {
                        view?.showEmpty()
                        return@subscribe
                    }

                    val showList = ArrayList<DrugCategory>()
                    // update timestamps list for requesting for update packages
                    val updateTimestamps = JSONArray()
                    // Holds the categoryType 1 entry after the loop, if there is one; otherwise it
                    // stays a blank DrugCategory whose totalSize is set without being shown.
                    var allDrugCategory: DrugCategory = DrugCategory()
                    //統計一共佔用存儲空間
                    var totalSize = 0L

                    // Each kept row is converted to a UI model and given a status. Then it is
                    // recorded in downloadCategories and placed in showList.
                    filterList.forEach { dbInfo ->
                        val drugCategory =
                            ModelEntityConvertUtil.convertDBEntityIntoUIModelFully(dbInfo)
                        // The categoryType 1 entry is shown as DOWNLOAD_ALL. It is not checked for
                        // updates and adds nothing to totalSize.
                        if (dbInfo.categoryType == 1) {
                            drugCategory.updateStatus = DownloadStatus.DOWNLOAD_ALL
                            showList.add(drugCategory)
                            downloadCategories.put(drugCategory.cateId, drugCategory)
                            allDrugCategory = drugCategory
                            return@forEach // skip subsequent code.
                        }

                        if (drugCategory.itemType == DrugCategory.TYPE_CHILD) {
                            // Only child items count toward the storage total, which is later
                            // written onto the categoryType 1 entry.
                            totalSize += drugCategory.totalSize
                        }
                        // A category missing from the view falls back to a blank model, whose
                        // version parses to 0, so it can never trigger a full update.
                        val categoryCache = categoryById[dbInfo.categoryId] ?: DrugCategory()
                        // 视图中的版本比本地新时需要整包更新
                        if ((categoryCache.latestVersion.toLongOrNull() ?: 0L) > (dbInfo.latestVersion.toLongOrNull() ?: 0L)) {
                            drugCategory.updateStatus = DownloadStatus.NEED_UPDATE
                            drugCategory.fullyUpdate = true
                            drugCategory.downloadUrl = categoryCache.downloadUrl
                            drugCategory.updateVersion = categoryCache.latestVersion
                            drugCategory.updateVersionEncryptSec = categoryCache.newEncryptSecret
                        }

                        // A saved DOWNLOADING or PAUSE status overrides a NEED_UPDATE set just
                        // above, but fullyUpdate stays true.
                        val dbCategoryStatus = dbInfo.updateStatus
                        when (dbCategoryStatus) {
                            DownloadStatus.DOWNLOADING.ordinal -> {
                                drugCategory.updateStatus = DownloadStatus.DOWNLOADING
                                drugCategory.progress = dbInfo.updateProgress
                            }

                            DownloadStatus.PAUSE.ordinal -> {
                                drugCategory.updateStatus = DownloadStatus.PAUSE
                                drugCategory.progress = dbInfo.updateProgress
                            }

                            else -> {
                                // Only categories that are not already due for a full update are
                                // sent to the server for incremental package lookup.
                                if (drugCategory.updateStatus != DownloadStatus.NEED_UPDATE) {
                                    // request for list of update timestamps
                                    val jo = JSONObject()
                                    jo.put("cateId", dbInfo.categoryId)
                                    // add baseTimestamp
                                    if (TextUtils.isEmpty(dbInfo.updatePkgEndTimestamp) || TextUtils.equals(dbInfo.updatePkgEndTimestamp, "0")) {
                                        // use latest timestamp
                                        jo.put("baseTimestamp", dbInfo.latestVersion)
                                    } else {
                                        jo.put("baseTimestamp", dbInfo.updatePkgEndTimestamp)
                                    }
                                    updateTimestamps.put(jo)
                                }
                            }
                        }

                        // SparseIntArray returns 0 for absent keys, so only categories given a
                        // positive value in setCategoryStates are forced to PAUSE. For example, a
                        // value of 40 shows PAUSE at 40.
                        val progressRecord = cateIdToProgress[dbInfo.categoryId]
                        if (progressRecord > 0) {
                            drugCategory.updateStatus = DownloadStatus.PAUSE
                            drugCategory.progress = progressRecord
                        }

                        // Keyed by cateId, so a later row with the same id replaces the earlier
                        // one.
                        downloadCategories.put(drugCategory.cateId, drugCategory)

                        // Downloadable parents go to the front, and type 2 entries go into the
                        // second slot, or the first when the list is empty. For example, with [A]
                        // present, a type 2 item X gives [A, X]; a later downloadable parent P
                        // gives [P, A, X].
                        if (drugCategory.itemType == DrugCategory.TYPE_PARENT_DOWNLOADABLE) {
                            showList.add(0, drugCategory)
                        } else if (drugCategory.type == 2) {
                            showList.add(minOf(1, showList.size), drugCategory)
                        } else {
                            showList.add(drugCategory)
                        }
                    }

                    // At least two entries are needed. A lone entry is treated as empty.
                    if (showList.size > 1) {
                        allDrugCategory.totalSize = totalSize
                        // 末尾添加一个占位项。
                        val emptyCategory = DrugCategory()
                        emptyCategory.itemType = DrugCategory.TYPE_FOOT
                        showList.add(emptyCategory)
                        // The list is shown only from the callback of this request, after update
                        // packages have been merged into the same objects.
                        requestUpdateInfo(
                            updateTimestamps.toString(),
                            showList,
                            downloadCategories
                        )
                    } else {
                        view?.showEmpty()
                    }
                }
        )
    }

    /**
     * 检查分类是否存在于视图提供的分类中，不存在时从数据库删除。仅在存在大类时检测。
     */
    private fun checkCategoryLoaded(cateId: Int): Boolean {
        // Without big categories this check never prunes. With them, a row whose id is absent from
        // the view is deleted and hidden.
        if (hasBigCategory && categoryById[cateId] == null) {
            //索引不到分类，删除此條本地綫索;
            removeCategoryFromDb(cateId, NoOpActionOnMissingDownload)
            return false
        }
        return true
    }

    /**
     * 刷新某一个分类的下载状态，数据从数据库重新读取。
     * @param cateId
     */
    fun refreshCategory(cateId: Int) {
        // The database read is asynchronous. The callback does nothing if the view has already
        // been detached.
        DrugCatRepository.queryDrugCategory(cateId, Consumer<ExDrugCategory> { dbInfo ->
            val view = view ?: return@Consumer
            //如果已經沒有任務在下載了，直接重新加載數據。
            if (view.downloadCount <= 0) {
                // With no active downloads, a full reload recomputes statuses and update packages
                // for every category instead of patching one.
                loadCategoriesFromDatabase()
                return@Consumer
            }
            // Replaces the entry in downloadCategories, so the next startDownloads sees the fresh
            // database state for this category.
            val drugCategory = ModelEntityConvertUtil.convertDBEntityIntoDrugCategoryModel(dbInfo)
            downloadCategories.put(drugCategory.cateId, drugCategory)
            view.updateCategory(drugCategory)
        })
    }

    /**
     * 从服务器上请求更新包信息。
     *
     * @param json
     * @param showList
     * @param categoryMap
     */
    private fun requestUpdateInfo(
        json: String,
        showList: List<DrugCategory>,
        categoryMap: SparseArrayCompat<DrugCategory>
    ) {
        // The server receives the JSON array of {cateId, baseTimestamp} objects built during
        // loading.
        addDisposable(ProDrugApi.getInstance().fetchUpdateInfo(
            json,
            object : ResultCallback<CommonResults<DrugCategoryUpdateInfo>>() {
                override fun onSuccess(data: CommonResults<DrugCategoryUpdateInfo>?) {
                    if (data?.resultsValid()!!) {
                        val items = data.results.items
                        // Results are matched by cateId to the same objects held in showList, so
                        // changes made here appear in the list shown afterwards.
                        items.forEach { result ->
                            //get local downloadCategory
                            val category = categoryMap[result.cateId]
                            if (result.hasUpdatePackage() && category != null) {
                                // Only FINISH or full-update categories are switched to
                                // NEED_UPDATE. Paused or downloading ones keep their status but
                                // still receive the package list.
                                if (category.updateStatus == DownloadStatus.FINISH ||
                                    category.fullyUpdate
                                ) {
                                    category.updateStatus = DownloadStatus.NEED_UPDATE
                                }
                                category.pkgList = result.pkgList
                            }
                        }
                    }
                    view?.showCategories(showList)
                }

                // The list is still shown without update packages, so categories keep the statuses
                // set during loading.
                override fun onError(error: Throwable?) {
                    // still display the page if request for latest version timestamps failed,
                    // just ignore the error(s) encountered.
                    view?.showCategories(showList)
                }
            }
        ))
    }

    /**
     * 根據類別Id檢查本地綫索是否有文件，沒有的話删掉SQLite綫索；有的話不作處理。
     */
    private fun hasLocalFile(cateId: Int): Boolean {
        // The check only tests that the path exists. A missing file also starts background
        // deletion of the database row and any stray file.
        val hasDb = File(FilePaths.getCategoryDbPath(cateId)).exists()
        if (!hasDb) {
            removeCategoryFromDb(cateId, NoOpActionOnMissingFile)
        }
        return hasDb
    }

    /**
     * 开始下载所有的分类
     */
    fun startDownloads() {
        //set updateHandler.
        DownloadHelper.setUpdateHandler(handler)

        // Maps cateId to its package tasks. The second map links each task's id to its cateId, so
        // started tasks can be traced back later.
        val taskCollection = SparseArrayCompat<List<TaskInfo>>()
        val downloadTempIdToCategoryMap = SparseIntArray()
        val ids = (0 until downloadCategories.size())
            .map { i ->
                val category = downloadCategories.valueAt(i)
                // Only downloadable items that are neither running nor finished are started. Plain
                // parents are only relabelled DOWNLOAD_ALL.
                if ((category.itemType == DrugCategory.TYPE_CHILD || category.itemType == DrugCategory.TYPE_PARENT_DOWNLOADABLE)
                    && category.updateStatus != DownloadStatus.DOWNLOADING && category.updateStatus != DownloadStatus.FINISH
                ) {
                    if (category.updateStatus == DownloadStatus.NEED_UPDATE) {
                        // update progress to 0
                        category.progress = 0
                    }

                    // Incremental packages take precedence. A full download is used only when
                    // there are no packages and fullyUpdate is set. Otherwise nothing starts and
                    // the status is unchanged.
                    if (category.pkgList.isNotEmpty()) {
                        category.updateStatus = DownloadStatus.DOWNLOADING
                        val array = Array(category.pkgList.size) { false }
                        val taskList = ArrayList<TaskInfo>()
                        for (j in array.indices) {
                            val pkg = category.pkgList[j]
                            // The package's hash code is used as its provisional id, so packages
                            // with equal hashes produce the same id. SparseIntArray keeps one
                            // entry per id, the last put.
                            val downloadTempId = pkg.hashCode()
                            val taskInfo = DownloadHelper.createTaskInfo(
                                downloadTempId,
                                pkg.downloadUrl,
                                FilePaths.getCategoryUpdateZipPath(category.cateId, j)
                            )
                            taskList.add(taskInfo)
                            downloadTempIdToCategoryMap.put(taskInfo.id, category.cateId)
                            array[j] = false
                        }
                        // The end timestamp of the last package marks how far this update will
                        // bring the category.
                        category.requestUpdatingPkgEndTimeStamp = category.pkgList[array.size - 1].end
                        taskCollection.put(category.cateId, taskList)
                    } else if (category.fullyUpdate) {
                        category.updateStatus = DownloadStatus.DOWNLOADING
                        startFullDownload(category)
                    }
                } else if(category.itemType == DrugCategory.TYPE_PARENT) {
                    //进行更新状态
                    category.updateStatus = DownloadStatus.DOWNLOAD_ALL
                }
            }
        // Nothing is marked or started when no category had packages. The view is told downloads
        // started either way.
        if (downloadTempIdToCategoryMap.size() > 0) {
            startDownloadTasks(taskCollection, downloadTempIdToCategoryMap)
        }
        view?.showDownloadsStarted()
    }

    /**
     * 将分类标记为下载中，然后开始下载一批任務。
     *
     * @param taskCollection
     * @param downloadTempIdToCategoryMap
     */
    private fun startDownloadTasks(
        taskCollection: SparseArrayCompat<List<TaskInfo>>,
        downloadTempIdToCategoryMap: SparseIntArray
    ) {
        // Categories no longer in downloadCategories are skipped for marking, but their task lists
        // are still passed on and started.
        val tempCategoryList = ArrayList<DrugCategory>()
        for (i in 0 until taskCollection.size()) {
            val cateId = taskCollection.keyAt(i)
            val category = downloadCategories[cateId]
            if (category != null) {
                tempCategoryList.add(category)
            }
        }

        // The categories are marked downloading in the database first. The tasks start only in the
        // completion action, so persisted state leads the actual downloads.
        DrugCatRepository.markDownloadingDrugCategories(
            tempCategoryList,
            RestoreDownloadTasksAction(taskCollection, downloadTempIdToCategoryMap)
        )
    }

    /**
     * 开始单个类的整包下载任务。
     *
     * @param category
     */
    private fun startFullDownload(category: DrugCategory) {
        //set updateHandler
        DownloadHelper.setUpdateHandler(handler)
        // The download starts only after this status and path update completes. The re-encrypted
        // secret falls back to an empty string when reencryptCateValue returns null.
        DrugCatRepository.updateDownloadStatusAndPaths(
            category.cateId,
            DownloadStatus.FINISH,
            DownloadStatus.DOWNLOADING,
            category.updateVersion,
            Encryption.reencryptCateValue(category.updateVersionEncryptSec)
                ?: "",
            Action {
                val taskId = DownloadHelper.startDownload(
                    fragmentActivity,
                    category.downloadUrl,
                    FilePaths.getCategoryDbReplacePath(category.cateId),
                    category.cateId,
                    category.cateId,
                    true
                )
                // The returned id is saved in the shared map so that pause and delete can find and
                // cancel this download.
                taskIdToCateId.put(taskId, category.cateId)
            }
        )
    }

    /**
     * 下载某一个分类。
     *
     * @param info
     */
    fun downloadCategory(info: DrugCategory) {
        // A full update takes precedence over any package list.
        if (info.fullyUpdate) {
            startFullDownload(info)
            return
        }

        //set updateHandler
        DownloadHelper.setUpdateHandler(handler)

        val taskCollection = SparseArrayCompat<List<TaskInfo>>()
        val downloadTempIdToCategoryMap = SparseIntArray()
        // With an empty package list nothing is started, and the view is not notified.
        if (info.pkgList.isNotEmpty()) {
            val array = Array(info.pkgList.size) { false }
            val taskList = ArrayList<TaskInfo>()
            for (j in array.indices) {
                val pkg = info.pkgList[j]
                val downloadTempId: Int = pkg.hashCode()
                //get taskinfo.
                val taskInfo = DownloadHelper.createTaskInfo(
                    downloadTempId,
                    pkg.downloadUrl,
                    FilePaths.getCategoryUpdateZipPath(info.cateId, j)
                )
                taskList.add(taskInfo)
                downloadTempIdToCategoryMap.put(taskInfo.id, info.cateId)
                array[j] = false
            }
            info.requestUpdatingPkgEndTimeStamp = info.pkgList[array.size - 1].end
            taskCollection.put(info.cateId, taskList)
        }
        if (downloadTempIdToCategoryMap.size() > 0) {
            startDownloadTasks(taskCollection, downloadTempIdToCategoryMap)
        }
    }

    /**
     * 暂停下载单个更新包
     *
     * @param info 当前暂停的更新包
     */
    fun pauseCategory(info: DrugCategory) {
        // A full download is cancelled without any database status write. Package downloads are
        // cancelled one by one and then saved as PAUSE.
        if (info.fullyUpdate) {
            cancelCategoryDownload(info)
        } else if (taskIdToCateId.indexOfValue(info.cateId) >= 0) {
            // Every task mapped to the category is cancelled, since one category can own several
            // package tasks.
            for (j in 0 until taskIdToCateId.size()) {
                val taskId = taskIdToCateId.keyAt(j)
                val cateId = taskIdToCateId[taskId]
                if (cateId == info.cateId) {
                    DownloadHelper.cancel(taskId)
                }
            }
            //set database status.
            updateDownloadStatus(info.cateId, DownloadStatus.PAUSE)
        }
    }

    /**
     * 取消某个分类的整包下载。
     *
     * @param category
     */
    private fun cancelCategoryDownload(category: DrugCategory) {
        // indexOfValue finds only the first task id mapped to this category.
        val index = taskIdToCateId.indexOfValue(category.cateId)
        // A negative index means no task is mapped, so there is nothing to cancel.
        if (index >= 0) {
            DownloadHelper.cancel(taskIdToCateId.keyAt(index))
        }
    }

    /**
     * 更新下載狀態至數據庫.
     *
     * @param cateId 當前類別Id
     * @param status 當前類別的下載狀態
     */
    private fun updateDownloadStatus(cateId: Int, status: DownloadStatus) {
        // The row is read and then written back with only the status changed, both on the io
        // scheduler. A failed read goes to IgnoreErrorConsumer, and the write has no error
        // handler.
        DrugCatDatabase.getInstance(fragmentActivity).drugCatDao()
            .queryByCatId(cateId)
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .subscribe(Consumer { dbCategory ->
                dbCategory.updateStatus = status.ordinal
                Completable.fromAction {
                    DrugCatDatabase.getInstance(fragmentActivity)
                        .drugCatDao().update(dbCategory)
                }
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .subscribe()
            }, IgnoreErrorConsumer)
    }

    /**
     * 从数据库和磁盘中删除某个分类。
     *
     * @param info   需要被删除的分类
     * @param action
     */
    fun deleteCategory(info: DrugCategory, action: Action) {
        // remove category in DB and disk.
        if (taskIdToCateId.indexOfValue(info.cateId) >= 0) {
            // Tasks are cancelled and removed first so that nothing writes to the files deleted
            // below.
            for (j in 0 until taskIdToCateId.size()) {
                val taskId = taskIdToCateId.keyAt(j)
                val cateId = taskIdToCateId[taskId]
                if (cateId == info.cateId) {
                    DownloadHelper.cancelAndRemove(taskId)
                }
            }
        }

        // update database first.
        DrugCatRepository.updateDownloadStatusAndSave(
            info.cateId,
            DownloadStatus.FINISH,
            DownloadStatus.NEED_UPDATE,
            NoOpActionOnStatusChange
        )
        // then delete disk file.
        deleteCategoryFiles(info.cateId, info.fullyUpdate, action)
    }

    /**
     * 从磁盘上删除整包下载的数据库文件，或增量更新的目录。
     *
     * @param cateId
     * @param fullyUpdate
     */
    private fun deleteCategoryFiles(cateId: Int, fullyUpdate: Boolean, action: Action) {
        // The caller's action runs as the completion callback, only after the files are gone. It
        // is not called if deletion throws.
        Completable.fromAction(DeleteDownloadFilesAction(fullyUpdate, cateId))
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .subscribe(action)
    }

    /**
     * 根据ID删除某个类别。
     *
     * @param cateId
     * @param action
     */
    fun removeCategoryFromDb(cateId: Int, action: Action) {
        // The row is deleted before the file, both in one io-thread block. The action runs on
        // completion.
        Completable.fromAction {
            DrugCatDatabase.getInstance(fragmentActivity).drugCatDao()
                .deleteById(cateId)
            // remove local records.
            deleteLocalFile(cateId)
        }.subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .subscribe(action)
    }

    /**
     * 删除本地的分类数据库文件
     *
     * @param cateId
     */
    private fun deleteLocalFile(cateId: Int) {
        // Only the main category database file is removed. Replacement files and update folders
        // are left alone here.
        val dbPath = FilePaths.getCategoryDbPath(cateId)
        val dbFile = File(dbPath)
        if(dbFile.exists()) {
            dbFile.delete()
        }
    }

    /**
     * 设置所有類的初始下載狀態
     *
     * @param categories
     */
    fun setCategoryStates(categories: List<DrugCategory>) {
        //clear origin states
        cateIdToProgress.clear()
        //readd new
        for (category in categories) {
            // A missing view stores 1, and any positive value makes loadCategoriesFromDatabase
            // show that category as PAUSE. For example, an id with getProgress 0 is left unforced.
            val value = view?.getProgress(category.cateId) ?: 1
            cateIdToProgress.put(category.cateId, value)
        }
    }

    /**
     * The completion action passed to markDownloadingDrugCategories. It starts the grouped tasks
     * and records real task ids in the shared map.
     */
    private class RestoreDownloadTasksAction(
        private val taskGroups: SparseArrayCompat<List<TaskInfo>>,
        private val cateIdMap: SparseIntArray
    ) : Action {
        override fun run() {
            // The result is keyed by real task id, and each value is the TaskInfo it came from.
            val startedTasks = DownloadHelper.startUpdate(taskGroups)
            for (i in 0 until startedTasks.size()) {
                val taskId = startedTasks.keyAt(i)
                val downloadTempId = (startedTasks[taskId] as TaskInfo).id
                // Translates the provisional id back to its category. An unknown id yields
                // SparseIntArray's default of 0.
                val mappedCategoryId = cateIdMap[downloadTempId]
                taskIdToCateId.put(taskId, mappedCategoryId)
            }
        }
    }

    /**
     * The isFile flag holds the category's fullyUpdate value. True removes the replacement
     * database file; false removes the incremental update directory and everything under it.
     */
    private class DeleteDownloadFilesAction(
        private val isFile: Boolean,
        private val cateId: Int
    ) : Action {
        override fun run() {
            if (isFile) {
                val fileExDb = File(FilePaths.getCategoryDbReplacePath(cateId))
                if (fileExDb.isFile && fileExDb.exists()) {
                    fileExDb.delete()
                }
            } else {
                val updateDirExDb = File(FilePaths.getCategoryUpdateDir(cateId))
                if (updateDirExDb.exists() && updateDirExDb.isDirectory) {
                    updateDirExDb.deleteRecursively()
                }
            }
        }
    }

    /**
     * Completion callback for a status change that needs no follow-up.
     */
    private object NoOpActionOnStatusChange : Action {
        override fun run() {
            // do nothing.
        }
    }

    /**
     * Completion callback used when pruning a row whose category is absent from the view.
     */
    private object NoOpActionOnMissingDownload : Action {
        override fun run() {

        }
    }

    /**
     * Completion callback used when pruning a row whose file is missing.
     */
    private object NoOpActionOnMissingFile : Action {
        override fun run() {

        }
    }

    /**
     * Error consumer for the status read in updateDownloadStatus. With it, a failed read is
     * swallowed instead of reaching RxJava's global error handler.
     */
    private object IgnoreErrorConsumer : Consumer<Throwable> {
        override fun accept(v: Throwable?) {
            // just ignore the error(s) occurred.
        }
    }
}
