/*
 * Drives downloads of per-category drug databases for a list screen. attachView copies the view's
 * categories into a list and an id index and hands the view's Handler to DownloadHelper. It then
 * restores each child category's status and progress from saved database rows on a background
 * thread and shows the list on the main thread. Download, pause and cancel record or drop task ids
 * in a process-wide map keyed by category id, and later status checks read that map. attachView
 * must run first, because it sets the activity used for all database access.
 */
package cn.sylatec.medicinehelper.exdatamanage

import android.support.v4.app.FragmentActivity
import android.support.v4.util.SparseArrayCompat
import android.util.SparseIntArray
import cn.sylatec.medicinehelper.common.base.mvp.BasePresenter
import cn.sylatec.medicinehelper.common.download.DownloadHelper
import cn.sylatec.medicinehelper.common.download.DownloadHelper.TaskInfo
import cn.sylatec.medicinehelper.common.download.DrugCatRepository
import cn.sylatec.medicinehelper.common.favorite.FilePaths
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DownloadStatus.DEFAULT
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DownloadStatus.DOWNLOADING
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DownloadStatus.DOWNLOAD_ALL
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DownloadStatus.FINISH
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DownloadStatus.PAUSE
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DrugCategory
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.ModelEntityConvertUtil
import cn.sylatec.medicinehelper.common.provider.exdrugdb.data.DrugCatDatabase
import cn.sylatec.medicinehelper.common.provider.exdrugdb.data.ExDrugCategory
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File

class DrugDownloadPresenter<V : DrugDownloadContract.DrugDownloadView> : BasePresenter<V>() {

    /**
     * Holds the same objects as categories, indexed by cateId, so database rows and task ids can
     * be matched to a category without a scan.
     */
    private val categoriesById = SparseArrayCompat<DrugCategory>()

    private val categories = ArrayList<DrugCategory>()

    private lateinit var mFragmentActivity: FragmentActivity

    /**
     * Looks the id up in the index, then finds that object's position in the list, giving -1 when
     * the id is unknown.
     */
    fun indexOfCategory(categoryId: Int): Int {
        return categories.indexOf(categoriesById.get(categoryId))
    }

    fun attachView(activity: FragmentActivity, view: V) {
        this.view = view
        this.mFragmentActivity = activity

        val list = this.view?.categories
        if (list != null) {
            for (category in list) {
                categories.add(category)
                categoriesById.put(category.cateId, category)
            }
        }
        // Registered here so progress messages reach this view's Handler; downloadAll and
        // startDownload register it again before starting tasks.
        DownloadHelper.setDownloadHandler(this.view?.progressHandler)

        refreshStatus()
    }

    private fun refreshStatus() {
        view?.showLoading()

        // Only in-progress, paused and finished rows are fetched, so categories without such a row
        // keep the status they came with.
        if (categories.size > 0) {
            val statuses = intArrayOf(DOWNLOADING.ordinal, PAUSE.ordinal, FINISH.ordinal)
            queryStatuses(statuses)
        } else {
            view?.showEmpty()
        }
    }

    /**
     * The query runs on the io scheduler and the callback on the main thread, because the callback
     * changes category objects and calls the view; addDisposable keeps the subscription.
     */
    private fun queryStatuses(statuses: IntArray) {
        addDisposable(
                DrugCatDatabase.getInstance(mFragmentActivity).drugCatDao()
                        .queryByDownloadStatuses(statuses)
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer<List<ExDrugCategory>> { entities ->
                            if (entities.isEmpty()) {
                                // With no saved rows, the list is shown exactly as received.
                                view?.showCategories(categories)
                                return@Consumer
                            }
                            for (exCategory in entities) {
                                val category = categoriesById.get(exCategory.categoryId)

                                // Only child categories whose id resolves in the index are
                                // restored; rows for ids absent from the current list are skipped.
                                if (category != null && category.itemType == DrugCategory.TYPE_CHILD
                                        && exCategory.categoryId == category.cateId) {
                                        when (exCategory.downloadStatus) {
                                            DOWNLOADING.ordinal -> {
                                                // The DOWNLOADING status is kept only if this
                                                // process holds a task id or the file exists.
                                                // Because || short-circuits, isFileReady, and its
                                                // deletion of a missing file's row, runs only when
                                                // no task is recorded.
                                                if (hasTask(exCategory.categoryId) || isFileReady(exCategory.categoryId)) {
                                                    category.status = DOWNLOADING
                                                    category.progress = exCategory.downloadProgress
                                                }
                                            }

                                            PAUSE.ordinal -> {
                                                if (hasTask(exCategory.categoryId) || isFileReady(exCategory.categoryId)) {
                                                    category.status = PAUSE
                                                    category.progress = exCategory.downloadProgress
                                                }
                                            }

                                            FINISH.ordinal -> {
                                                // A finished row needs its file on disk, and its
                                                // progress is set to 100 rather than taken from the
                                                // row.
                                                if (isFileReady(exCategory.categoryId)) {
                                                    category.status = FINISH
                                                    category.progress = 100
                                                }
                                            }
                                        }
                                }
                            }
                            // Shown once after all rows are applied, whether or not any of them
                            // matched.
                            view?.showCategories(categories)
                        }))
    }

    private fun hasTask(categoryId: Int): Boolean {
        // -1 is the missing-key default, so any stored task id of 0 or more counts as a recorded
        // task.
        return taskIds.get(categoryId, -1) >= 0
    }

    private fun isFileReady(categoryId: Int): Boolean {
        val ready = File(FilePaths.getCategoryDbPath(categoryId)).exists()
        // Side effect: when the file is absent, the row and the file are deleted in the
        // background, so the category keeps its initial state on later queries.
        if (!ready) {
            deleteCategory(categoryId, NoOpAction)
        }
        return ready
    }

    fun downloadAll() {
        DownloadHelper.setDownloadHandler(view?.progressHandler)

        val taskInfos = ArrayList<TaskInfo>()
        val taskCategoryIds = SparseIntArray()
        val entities = ArrayList<ExDrugCategory>()

        // Child items that are neither downloading nor finished get queued. A paused one keeps its
        // progress, while DEFAULT restarts at 0. Parent items are marked DOWNLOAD_ALL instead.
        for (category in categories) {
            if (category.itemType == DrugCategory.TYPE_CHILD
                    && category.status != DOWNLOADING
                    && category.status != FINISH) {
                if (category.status == DEFAULT) {
                    category.progress = 0
                }
                category.status = DOWNLOADING
                val info = DownloadHelper.createTaskInfo(category.cateId,
                        category.downloadUrl,
                        FilePaths.getCategoryDbPath(category.cateId))
                taskInfos.add(info)
                // Maps each task info id to its category id, for startBatchDownload.
                taskCategoryIds.put(info.id, category.cateId)

                entities.add(ModelEntityConvertUtil.convertUIModelIntoDBEntityForInsert(category))
            } else if (category.itemType == DrugCategory.TYPE_PARENT) {
                category.status = DOWNLOAD_ALL
            }
        }

        // Tasks start only in the insert's completion callback, so a saved row exists before any
        // task is started for it.
        DrugCatRepository.insertDrugCategories(entities, object : Action {
            override fun run() {
                val startedTasks = DownloadHelper.startBatchDownload(mFragmentActivity, taskInfos, taskCategoryIds)
                // startedTasks is keyed by task id with the TaskInfo as value; the loop inverts it
                // into info.id → task id entries in taskIds.
                for (i in 0 until startedTasks.size()) {
                    val taskId = startedTasks.keyAt(i)
                    val info = startedTasks.get(taskId)!!
                    taskIds.put(info.id, taskId)
                }
                view?.showDownloadsStarted()
            }
        })
    }

    /**
     * Unlike downloadAll, this leaves category.status and progress unchanged. After the row is
     * inserted, the returned task id is stored under cateId, which is passed twice to
     * DownloadHelper.startDownload.
     */
    fun startDownload(category: DrugCategory) {
        DownloadHelper.setDownloadHandler(view?.progressHandler)

        DrugCatRepository.insertDrugCategory(
                ModelEntityConvertUtil.convertUIModelIntoDBEntityForInsert(category),
                object : Action {
                    override fun run() {
                        val taskId = DownloadHelper.startDownload(mFragmentActivity,
                                category.downloadUrl,
                                FilePaths.getCategoryDbPath(category.cateId),
                                category.cateId, category.cateId)
                        taskIds.put(category.cateId, taskId)
                    }
                })
    }

    fun pauseDownload(category: DrugCategory) {
        // Cancels the running task but keeps its taskIds entry and the partial file, so later
        // status queries still treat the category as having a task. Without an entry nothing
        // happens.
        val taskId = taskIds.get(category.cateId, -1)
        if (taskId >= 0) {
            DownloadHelper.cancel(taskId)
        }
    }

    fun cancelDownload(category: DrugCategory, action: Action) {
        // Unlike pause, this removes the task and its entry, then deletes the row and file. The
        // action runs on the io thread after both deletions finish.
        val taskId = taskIds.get(category.cateId, -1)
        if (taskId >= 0) {
            DownloadHelper.cancelAndRemove(taskId)
            taskIds.delete(category.cateId)
        }
        deleteCategory(category.cateId, action)
    }

    private fun deleteCategory(categoryId: Int, action: Action) {
        // This is not registered with addDisposable, so detaching the view does not stop the
        // deletion.
        Completable.fromAction(object : Action {
            override fun run() {
                DrugCatDatabase.getInstance(mFragmentActivity).drugCatDao()
                        .deleteById(categoryId)
                deleteFile(categoryId)
            }
        }).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                .subscribe(action)
    }

    private fun deleteFile(categoryId: Int) {
        val filePath = FilePaths.getCategoryDbPath(categoryId)
        val file = File(filePath)
        // A missing file is not an error, and the boolean returned by delete is not checked.
        if (file.exists()) {
            file.delete()
        }
    }

    fun saveProgress(categories: List<DrugCategory>) {
        for (category in categories) {
            // Only categories with a recorded task take their progress from the view, or 1 when no
            // view is attached. All passed categories are merged afterwards, not only those.
            if (taskIds.get(category.cateId, -1) >= 0) {
                val progress = view?.getProgress(category.cateId) ?: 1
                category.progress = progress
            }
        }

        val entities = ModelEntityConvertUtil.convertModelToEntityForDownloadStatusAndProgress(categories, true)
        DrugCatRepository.mergeDrugCategories(entities, true, NoOpCallback)
    }

    private object NoOpAction : Action {
        @Throws(Exception::class)
        override fun run() {
            // no op
        }
    }

    private object NoOpCallback : Action {
        @Throws(Exception::class)
        override fun run() {
            // no op
        }
    }

    companion object {
        // Save taskIds so that we can pause/cancel the corresponding task.
        // key = categoryId, value = taskId
        private val taskIds = SparseIntArray()
    }
}
