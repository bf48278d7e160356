/*
 * Keeps up to three opened encrypted category databases and runs queries and update SQL against
 * them. Each public query first looks up the category row, decrypts its stored secret into a
 * database password, then opens or reuses the database for that category key and reads or writes
 * under the instance monitor. The same monitor guards opening, querying and clearing, so a
 * database cannot be closed by eviction or clearCache while another thread is still using it.
 * Evicted or cleared databases are closed by the cache callback.
 */
package cn.sylatec.medicinehelper.common.database;

import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.data.DataManagerHolder;
import cn.sylatec.medicinehelper.common.model.DrugDetailItem;
import cn.sylatec.medicinehelper.common.network.rx.RxSchedulers;
import cn.sylatec.medicinehelper.common.provider.exdrugdb.data.DrugCatDatabase;
import cn.sylatec.medicinehelper.common.provider.exdrugdb.data.ExDrugCategory;
import cn.sylatec.medicinehelper.common.util.Encryption;

import io.reactivex.functions.Function;
import io.reactivex.Observable;
import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于缓存加密数据库
 */
public class EncryptedDbCache {

    /**
     * Read only once, in the constructor, as the LruCache maximum size; since each entry weighs 1
     * it caps the cache at three open databases.
     */
    private int poolSize = 3;
    private final LruCache<String, SQLiteDatabase> dbCache;

    public EncryptedDbCache() {
        dbCache = new LruCache<String, SQLiteDatabase>(poolSize) {

            // LruCache also calls this on remove, evictAll and a put that replaces a key, so the
            // displaced database is closed in every case, not only on space eviction.
            @Override
            protected void entryRemoved(boolean evicted, String key, SQLiteDatabase oldValue,
                                        SQLiteDatabase newValue) {
                closeEvicted(evicted, key, oldValue, newValue);
            }

            @Override
            protected int sizeOf(String key, SQLiteDatabase value) {
                return entrySize(key, value);
            }

            /**
             * Called when an entry is removed from the cache; closes the removed database.
             *
             * @param evicted indicates if this was evicted for space or otherwise from the cache.
             * @param key as defined when puts were performed.
             * @param oldValue is the removed value.
             * @param newValue can be null but will be non-null if this were an update in an {@link LruCache#put} operation.
             */
            protected void closeEvicted(boolean evicted, String key, SQLiteDatabase oldValue,
                                        SQLiteDatabase newValue) {
                if (oldValue != null) {
                    oldValue.close();
                }
            }

            protected int entrySize(String key, SQLiteDatabase value) {
                // Counting every entry as 1 makes the cache size equal the number of open
                // databases, e.g. a fourth category closes the least recently used one.
                return 1;
            }

        };
    }

    /**
     * Delegates to DataManagerHolder for the shared store.
     */
    public static synchronized EncryptedDbCache getInstance() {
        return DataManagerHolder.create().getStore();
    }

    /**
     * Reuses the cached database for dbKey, else opens the file through FileEncryptedDbHelper and
     * caches it. If the file is missing the helper returns null, and LruCache.put throws
     * NullPointerException on a null value, which fails the calling stream.
     */
    private synchronized SQLiteDatabase openDatabase(String dbKey, String password) {
        SQLiteDatabase db = dbCache.get(dbKey);
        if (db == null) {
            db = new FileEncryptedDbHelper(dbKey, password).getWritableDatabase();
            dbCache.put(dbKey, db);
        }
        return db;
    }

    /**
     * Emits the decrypted password for a category; the password is the decrypted encryptSec of the
     * category row.
     */
    private Observable<String> loadDbKey(int categoryId) {
        return DrugCatDatabase.getInstance(CommonApplication.getInstance()).drugCatDao()
                .queryByCatId(categoryId).toObservable()
                .map(new Function<ExDrugCategory, String>() {
                    @Override
                    public String apply(ExDrugCategory exDrugCategory) throws Exception {
                        return Encryption.decryptCateValue(exDrugCategory.getEncryptSec());
                    }
                });
    }

    /**
     * 查询药品属性
     *
     * @param categoryId 药品类别ID
     * @param drugId     药品ID
     * @return 药品属性值，以fieldId为键
     */
    public Observable<SparseArrayCompat<String>> queryDrugProps(final String categoryId, final long drugId) {
        // categoryId is parsed here when the stream is built, so a non-numeric id throws
        // NumberFormatException before subscription. The same string is the cache key and later
        // the database file name.
        return RxSchedulers.applySchedulers(loadDbKey(Integer.valueOf(categoryId).intValue()).map(new Function<String, SparseArrayCompat<String>>() {
            @Override
            public SparseArrayCompat<String> apply(String dbPassword) {
                // 按药品ID对10取模，映射到对应的表
                long tableNumber = drugId % 10L;
                String table = "drug_prop_" + tableNumber;
                String[] columns = {"fieldId", "value"};
                // Held across opening, the query and reading the cursor so the database is not
                // evicted and closed mid-read.
                synchronized (EncryptedDbCache.this) {
                    Cursor cursor = openDatabase(categoryId, dbPassword)
                            .query(table, columns, "drugId = ?", new String[] {String.valueOf(drugId)}, null, null,
                                    null);
                    SparseArrayCompat<String> drugProps = new SparseArrayCompat<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // fieldId is read from column 0; a repeated fieldId overwrites the earlier
                        // value.
                        drugProps.put(cursor.getInt(0), cursor.getString(cursor.getColumnIndex("value")));
                    }
                    closeCursor(cursor);
                    return drugProps;
                }
            }
        }));
    }

    /**
     * 查询药品简要说明信息
     *
     * @param drugId 药品ID
     * @return 非空字段的说明信息集合
     */
    public Observable<ArrayList<DrugDetailItem>> queryDrugDetails(final long drugId) {
        // The same constant is used as the category id for the password lookup and, as a string,
        // as the cache key and file name.
        int drugDetailCategory = Integer.valueOf("99999999").intValue();
        return loadDbKey(drugDetailCategory).map(new Function<String, ArrayList<DrugDetailItem>>() {
            @Override
            public ArrayList<DrugDetailItem> apply(String dbPassword) throws Exception {
              synchronized (EncryptedDbCache.this) {
                SQLiteDatabase drugDetailDb = openDatabase("99999999", dbPassword);
                // drugId is a long, so it is inserted as a plain numeric literal.
                String offlineDrugStatement = "select component, indication, superInstructionIndication, dosage, adverseReactions, "
                        + "contraindications, precautions, drugInteractions, pack, approveCode, "
                        + "forensicClassification, status" + " from drug_simple where drugId = " + drugId;
                Cursor cursor = drugDetailDb.rawQuery(offlineDrugStatement, new String[] {});
                ArrayList<DrugDetailItem> drugDetailItems = new ArrayList<>();
                // engNames and cnNames are parallel: index i pairs a column with its label and
                // also fixes the order of the returned items, so both arrays must stay the same
                // length and order.
                String[] engNames = new String[] {"component", "indication", "superInstructionIndication", "dosage",
                        "adverseReactions", "contraindications", "precautions", "drugInteractions",
                        "pack", "approveCode", "forensicClassification"};
                String[] cnNames = new String[] {"成分", "适应症", "超说明书适应症", "用法用量", "不良反应", "禁忌",
                        "注意事项", "药物相互作用", "包装", "批准文号", "药品监管分级"};
                // Only the first row is read; no row gives an empty list.
                if ((cursor.getCount() != 0) && cursor.moveToFirst()) {
                    for (int i = 0; i < engNames.length; i++) {
                        String value = cursor.getString(cursor.getColumnIndex(engNames[i]));
                        // Null and empty columns are left out.
                        if (!TextUtils.isEmpty(value)) {
                            DrugDetailItem drugDetailItem = new DrugDetailItem();
                            drugDetailItem.cnName = cnNames[i];
                            drugDetailItem.engName = engNames[i];
                            drugDetailItem.value = value;
                            drugDetailItems.add(drugDetailItem);
                        }
                    }
                }
                closeCursor(cursor);
                return drugDetailItems;
              }
            }
        });
    }

    /**
     * 执行增量更新SQL
     *
     * @param categoryId   品类ID
     * @param extraExecSQL 执行的SQL，多个之间使用@^#$分割
     * @return 执行失败的SQL序号（从1开始）与对应异常信息，最多记录50条
     */
    public Observable<JSONObject> executeExtraSql(final Integer categoryId, final String extraExecSQL) {
        // Unboxing a null categoryId throws NullPointerException here.
        return loadDbKey(categoryId.intValue()).map(new Function<String, JSONObject>() {
            @Override
            public JSONObject apply(String dbPassword) throws Exception {
                JSONObject map = new JSONObject();
              synchronized (EncryptedDbCache.this) {
                // String.valueOf gives the same key format as queryDrugProps, e.g. 12 and "12"
                // share one cached database.
                SQLiteDatabase database = openDatabase(String.valueOf(categoryId), dbPassword);
                // The delimiter characters are regex metacharacters, hence the escapes. Example:
                // "A@^#$@^#$B" splits into "A", "" and "B"; the empty piece is skipped, so B is
                // statement 2.
                String[] sqlList = extraExecSQL.split("\\@\\^\\#\\$");
                int index = 0;
                for (String sql : sqlList) {
                    if (!TextUtils.isEmpty(sql)) {
                        // Numbering counts only non-empty statements, starting at 1.
                        index++;
                        try {
                            // Each statement runs on its own with no surrounding transaction, so
                            // statements that succeeded stay applied when a later one fails.
                            SQLiteStatement statement = database.compileStatement(sql);
                            Log.e("jdoe",
                                    "extra sql->" + sql + " running on thread: " + Thread.currentThread().getName());
                            if (statement != null) {
                                try {
                                    statement.execute();
                                } finally {
                                    statement.close();
                                }
                            }
                        } catch (SQLException e) {
                            try {
                                // Failures past the first 50 are dropped, and a JSONException from
                                // put is ignored.
                                if (map.length() < 50) {
                                    map.put(String.valueOf(index), e.toString());
                                }
                            } catch (JSONException e1) {
                            }
                        }
                    }
                }
              }
                // An empty object means no statement failed.
                return map;
            }
        });
    }

    private void closeCursor(android.database.Cursor cursor) {
        if ((cursor != null) && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * 清理缓存的数据库
     */
    public synchronized void clearCache() {
        // Each removed entry passes through entryRemoved, which closes it; later queries reopen
        // the database with a freshly loaded password.
        dbCache.evictAll();
    }

}
