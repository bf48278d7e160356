/*
 * Declares the data access operations on the drug category table: inserts, updates and deletes
 * keyed by category id, and reads returned either as RxJava Single values or as raw Cursor
 * objects.
 */
package cn.sylatec.medicinehelper.common.provider.exdrugdb.data;

import android.database.Cursor;

import io.reactivex.Single;
import java.util.List;

public interface DrugCatDao {
    long insert(ExDrugCategory model);

    long[] insertAll(ExDrugCategory[] models);

    int update(ExDrugCategory model);

    int updateAll(List<ExDrugCategory> models);

    int deleteById(int catId);

    void deleteAll();

    /**
     * Emits an Integer rather than the row itself, unlike queryByCatId below.
     */
    Single<Integer> queryCatId(int catId);

    Single<List<ExDrugCategory>> queryByCatIds(int[] catIds);

    Single<List<ExDrugCategory>> queryByDownloadStatus(int status);

    Single<List<ExDrugCategory>> queryByDownloadStatuses(int[] statuses);

    Single<ExDrugCategory> queryByCatId(int catId);

    Cursor queryAllCursor();

    Cursor queryCursorByCatId(int catId);
}
