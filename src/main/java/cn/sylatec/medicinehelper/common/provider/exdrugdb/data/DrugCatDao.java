package cn.sylatec.medicinehelper.common.provider.exdrugdb.data;

import android.database.Cursor;

import io.a.u;

import java.util.List;

/**
 * Methods returning Cursor leave closing the cursor to the caller.
 */
public interface DrugCatDao {
    Cursor loadAllCursor();

    u<List<ExDrugCategory>> observeByType(int type);

    Cursor loadCursorById(int intVer);

    u<List<ExDrugCategory>> observeByIds(int[] catIds);

    u<List<ExDrugCategory>> observeByTypes(int[] catTypes);

    u<ExDrugCategory> observeById(int catId);

    long insert(ExDrugCategory model);

    long[] insertAll(ExDrugCategory[] models);

    int update(ExDrugCategory model);

    int deleteAll(List<ExDrugCategory> models);

    u<Integer> countByType(int catType);

    int deleteById(int catId);

    void clearAll();
}
