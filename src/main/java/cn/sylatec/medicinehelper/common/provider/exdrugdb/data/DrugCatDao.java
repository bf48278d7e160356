package cn.sylatec.medicinehelper.common.provider.exdrugdb.data;

import android.database.Cursor;

import io.reactivex.Single;
import java.util.List;

/**
 * Methods returning Cursor leave closing the cursor to the caller.
 */
public interface DrugCatDao {
    Cursor loadAllCursor();

    Single<List<ExDrugCategory>> observeByType(int type);

    Cursor loadCursorById(int intVer);

    Single<List<ExDrugCategory>> observeByIds(int[] catIds);

    Single<List<ExDrugCategory>> observeByTypes(int[] catTypes);

    Single<ExDrugCategory> observeById(int catId);

    long insert(ExDrugCategory model);

    long[] insertAll(ExDrugCategory[] models);

    int update(ExDrugCategory model);

    int deleteAll(List<ExDrugCategory> models);

    Single<Integer> countByType(int catType);

    int deleteById(int catId);

    void clearAll();
}
