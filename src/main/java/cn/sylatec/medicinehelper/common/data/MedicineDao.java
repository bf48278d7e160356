/*
 * Reads and updates a local SQLite medicine database covering drugs, drug categories, clinical
 * pathways, guides, diseases and medical calculators. Most queries are returned as RxJava
 * Observables whose map step opens the database, runs one or two queries and turns cursor rows
 * into model beans. One lazily created instance holds a DatabaseHelper and hands out readable or
 * writable handles with write-ahead logging enabled; release closes the helper and drops the
 * instance. Paged drug lists pair a count query with a page query through combineLatest.
 * toDrugResult turns a drug cursor into beans and then fills in company names with a second query.
 * Many methods swallow SQLiteException and return an empty list, empty string or default value
 * instead of failing.
 */
package cn.sylatec.medicinehelper.common.data;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.util.SparseArrayCompat;
import android.text.SpannableString;
import android.text.TextUtils;

import cn.sylatec.medicinehelper.common.CommonApplication.CacheUtil;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.model.DBQueryParam;
import cn.sylatec.medicinehelper.common.model.DBQueryResult;
import cn.sylatec.medicinehelper.common.model.DiseaseBean;
import cn.sylatec.medicinehelper.common.model.DiseaseCategory;
import cn.sylatec.medicinehelper.common.model.DiseaseMainData;
import cn.sylatec.medicinehelper.common.model.DrugBean;
import cn.sylatec.medicinehelper.common.model.DrugCategoryBean;
import cn.sylatec.medicinehelper.common.model.DrugDetailBean;
import cn.sylatec.medicinehelper.common.model.DrugDetailItem;
import cn.sylatec.medicinehelper.common.model.FavoriteBean;
import cn.sylatec.medicinehelper.common.model.MedicalCalculate;
import cn.sylatec.medicinehelper.common.model.PathwayCategoryBean;
import cn.sylatec.medicinehelper.common.model.PathwayDetailBean;
import cn.sylatec.medicinehelper.common.model.SearchItemEntity;
import cn.sylatec.medicinehelper.common.util.KeywordUtil;
import cn.sylatec.medicinehelper.common.util.ListJoiner;
import cn.sylatec.medicinehelper.common.util.TextHelper;

import io.reactivex.Observable;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no query state between calls apart from the helper. The Observable-returning methods do
 * their database work inside map functions, so nothing runs until subscription, and then it runs
 * on the subscribing thread unless the caller adds a scheduler. executeSqlBatch, getDrugFields and
 * the two set…Downloaded methods run at once on the calling thread.
 */
public class MedicineDao {
    /**
     * The shared instance. It is null before the first getInstance call and again after release
     * has cleared it.
     */
    private static MedicineDao instance;

    /**
     * Opens the database handles used by every query here, and is closed by release.
     */
    private DatabaseHelper dbHelper = null;

    private MedicineDao() {
        // Takes its helper from DrugDatabaseHelper.getInstance(), so all queries in this class go
        // through that one helper.
        dbHelper = DrugDatabaseHelper.getInstance();
    }

    /**
     * Builds the instance on the first call, or on the first call after release has set it back to
     * null. Every later call returns that same object, still bound to the helper it was built
     * with.
     */
    public static MedicineDao getInstance() {
        if (null == instance) {
            instance = new MedicineDao();
        }
        return instance;
    }

    /**
     * Turns a null handle from the helper into a SQLiteException. The catch (SQLiteException)
     * blocks in the callers then treat a missing database like any other query failure and fall
     * back to their empty defaults.
     */
    private SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase database = dbHelper.openWritableDatabase();
        if (null == database) {
            throw new SQLiteException("Can NOT find any writable database.");
        }
        // Write-ahead logging is requested on every open, not just once, so each handle handed out
        // by this method or getReadableDatabase has it set before any statement runs.
        database.enableWriteAheadLogging();
        return database;
    }

    /**
     * Same contract as getWritableDatabase, but through the helper's read path. A null handle
     * becomes a SQLiteException so callers' existing catch blocks cover it.
     */
    private SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase database = dbHelper.openReadableDatabase();
        if (null == database) {
            throw new SQLiteException("Can NOT find any readable database.");
        }
        database.enableWriteAheadLogging();
        return database;
    }

    /**
     * Runs a batch of SQL statements packed into one string. It returns a JSON object that maps
     * the 1-based position of each failing statement to its exception text. An empty object means
     * every statement ran, or the database could not be opened at all, because that failure is
     * swallowed by the outer catch.
     */
    public JSONObject executeSqlBatch(String sqls) {
        JSONObject jsonObject = new JSONObject();
        try {
            SQLiteDatabase db = getWritableDatabase();
            // The regex escapes each character, so the batch is split on the literal
            // four-character delimiter @^#$. Example: "A@^#$@^#$B" splits into "A", "" and "B".
            String[] array = sqls.split("\\@\\^\\#\\$");
            int length = array.length;
            int index = 0;
            for (int i = 0; i < length; i++) {
                String sql = array[i];
                if (!TextUtils.isEmpty(sql)) {
                    // Only non-empty pieces are counted. In the example above, "A" gets key 1 and
                    // "B" gets key 2, because the empty middle piece is skipped without taking a
                    // number.
                    index++;
                    try {
                        // Each statement is compiled and executed on its own, with no surrounding
                        // transaction. A failing statement does not undo earlier ones and does not
                        // stop later ones, since its SQLException is caught inside the loop.
                        SQLiteStatement statement = db.compileStatement(sql);
                        if (statement != null) {
                            try {
                                statement.execute();
                            } finally {
                                // The finally block releases the compiled statement even when
                                // execute throws, before the exception reaches the SQLException
                                // handler below.
                                statement.close();
                            }
                        }
                    } catch (SQLException e1) {
                        try {
                            // The check runs before put, so at most 50 failures are recorded.
                            // Later failures are still executed but leave no trace in the result.
                            if (jsonObject.length() < 50) {
                                jsonObject.put(String.valueOf(index), e1.toString());
                            }
                        } catch (JSONException e2) {
                            /*ignore*/
                        }
                    }
                }
            }
        } catch (SQLiteException | IllegalStateException e) {
            /*ignore*/
        }
        // Partial results survive: if an IllegalStateException or SQLiteException ends the loop
        // midway, the errors gathered so far are still returned.
        return jsonObject;
    }

    /**
     * Reads a text column from the current row. It gives back "" when the cursor is null, is not
     * on a row, lacks the column or holds an empty value. Otherwise the value is trimmed and has
     * one trailing literal backslash-r sequence removed.
     */
    private String getStringColumn(Cursor cursor, String columnName) {
        String result = "";
        // The position check keeps getString from throwing when the cursor sits before the first
        // row or after the last, for example when a caller forgot to move it.
        if (cursor != null && cursor.getPosition() >= 0 && cursor.getPosition() < cursor.getCount()) {
            int index = cursor.getColumnIndex(columnName);
            if (index >= 0) {
                result = cursor.getString(index);
            }
        }

        String text = "";
        if (!TextUtils.isEmpty(result)) {
            text = result.trim();
            // The Java literal "\\r" is the two characters backslash and r, not a carriage return.
            // Example: the stored text "dose 5mg\r" (with a literal backslash) becomes "dose 5mg"
            // after the substring and the final trim.
            if (text.endsWith("\\r")) {
                text = text.substring(0, text.lastIndexOf("\\r"));
            }
        }
        return text.trim();
    }

    /**
     * Lists western-medicine categories under a parent id, ordered by their position column. The
     * category id range below 2000000 is what keeps these apart from the Chinese-medicine set, and
     * every bean is marked isTraChnMed = false. Errors give an empty list.
     */
    Observable<ArrayList<DrugCategoryBean>> getWesternCategories(final long cateId) {
        return Observable.just(cateId)
                .map(new io.reactivex.functions.Function<Long, ArrayList<DrugCategoryBean>>() {
                    @Override
                    public ArrayList<DrugCategoryBean> apply(Long aLong) {
                        ArrayList<DrugCategoryBean> list = new ArrayList<>();
                        Cursor cursor = null;
                        try {
                            SQLiteDatabase db = getReadableDatabase();
                            // Passing -1 selects root categories, those whose supId is null. Any
                            // other value selects the direct children of that id and additionally
                            // reads the ATC column.
                            if (aLong == -1L) {
                                cursor = db.query("category", new String[] { "id", "cnName" },
                                        "supId is null AND id < 2000000", null, null, null, "position");
                            } else {
                                cursor = db.query("category", new String[] { "id", "cnName", "ATC" },
                                        "supId = ? AND id < 2000000", new String[] { String.valueOf(aLong) }, null, null, "position");
                            }
                            while (cursor.moveToNext()) {
                                DrugCategoryBean bean = new DrugCategoryBean();
                                bean.isTraChnMed = false;
                                bean.id = cursor.getLong(cursor.getColumnIndex("id"));
                                bean.cnName = cursor.getString(cursor.getColumnIndex("cnName"));
                                // ATC is only in the projection of the child query. Reading it for
                                // root rows would look up a missing column, so the same -1 test
                                // guards the read.
                                if (aLong != -1L) {
                                    bean.ATC = cursor.getString(cursor.getColumnIndex("ATC"));
                                }
                                list.add(bean);
                            }
                        } catch (SQLiteException e) {
                            /*ignore*/
                        } finally {
                            closeCursor(cursor);
                        }
                        return list;
                    }
                });
    }

    /**
     * The Chinese-medicine counterpart of getWesternCategories. It uses the id range above
     * 2000000, sets isTraChnMed = true and never reads ATC. With the strict < and > tests, an id
     * of exactly 2000000 is returned by neither method.
     */
    Observable<ArrayList<DrugCategoryBean>> getChineseMedicineCategories(final long cateId) {
        return Observable.just(cateId)
                .map(new io.reactivex.functions.Function<Long, ArrayList<DrugCategoryBean>>() {
                    @Override
                    public ArrayList<DrugCategoryBean> apply(Long id) {
                        ArrayList<DrugCategoryBean> list = new ArrayList<>();
                        Cursor cursor = null;
                        try {
                            SQLiteDatabase db = getReadableDatabase();
                            if (id == -1L) {
                                cursor = db.query("category", new String[] { "id", "cnName" },
                                        "supId is null AND id > 2000000", null, null, null, "position");
                            } else {
                                cursor = db.query("category", new String[] { "id", "cnName" },
                                        "supId = ? AND id > 2000000", new String[] { String.valueOf(id) }, null, null, "position");
                            }

                            while (cursor.moveToNext()) {
                                DrugCategoryBean bean = new DrugCategoryBean();
                                bean.isTraChnMed = true;
                                bean.id = cursor.getLong(cursor.getColumnIndex("id"));
                                bean.cnName = cursor.getString(cursor.getColumnIndex("cnName"));
                                list.add(bean);
                            }
                        } catch (SQLiteException e) {
                            /*ignore*/
                        } finally {
                            closeCursor(cursor);
                        }
                        return list;
                    }
                });
    }

    /**
     * Loads categories by a comma-separated id list that is pasted directly into an IN clause. For
     * example, "12,2000005" yields two beans, the second flagged as Chinese medicine. A null or
     * empty input becomes "in()", which SQLite accepts as an empty list and so returns no rows.
     */
    Observable<ArrayList<DrugCategoryBean>> getCategoriesByIds(final String cateIds) {
        return Observable.just(TextUtils.isEmpty(cateIds) ?
                "" : cateIds
        ).map(new io.reactivex.functions.Function<String, ArrayList<DrugCategoryBean>>() {
            @Override
            public ArrayList<DrugCategoryBean> apply(String cateIds) {
                ArrayList<DrugCategoryBean> list = new ArrayList<>();
                Cursor cursor = null;
                try {
                    cursor = getReadableDatabase().rawQuery(
                            "SELECT id, cnName, ATC" +
                                    " FROM category" +
                                    " WHERE id in(" + cateIds + ")", null);
                    if (cursor != null && cursor.getCount() > 0) {
                        list = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            DrugCategoryBean bean = new DrugCategoryBean();
                            bean.cnName = cursor.getString(cursor.getColumnIndex("cnName"));
                            bean.id = cursor.getLong(cursor.getColumnIndex("id"));
                            bean.ATC = cursor.getString(cursor.getColumnIndex("ATC"));
                            // Applies the same id threshold used by the two browse queries, so
                            // beans from this mixed lookup carry the correct isTraChnMed flag.
                            if (bean.id > 2000000) {
                                bean.isTraChnMed = true;
                            }
                            list.add(bean);
                        }
                    }
                } catch (SQLiteException e) {
                    /*ignore*/
                } finally {
                    closeCursor(cursor);
                }

                return list;
            }
        });
    }

    /**
     * Builds the page query for drugs filed under one category in any of the three category slots.
     * The query is wrapped by toDrugResult, so subscribers get DrugBeans with company names filled
     * in.
     */
    private Observable<ArrayList<DrugBean>> getDrugsByCategoryPage(final long cateId, int page, int pageSize) {
        DBQueryParam param = new DBQueryParam();
        // DBQueryParam.keyword carries the category id as text here, because it is bound into the
        // three cateId placeholders.
        param.keyword = String.valueOf(cateId);
        param.pgIndex = page;
        param.pgSize = pageSize;

        return toDrugResult(
                Observable.just(param)
                        .map(new io.reactivex.functions.Function<DBQueryParam, Cursor>() {
                            @Override
                            public Cursor apply(DBQueryParam param) {
                                try {
                                    // In SQLite, "limit ?,?" means offset then count, so page is
                                    // used as a row offset, not a page number. With page 40 and
                                    // pageSize 20, rows 41 to 60 are returned. The sort is by vote
                                    // count, then position, both descending, and rows with the
                                    // fixed excluded createDate are skipped.
                                    return getReadableDatabase()
                                            .rawQuery("SELECT id, showName, drugType,vsName,companyId FROM drug" +
                                                    " WHERE (cateId1 = ? OR cateId2 = ? OR cateId3 = ? )" +
                                                    " AND drug.createDate != '2011-07-12 19:03:58'" +
                                                    " ORDER BY voteCount DESC, position DESC" +
                                                    " limit ?,?",
                                                    new String[] {
                                                            param.keyword, param.keyword, param.keyword,
                                                            String.valueOf(param.pgIndex), String.valueOf(param.pgSize)
                                                    });
                                } catch (SQLiteException e) {
                                    // A null cursor is handled by toDrugResult and turns into an
                                    // empty list, not an error.
                                    return null;
                                }
                            }
                        })
        );
    }

    /**
     * Joins the integer id column of every remaining row into a comma-separated string, for
     * example "3,17,42", for use in IN clauses. It starts from the cursor's current position and
     * returns "" for a null or empty cursor.
     */
    private String getIdsFromCursor(Cursor cursor) {
        StringBuilder ids = new StringBuilder();
        boolean first = true;
        while (cursor != null && cursor.moveToNext()) {
            if (first) {
                first = false;
            } else {
                ids.append(",");
            }
            ids.append(cursor.getInt(cursor.getColumnIndex("id")));
        }
        return ids.toString();
    }

    //ATC 转  category id
    Observable<String> getCategoryIdsByAtc(String atc) {
        // Converts an ATC code prefix into the ids of categories whose ATC code starts with it and
        // is exactly five characters long. Example: "A02" can match "A02BC" but not "A02" or
        // "A02BC01". An empty or null code, no match or a query error all give "".
        return Observable.just(
                (TextUtils.isEmpty(atc) ? "" : atc)
        ).map(new io.reactivex.functions.Function<String, String>() {
            @Override
            public String apply(String s) {
                // The captured atc parameter is tested here, not the mapped value s. The null
                // check is needed because s was already replaced with "" while atc itself may
                // still be null.
                if (atc == null || TextUtils.isEmpty(atc)) {
                    return "";
                }
                Cursor cursor = null;
                try {
                    String sql = "SELECT id " +
                            "FROM category c " +
                            "WHERE c.ATC LIKE ? AND (LENGTH(c.ATC) = 5)";
                    cursor = getReadableDatabase().rawQuery(sql, new String[] { atc + "%" });
                    if (cursor != null && cursor.getCount() > 0) {
                        // The result feeds methods such as getDrugsByCategoryIdsResult, which
                        // paste it into IN clauses.
                        return getIdsFromCursor(cursor);
                    }
                } catch (SQLiteException e) {
                    /*ignore*/
                } finally {
                    closeCursor(cursor);
                }
                return "";
            }
        });
    }

    /**
     * Page query over several categories at once. The comma-separated ids are concatenated into
     * three IN clauses while the limit values are bound. As in getDrugsByCategoryPage, page is a
     * row offset, not a page number.
     */
    private Observable<ArrayList<DrugBean>> getDrugsByCategoryIds(final String cateIds, int page, int pageSize) {
        DBQueryParam param = new DBQueryParam();
        param.keyword = cateIds;
        param.pgIndex = page;
        param.pgSize = pageSize;
        return toDrugResult(
                Observable.just(param)
                        .map(new io.reactivex.functions.Function<DBQueryParam, Cursor>() {
                            @Override
                            public Cursor apply(DBQueryParam param) {
                                try {
                                    return getReadableDatabase()
                                            .rawQuery("SELECT id, showName, drugType, vsName, companyId" +
                                                    " FROM drug" +
                                                    " WHERE (cateId1 in (" + param.keyword + ") OR cateId2 in (" +
                                                    param.keyword + ") OR cateId3 in (" + param.keyword + "))" +
                                                    " AND drug.createDate != '2011-07-12 19:03:58'" +
                                                    " ORDER BY voteCount DESC, position DESC" +
                                                    " limit ?,?",
                                                    new String[] {
                                                            String.valueOf(param.pgIndex),
                                                            String.valueOf(param.pgSize)
                                                    });
                                } catch (SQLiteException e) {
                                    return null;
                                }
                            }
                        })
        );
    }

    /**
     * Lists the distinct active-ingredient pairs (innComponentId, innComponentName) for drugs in
     * the given categories. Drugs without an ingredient id are gathered into one blank DrugBean
     * placed at the end of the list.
     */
    Observable<ArrayList<DrugBean>> getInnComponentsByCategories(final String cateIds) {
        return Observable.just(TextUtils.isEmpty(cateIds) ? "" : cateIds)
                .map(new io.reactivex.functions.Function<String, ArrayList<DrugBean>>() {
                    @Override
                    public ArrayList<DrugBean> apply(String cateIds) {
                        ArrayList<DrugBean> list = new ArrayList<>();
                        Cursor cursor = null;
                        try {
                            cursor = getReadableDatabase().
                                    rawQuery("SELECT DISTINCT innComponentId, innComponentName" +
                                            " FROM drug" +
                                            " WHERE (cateId1 in (" + cateIds + ") OR cateId2 in (" +
                                            cateIds + ") OR cateId3 in (" + cateIds + "))" +
                                            " AND drug.createDate != '2011-07-12 19:03:58'", null);
                            // Tracks whether any row had an empty ingredient id. Several such rows
                            // collapse into at most one placeholder, and the placeholder only
                            // appears when at least one real row needed it.
                            boolean hasPlaceHolder = false;
                            if (cursor != null) {
                                while (cursor.moveToNext()) {
                                    DrugBean bean = new DrugBean();
                                    bean.innComponentId = cursor.getString(cursor.getColumnIndex("innComponentId"));
                                    bean.innComponentName = cursor.getString(cursor.getColumnIndex("innComponentName"));
                                    if (TextUtils.isEmpty(bean.innComponentId)) {
                                        hasPlaceHolder = true;
                                    } else {
                                        list.add(bean);
                                    }
                                }
                                if (hasPlaceHolder) {
                                    // The placeholder has an empty innComponentId. Passing that to
                                    // getDrugsByInnResult selects the else branch there, which
                                    // lists the drugs that have no ingredient.
                                    list.add(new DrugBean());
                                }
                            }
                        } catch (SQLiteException e) {
                            /*ignore*/
                        } finally {
                            closeCursor(cursor);
                        }
                        return list;
                    }
                });
    }

    /**
     * Page query for drugs in the given categories filtered by ingredient id. Like the other page
     * queries, page is a row offset passed to "limit ?,?".
     */
    private Observable<ArrayList<DrugBean>> getDrugsByInnPage(final String cateIds, final String innId, int page, int pageSize) {
        DBQueryParam param = new DBQueryParam();
        param.keyword = cateIds;
        param.pgIndex = page;
        param.pgSize = pageSize;
        return toDrugResult(
                Observable.just(param)
                        .map(new io.reactivex.functions.Function<DBQueryParam, Cursor>() {
                            @Override
                            public Cursor apply(DBQueryParam param) {
                                Cursor cursor;
                                try {
                                    SQLiteDatabase db = getReadableDatabase();
                                    // A non-empty innId is matched as a substring with LIKE
                                    // '%innId%', so id 12 also matches any stored value that
                                    // contains 12, such as 312.
                                    if (!TextUtils.isEmpty(innId)) {
                                        cursor = db.rawQuery("SELECT id, showName, drugType, vsName, companyId" +
                                                " FROM drug" +
                                                " WHERE (cateId1 in (" + param.keyword + ") OR cateId2 in (" +
                                                param.keyword + ") OR cateId3 in (" + param.keyword + "))" +
                                                " AND drug.innComponentId like ? " +
                                                " AND drug.createDate != '2011-07-12 19:03:58'" +
                                                " ORDER BY voteCount DESC, position DESC" +
                                                " limit ?,?",
                                                new String[] {
                                                        "%" + innId + "%", String.valueOf(param.pgIndex),
                                                        String.valueOf(param.pgSize)
                                                });
                                    } else {
                                        // An empty innId selects drugs whose innComponentId is the
                                        // empty string. This pairs with the placeholder bean from
                                        // getInnComponentsByCategories.
                                        cursor = db.rawQuery("SELECT id, showName, drugType, vsName, companyId" +
                                                " FROM drug" +
                                                " WHERE (cateId1 in (" + param.keyword + ") OR cateId2 in (" +
                                                param.keyword + ") OR cateId3 in (" + param.keyword + "))" +
                                                " AND drug.innComponentId = ''" +
                                                " AND drug.createDate != '2011-07-12 19:03:58'" +
                                                " ORDER BY voteCount DESC, position DESC" +
                                                " limit ?,?",
                                                new String[] {
                                                        String.valueOf(param.pgIndex),
                                                        String.valueOf(param.pgSize)
                                                });
                                    }
                                } catch (SQLiteException e) {
                                    return null;
                                }
                                return cursor;
                            }
                        })
        );
    }

    /**
     * Counts drugs filed under one category in any of its three slots, skipping the excluded
     * createDate. It returns 0 on error.
     */
    private Observable<Integer> countDrugsByCategory(final long cateId) {
        // -1 means the root level, which has no drugs of its own, so no query runs.
        // getDrugsByCategory still runs its page query for -1.
        if (cateId == -1) {
            return Observable.just(0);
        }
        return Observable.just(cateId)
                .map(new io.reactivex.functions.Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long cateId) {
                        Cursor cursor = null;
                        try {
                            cursor = getReadableDatabase().rawQuery(
                                    "SELECT count(*) FROM drug" +
                                            " WHERE (cateId1 = ? OR cateId2 = ? OR cateId3 = ? )" +
                                            " AND drug.createDate != '2011-07-12 19:03:58'",
                                    new String[] {
                                            String.valueOf(cateId), String.valueOf(cateId), String.valueOf(cateId)
                                    });
                            // count(*) always yields exactly one row, so the result of moveToFirst
                            // is not checked before reading column 0.
                            cursor.moveToFirst();
                            return cursor.getInt(0);
                        } catch (SQLiteException e) {
                            /*ignore*/
                        } finally {
                            closeCursor(cursor);
                        }
                        return 0;
                    }
                });
    }

    /**
     * Combines the total count and one page of drugs into a DBQueryResult. Each source emits a
     * single item, so combineLatest emits once, after both queries have run on the subscribing
     * thread. An error from either source fails the whole result.
     */
    Observable<DBQueryResult<DrugBean>> getDrugsByCategory(long cateId, int page, int pageSize) {
        return Observable.combineLatest(countDrugsByCategory(cateId),
                getDrugsByCategoryPage(cateId, page, pageSize),
                new io.reactivex.functions.BiFunction<Integer, ArrayList<DrugBean>, DBQueryResult<DrugBean>>() {
                    @Override
                    public DBQueryResult<DrugBean> apply(Integer integer, ArrayList<DrugBean> drugBeen) {
                        DBQueryResult<DrugBean> result = new DBQueryResult<>();
                        result.count = integer;
                        result.data = drugBeen;
                        return result;
                    }
                });
    }

    /**
     * Counts drugs in a comma-separated set of categories. Unlike countDrugsByCategory, it returns
     * -1, not 0, when the query fails or yields no row.
     */
    private Observable<Integer> countDrugsByCategoryIds(final String cateIds) {
        return Observable.just(TextUtils.isEmpty(cateIds) ? "" : cateIds)
                .map(new io.reactivex.functions.Function<String, Integer>() {
                    @Override
                    public Integer apply(String cateIds) {
                        Cursor cursor = null;
                        try {
                            cursor = getReadableDatabase().rawQuery(
                                    "SELECT count(*) FROM drug" +
                                            " WHERE (cateId1 in (" + cateIds + ") OR cateId2 in (" +
                                            cateIds + ") OR cateId3 in (" + cateIds + "))" +
                                            " AND drug.createDate != '2011-07-12 19:03:58'", null);
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                return cursor.getInt(0);
                            }
                        } catch (SQLiteException e) {
                            /*ignore*/
                        } finally {
                            closeCursor(cursor);
                        }
                        return -1;
                    }
                });
    }

    /**
     * Count that matches getDrugsByInnPage: a substring match on the ingredient id when innId is
     * given, otherwise drugs with an empty ingredient id. It returns -1 on error.
     */
    private Observable<Integer> countDrugsByInn(final String cateIds, final String innId) {
        return Observable.just(TextUtils.isEmpty(cateIds) ? "" : cateIds)
                .map(new io.reactivex.functions.Function<String, Integer>() {
                    @Override
                    public Integer apply(String cateIds) {
                        Cursor cursor = null;
                        try {
                            SQLiteDatabase db = getReadableDatabase();
                            if (!TextUtils.isEmpty(innId)) {
                                cursor = db.rawQuery(
                                        "SELECT count(*) FROM drug" +
                                                " WHERE (cateId1 in (" + cateIds + ") OR cateId2 in (" +
                                                cateIds + ") OR cateId3 in (" + cateIds + "))" +
                                                " AND drug.innComponentId like ? " +
                                                " AND drug.createDate != '2011-07-12 19:03:58'",
                                        new String[] { "%" + innId + "%" });
                            } else {
                                cursor = db.rawQuery(
                                        "SELECT count(*) FROM drug" +
                                                " WHERE (cateId1 in (" + cateIds + ") OR cateId2 in (" +
                                                cateIds + ") OR cateId3 in (" + cateIds + "))" +
                                                " AND drug.innComponentId = ''" +
                                                " AND drug.createDate != '2011-07-12 19:03:58'", null);
                            }
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                return cursor.getInt(0);
                            }
                        } catch (SQLiteException e) {
                            /*ignore*/
                        } finally {
                            closeCursor(cursor);
                        }
                        return -1;
                    }
                });
    }

    /**
     * Pairs countDrugsByCategoryIds with getDrugsByCategoryIds for the same id list. The count may
     * be -1 when the count query failed while the page still holds rows.
     */
    Observable<DBQueryResult<DrugBean>> getDrugsByCategoryIdsResult(final String cateIds, int page, int pageSize) {
        return Observable.combineLatest(countDrugsByCategoryIds(cateIds),
                getDrugsByCategoryIds(cateIds, page, pageSize),
                new io.reactivex.functions.BiFunction<Integer, ArrayList<DrugBean>, DBQueryResult<DrugBean>>() {
                    @Override
                    public DBQueryResult<DrugBean> apply(Integer integer, ArrayList<DrugBean> drugBeen) {
                        DBQueryResult<DrugBean> res = new DBQueryResult<>();
                        res.count = integer;
                        res.data = drugBeen;
                        return res;
                    }
                });
    }

    /**
     * Pairs countDrugsByInn with getDrugsByInnPage so the total and the page use the same category
     * and ingredient filters.
     */
    Observable<DBQueryResult<DrugBean>> getDrugsByInnResult(final String cateIds, final String innId, int page, int pageSize) {
        return Observable.combineLatest(countDrugsByInn(cateIds, innId),
                getDrugsByInnPage(cateIds, innId, page, pageSize),
                new io.reactivex.functions.BiFunction<Integer, ArrayList<DrugBean>, DBQueryResult<DrugBean>>() {
                    @Override
                    public DBQueryResult<DrugBean> apply(Integer integer, ArrayList<DrugBean> drugBeen) {
                        DBQueryResult<DrugBean> res = new DBQueryResult<>();
                        res.count = integer;
                        res.data = drugBeen;
                        return res;
                    }
                });
    }

    /**
     * Loads one drug together with its company name, using a left join so a drug without a
     * matching company still loads with a null companyName.
     */
    Observable<DrugDetailBean> getDrugDetail(final long drugId) {
        return Observable.just(drugId)
                .map(new io.reactivex.functions.Function<Long, DrugDetailBean>() {
                    @Override
                    public DrugDetailBean apply(Long aLong) {
                        Cursor c = null;
                        DrugDetailBean bean = null;
                        try {
                            // The id is concatenated into the SQL text, and the args array is
                            // empty because the statement has no placeholders.
                            c = getReadableDatabase().rawQuery(
                                    "SELECT drug.cnName, drug.commonName,drug.showName,drug.companyId,drug.indication," +
                                            "drug.cateId1,drug.cateId2,drug.cateId3,drug.priceId,drug.warning,drug.warningInfoId," +
                                            "drug.innComponentName,drug.innFDA,drug.innLRC,company.cnName companyName" +
                                            " FROM drug drug" +
                                            " left join company company" +
                                            " on drug.companyId = company.id" +
                                            " WHERE drug.id == " + drugId +
                                            " AND drug.createDate != '2011-07-12 19:03:58'", new String[] {});
                            // The bean stays null when no row matches or the query fails. RxJava 2
                            // does not allow null items, so in that case the mapper's null return
                            // reaches the subscriber as a NullPointerException error, not as an
                            // item.
                            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                                bean = new DrugDetailBean();
                                bean.cnName = c.getString(c.getColumnIndex("cnName"));
                                bean.commonName = c.getString(c.getColumnIndex("commonName"));
                                bean.showName = c.getString(c.getColumnIndex("showName"));
                                bean.companyId = c.getLong(c.getColumnIndex("companyId"));
                                bean.indication
                                        = c.getString(c.getColumnIndex("indication"));
                                bean.cateId1 = c.getLong(c.getColumnIndex("cateId1"));
                                bean.cateId2 = c.getLong(c.getColumnIndex("cateId2"));
                                bean.cateId3 = c.getLong(c.getColumnIndex("cateId3"));
                                bean.priceId = c.getInt(c.getColumnIndex("priceId"));
                                bean.warning = c.getString(c.getColumnIndex("warning"));
                                bean.warningInfoId = c.getString(c.getColumnIndex("warningInfoId"));
                                bean.innComponentName = c.getString(c.getColumnIndex("innComponentName"));
                                bean.innFDA = c.getString(c.getColumnIndex("innFDA"));
                                bean.innLRC = c.getString(c.getColumnIndex("innLRC"));
                                bean.companyName = c.getString(c.getColumnIndex("companyName"));
                            }
                        } catch (SQLiteException e) {
                            /*ignore*/
                        } finally {
                            closeCursor(c);
                        }
                        return bean;
                    }
                });
    }

    /**
     * Loads drugs for a comma-separated id list pasted into an IN clause. toDrugResult then adds
     * company names. The projection has no vsName, so those beans keep their default vsName.
     */
    Observable<ArrayList<DrugBean>> getDrugsByIds(final String drugIds) {
        return toDrugResult(
                Observable.just(
                        TextUtils.isEmpty(drugIds) ? "" : drugIds
                ).map(new io.reactivex.functions.Function<String, Cursor>() {
                    @Override
                    public Cursor apply(String drugIds) {
                        Cursor cursor = null;
                        try {
                            cursor = getReadableDatabase()
                                    .rawQuery("SELECT id, showName, drugType, companyId" +
                                            " FROM drug" +
                                            " WHERE id in(" + drugIds.toString() + ")" +
                                            " AND drug.createDate != '2011-07-12 19:03:58'", null);
                        } catch (SQLiteException e) {
                            /*ignore*/
                        }
                        // On a SQLiteException the cursor is still null, and toDrugResult turns
                        // that into an empty list.
                        return cursor;
                    }
                })
        );
    }

    /**
     * Synchronously loads drug detail field labels for a comma-separated id list, ordered by
     * position. Names go through getStringColumn, so they come back trimmed and never null. The
     * result is an empty list, never null, when nothing matches or the query fails.
     */
    public ArrayList<DrugDetailItem> getDrugFields(String fieldIds) {
        Cursor cursor = null;
        ArrayList<DrugDetailItem> list = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT id, cnName, engName" +
                    " FROM drug_field" +
                    " WHERE id in(" + fieldIds + ")" +
                    " ORDER BY position", null);
            if (cursor != null && cursor.getCount() != 0) {
                // Sized from the row count so the list does not need to grow while rows are read.
                list = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    DrugDetailItem item = new DrugDetailItem();
                    item.cnName = getStringColumn(cursor, "cnName");
                    item.engName = getStringColumn(cursor, "engName");
                    item.id = cursor.getInt(cursor.getColumnIndex("id"));
                    list.add(item);
                }
            }
        } catch (SQLiteException e) {
            /*ignore*/
        } finally {
            closeCursor(cursor);
        }
        return (null == list) ? new ArrayList<DrugDetailItem>() : list;
    }

    /**
     * Page of clinical pathways whose title or summary contains the keyword, newest createDate
     * first. Page is a row offset for "limit ?,?". Each bean is marked with whether CacheUtil
     * reports the pathway as cached.
     */
    private Observable<ArrayList<FavoriteBean>> getPathwayFavorites(final String keyword, int page, int pageSize) {
        DBQueryParam param = new DBQueryParam();
        param.keyword = keyword;
        param.pgIndex = page;
        param.pgSize = pageSize;
        return Observable.just(param)
                .map(new io.reactivex.functions.Function<DBQueryParam, ArrayList<FavoriteBean>>() {
                    @Override
                    public ArrayList<FavoriteBean> apply(DBQueryParam param) {
                        ArrayList<FavoriteBean> list = new ArrayList<>();
                        Cursor c = null;
                        try {
                            c = getReadableDatabase().rawQuery("SELECT id, title, year" +
                                    " FROM  clinical_pathway" +
                                    " WHERE title like ? OR summary like ?" +
                                    " ORDER BY createDate DESC" +
                                    " limit ?,?", new String[] {
                                    "%" + param.keyword + "%",
                                    "%" + param.keyword + "%",
                                    String.valueOf(param.pgIndex),
                                    String.valueOf(param.pgSize) });
                            while (c.moveToNext()) {
                                FavoriteBean bean = new FavoriteBean();
                                bean.id = c.getLong(c.getColumnIndex("id"));
                                bean.title = c.getString(c.getColumnIndex("title"));
                                bean.year = c.getString(c.getColumnIndex("year"));
                                // CacheUtil is asked once per row, so the cached flag reflects the
                                // cache at query time, not later changes.
                                bean.isCached = CacheUtil.isPathwayCached(bean.id);
                                list.add(bean);
                            }
                        } catch (SQLiteException e) {
                            /*ignore*/
                        } finally {
                            closeCursor(c);
                        }
                        return list;
                    }
                });
    }

    /**
     * Runs a caller-supplied count statement with two placeholders, both bound to the keyword
     * wrapped in % wildcards. It returns 0 when there is no row or the query fails.
     */
    private Observable<Integer> countPathwayMatches(final String keyword, final String sql) {
        return Observable.just(TextUtils.isEmpty(keyword) ? "" : keyword)
                .map(new io.reactivex.functions.Function<String, Integer>() {
                    @Override
                    public Integer apply(String keyword) {
                        Cursor cursor = null;
                        try {
                            // The template replace yields the same wrapping as "%" + keyword +
                            // "%". For example, "fever" becomes "%fever%", bound to both LIKE
                            // placeholders.
                            String d = "%KEYWORD%";
                            String kw = d.replace("KEYWORD", keyword);
                            cursor = getReadableDatabase().rawQuery(sql, new String[] { kw, kw });
                            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
                        } catch (SQLiteException e) {
                            /*ignore*/
                        } finally {
                            closeCursor(cursor);
                        }
                        return 0;
                    }
                });
    }


    /**
     * Counts and pages pathways with the same title/summary filter. The count SQL passed here has
     * to stay in step with the WHERE clause in getPathwayFavorites, or the total will not match
     * the pages.
     */
    Observable<DBQueryResult<FavoriteBean>> getPathwaySearchResult(String keyword, int page, int pageSize) {
        return Observable.combineLatest(countPathwayMatches(keyword,
                "SELECT count(*) FROM clinical_pathway" +
                        " WHERE title like ? OR summary like ?"),
                getPathwayFavorites(keyword, page, pageSize),
                new io.reactivex.functions.BiFunction<Integer, ArrayList<FavoriteBean>, DBQueryResult<FavoriteBean>>() {
                    @Override
                    public DBQueryResult<FavoriteBean> apply(Integer integer, ArrayList<FavoriteBean> favs) {
                        DBQueryResult<FavoriteBean> result = new DBQueryResult<>();
                        result.count = integer;
                        result.data = favs;
                        return result;
                    }
                });
    }

    /**
     * Returns a two-element array {influence, mechanism} for the given drug_action id. Both are
     * null when no row exists, both are trimmed non-null text when it does, and the array is empty
     * when the query throws.
     */
    Observable<String[]> getDrugAction(final String drugId) {
        return Observable.just(TextUtils.isEmpty(drugId) ? "" : drugId)
                .map(new io.reactivex.functions.Function<String, String[]>() {
                    @Override
                    public String[] apply(String drugId) {
                        Cursor c = null;
                        String influence = null;
                        String mechanism = null;
                        try {
                            c = getReadableDatabase().rawQuery("SELECT influence, mechanism" +
                                    " FROM drug_action" +
                                    " WHERE id = ?", new String[] { drugId });
                            if (c != null && c.getCount() > 0) {
                                c.moveToFirst();
                                influence = getStringColumn(c, "influence");
                                mechanism = getStringColumn(c, "mechanism");
                            }
                        } catch (SQLiteException e) {
                            // Returning from catch still runs the finally block, so the cursor is
                            // closed before the empty array is handed back.
                            return new String[0];
                        } finally {
                            closeCursor(c);
                        }
                        return new String[] { influence, mechanism };
                    }
                });
    }

    /**
     * Wraps queryCompanyName so the lookup runs on subscription. It uses the captured companyId,
     * which holds the same value as the mapped aLong.
     */
    Observable<String> getCompanyName(final long companyId) {
        return Observable.just(companyId)
                .map(new io.reactivex.functions.Function<Long, String>() {
                    @Override
                    public String apply(Long aLong) {
                        return queryCompanyName(companyId);
                    }
                });
    }

    /**
     * Looks up a company's Chinese name. It returns "" when no row matches or the query fails; a
     * row whose name column is null gives null.
     */
    private String queryCompanyName(long companyId) {
        String name = "";
        Cursor c = null;
        try {
            c = getReadableDatabase()
                    .rawQuery("SELECT cnName FROM company WHERE id = " + companyId, new String[] {});
            if (c.moveToFirst()) {
                name = c.getString(c.getColumnIndex("cnName"));
            }
        } catch (SQLiteException e) {
            /*ignore*/
        } finally {
            closeCursor(c);
        }
        return name;
    }

    /**
     * Reads the ver column from the version table. The result is "" when the table is empty and
     * "0" when the query fails, so callers can tell an empty table from a missing or unreadable
     * one.
     */
    Observable<String> getDbVersion() {
        return Observable.just(
                ""
        ).map(new io.reactivex.functions.Function<String, String>() {
            @Override
            public String apply(String s) {
                Cursor cursor = null;
                String dbVer;
                try {
                    cursor = getReadableDatabase().rawQuery("SELECT ver FROM version;", null);
                    dbVer = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("ver")) : "";
                } catch (SQLiteException e) {
                    dbVer = "0";
                } finally {
                    closeCursor(cursor);
                }
                return dbVer;
            }
        });
    }

    /**
     * Marks a guide row as downloaded (1) or not (0). Failures, including an unopenable database,
     * are swallowed, so the caller gets no signal that the update did not happen.
     */
    void setGuideDownloaded(long id, boolean isDownloaded) {
        try {
            getWritableDatabase().execSQL("UPDATE guide SET download = ? WHERE id = ?",
                    new Object[] { isDownloaded ? 1 : 0, id });
        } catch (SQLiteException e) {
            /*ignore*/
        }
    }

    /**
     * Loads pathway categories in position order. A second map then attaches the number of
     * pathways linked to each category with cateType 2.
     */
    Observable<ArrayList<PathwayCategoryBean>> getPathwayCategories() {
        return Observable.just("")
                .map(new io.reactivex.functions.Function<String, ArrayList<PathwayCategoryBean>>() {
                    @Override
                    public ArrayList<PathwayCategoryBean> apply(String str) {
                        Cursor cursor = null;
                        ArrayList<PathwayCategoryBean> list = new ArrayList<>();
                        try {
                            cursor = getReadableDatabase().rawQuery(
                                    "select id, cateName from clinical_pathway_category order by position asc;",
                                    null);
                            while (cursor.moveToNext()) {
                                PathwayCategoryBean bean = new PathwayCategoryBean();
                                bean.id = cursor.getLong(cursor.getColumnIndex("id"));
                                bean.title = cursor.getString(cursor.getColumnIndex("cateName"));
                                list.add(bean);
                            }
                        } catch (SQLiteException e) {
                            /*ignore*/
                        } finally {
                            closeCursor(cursor);
                        }
                        return list;
                    }
                }).map(new io.reactivex.functions.Function<ArrayList<PathwayCategoryBean>, ArrayList<PathwayCategoryBean>>() {
                    @Override
                    public ArrayList<PathwayCategoryBean> apply(ArrayList<PathwayCategoryBean> list) {
                        if (list != null && !list.isEmpty()) {
                            Cursor cursor = null;
                            try {
                                // The id list comes from ListJoiner over the beans and is pasted
                                // into the IN clause of the grouped count query.
                                String ids = ListJoiner.join(",", list);
                                cursor = getReadableDatabase().rawQuery(
                                        "select b.cateId,count(a.id) from clinical_pathway a, clinical_pathway_to_category b" +
                                                " where a.id = b.pathwayId and b.cateType=2" +
                                                " and b.cateId in(" + ids + ")" +
                                                " group by b.cateId",
                                        null);
                                // Maps category id to pathway count. Categories with no linked
                                // pathway are absent from the grouped result, so looking them up
                                // returns no count.
                                android.support.v4.util.LongSparseArray<Integer> countMap = new android.support.v4.util.LongSparseArray<>();
                                while (cursor.moveToNext()) {
                                    countMap.put(cursor.getLong(0), cursor.getInt(1));
                                }
                                for (PathwayCategoryBean bean : list) {
                                    // Counts are attached even if the count query only partly
                                    // succeeds, because the category list itself is returned from
                                    // the try block regardless.
                                    bean.count = countMap.get(bean.id);
                                }
                            } catch (SQLiteException e) {
                                /*ignore*/
                            } finally {
                                closeCursor(cursor);
                            }
                            return list;
                        }
                        // An empty first result skips the count query altogether and yields a new
                        // empty list.
                        return new ArrayList<>();
                    }
                });
    }

    /**
     * Lists the pathways linked to one category with cateType 2, newest year first. Each is marked
     * cached or not through CacheUtil.
     */
    Observable<ArrayList<FavoriteBean>> getPathwaysByCategory(final long cateId) {
        return Observable.just(cateId)
                .map(new io.reactivex.functions.Function<Long, ArrayList<FavoriteBean>>() {
                    @Override
                    public ArrayList<FavoriteBean> apply(Long id) {
                        ArrayList<FavoriteBean> list = new ArrayList<>();
                        Cursor cursor = null;
                        try {
                            cursor = getReadableDatabase().query("clinical_pathway a, clinical_pathway_to_category b",
                                    new String[] { "a.id", "a.title", "a.year" },
                                    "a.id = b.pathwayId and b.cateType=2 and b.cateId = ?",
                                    new String[] { String.valueOf(id) },
                                    null, null, "a.year desc");
                            while (cursor.moveToNext()) {
                                FavoriteBean pw = new FavoriteBean();
                                // The projection uses table prefixes (a.id), but the cursor
                                // reports the bare column names, which is why plain "id", "title"
                                // and "year" are looked up.
                                pw.id = cursor.getLong(cursor.getColumnIndex("id"));
                                pw.title = cursor.getString(cursor.getColumnIndex("title"));
                                pw.year = cursor.getString(cursor.getColumnIndex("year"));
                                pw.isCached = CacheUtil.isPathwayCached(pw.id);
                                list.add(pw);
                            }
                        } catch (SQLiteException e) {
                            /*ignore*/
                        } finally {
                            closeCursor(cursor);
                        }
                        return list;
                    }
                });
    }

    //获取临床路径详情
    Observable<PathwayDetailBean> getPathwayDetail(final long pwId) {
        // Loads one pathway's header fields by id. When no row matches, it returns a new, unfilled
        // bean rather than null, so the stream still emits an item.
        return Observable.just(pwId)
                .map(new io.reactivex.functions.Function<Long, PathwayDetailBean>() {
                    @Override
                    public PathwayDetailBean apply(Long aLong) {
                        PathwayDetailBean item = new PathwayDetailBean();
                        Cursor cursor = null;
                        try {
                            cursor = getReadableDatabase().query("clinical_pathway a",
                                    new String[] {
                                            "id", "title", "year", "modifyDate",
                                            "firstDiagnosis", "firstDiagnosisCode", "operationName",
                                            "operationNameCode"
                                    },
                                    "id = ?", new String[] { String.valueOf(pwId) },
                                    null, null, "a.title");
                            if (cursor.moveToFirst()) {
                                item.id = cursor.getLong(cursor.getColumnIndex("id"));
                                item.title = cursor.getString(cursor.getColumnIndex("title"));
                                item.year = cursor.getString(cursor.getColumnIndex("year"));
                                item.modifyDate
                                        = cursor.getString(cursor.getColumnIndex("modifyDate"));
                                item.firstDiagnosis
                                        = cursor.getString(cursor.getColumnIndex("firstDiagnosis"));
                                item.firstDiagnosisCode
                                        = cursor.getString(cursor.getColumnIndex("firstDiagnosisCode"));
                                item.operationName
                                        = cursor.getString(cursor.getColumnIndex("operationName"));
                                item.operationNameCode
                                        = cursor.getString(cursor.getColumnIndex("operationNameCode"));
                            }
                        } catch (SQLiteException e) {
                            /*ignore*/
                        } finally {
                            closeCursor(cursor);
                        }
                        return item;
                    }
                });
    }

    /**
     * Builds the guide favourites from the local cache directory. Every file named guide_<id>.json
     * contributes an id, and the matching guide rows are loaded and marked as cached.
     */
    Observable<ArrayList<FavoriteBean>> getLocalGuideFavorites() {
        return Observable.just("")
                .map(new io.reactivex.functions.Function<String, ArrayList<FavoriteBean>>() {
                    @Override
                    public ArrayList<FavoriteBean> apply(String str) {
                        String dir = FilePaths.getCacheDir();
                        File cacheDir = new File(dir);

                        StringBuilder ids = new StringBuilder();
                        boolean first = true;
                        // The directory listing decides which guides count as favourites. A cache
                        // file whose id has no guide row is simply absent from the result.
                        String[] indexFiles = cacheDir.list();
                        for (String indexFile : indexFiles) {
                            if (indexFile.startsWith("guide_") && indexFile.endsWith(".json")) {
                                if (first) {
                                    first = false;
                                } else {
                                    ids.append(",");
                                }
                                // Takes the text between the first underscore and the first dot.
                                // For example, "guide_42.json" yields "42", giving an id list such
                                // as "42,57".
                                ids.append(indexFile.substring(indexFile.indexOf('_') + 1, indexFile.indexOf('.')));
                            }
                        }
                        ArrayList<FavoriteBean> list = new ArrayList<>();
                        Cursor c = null;
                        try {
                            SQLiteDatabase db = getReadableDatabase();
                            // With no matching files the query is skipped and an empty list is
                            // returned, which avoids an empty IN clause.
                            if (!ids.toString().isEmpty()) {
                                c = db.rawQuery("SELECT id, title, year, magazine, createDate" +
                                        " FROM guide" +
                                        " WHERE id in (" + ids.toString() + ")", null);
                                if (c != null && c.getCount() > 0) {
                                    while (c.moveToNext()) {
                                        FavoriteBean bean = new FavoriteBean();
                                        bean.id = c.getInt(c.getColumnIndex("id"));
                                        bean.title = c.getString(c.getColumnIndex("title"));
                                        bean.year = c.getString(c.getColumnIndex("year"));
                                        bean.magazine = c.getString(c.getColumnIndex("magazine"));
                                        bean.createDate = c.getString(c.getColumnIndex("createDate"));
                                        // The flag is set without asking CacheUtil, because the id
                                        // came from a file already present in the cache directory.
                                        bean.isCached = true;
                                        list.add(bean);
                                    }
                                }
                            }
                        } catch (SQLiteException e) {
                            /*可读数据库异常*/
                        } finally {
                            closeCursor(c);
                        }
                        return list;
                    }
                });
    }

    /**
     * Pathway version of getLocalGuideFavorites. It reads pathway_<id>.json files from the same
     * cache directory, loads id, title and year from clinical_pathway, and marks each result as
     * cached.
     */
    Observable<ArrayList<FavoriteBean>> getLocalPathwayFavorites() {
        return Observable.just("")
                .map(new io.reactivex.functions.Function<String, ArrayList<FavoriteBean>>() {
                    @Override
                    public ArrayList<FavoriteBean> apply(String str) {
                        String dir = FilePaths.getCacheDir();
                        File cacheDir = new File(dir);

                        StringBuilder ids = new StringBuilder();
                        boolean first = true;
                        for (String name : cacheDir.list()) {
                            if (name.startsWith("pathway_") && name.endsWith(".json")) {
                                if (first) {
                                    first = false;
                                } else {
                                    ids.append(",");
                                }
                                ids.append(name.substring(
                                        name.indexOf('_') + 1, name.indexOf('.')));
                            }
                        }

                        ArrayList<FavoriteBean> list = new ArrayList<>();
                        Cursor c = null;
                        try {
                            SQLiteDatabase db = getReadableDatabase();
                            if (!ids.toString().isEmpty()) {
                                c = db.rawQuery("SELECT id, title, year" +
                                        " FROM clinical_pathway" +
                                        " WHERE id in (" + ids.toString() + ")", null);
                                if (c != null && c.getCount() > 0) {
                                    while (c.moveToNext()) {
                                        FavoriteBean bean = new FavoriteBean();
                                        bean.id = c.getInt(c.getColumnIndex("id"));
                                        bean.title
                                                = c.getString(c.getColumnIndex("title"));
                                        bean.year
                                                = c.getString(c.getColumnIndex("year"));
                                        bean.isCached = true;
                                        list.add(bean);
                                    }
                                }
                            }
                        } catch (SQLiteException e) {
                            /*可读数据库异常*/
                        } finally {
                            closeCursor(c);
                        }
                        return list;
                    }
                });
    }

    /**
     * Marks a pathway as downloaded (1) or not (0). Errors are swallowed, so a failed update is
     * invisible to the caller.
     */
    void setPathwayDownloaded(long id, boolean isDownloaded) {
        try {
            getReadableDatabase()
                    .execSQL("UPDATE clinical_pathway SET download =? WHERE id = ?",
                            new Object[] { isDownloaded ? 1 : 0, id });
        } catch (SQLiteException e) {
            /*ignore*/
        }
    }


    /**
     * With no parent id, returns the index diseases (isIndex = 1) by descending priority. With a
     * parent id, returns at most 10 non-index diseases whose ancestor_id list contains that id.
     */
    Observable<ArrayList<DiseaseCategory>> getDiseaseCategories(final String parentId) {
        return Observable.just(
                TextUtils.isEmpty(parentId) ?
                        "" : parentId
        ).map(new io.reactivex.functions.Function<String, ArrayList<DiseaseCategory>>() {
            @Override
            public ArrayList<DiseaseCategory> apply(String parentId) {
                ArrayList<DiseaseCategory> list = new ArrayList<>();
                Cursor cursor = null;
                try {
                    SQLiteDatabase db = getReadableDatabase();
                    if (TextUtils.isEmpty(parentId)) {
                        cursor = db.rawQuery("SELECT id, disease_name_cn, description" +
                                " FROM drug_disease_therapy where isIndex = 1" +
                                " order by priority desc", null);
                    } else {
                        // The pattern ",<id>," only matches a whole id between commas. With parent
                        // 5, a stored value of ",1,5,9," matches but ",15," does not.
                        cursor
                                = db.rawQuery("SELECT id, disease_name_cn, description" +
                                " FROM drug_disease_therapy where isIndex is NULL and ancestor_id like ?" +
                                " order by priority desc limit 0,10", new String[] { "%," + parentId + ",%" });
                    }
                    while (cursor.moveToNext()) {
                        DiseaseCategory category = new DiseaseCategory();
                        category.id = cursor.getInt(cursor.getColumnIndex("id"));
                        category.disease_name_cn
                                = cursor.getString(cursor.getColumnIndex("disease_name_cn"));
                        category.description
                                = cursor.getString(cursor.getColumnIndex("description"));
                        list.add(category);
                    }
                } catch (SQLiteException e) {
                    /*ignore*/
                } finally {
                    closeCursor(cursor);
                }
                return list;
            }
        });
    }

    /**
     * Searches diseases by substring across the name, entry name, abbreviation and misspelling
     * columns, excluding status 2. It returns id and Chinese name, with no paging or ordering.
     */
    public Observable<ArrayList<DiseaseBean>> searchDiseases(final String keyword) {
        return Observable.just(keyword)
                .map(new io.reactivex.functions.Function<String, ArrayList<DiseaseBean>>() {
                    @Override
                    public ArrayList<DiseaseBean> apply(String keyword) {
                        ArrayList<DiseaseBean> list = new ArrayList<>();
                        Cursor cursor = null;
                        try {
                            cursor = getReadableDatabase().rawQuery("SELECT id, disease_name_cn" +
                                    " FROM drug_disease_therapy where (disease_name_cn like ? " +
                                    " or disease_name_entry_cn like ?" +
                                    " or disease_abbreviation_cn like ? " +
                                    " or wrong_writen like ?) and status !=2", new String[] {
                                    "%" + keyword + "%", "%" + keyword + "%",
                                    "%" + keyword + "%", "%" + keyword + "%"
                            });
                            while (cursor.moveToNext()) {
                                DiseaseBean item = new DiseaseBean();
                                item.disease_name_cn
                                        = cursor.getString(cursor.getColumnIndex("disease_name_cn"));
                                item.id = cursor.getLong(cursor.getColumnIndex("id"));
                                list.add(item);
                            }
                        } catch (SQLiteException e) {
                            /*ignore*/
                        } finally {
                            closeCursor(cursor);
                        }
                        return list;
                    }
                });
    }

    //搜索所需页面数据
    Observable<ArrayList<SearchItemEntity>> searchDiseasesPaged(final String key, final int pageSize, final int page) {
        // Paged disease search used by the search screen. It matches five name columns, excludes
        // status 2 and orders by disease_common. Each hit becomes a type-3 SearchItemEntity with
        // the keyword highlighted in its name.
        return Observable.just(TextUtils.isEmpty(key) ? "" : key)
                .map(new io.reactivex.functions.Function<String, ArrayList<SearchItemEntity>>() {
                    @Override
                    public ArrayList<SearchItemEntity> apply(String keyword) {
                        ArrayList<SearchItemEntity> list = null;
                        Cursor cursor = null;
                        try {
                            SQLiteDatabase db = getReadableDatabase();
                            String likeKey = "%" + key + "%";
                            // Here page is 1-based and converted to an offset. With pageSize 20
                            // and page 3, the clause is LIMIT 20 OFFSET 40. This differs from the
                            // "limit ?,?" queries above, which take a row offset.
                            String sql = "SELECT id, disease_name_cn FROM drug_disease_therapy where " +
                                    "(disease_name_cn like ? " +
                                    "or disease_name_en like ? " +
                                    "or disease_name_entry_cn like ? " +
                                    "or disease_abbreviation_cn like ? " +
                                    "or wrong_writen like ?" +
                                    ") and status !=2 order by disease_common ASC LIMIT " + pageSize + " OFFSET " + pageSize * (page - 1);

                            cursor = db.rawQuery(sql, new String[] { likeKey, likeKey, likeKey, likeKey, likeKey });

                            if (cursor != null && cursor.getCount() > 0) {
                                list = new ArrayList<>(cursor.getCount());
                                while (cursor.moveToNext()) {
                                    SearchItemEntity entity = new SearchItemEntity();
                                    entity.type = 3;
                                    // The disease id is stored as text because SearchItemEntity
                                    // carries ids as strings.
                                    entity.diseaseId = String.valueOf(cursor.getLong(cursor.getColumnIndex("id")));
                                    entity.displayName = TextHelper.hightLightText(
                                            cursor.getString(cursor.getColumnIndex("disease_name_cn")),
                                            key, "#999999");
                                    list.add(entity);
                                }
                            }
                        } catch (SQLiteException e) {
                            /*ignore*/
                        } finally {
                            closeCursor(cursor);
                        }
                        // Returns an empty list instead of null when nothing matched or the query
                        // failed.
                        return list == null ? new ArrayList<SearchItemEntity>() : list;
                    }
                });
    }


    /**
     * Loads the text sections of one disease. With no row or a failed query, it returns a
     * DiseaseMainData whose section fields were never set.
     */
    Observable<DiseaseMainData> getDiseaseMainData(final long id) {
        return Observable.just(id)
                .map(new io.reactivex.functions.Function<Long, DiseaseMainData>() {
                    @Override
                    public DiseaseMainData apply(Long aLong) {
                        DiseaseMainData data = new DiseaseMainData();
                        Cursor cursor = null;
                        try {
                            cursor
                                    = getReadableDatabase().rawQuery("SELECT id, disease_name_cn, defination," +
                                    "treatment, diagnosis,differential" +
                                    " FROM drug_disease_therapy WHERE id = ? and status !=2",
                                    new String[] { String.valueOf(id) });
                            if (cursor.moveToFirst()) {
                                data.treatment = cursor.getString(cursor.getColumnIndex("treatment"));
                                data.defination = cursor.getString(cursor.getColumnIndex("defination"));
                                data.diagnosis = cursor.getString(cursor.getColumnIndex("diagnosis"));
                                data.differential = cursor.getString(cursor.getColumnIndex("differential"));
                            }
                        } catch (SQLiteException e) {
                            /*ignore*/
                        } finally {
                            closeCursor(cursor);
                        }
                        return data;
                    }
                });
    }

    /**
     * Lists drugs with exactly this ingredient id, by descending position, with company names
     * added through toDrugResult. Unlike most queries here it has no try/catch, so a
     * SQLiteException reaches the subscriber as an onError.
     */
    Observable<ArrayList<DrugBean>> getDrugsByInnComponent(final String innId) {
        return toDrugResult(
                Observable.just(TextUtils.isEmpty(innId) ?
                        "" : innId
                ).map(new io.reactivex.functions.Function<String, Cursor>() {
                    @Override
                    public Cursor apply(String innId) {
                        return getReadableDatabase()
                                .rawQuery("SELECT id, showName, drugType, companyId" +
                                        " FROM drug" +
                                        " WHERE innComponentId = ?" +
                                        " AND drug.createDate != '2011-07-12 19:03:58'" +
                                        " ORDER BY position DESC", new String[] { innId });
                    }
                })
        );
    }

    /**
     * 根据用药途径和活性成分ID获取药品信息
     */
    Observable<ArrayList<DrugBean>> getDrugsByRouteAndInn(final String innId, final String routeId) {
        // Without both an ingredient and a route there is nothing to query, so an empty list is
        // emitted without touching the database.
        if (TextUtils.isEmpty(innId) || TextUtils.isEmpty(routeId)) {
            return Observable.just(new ArrayList<DrugBean>());
        }
        final ArrayList<String> queryArgs = new ArrayList<>();
        queryArgs.add(innId);
        String subRoute = "";
        // A comma-separated routeId is split into OR'ed LIKE tests. For "3,7" the clause becomes
        // "routeId like ? OR routeId like ?" with arguments "%,3,%" and "%,7,%". The commas in
        // each pattern keep 3 from matching 13.
        if (routeId.contains(",")) {
            String[] sRouteIds = routeId.split(",");
            StringBuilder r = new StringBuilder();
            boolean isFirst = true;
            for (String id : sRouteIds) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    r.append(" OR ");
                }
                r.append("routeId like ?");
                queryArgs.add("%," + id + ",%");
            }
            subRoute = r.toString();
        } else {
            subRoute = "routeId like ?";
            queryArgs.add("%," + routeId + ",%");
        }

        // queryArgs is built once, when the method is called, and holds innId first, followed by
        // one pattern per route. Its order has to follow the placeholders in the SQL below.
        // params[0] is not read.
        return toDrugResult(
                Observable.just(new String[] { innId, subRoute })
                        .map(new io.reactivex.functions.Function<String[], Cursor>() {
                            @Override
                            public Cursor apply(String[] params) {
                                return getReadableDatabase()
                                        .rawQuery("SELECT id, showName, drugType, companyId" +
                                                " FROM drug" +
                                                " WHERE innComponentId = ?" +
                                                " AND drug.createDate != '2011-07-12 19:03:58'" +
                                                " and (" + params[1] + ") ORDER BY position DESC",
                                                queryArgs.toArray(new String[queryArgs.size()]));
                            }
                        })
        );
    }

    /**
     * Lists up to 100 distinct ingredient names whose Chinese name or short name contains the
     * keyword. An empty keyword emits an empty list without querying.
     */
    Observable<ArrayList<DrugBean>> searchInnComponents(final String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            return Observable.just(new ArrayList<DrugBean>());
        }
        return Observable.just(keyword)
                .map(new io.reactivex.functions.Function<String, ArrayList<DrugBean>>() {
                    @Override
                    public ArrayList<DrugBean> apply(String keyword) {
                        ArrayList<DrugBean> list = new ArrayList<>();
                        Cursor cursor = null;
                        try {
                            String likeKey = "%" + keyword + "%";
                            cursor = getReadableDatabase().rawQuery("SELECT DISTINCT cnName , enName" +
                                    " FROM inn_component WHERE cnName like ? " +
                                    "OR shortCnName like ? " + "LIMIT 100", new String[] { likeKey, likeKey });
                            if (cursor.getCount() > 0) {
                                while (cursor.moveToNext()) {
                                    DrugBean item = new DrugBean();
                                    String drugName = cursor.getString(cursor.getColumnIndex("cnName"));
                                    // When the Chinese name is empty, the English name is used
                                    // instead, and the chosen name is stored in vsName.
                                    if (TextUtils.isEmpty(drugName)) {
                                        drugName = cursor.getString(cursor.getColumnIndex("enName"));
                                    }
                                    item.vsName = drugName;
                                    list.add(item);
                                }
                            }
                        } catch (SQLiteException e) {
                            /*ignore*/
                        } finally {
                            closeCursor(cursor);
                        }
                        return list;
                    }
                });
    }

    /**
     * Like searchInnComponents, but restricted to ingredients flagged is_compatibility = 1. Each
     * bean carries the ingredient id in innComponentId and the name in showName.
     */
    Observable<ArrayList<DrugBean>> searchCompatibleInnComponents(final String keyword) {
        return Observable.just(
                (TextUtils.isEmpty(keyword) ? "" : keyword)
        ).map(new io.reactivex.functions.Function<String, ArrayList<DrugBean>>() {
            @Override
            public ArrayList<DrugBean> apply(String s) {
                ArrayList<DrugBean> list = new ArrayList<>();
                Cursor cursor = null;
                try {
                    String likeKey = "%" + keyword + "%";
                    cursor = getReadableDatabase().rawQuery(
                            "SELECT DISTINCT id, cnName" +
                                    " FROM inn_component" +
                                    " WHERE ( cnName like ? " +
                                    "OR shortCnName like ? ) " +
                                    "AND is_compatibility = 1 " +
                                    "LIMIT 100", new String[] { likeKey, likeKey });
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            DrugBean item = new DrugBean();
                            String drugName = cursor.getString(cursor.getColumnIndex("cnName"));
                            item.showName = drugName;

                            String drugId = cursor.getString(cursor.getColumnIndex("id"));
                            item.innComponentId = drugId;

                            // Rows with an empty Chinese name are dropped rather than falling back
                            // to another column.
                            if (!TextUtils.isEmpty(drugName)) {
                                list.add(item);
                            }
                        }
                    }
                } catch (SQLiteException e) {
                    /*ignore*/
                } finally {
                    closeCursor(cursor);
                }
                return list;
            }
        });
    }

    /**
     * Looks up a drug's Chinese name by id. It returns "" when no row matches or the query fails,
     * and it does not apply the createDate filter used by the list queries.
     */
    Observable<String> getDrugName(final long drugId) {
        return Observable.just(drugId)
                .map(new io.reactivex.functions.Function<Long, String>() {
                    @Override
                    public String apply(Long aLong) {
                        String drugName = "";
                        Cursor c = null;
                        try {
                            c = getReadableDatabase().rawQuery("SELECT DISTINCT cnName" +
                                    " FROM drug" +
                                    " WHERE id = " + drugId, new String[] {});
                            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                                drugName = c.getString(c.getColumnIndex("cnName"));
                            }
                        } catch (SQLiteException e) {
                            /*ignore*/
                        } finally {
                            closeCursor(c);
                        }
                        return drugName;
                    }
                });
    }

    /**
     * Paged drug search producing type-1 SearchItemEntity rows with a highlighted display name,
     * the company name and a detail state. The SQL is chosen by whether the keyword contains
     * Chinese characters. Any exception, not only SQLiteException, results in an empty list.
     */
    public Observable<ArrayList<SearchItemEntity>> searchDrugs(final String key, final int pageSize, final int page) {
        return Observable.just(key)
                .map(new io.reactivex.functions.Function<String, ArrayList<SearchItemEntity>>() {
                    @Override
                    public ArrayList<SearchItemEntity> apply(String keyword) {
                        ArrayList<SearchItemEntity> list = null;
                        Cursor cursor = null;
                        String sql = null;
                        String[] args;
                        // A Chinese keyword is matched as a substring of the drug's other name,
                        // its show name or the company's Chinese name.
                        if (KeywordUtil.containsChinese(keyword)) {
                            String meaning = "%" + keyword + "%";
                            sql = "SELECT drug.id,drug.showName,drug.local_sign,drug.cateId_first, b.cnName companyName"
                                    + " FROM drug drug left join company b on drug.companyId=b.id"
                                    + " WHERE drug.createDate != '2011-07-12 19:03:58'"
                                    + " AND (drug.otherName LIKE ?"
                                    + " OR drug.showName LIKE ?"
                                    + " OR b.cnName LIKE ?"
                                    + ") "
                                    + " order by drug.position DESC, drug.voteCount DESC"
                                    + " LIMIT " + pageSize + " OFFSET " + pageSize * (page - 1);
                            args = new String[] { meaning, meaning, meaning };
                        } else {
                            // Other keywords are lowercased first, and the lowercased form is also
                            // the text that gets highlighted.
                            keyword = keyword.toLowerCase();
                            sql = "select DISTINCT drug.id,drug.showName,drug.local_sign,drug.cateId_first,company.cnName companyName" +
                                    " FROM drug drug JOIN drug_search search ON drug.id = search.drugId" +
                                    " LEFT JOIN company company ON drug.companyId=company.id" +
                                    " WHERE (search.searchWord >= ? AND search.searchWord <= ?" +
                                    " OR company.engName LIKE ?) AND drug.createDate != '2011-07-12 19:03:58'" +
                                    " ORDER BY drug.position DESC, drug.voteCount DESC" +
                                    " LIMIT " + pageSize + " OFFSET " + pageSize * (page - 1);
                            // The bounds keyword and keyword + "|" select every searchWord that
                            // begins with the keyword followed by characters that sort below '|',
                            // such as digits and lowercase letters. For example, "asp" finds
                            // "aspirin". The third argument matches company English names by
                            // substring.
                            args = new String[] { keyword, keyword + "|", "%" + keyword + "%" };
                        }
                        try {
                            cursor = getReadableDatabase().rawQuery(sql, args);
                            if (cursor != null && cursor.getCount() > 0) {
                                list = new ArrayList<>(cursor.getCount());
                                while (cursor.moveToNext()) {
                                    SearchItemEntity entity = new SearchItemEntity();
                                    entity.type = 1;
                                    entity.drugId = cursor.getString(cursor.getColumnIndex("id"));
                                    entity.displayName = TextHelper.hightLightText(
                                            cursor.getString(cursor.getColumnIndex("showName")),
                                            keyword, "#999999");
                                    entity.companyName = cursor.getString(cursor.getColumnIndex("companyName"));
                                    // detailState comes from FilePaths.getCategoryStatus using the
                                    // drug's local_sign and cateId_first. getDrugDetailState and
                                    // getDrugsByInnIds use the same inputs.
                                    entity.detailState = FilePaths.getCategoryStatus(
                                            cursor.getInt(cursor.getColumnIndex("local_sign")),
                                            cursor.getString(cursor.getColumnIndex("cateId_first")));
                                    list.add(entity);
                                }
                            }
                        } catch (Exception e) {
                            /*ignore*/
                        } finally {
                            closeCursor(cursor);
                        }
                        return list == null ? new ArrayList<SearchItemEntity>() : list;
                    }
                });
    }

    /**
     * Paged search over non-root categories that have an entry in category_inn_link, matching the
     * name or other name. Results are type-2 entities carrying the category id and ATC code.
     */
    public Observable<ArrayList<SearchItemEntity>> searchCategories(final String key, final int pageSize, final int page) {
        return Observable.just(
                (TextUtils.isEmpty(key) ? "" : key)
        ).map(new io.reactivex.functions.Function<String, ArrayList<SearchItemEntity>>() {
            @Override
            public ArrayList<SearchItemEntity> apply(String keyword) {
                ArrayList<SearchItemEntity> list = null;
                String likeKey = "%" + key + "%";
                // Grouping by name merges categories that share a name. min(a.id) keeps the lowest
                // id in each group, so each name appears once in the results.
                String sql = "SELECT DISTINCT a.cnName, min(a.id) AS cat_id, a.ATC" +
                        " FROM category a, category_inn_link b" +
                        " WHERE a.id = b.category_id AND a.supId IS NOT NULL" +
                        " AND (a.cnName LIKE ? OR a.otherName LIKE ?) " +
                        " GROUP BY a.cnName " +
                        " ORDER BY a.id ASC" +
                        " LIMIT " + pageSize + " OFFSET " + pageSize * (page - 1);
                Cursor cursor = null;
                try {
                    cursor = getReadableDatabase().rawQuery(sql, new String[] { likeKey, likeKey });
                    if (cursor != null && cursor.getCount() > 0) {
                        list = new ArrayList<>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            SearchItemEntity entity = new SearchItemEntity();
                            entity.type = 2;
                            entity.displayName = TextHelper.hightLightText(
                                    cursor.getString(cursor.getColumnIndex("cnName")),
                                    key, "#999999");
                            entity.origid = cursor.getLong(cursor.getColumnIndex("cat_id"));
                            entity.atc = cursor.getString(cursor.getColumnIndex("ATC"));
                            list.add(entity);
                        }
                    }
                } catch (Exception e) {
                    /*ignore*/
                } finally {
                    closeCursor(cursor);
                }
                return list == null ? new ArrayList<SearchItemEntity>() : list;
            }
        });
    }

    /**
     * Two-step listing for an ATC category. It first gathers all category ids whose ATC code
     * starts with atc and has at least five characters, then pages over the drugs in those
     * categories. Below the 2000000 id threshold it lists ingredients, otherwise it lists drugs.
     * Any exception results in an empty list.
     */
    public Observable<ArrayList<SearchItemEntity>> getDrugsByAtcCategory(final String atc, final long cateId, final int pageSize, final int page) {
        return Observable.just(cateId)
                .map(new io.reactivex.functions.Function<Long, ArrayList<SearchItemEntity>>() {
                    @Override
                    public ArrayList<SearchItemEntity> apply(Long aLong) throws Exception {
                        ArrayList<SearchItemEntity> list = null;
                        Cursor cursor = null;
                        try {
                            // Unlike getCategoryIdsByAtc, which needs an exact length of 5, this
                            // accepts codes of length 5 or more, so deeper ATC levels are
                            // included.
                            String sql = "SELECT id " +
                                    "FROM category c WHERE c.ATC LIKE ? AND (LENGTH(c.ATC) >= 5)";
                            cursor = getReadableDatabase()
                                    .rawQuery(sql, new String[] { atc + "%" });
                            String cateIds = "";
                            if (cursor != null && cursor.getCount() > 0) {
                                cateIds = getIdsFromCursor(cursor);
                            }
                            if (TextUtils.isEmpty(cateIds)) {
                                // No matching category means there are no drugs to page, so the
                                // second query is skipped.
                                return new ArrayList<>();
                            }
                            // 西药分类按活性成分列出，中药分类按药品列出
                            boolean isInn = cateId < 2000000L;
                            // Ingredient rows exclude drugs with an empty innComponentId. Both
                            // forms use a 1-based page: pageSize 10 and page 2 give LIMIT 10
                            // OFFSET 10.
                            String sql2 = isInn ?
                                    "SELECT DISTINCT drug.innComponentId, drug.innComponentName,drug.local_sign,drug.cateId_first" +
                                            " FROM drug drug" +
                                            " WHERE (cateId1 in (" + cateIds + ") OR cateId2 in (" +
                                            cateIds + ") OR cateId3 in (" + cateIds + ")) " +
                                            " AND drug.innComponentId != ''" +
                                            " AND drug.createDate != '2011-07-12 19:03:58'" +
                                            " LIMIT " + pageSize + " OFFSET " + pageSize * (page - 1) :
                                    "SELECT DISTINCT drug.id, drug.showName,drug.local_sign,drug.cateId_first, b.cnName companyName" +
                                            " FROM drug drug left join company b on drug.companyId=b.id" +
                                            " WHERE (cateId1 in (" + cateIds + ") OR cateId2 in (" +
                                            cateIds + ") OR cateId3 in (" + cateIds + "))" +
                                            " AND drug.createDate != '2011-07-12 19:03:58'" +
                                            " LIMIT " + pageSize + " OFFSET " + pageSize * (page - 1);
                            // The first cursor is closed before the variable is reused. Otherwise
                            // the finally block would only close the second cursor and the first
                            // would stay open.
                            closeCursor(cursor);
                            cursor = getReadableDatabase().rawQuery(sql2, new String[0]);
                            if (cursor != null && cursor.getCount() > 0) {
                                list = new ArrayList<>(cursor.getCount());
                                while (cursor.moveToNext()) {
                                    SearchItemEntity entity = new SearchItemEntity();
                                    if (isInn) {
                                        // Type 0 rows carry an ingredient id in innId, and type 1
                                        // rows carry a drug id and company name. Both get a
                                        // detailState.
                                        entity.type = 0;
                                        entity.innId = cursor.getString(
                                                cursor.getColumnIndex("innComponentId"));
                                        entity.displayName = new SpannableString(
                                                cursor.getString(cursor.getColumnIndex("innComponentName"))
                                        );
                                    } else {
                                        entity.type = 1;
                                        entity.drugId = cursor.getString(cursor.getColumnIndex("id"));
                                        entity.displayName = new SpannableString(
                                                cursor.getString(cursor.getColumnIndex("showName"))
                                        );
                                        entity.companyName = cursor.getString(
                                                cursor.getColumnIndex("companyName"));
                                    }
                                    entity.detailState = FilePaths.getCategoryStatus(
                                            cursor.getInt(cursor.getColumnIndex("local_sign")),
                                            cursor.getString(cursor.getColumnIndex("cateId_first")));
                                    list.add(entity);
                                }
                            }
                        } catch (Exception e) {
                            /*ignore*/
                        } finally {
                            closeCursor(cursor);
                        }
                        return list == null ? new ArrayList<SearchItemEntity>() : list;
                    }
                });
    }

    /**
     * Same two queries as getDrugsByAtcCategory, but the projections omit local_sign and
     * cateId_first, so the entities get no detailState.
     */
    public Observable<ArrayList<SearchItemEntity>> getDrugsByAtcCategorySimple(final String atc, final long cateId, final int pageSize, final int page) {
        return Observable.just(cateId)
                .map(new io.reactivex.functions.Function<Long, ArrayList<SearchItemEntity>>() {
                    @Override
                    public ArrayList<SearchItemEntity> apply(Long aLong) {
                        ArrayList<SearchItemEntity> list = null;
                        Cursor cursor = null;
                        try {
                            String sql = "SELECT id " +
                                    "FROM category c WHERE c.ATC LIKE ? AND (LENGTH(c.ATC) >= 5)";
                            cursor = getReadableDatabase()
                                    .rawQuery(sql, new String[] { atc + "%" });
                            String cateIds = "";
                            if (cursor != null && cursor.getCount() > 0) {
                                cateIds = getIdsFromCursor(cursor);
                            }
                            if (TextUtils.isEmpty(cateIds)) {
                                return new ArrayList<>();
                            }
                            boolean isInn = cateId < 2000000L;
                            String sql2 = isInn ?
                                    "SELECT DISTINCT drug.innComponentId, drug.innComponentName" +
                                            " FROM drug drug" +
                                            " WHERE (cateId1 in (" + cateIds + ") OR cateId2 in (" +
                                            cateIds + ") OR cateId3 in (" + cateIds + ")) " +
                                            " AND drug.innComponentId != ''" +
                                            " AND drug.createDate != '2011-07-12 19:03:58'" +
                                            " LIMIT " + pageSize + " OFFSET " + pageSize * (page - 1) :
                                    "SELECT DISTINCT drug.id, drug.showName, b.cnName companyName" +
                                            " FROM drug drug left join company b on drug.companyId=b.id" +
                                            " WHERE (cateId1 in (" + cateIds + ") OR cateId2 in (" +
                                            cateIds + ") OR cateId3 in (" + cateIds + "))" +
                                            " AND drug.createDate != '2011-07-12 19:03:58'" +
                                            " LIMIT " + pageSize + " OFFSET " + pageSize * (page - 1);

                            closeCursor(cursor);
                            cursor = getReadableDatabase().rawQuery(sql2, new String[0]);
                            if (cursor != null && cursor.getCount() > 0) {
                                list = new ArrayList<>(cursor.getCount());
                                while (cursor.moveToNext()) {
                                    SearchItemEntity entity = new SearchItemEntity();
                                    if (isInn) {
                                        entity.type = 0;
                                        entity.innId = cursor.getString(
                                                cursor.getColumnIndex("innComponentId"));
                                        entity.displayName = new SpannableString(
                                                cursor.getString(cursor.getColumnIndex("innComponentName"))
                                        );
                                    } else {
                                        entity.type = 1;
                                        entity.drugId = cursor.getString(
                                                cursor.getColumnIndex("id"));
                                        entity.displayName = new SpannableString(
                                                cursor.getString(cursor.getColumnIndex("showName"))
                                        );
                                        entity.companyName = cursor.getString(
                                                cursor.getColumnIndex("companyName"));
                                    }
                                    list.add(entity);
                                }
                            }
                        } catch (Exception e) {
                            /*ignore*/
                        } finally {
                            closeCursor(cursor);
                        }
                        return list == null ? new ArrayList<SearchItemEntity>() : list;
                    }
                });
    }

    /**
     * Computes a drug's detail state with FilePaths.getCategoryStatus and emits -1 when the id has
     * no row. There is no try/catch, so query errors reach the subscriber as onError.
     */
    public Observable<Integer> getDrugDetailState(long id) {
        return Observable.just(id)
                .map(new io.reactivex.functions.Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long id) throws Exception {
                        int result = -1;
                        String sql = "SELECT local_sign, cateId_first FROM drug WHERE id = " + id;
                        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[0]);
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            result = FilePaths.getCategoryStatus(
                                    cursor.getInt(cursor.getColumnIndex("local_sign")),
                                    cursor.getString(cursor.getColumnIndex("cateId_first")));
                        }
                        closeCursor(cursor);
                        return result;
                    }
                });
    }

    /**
     * Lists type-1 search entities for drugs whose ingredient id is in the comma-separated list.
     * The list is pasted into the IN clause, and results are sorted by descending position with
     * company names joined in.
     */
    public Observable<ArrayList<SearchItemEntity>> getDrugsByInnIds(final String innIds) {
        return Observable.just(TextUtils.isEmpty(innIds) ? "" : innIds)
                .map(new io.reactivex.functions.Function<String, ArrayList<SearchItemEntity>>() {
                    @Override
                    public ArrayList<SearchItemEntity> apply(String s) {
                        ArrayList<SearchItemEntity> list = new ArrayList<>();
                        String sql = "SELECT d.id, d.showName, d.local_sign,d.cateId_first, c.cnName companyName" +
                                " FROM drug d left join company c on d.companyId=c.id" +
                                " WHERE innComponentId in (" + innIds + ") " +
                                " AND d.createDate != '2011-07-12 19:03:58'" +
                                " ORDER BY position DESC";
                        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[0]);
                        if (cursor != null && cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {
                                SearchItemEntity entity = new SearchItemEntity();
                                entity.type = 1;
                                entity.drugId = cursor.getString(cursor.getColumnIndex("id"));
                                entity.displayName = new SpannableString(cursor.getString(cursor.getColumnIndex("showName")));
                                entity.companyName = cursor.getString(cursor.getColumnIndex("companyName"));
                                entity.detailState = FilePaths.getCategoryStatus(
                                        cursor.getInt(cursor.getColumnIndex("local_sign")),
                                        cursor.getString(cursor.getColumnIndex("cateId_first")));
                                list.add(entity);
                            }
                        }
                        closeCursor(cursor);
                        return list;
                    }
                });

    }

    /**
     * Searches medical calculators by name, formula remark, pinyin or English name, ordered by
     * janePinyin. A non-empty pageIds array narrows the search to those calculator ids.
     */
    public Observable<ArrayList<MedicalCalculate>> searchMedicalCalculators(final String keyword, final int[] pageIds) {
        return Observable.just(TextUtils.isEmpty(keyword) ? "" : keyword)
                .map(new io.reactivex.functions.Function<String, ArrayList<MedicalCalculate>>() {
                    @Override
                    public ArrayList<MedicalCalculate> apply(String s) {
                        String likeKey = "%" + keyword + "%";
                        String sql = "select id, cnName, free, formulaRemark from medicine_calc where (cnName like ?"
                                + " or formulaRemark like ? or pinyin like ? or engName like ?)";
                        // 约束查询范围
                        if (pageIds.length != 0) {
                            // The ints are boxed so TextUtils.join can render them. For example,
                            // {3, 5} produces "and id in (3,5)" after the closing parenthesis of
                            // the LIKE group.
                            Integer[] ids = new Integer[pageIds.length];
                            for (int index = 0; index < ids.length; index++) {
                                ids[index] = pageIds[index];
                            }
                            String join = TextUtils.join(",", ids);
                            sql += "and id in (" + join + ")";
                        }
                        // The ORDER BY is appended last, after the optional id filter, so the
                        // clause order stays valid whether or not pageIds was empty.
                        sql += "order by janePinyin";
                        Cursor cursor = getReadableDatabase().rawQuery(sql,
                                new String[] { likeKey, likeKey, likeKey, likeKey });
                        ArrayList<MedicalCalculate> list = new ArrayList<>();
                        if (cursor != null && cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {
                                MedicalCalculate medicalCalculate = new MedicalCalculate();
                                medicalCalculate.cnName =
                                        cursor.getString(cursor.getColumnIndex("cnName"));
                                medicalCalculate.id =
                                        cursor.getInt(cursor.getColumnIndex("id"));
                                boolean free =
                                        cursor.getInt(cursor.getColumnIndex("free")) == 1;
                                medicalCalculate.free = free;
                                if (cursor.getColumnIndex("formulaRemark") != -1) {
                                    String formularemark = cursor.getString(cursor.getColumnIndex("formulaRemark"));
                                    medicalCalculate.formularemark = formularemark;
                                } else {
                                    medicalCalculate.formularemark = "";
                                }
                                list.add(medicalCalculate);
                            }
                        }
                        closeCursor(cursor);
                        return list;
                    }
                });
    }

    /*查询 medicine_calc 是否免费*/
    public Observable<Boolean> isMedicalCalculatorFree(String id) {
        return Observable.just(TextUtils.isEmpty(id) ? "" : id)

                .map(new io.reactivex.functions.Function<String, Boolean>() {
                    @Override
                    public Boolean apply(String s) {
                        String sql = "select id, cnName, free from medicine_calc where id = ?";
                        // The default is true, so an unknown id is reported as free.
                        boolean free = true;
                        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[] { id });
                        if (cursor != null && cursor.getCount() > 0) {
                            if (cursor.moveToFirst()) {
                                free = cursor.getInt(cursor.getColumnIndex("free")) == 1;
                            }
                        }
                        closeCursor(cursor);
                        return free;
                    }
                });
    }

    /**
     * Reads cateId_first for one drug. It emits "" when the id has no row, and errors reach the
     * subscriber as onError.
     */
    public Observable<String> getDrugFirstCategoryId(long id) {
        return Observable.just(id)
                .map(new io.reactivex.functions.Function<Long, String>() {
                    @Override
                    public String apply(Long id) throws Exception {
                        String sql = "select cateId_first from drug where id = " + id;
                        String firstCategoryId = "";
                        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[0]);
                        if (cursor != null && cursor.getCount() > 0) {
                            if (cursor.moveToFirst()) {
                                firstCategoryId = cursor.getString(cursor.getColumnIndex("cateId_first"));
                            }
                        }
                        closeCursor(cursor);
                        return firstCategoryId;
                    }
                });
    }

    public Observable<SparseArrayCompat<String>> getDrugProps(long drugId) {
        return Observable.just(drugId)
                .map(new io.reactivex.functions.Function<Long, SparseArrayCompat<String>>() {
                    @Override
                    public SparseArrayCompat<String> apply(Long id) throws Exception {
                        // 药品属性按 drugId 个位数分表存储
                        String tableName = "drug_prop_" + (drugId % 10);
                        // With drugId 1234 the table is drug_prop_4. Each fieldId maps to its
                        // value text in the returned array, and a drug with no rows gives an empty
                        // array.
                        Cursor cursor = getReadableDatabase().query(tableName,
                                new String[] { "fieldId", "value" }, "drugId = ?",
                                new String[] { String.valueOf(drugId) },
                                null, null, null);
                        SparseArrayCompat<String> properties = new SparseArrayCompat<>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            properties.put(/*key*/cursor.getInt(0),/*value*/cursor.getString(cursor.getColumnIndex("value")));
                        }
                        closeCursor(cursor);
                        return properties;
                    }
                });
    }


    /**
     * 用游标构建 List<DrugBean>，并补全公司名称
     */
    private Observable<ArrayList<DrugBean>> toDrugResult(Observable<Cursor> cursor) {
        // Takes an Observable of drug cursors and maps it twice. The first step reads rows into
        // DrugBeans and collects their company ids; the second looks up those companies in one
        // query and copies the names onto the beans. A null cursor or a failed read yields an
        // empty list.
        if (null != cursor) {
            return cursor.map(new io.reactivex.functions.Function<Cursor, DBQueryResult<DrugBean>>() {
                @Override
                public DBQueryResult<DrugBean> apply(Cursor cursor) {
                    DBQueryResult<DrugBean> result = new DBQueryResult<>();
                    ArrayList<DrugBean> list = new ArrayList<>();
                    int[] companyIds = new int[0];
                    if (cursor != null) {
                        try {
                            if (cursor.getCount() > 0) {
                                // Holds one company id per row, indexed by cursor position. Rows
                                // whose projection has no companyId leave 0 in their slot.
                                companyIds = new int[cursor.getCount()];
                                while (cursor.moveToNext()) {
                                    DrugBean item = new DrugBean();
                                    // The column check is a substring test on the bracketed name
                                    // list. This lets one converter serve projections with and
                                    // without vsName or companyId.
                                    String columnNames = Arrays.toString(cursor.getColumnNames());
                                    if (columnNames.contains("showName")) {
                                        item.showName = cursor.getString(cursor.getColumnIndex("showName"));
                                    }
                                    if (columnNames.contains("vsName")) {
                                        item.vsName = cursor.getString(cursor.getColumnIndex("vsName"));
                                    }
                                    if (columnNames.contains("id")) {
                                        item.id = cursor.getLong(cursor.getColumnIndex("id"));
                                    }
                                    if (columnNames.contains("drugType")) {
                                        item.drugType = cursor.getInt(cursor.getColumnIndex("drugType"));
                                    }

                                    if (columnNames.contains("companyId")) {
                                        item.companyId = cursor.getInt(cursor.getColumnIndex("companyId"));
                                        companyIds[cursor.getPosition()] = item.companyId;
                                    }
                                    list.add(item);
                                }
                            }
                        } catch (SQLiteException e) {
                            /*ignore*/
                        } finally {
                            closeCursor(cursor);
                        }
                    }
                    result.data = new ArrayList<>();
                    result.data.addAll(list);
                    // The ids are joined as they are, duplicates included. For rows with companies
                    // 5, 5 and 9 the list is "5,5,9", which the IN clause accepts.
                    if (companyIds.length > 0) {
                        StringBuilder builder = new StringBuilder();
                        boolean first = true;
                        for (int cid : companyIds) {
                            if (first) {
                                first = false;
                            } else {
                                builder.append(",");
                            }
                            builder.append(cid);
                        }
                        result.strResult = builder.toString();
                    }
                    return result;
                }
            }).map(new io.reactivex.functions.Function<DBQueryResult<DrugBean>, ArrayList<DrugBean>>() {
                @Override
                public ArrayList<DrugBean> apply(DBQueryResult<DrugBean> result) {
                    // When there are no rows the id string stays empty, and the method returns a
                    // new empty list instead of result.data.
                    if (result != null && !TextUtils.isEmpty(result.strResult) && result.hasData()) {
                        Cursor cursor = null;
                        try {
                            SparseArrayCompat<String> companyMap = new SparseArrayCompat<>();
                            cursor = getReadableDatabase()
                                    .rawQuery("SELECT id,cnName FROM company WHERE id in("
                                            + result.strResult + ")", null);
                            while (cursor.moveToNext()) {
                                companyMap.put(cursor.getInt(0), cursor.getString(1));
                            }
                            for (DrugBean bean : result.data) {
                                // Drugs whose company has no row get the value SparseArrayCompat
                                // returns for a missing key, which is null.
                                bean.companyName = companyMap.get(bean.companyId);
                            }
                        } catch (SQLiteException e) {
                            /*ignore*/
                        } finally {
                            closeCursor(cursor);
                        }

                        return result.data;
                    }
                    return new ArrayList<>();
                }
            });
        }

        // Only reached when a caller passes a null Observable. Every caller here passes one built
        // from Observable.just, so this branch does not run for them.
        return null;
    }

    /**
     * Accepts null and already-closed cursors, so finally blocks can call it whatever happened in
     * the try.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Closes the helper's database and clears the shared instance. The next getInstance call then
     * builds a fresh DAO. This object keeps its helper reference, so anyone still holding it uses
     * a helper whose database has been closed.
     */
    public void release() {
        if (null != instance && null != dbHelper) {
            dbHelper.closeDatabase();
            instance = null;
        }
    }
}
