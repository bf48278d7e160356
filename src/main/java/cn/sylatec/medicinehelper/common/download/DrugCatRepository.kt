/*
 * Keeps drug category rows in a local database in step with download and update progress, through
 * static-style calls on a companion object. Each operation runs its database work on a new thread
 * and reports back through a caller-supplied Action or Consumer, usually on the Android main
 * thread. Single-row status calls read the row by category id, change some fields, and write it
 * back through updateDrugCategory. Batch calls query by a list of ids and then insert or delete
 * rows based on which ids came back. Every operation shares one application context.
 */
package cn.sylatec.medicinehelper.common.download

import android.support.v4.util.SparseArrayCompat
import android.text.TextUtils
import cn.sylatec.medicinehelper.common.CommonApplication
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DownloadStatus
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DrugCategory
import cn.sylatec.medicinehelper.common.provider.exdrugdb.data.DrugCatDatabase
import cn.sylatec.medicinehelper.common.provider.exdrugdb.data.ExDrugCategory
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * Holds no instance state; callers use the companion object directly.
 */
class DrugCatRepository {

    companion object Operations {
        /**
         * Application context taken once from CommonApplication and passed to
         * DrugCatDatabase.getInstance on every call.
         */
        private val app = CommonApplication.instance

        /**
         * If queryCatId emits a value, the row is left as is and only action runs; any error from
         * that query leads to an insert instead.
         */
        fun saveDrugCategory(drugCat: ExDrugCategory, action: Action) {
            DrugCatDatabase.getInstance(app).drugCatDao().queryCatId(drugCat.categoryId)
                .subscribeOn(Schedulers.newThread())
                .unsubscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    action.run()
                }, {
                    // Not stored yet: insert it
                    insertDrugCategory(drugCat, action)
                })
        }

        /**
         * Example: inputs with ids 1, 2 and 3 and stored rows for 1 and 3 leave only id 2 to be
         * inserted, and action runs once that insert completes.
         */
        fun saveDrugCategories(drugCats: List<ExDrugCategory>, action: Action) {
            // Starts with every input. Inputs whose ids come back from getDrugCats are taken out,
            // and only what is left gets inserted.
            val needRemoveList = mutableListOf<ExDrugCategory>()
            // Maps each category id to its input, so rows that come back can be matched to inputs
            // in constant time.
            val tempMap = SparseArrayCompat<ExDrugCategory>()
            // Plain id array passed to queryByCatIds, kept in the same order as drugCats.
            val tempCats = IntArray(drugCats.size)
            for ((index, drugCategory) in drugCats.withIndex()) {
                needRemoveList.add(drugCategory)
                tempMap.put(drugCategory.categoryId, drugCategory)
                tempCats[index] = drugCategory.categoryId
            }
            DrugCatDatabase.getInstance(app).drugCatDao().queryByCatIds(tempCats)
                .subscribeOn(Schedulers.newThread())
                .unsubscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    for (drugCatData in it) {
                        if (tempMap.get(drugCatData.categoryId) != null) {
                            // remove drops the first list element equal to the mapped input; for a
                            // repeated id the map holds only the last input with that id.
                            needRemoveList.remove(tempMap.get(drugCatData.categoryId))
                        }
                    }
                    // Inserts the given categories that getDrugCats did not return.
                    insertDrugCategories(needRemoveList, action)
                }, {
                    // If the query fails, every input id is deleted instead and action runs after
                    // that.
                    deleteDrugCategories(drugCats, action)
                })
        }

        /**
         * Completes on the main thread, so action can touch the UI.
         */
        fun insertDrugCategory(drugCat: ExDrugCategory, action: Action) {
            Completable.fromAction {
                DrugCatDatabase.getInstance(app).drugCatDao().insert(drugCat)
            }
                .subscribeOn(Schedulers.newThread())
                .unsubscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action)

        }

        /**
         * Has no observeOn, so action runs on the worker thread that did the insert;
         * mergeDrugCategories and markDownloadingDrugCategories depend on this for their follow-up
         * steps.
         */
        fun insertDrugCategories(drugCats: List<ExDrugCategory>, action: Action) {
            Completable.fromAction {
                DrugCatDatabase.getInstance(app).drugCatDao().insertAll(drugCats.toTypedArray())
            }
                .subscribeOn(Schedulers.newThread())
                .unsubscribeOn(Schedulers.newThread())
                .subscribe(action)
        }

        /**
         * With an empty list the Completable finishes straight away and action still runs.
         */
        fun deleteDrugCategories(drugCats: List<ExDrugCategory>, action: Action) {
            // Copied into an array, then each category is deleted by its id.
            val cats = Array(drugCats.size) {
                drugCats[it]
            }
            Completable.fromAction {
                for (cat in cats) DrugCatDatabase.getInstance(app).drugCatDao().deleteById(cat.categoryId)
            }
                .subscribeOn(Schedulers.newThread())
                .unsubscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action)
        }

        /**
         * Errors go to an empty consumer, so onNext is never called when the lookup fails.
         */
        fun queryDrugCategory(drugCatId: Int, onNext: Consumer<ExDrugCategory>) {
            DrugCatDatabase.getInstance(app).drugCatDao().queryByCatId(drugCatId)
                .subscribeOn(Schedulers.newThread())
                .unsubscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onNext, Consumer {

                })
        }

        /**
         * Writes back the whole row; like insertDrugCategories it has no observeOn, so action runs
         * off the main thread.
         */
        fun updateDrugCategory(drugCat: ExDrugCategory, action: Action) {
            Completable.fromAction {
                DrugCatDatabase.getInstance(app).drugCatDao().update(drugCat)
            }
                .subscribeOn(Schedulers.newThread())
                .unsubscribeOn(Schedulers.newThread())
                .subscribe(action)
        }

        /**
         * JvmStatic lets Java callers invoke this as a static method on DrugCatRepository.
         */
        @JvmStatic
        fun updateDownloadStatus(drugCatId: Int, downloadStatus: DownloadStatus?, updateStatus: DownloadStatus?, action: Action) {
            DrugCatDatabase.getInstance(app).drugCatDao().queryByCatId(drugCatId)
                .subscribeOn(Schedulers.newThread())
                .unsubscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ drugCatData ->
                    downloadStatus?.apply {
                        // Statuses are stored as enum ordinals, so reordering DownloadStatus
                        // changes the meaning of stored values. A null argument leaves the stored
                        // field unchanged.
                        drugCatData.downloadStatus = this.ordinal
                    }
                    updateStatus?.apply {
                        drugCatData.updateStatus = this.ordinal
                    }
                    // Copies the pending package end timestamp into updatePkgEndTimestamp only
                    // when one was recorded, for example by markDownloadingDrugCategories.
                    if (!TextUtils.isEmpty(drugCatData.updatingPkgEndTimestamp)) {
                        drugCatData.updatePkgEndTimestamp = drugCatData.updatingPkgEndTimestamp
                    }
                    updateDrugCategory(drugCatData, action)
                }, {

                })
        }

        /**
         * Records the pending version and its encryption value next to the statuses; it does not
         * touch latestVersion or encryptSec.
         */
        fun updateDownloadStatusAndPaths(drugCatId: Int, downloadStatus: DownloadStatus?, updateStatus: DownloadStatus?,
                                         updateVersion: String?, updateVersionEncSec: String?, action: Action) {
            DrugCatDatabase.getInstance(app).drugCatDao().queryByCatId(drugCatId)
                .subscribeOn(Schedulers.newThread())
                .unsubscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ drugCatData ->
                    downloadStatus?.apply {
                        drugCatData.downloadStatus = this.ordinal
                    }
                    updateStatus?.apply {
                        drugCatData.updateStatus = this.ordinal
                    }
                    // TextUtils.isEmpty returns true for null, so the !! is reached only with a
                    // non-null value.
                    if (!TextUtils.isEmpty(updateVersion)) {
                        drugCatData.updateVersion = updateVersion!!
                    }
                    if (!TextUtils.isEmpty(updateVersionEncSec)) {
                        drugCatData.updateVersionEncSec = updateVersionEncSec!!
                    }
                    updateDrugCategory(drugCatData, action)
                }, {

                })
        }

        /**
         * Applies the statuses and moves the pending update values into the current ones, then
         * saves the row.
         */
        @JvmStatic
        fun resetDownloadStatus(drugCatId: Int, downloadStatus: DownloadStatus?, updateStatus: DownloadStatus?, action: Action) {
            DrugCatDatabase.getInstance(app).drugCatDao().queryByCatId(drugCatId)
                .subscribeOn(Schedulers.newThread())
                .unsubscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ drugCatData ->
                    downloadStatus?.apply {
                        drugCatData.downloadStatus = this.ordinal
                    }
                    updateStatus?.apply {
                        drugCatData.updateStatus = this.ordinal
                    }
                    // Pending values are promoted only when present; an empty updateVersion keeps
                    // the old latestVersion.
                    if (!TextUtils.isEmpty(drugCatData.updateVersion)) {
                        drugCatData.latestVersion = drugCatData.updateVersion
                    }
                    if (!TextUtils.isEmpty(drugCatData.updateVersionEncSec)) {
                        drugCatData.encryptSec = drugCatData.updateVersionEncSec
                    }
                    // Always clears updatePkgEndTimestamp, whatever it held before.
                    drugCatData.updatePkgEndTimestamp = ""
                    updateDrugCategory(drugCatData, action)
                }, {

                })

        }

        /**
         * Same as updateDownloadStatus but writes only the two statuses, leaving timestamps and
         * versions untouched.
         */
        @JvmStatic
        fun updateDownloadStatusAndSave(drugCatId: Int, downloadStatus: DownloadStatus?, updateStatus: DownloadStatus?, action: Action) {
            DrugCatDatabase.getInstance(app).drugCatDao().queryByCatId(drugCatId)
                .subscribeOn(Schedulers.newThread())
                .unsubscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ drugCatData ->
                    downloadStatus?.apply {
                        drugCatData.downloadStatus = this.ordinal
                    }
                    updateStatus?.apply {
                        drugCatData.updateStatus = this.ordinal
                    }
                    updateDrugCategory(drugCatData, action)
                }, {

                })
        }

        /**
         * Copies progress from inputs onto stored rows. Example: with merge true, input id 5 with
         * downloadStatus 2 and downloadProgress 40 sets those two fields on stored row 5 and
         * leaves its updateStatus alone; with merge false only updateStatus and updateProgress are
         * copied.
         */
        fun mergeDrugCategories(drugCats: List<ExDrugCategory>, merge: Boolean, action: Action) {
            val needRemoveList = mutableListOf<ExDrugCategory>()
            val tempMap = SparseArrayCompat<ExDrugCategory>()
            val tempCats = IntArray(drugCats.size)
            for ((index, drugCategory) in drugCats.withIndex()) {
                needRemoveList.add(drugCategory)
                tempMap.put(drugCategory.categoryId, drugCategory)
                tempCats[index] = drugCategory.categoryId
            }
            DrugCatDatabase.getInstance(app).drugCatDao().queryByCatIds(tempCats)
                .subscribeOn(Schedulers.newThread())
                .unsubscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    for (drugCatData in it) {
                        // The !! means each returned row's id must be among the inputs.
                        val drugCategory = tempMap.get(drugCatData.categoryId)!!
                        if (merge) {
                            drugCatData.downloadStatus = drugCategory.downloadStatus
                            drugCatData.downloadProgress = drugCategory.downloadProgress
                        } else {
                            drugCatData.updateStatus = drugCategory.updateStatus
                            drugCatData.updateProgress = drugCategory.updateProgress
                        }
                        needRemoveList.remove(drugCategory)
                    }
                    // The changed stored rows are handed to insertAll. Inputs still in
                    // needRemoveList had no stored row; they go to deleteDrugCategories, and
                    // action runs directly if there are none.
                    insertDrugCategories(it, Action {
                        if (needRemoveList.isNotEmpty()) {
                            deleteDrugCategories(needRemoveList, action)
                        } else {
                            action.run()
                        }
                    })
                }, {
                    // On query failure all input ids are deleted, as in saveDrugCategories.
                    deleteDrugCategories(drugCats, action)
                })
        }

        /**
         * Takes DrugCategory objects, keyed by cateId, rather than ExDrugCategory. Only rows
         * already stored are changed. Query errors are ignored, and then action never runs.
         */
        fun markDownloadingDrugCategories(drugCats: List<DrugCategory>, action: Action) {
            val needRemoveList = mutableListOf<DrugCategory>()
            val tempMap = SparseArrayCompat<DrugCategory>()
            val tempCats = IntArray(drugCats.size)
            for ((index, drugCategory) in drugCats.withIndex()) {
                needRemoveList.add(drugCategory)
                tempMap.put(drugCategory.cateId, drugCategory)
                tempCats[index] = drugCategory.cateId
            }
            DrugCatDatabase.getInstance(app).drugCatDao().queryByCatIds(tempCats)
                .subscribeOn(Schedulers.newThread())
                .unsubscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    for (drugCatData in it) {
                        drugCatData.updateStatus = DownloadStatus.DOWNLOADING.ordinal
                        // Stores the requested end timestamp as a string; updateDownloadStatus
                        // later copies it into updatePkgEndTimestamp.
                        drugCatData.updatingPkgEndTimestamp = tempMap.get(drugCatData.categoryId)!!.requestUpdatingPkgEndTimeStamp.toString()
                    }
                    insertDrugCategories(it, action)
                }, {
                })
        }

    }
}
