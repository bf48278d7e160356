/*
 * Maps ExDrugCategory objects to and from rows of the drg_cat table through Room's low-level
 * statement API. Writes go through one insertion adapter, one update adapter and two shared delete
 * statements. Each write method runs inside its own database transaction, so a failure rolls back
 * everything that call wrote. Reads come in two forms: methods returning an RxJava Single, whose
 * query runs only when subscribed, and methods that run at once and hand back a raw Cursor. Every
 * full-entity read maps the same eighteen columns that the insert and update statements bind. A
 * new column must therefore be added to both SQL strings, both bind methods and each of the four
 * row loaders.
 */
package cn.sylatec.medicinehelper.common.provider.exdrugdb.data;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EmptyResultSetException;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements the DAO by holding the database plus statements built once in the constructor. The
 * adapters and shared statements reuse one compiled SQLite statement across calls instead of
 * recompiling the SQL every time. Each query method acquires its own pooled RoomSQLiteQuery per
 * call.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public class DrgCatDaoImpl implements DrugCatDao {
    // Database every statement and query here runs against; its beginTransaction,
    // setTransactionSuccessful and endTransaction calls wrap each write method.
    private final RoomDatabase db;
    // Built once in the constructor; it binds all eighteen columns of an ExDrugCategory and
    // reports the SQLite row id of each inserted row.
    private final EntityInsertionAdapter insertionAdapter;
    // Matches rows by cat_id and overwrites every column; its handle methods return how many rows
    // the UPDATE changed.
    private final EntityDeletionOrUpdateAdapter updateAdapter;
    // Reusable compiled DELETE for one cat_id; it must be acquired before each use and released
    // afterwards, as deleteById does.
    private final SharedSQLiteStatement deleteByIdStatement;
    // Reusable DELETE with no WHERE clause, so executing it empties the whole table.
    private final SharedSQLiteStatement deleteAllStatement;

    public DrgCatDaoImpl(RoomDatabase db) {
        this.db = db;
        this.insertionAdapter = new EntityInsertionAdapter<ExDrugCategory>(db) {
            @Override
            public String createQuery() {
                // INSERT OR ABORT makes a constraint conflict fail the statement with an exception
                // instead of replacing the existing row. Because the insert methods commit only
                // after the adapter returns, the whole call then rolls back. For example, if the
                // third of five categories passed to insertAll conflicts, none of the five is
                // kept.
                return "INSERT OR ABORT INTO `drg_cat`(`cat_tp`,`dld_sts`,`dld_prg`,`upd_sts`,`upd_prg`,`upd_tm`,`upi_tm`,`upd_v`,`upd_v_sec`,`cat_vint`,`cat_vstr`,`cat_id`,`type`,`cat_nm`,`cat_dsc`,`size`,`enc_sec`,`lat_v`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ExDrugCategory value) {
                // Placeholder numbers follow the column list in createQuery one by one: 1 is
                // cat_tp, 12 is cat_id, 18 is lat_v. Reordering either side stores values in the
                // wrong columns without any error. Int getters are widened to long for bindLong.
                stmt.bindLong(1, value.getCategoryType());
                stmt.bindLong(2, value.getDownloadStatus());
                stmt.bindLong(3, value.getDownloadProgress());
                stmt.bindLong(4, value.getUpdateStatus());
                stmt.bindLong(5, value.getUpdateProgress());
                // Each String field is tested for null first so that a null field is stored as SQL
                // NULL instead of being passed to bindString. Reading back with getString returns
                // null again, so null strings round-trip.
                if (value.getUpdatePkgEndTimestamp() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getUpdatePkgEndTimestamp());
                }
                if (value.getUpdatingPkgEndTimestamp() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getUpdatingPkgEndTimestamp());
                }
                if (value.getUpdateVersion() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getUpdateVersion());
                }
                if (value.getUpdateVersionEncSec() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getUpdateVersionEncSec());
                }
                stmt.bindLong(10, value.getCategoryIntValue());
                if (value.getCategoryStringValue() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getCategoryStringValue());
                }
                stmt.bindLong(12, value.getCategoryId());
                stmt.bindLong(13, value.getItemType());
                if (value.getCategoryName() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getCategoryName());
                }
                if (value.getCategoryDescription() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.getCategoryDescription());
                }
                // size is already a long and is bound without any conversion, matching the getLong
                // used when rows are read back.
                stmt.bindLong(16, value.getSize());
                if (value.getEncryptSec() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.getEncryptSec());
                }
                if (value.getLatestVersion() == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.getLatestVersion());
                }
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<ExDrugCategory>(db) {
            @Override
            public String createQuery() {
                // The SET list repeats all eighteen columns, including cat_id, and a nineteenth
                // placeholder feeds the WHERE clause. Both get the same getCategoryId value, so an
                // update cannot change a row's cat_id. An object whose id was changed from 5 to 6
                // updates the row with cat_id 6 if one exists, and otherwise no row at all.
                return "UPDATE OR ABORT `drg_cat` SET `cat_tp` = ?,`dld_sts` = ?,`dld_prg` = ?,`upd_sts` = ?,`upd_prg` = ?,`upd_tm` = ?,`upi_tm` = ?,`upd_v` = ?,`upd_v_sec` = ?,`cat_vint` = ?,`cat_vstr` = ?,`cat_id` = ?,`type` = ?,`cat_nm` = ?,`cat_dsc` = ?,`size` = ?,`enc_sec` = ?,`lat_v` = ? WHERE `cat_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ExDrugCategory value) {
                // Placeholders 1 to 18 are bound exactly as in the insertion adapter; the two bind
                // methods must be kept in step with each other and with their SQL strings.
                stmt.bindLong(1, value.getCategoryType());
                stmt.bindLong(2, value.getDownloadStatus());
                stmt.bindLong(3, value.getDownloadProgress());
                stmt.bindLong(4, value.getUpdateStatus());
                stmt.bindLong(5, value.getUpdateProgress());
                if (value.getUpdatePkgEndTimestamp() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getUpdatePkgEndTimestamp());
                }
                if (value.getUpdatingPkgEndTimestamp() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getUpdatingPkgEndTimestamp());
                }
                if (value.getUpdateVersion() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getUpdateVersion());
                }
                if (value.getUpdateVersionEncSec() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getUpdateVersionEncSec());
                }
                stmt.bindLong(10, value.getCategoryIntValue());
                if (value.getCategoryStringValue() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getCategoryStringValue());
                }
                stmt.bindLong(12, value.getCategoryId());
                stmt.bindLong(13, value.getItemType());
                if (value.getCategoryName() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getCategoryName());
                }
                if (value.getCategoryDescription() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.getCategoryDescription());
                }
                stmt.bindLong(16, value.getSize());
                if (value.getEncryptSec() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.getEncryptSec());
                }
                if (value.getLatestVersion() == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.getLatestVersion());
                }
                // cat_id for the WHERE clause
                stmt.bindLong(19, value.getCategoryId());
            }
        };
        this.deleteByIdStatement = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // Removes the rows whose cat_id equals the single bound argument; when no row
                // matches, nothing is removed and the affected count is 0.
                return "DELETE FROM drg_cat WHERE cat_id = ?";
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // DRG_CAT in upper case names the same table as drg_cat, because SQLite table
                // names are not case-sensitive.
                return "DELETE FROM DRG_CAT";
            }
        };
    }

    @Override
    public long insert(ExDrugCategory model) {
        // Each write follows the same pattern: begin, do the work, mark successful, and end in
        // finally. An exception skips setTransactionSuccessful, so endTransaction rolls the work
        // back and the exception reaches the caller.
        db.beginTransaction();
        try {
            // Returns the SQLite row id that the adapter reports for the newly inserted row.
            long result = insertionAdapter.insertAndReturnId(model);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public long[] insertAll(ExDrugCategory[] model) {
        // All elements share one transaction, so either every row is stored or, after the first
        // failure, none are.
        db.beginTransaction();
        try {
            // The returned array holds one row id per element, in the same order as the input
            // array.
            long[] result = insertionAdapter.insertAndReturnIdsArray(model);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int update(ExDrugCategory model) {
        db.beginTransaction();
        try {
            int result = 0;
            // handle runs the UPDATE for this one model and returns the number of rows whose
            // cat_id matched. A model with no stored counterpart yields 0 and no error.
            result += updateAdapter.handle(model);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int updateAll(List<ExDrugCategory> model) {
        db.beginTransaction();
        try {
            int result = 0;
            // handleMultiple runs the update once per list element and sums the counts. For
            // example, a list of three models where only two ids exist in the table yields 2, and
            // an empty list yields 0.
            result += updateAdapter.handleMultiple(model);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int deleteById(int id) {
        // -1 is only a starting value: the return is reached only after executeUpdateDelete has
        // overwritten it, since any exception leaves the method through finally.
        int _result = -1;
        // The shared statement is acquired before the transaction and released in finally after
        // endTransaction, so it is handed back even if the delete fails.
        final SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
        db.beginTransaction();
        try {
            long _argInt = (long) id;
            _stmt.bindLong(1, _argInt);
            // executeUpdateDelete gives the number of rows removed, which becomes the method's
            // result.
            _result = _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            deleteByIdStatement.release(_stmt);
        }
        return _result;
    }

    @Override
    public void deleteAll() {
        // Same acquire, transaction and release order as deleteById; the row count from
        // executeUpdateDelete is discarded because the method returns nothing.
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            deleteAllStatement.release(_stmt);
        }
    }

    @Override
    public Single<Integer> queryCatId(int id) {
        // The query is acquired and bound now, when the method is called, but runs only when the
        // returned Single is subscribed. Each subscription runs it again with the same id.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT cat_id FROM DRG_CAT WHERE cat_id = ?", 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, (long) id);
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // _result stays null both when no row matches and when the stored cat_id is SQL
                // NULL. Either case becomes an EmptyResultSetException, so subscribers get onError
                // instead of a value. Example: with no row for id 7 the Single fails, and with one
                // it emits 7.
                Integer _result = null;
                final Cursor _cursor = db.query(_statement);
                try {
                    if (_cursor.moveToFirst()) {
                        if (_cursor.isNull(0)) {
                            _result = null;
                        } else {
                            _result = _cursor.getInt(0);
                        }
                    }
                    if (_result == null) {
                        throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
                    }
                } finally {
                    // Closing in finally releases the cursor even when the empty-result exception
                    // is thrown.
                    _cursor.close();
                }
                return _result;
            }

            @Override
            protected void finalize() {
                // The pooled query goes back to RoomSQLiteQuery's pool only when this Callable is
                // garbage-collected. Until then the bound statement stays usable for every
                // subscription to the Single.
                _statement.release();
            }
        });
    }

    @Override
    public Single<List<ExDrugCategory>> queryByCatIds(int[] ids) {
        // The SQL gets one placeholder per id. For ids {4, 9} the text becomes SELECT * FROM
        // drg_cat WHERE cat_id IN (?,?) with 4 and 9 bound to positions 1 and 2. Ids that match no
        // row are left out of the result. There is no ORDER BY, so rows need not come back in
        // array order.
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT * FROM drg_cat WHERE cat_id IN (");
        // A null array throws NullPointerException here, when the method is called, before any
        // Single is created.
        final int _inputSize = ids.length;
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        int _argIndex = 1;
        // The bound-argument count equals the number of ids, since the IN list is the only
        // parameter.
        final int _statementSize = 0 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _statementSize);
        // _argIndex starts at 1 because SQLite bind positions are 1-based.
        for (int _item : ids) {
            _statement.bindLong(_argIndex, (long) _item);
            _argIndex++;
        }
        return Single.fromCallable(new Callable<List<ExDrugCategory>>() {
            @Override
            public List<ExDrugCategory> call() throws Exception {
                return loadList();
            }

            public List<ExDrugCategory> loadList() throws Exception {
                // Column positions are looked up by name once, before the loop.
                // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks a
                // column, so a schema mismatch reaches subscribers as an error.
                final Cursor _cursor = db.query(_statement);
                try {
                    final int _cursorIndexOfCatTp = _cursor.getColumnIndexOrThrow("cat_tp");
                    final int _cursorIndexOfDldSts = _cursor.getColumnIndexOrThrow("dld_sts");
                    final int _cursorIndexOfDldPrg = _cursor.getColumnIndexOrThrow("dld_prg");
                    final int _cursorIndexOfUpdSts = _cursor.getColumnIndexOrThrow("upd_sts");
                    final int _cursorIndexOfUpdPrg = _cursor.getColumnIndexOrThrow("upd_prg");
                    final int _cursorIndexOfUpdTm = _cursor.getColumnIndexOrThrow("upd_tm");
                    final int _cursorIndexOfUpiTm = _cursor.getColumnIndexOrThrow("upi_tm");
                    final int _cursorIndexOfUpdV = _cursor.getColumnIndexOrThrow("upd_v");
                    final int _cursorIndexOfUpdVSec = _cursor.getColumnIndexOrThrow("upd_v_sec");
                    final int _cursorIndexOfCatVInt = _cursor.getColumnIndexOrThrow("cat_vint");
                    final int _cursorIndexOfCatVStr = _cursor.getColumnIndexOrThrow("cat_vstr");
                    final int _cursorIndexOfCatId = _cursor.getColumnIndexOrThrow("cat_id");
                    final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
                    final int _cursorIndexOfCatNm = _cursor.getColumnIndexOrThrow("cat_nm");
                    final int _cursorIndexOfCatDsc = _cursor.getColumnIndexOrThrow("cat_dsc");
                    final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
                    final int _cursorIndexOfEncSec = _cursor.getColumnIndexOrThrow("enc_sec");
                    final int _cursorIndexOfLatV = _cursor.getColumnIndexOrThrow("lat_v");
                    // The list is presized from the cursor's row count. When nothing matches, the
                    // result is an empty list and not an error, unlike queryCatId and
                    // queryByCatId.
                    final List<ExDrugCategory> _result = new ArrayList<ExDrugCategory>(_cursor.getCount());
                    // A fresh cursor sits before the first row, so moveToNext visits each row
                    // exactly once and stops after the last.
                    while (_cursor.moveToNext()) {
                        final ExDrugCategory _item;
                        _item = new ExDrugCategory();
                        // Integer columns are read with getInt and copied through the entity's
                        // setters. A new ExDrugCategory is built per row, so the list holds
                        // independent objects.
                        final int _tmpCatTp = _cursor.getInt(_cursorIndexOfCatTp);
                        _item.setCategoryType(_tmpCatTp);
                        final int _tmpDldSts = _cursor.getInt(_cursorIndexOfDldSts);
                        _item.setDownloadStatus(_tmpDldSts);
                        final int _tmpDldPrg = _cursor.getInt(_cursorIndexOfDldPrg);
                        _item.setDownloadProgress(_tmpDldPrg);
                        final int _tmpUpdSts = _cursor.getInt(_cursorIndexOfUpdSts);
                        _item.setUpdateStatus(_tmpUpdSts);
                        final int _tmpUpdPrg = _cursor.getInt(_cursorIndexOfUpdPrg);
                        _item.setUpdateProgress(_tmpUpdPrg);
                        final String _tmpUpdTm;
                        // getString returns null for SQL NULL, restoring the nulls that bindNull
                        // stored.
                        _tmpUpdTm = _cursor.getString(_cursorIndexOfUpdTm);
                        _item.setUpdatePkgEndTimestamp(_tmpUpdTm);
                        final String _tmpUpiTm;
                        _tmpUpiTm = _cursor.getString(_cursorIndexOfUpiTm);
                        _item.setUpdatingPkgEndTimestamp(_tmpUpiTm);
                        final String _tmpUpdV;
                        _tmpUpdV = _cursor.getString(_cursorIndexOfUpdV);
                        _item.setUpdateVersion(_tmpUpdV);
                        final String _tmpUpdVSec;
                        _tmpUpdVSec = _cursor.getString(_cursorIndexOfUpdVSec);
                        _item.setUpdateVersionEncSec(_tmpUpdVSec);
                        final int _tmpCatVInt = _cursor.getInt(_cursorIndexOfCatVInt);
                        _item.setCategoryIntValue(_tmpCatVInt);
                        final String _tmpCatVStr;
                        _tmpCatVStr = _cursor.getString(_cursorIndexOfCatVStr);
                        _item.setCategoryStringValue(_tmpCatVStr);
                        final int _tmpCatId = _cursor.getInt(_cursorIndexOfCatId);
                        _item.setCategoryId(_tmpCatId);
                        final int _tmpType = _cursor.getInt(_cursorIndexOfType);
                        _item.setItemType(_tmpType);
                        final String _tmpCatNm;
                        _tmpCatNm = _cursor.getString(_cursorIndexOfCatNm);
                        _item.setCategoryName(_tmpCatNm);
                        final String _tmpCatDsc;
                        _tmpCatDsc = _cursor.getString(_cursorIndexOfCatDsc);
                        _item.setCategoryDescription(_tmpCatDsc);
                        // size is read with getLong to keep the full long value that bindLong
                        // stored.
                        final long _tmpSize = _cursor.getLong(_cursorIndexOfSize);
                        _item.setSize(_tmpSize);
                        final String _tmpEncSec;
                        _tmpEncSec = _cursor.getString(_cursorIndexOfEncSec);
                        _item.setEncryptSec(_tmpEncSec);
                        final String _tmpLatV;
                        _tmpLatV = _cursor.getString(_cursorIndexOfLatV);
                        _item.setLatestVersion(_tmpLatV);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // The cursor is closed whether mapping finishes or throws.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Same deferred release as in queryCatId: the statement is returned to the pool
                // only when this Callable is collected.
                _statement.release();
            }
        });
    }

    @Override
    public Single<List<ExDrugCategory>> queryByDownloadStatus(int status) {
        // The fixed OR cat_tp = 1 adds every row whose cat_tp is 1, whatever its download status.
        // Take status 2 and rows (dld_sts 2, cat_tp 0), (dld_sts 0, cat_tp 1) and (dld_sts 0,
        // cat_tp 0): the first two are returned.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM drg_cat WHERE dld_sts = ? OR cat_tp = 1", 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, (long) status);
        return Single.fromCallable(new Callable<List<ExDrugCategory>>() {
            @Override
            public List<ExDrugCategory> call() throws Exception {
                return loadList();
            }

            public List<ExDrugCategory> loadList() throws Exception {
                // Maps rows field by field exactly as the loader in queryByCatIds does; changes to
                // the entity mapping must be repeated here.
                final Cursor _cursor = db.query(_statement);
                try {
                    final int _cursorIndexOfCatTp = _cursor.getColumnIndexOrThrow("cat_tp");
                    final int _cursorIndexOfDldSts = _cursor.getColumnIndexOrThrow("dld_sts");
                    final int _cursorIndexOfDldPrg = _cursor.getColumnIndexOrThrow("dld_prg");
                    final int _cursorIndexOfUpdSts = _cursor.getColumnIndexOrThrow("upd_sts");
                    final int _cursorIndexOfUpdPrg = _cursor.getColumnIndexOrThrow("upd_prg");
                    final int _cursorIndexOfUpdTm = _cursor.getColumnIndexOrThrow("upd_tm");
                    final int _cursorIndexOfUpiTm = _cursor.getColumnIndexOrThrow("upi_tm");
                    final int _cursorIndexOfUpdV = _cursor.getColumnIndexOrThrow("upd_v");
                    final int _cursorIndexOfUpdVSec = _cursor.getColumnIndexOrThrow("upd_v_sec");
                    final int _cursorIndexOfCatVInt = _cursor.getColumnIndexOrThrow("cat_vint");
                    final int _cursorIndexOfCatVStr = _cursor.getColumnIndexOrThrow("cat_vstr");
                    final int _cursorIndexOfCatId = _cursor.getColumnIndexOrThrow("cat_id");
                    final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
                    final int _cursorIndexOfCatNm = _cursor.getColumnIndexOrThrow("cat_nm");
                    final int _cursorIndexOfCatDsc = _cursor.getColumnIndexOrThrow("cat_dsc");
                    final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
                    final int _cursorIndexOfEncSec = _cursor.getColumnIndexOrThrow("enc_sec");
                    final int _cursorIndexOfLatV = _cursor.getColumnIndexOrThrow("lat_v");
                    // When no row matches either condition, the Single emits an empty list.
                    final List<ExDrugCategory> _result = new ArrayList<ExDrugCategory>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final ExDrugCategory _item;
                        _item = new ExDrugCategory();
                        final int _tmpCatTp = _cursor.getInt(_cursorIndexOfCatTp);
                        _item.setCategoryType(_tmpCatTp);
                        final int _tmpDldSts = _cursor.getInt(_cursorIndexOfDldSts);
                        _item.setDownloadStatus(_tmpDldSts);
                        final int _tmpDldPrg = _cursor.getInt(_cursorIndexOfDldPrg);
                        _item.setDownloadProgress(_tmpDldPrg);
                        final int _tmpUpdSts = _cursor.getInt(_cursorIndexOfUpdSts);
                        _item.setUpdateStatus(_tmpUpdSts);
                        final int _tmpUpdPrg = _cursor.getInt(_cursorIndexOfUpdPrg);
                        _item.setUpdateProgress(_tmpUpdPrg);
                        final String _tmpUpdTm;
                        _tmpUpdTm = _cursor.getString(_cursorIndexOfUpdTm);
                        _item.setUpdatePkgEndTimestamp(_tmpUpdTm);
                        final String _tmpUpiTm;
                        _tmpUpiTm = _cursor.getString(_cursorIndexOfUpiTm);
                        _item.setUpdatingPkgEndTimestamp(_tmpUpiTm);
                        final String _tmpUpdV;
                        _tmpUpdV = _cursor.getString(_cursorIndexOfUpdV);
                        _item.setUpdateVersion(_tmpUpdV);
                        final String _tmpUpdVSec;
                        _tmpUpdVSec = _cursor.getString(_cursorIndexOfUpdVSec);
                        _item.setUpdateVersionEncSec(_tmpUpdVSec);
                        final int _tmpCatVInt = _cursor.getInt(_cursorIndexOfCatVInt);
                        _item.setCategoryIntValue(_tmpCatVInt);
                        final String _tmpCatVStr;
                        _tmpCatVStr = _cursor.getString(_cursorIndexOfCatVStr);
                        _item.setCategoryStringValue(_tmpCatVStr);
                        final int _tmpCatId = _cursor.getInt(_cursorIndexOfCatId);
                        _item.setCategoryId(_tmpCatId);
                        final int _tmpType = _cursor.getInt(_cursorIndexOfType);
                        _item.setItemType(_tmpType);
                        final String _tmpCatNm;
                        _tmpCatNm = _cursor.getString(_cursorIndexOfCatNm);
                        _item.setCategoryName(_tmpCatNm);
                        final String _tmpCatDsc;
                        _tmpCatDsc = _cursor.getString(_cursorIndexOfCatDsc);
                        _item.setCategoryDescription(_tmpCatDsc);
                        final long _tmpSize = _cursor.getLong(_cursorIndexOfSize);
                        _item.setSize(_tmpSize);
                        final String _tmpEncSec;
                        _tmpEncSec = _cursor.getString(_cursorIndexOfEncSec);
                        _item.setEncryptSec(_tmpEncSec);
                        final String _tmpLatV;
                        _tmpLatV = _cursor.getString(_cursorIndexOfLatV);
                        _item.setLatestVersion(_tmpLatV);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The statement is returned to the pool only when this Callable is
                // garbage-collected, keeping it bound for repeated subscriptions.
                _statement.release();
            }
        });
    }

    @Override
    public Single<List<ExDrugCategory>> queryByDownloadStatuses(int[] ids) {
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Placeholders for the statuses go inside the IN list, and OR cat_tp = 1 is appended after
        // the closing parenthesis, so rows with cat_tp 1 are returned whatever their status. For
        // {1, 3} the SQL is SELECT * FROM drg_cat WHERE dld_sts IN (?,?) OR cat_tp = 1.
        _stringBuilder.append("SELECT * FROM drg_cat WHERE dld_sts IN (");
        // A null array fails here with NullPointerException when the method is called, not on
        // subscription.
        final int _inputSize = ids.length;
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(") OR cat_tp = 1");
        final String _sql = _stringBuilder.toString();
        int _argIndex = 1;
        final int _statementSize = 0 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _statementSize);
        // Statuses are bound in array order starting at position 1, matching the placeholders just
        // appended.
        for (int _item : ids) {
            _statement.bindLong(_argIndex, (long) _item);
            _argIndex++;
        }
        return Single.fromCallable(new Callable<List<ExDrugCategory>>() {
            @Override
            public List<ExDrugCategory> call() throws Exception {
                return loadList();
            }

            public List<ExDrugCategory> loadList() throws Exception {
                // Same name-based column lookup and row mapping as the other list loaders.
                final Cursor _cursor = db.query(_statement);
                try {
                    final int _cursorIndexOfCatTp = _cursor.getColumnIndexOrThrow("cat_tp");
                    final int _cursorIndexOfDldSts = _cursor.getColumnIndexOrThrow("dld_sts");
                    final int _cursorIndexOfDldPrg = _cursor.getColumnIndexOrThrow("dld_prg");
                    final int _cursorIndexOfUpdSts = _cursor.getColumnIndexOrThrow("upd_sts");
                    final int _cursorIndexOfUpdPrg = _cursor.getColumnIndexOrThrow("upd_prg");
                    final int _cursorIndexOfUpdTm = _cursor.getColumnIndexOrThrow("upd_tm");
                    final int _cursorIndexOfUpiTm = _cursor.getColumnIndexOrThrow("upi_tm");
                    final int _cursorIndexOfUpdV = _cursor.getColumnIndexOrThrow("upd_v");
                    final int _cursorIndexOfUpdVSec = _cursor.getColumnIndexOrThrow("upd_v_sec");
                    final int _cursorIndexOfCatVInt = _cursor.getColumnIndexOrThrow("cat_vint");
                    final int _cursorIndexOfCatVStr = _cursor.getColumnIndexOrThrow("cat_vstr");
                    final int _cursorIndexOfCatId = _cursor.getColumnIndexOrThrow("cat_id");
                    final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
                    final int _cursorIndexOfCatNm = _cursor.getColumnIndexOrThrow("cat_nm");
                    final int _cursorIndexOfCatDsc = _cursor.getColumnIndexOrThrow("cat_dsc");
                    final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
                    final int _cursorIndexOfEncSec = _cursor.getColumnIndexOrThrow("enc_sec");
                    final int _cursorIndexOfLatV = _cursor.getColumnIndexOrThrow("lat_v");
                    // Presized from the row count; no matching rows gives an empty list.
                    final List<ExDrugCategory> _result = new ArrayList<ExDrugCategory>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final ExDrugCategory _item;
                        _item = new ExDrugCategory();
                        final int _tmpCatTp = _cursor.getInt(_cursorIndexOfCatTp);
                        _item.setCategoryType(_tmpCatTp);
                        final int _tmpDldSts = _cursor.getInt(_cursorIndexOfDldSts);
                        _item.setDownloadStatus(_tmpDldSts);
                        final int _tmpDldPrg = _cursor.getInt(_cursorIndexOfDldPrg);
                        _item.setDownloadProgress(_tmpDldPrg);
                        final int _tmpUpdSts = _cursor.getInt(_cursorIndexOfUpdSts);
                        _item.setUpdateStatus(_tmpUpdSts);
                        final int _tmpUpdPrg = _cursor.getInt(_cursorIndexOfUpdPrg);
                        _item.setUpdateProgress(_tmpUpdPrg);
                        final String _tmpUpdTm;
                        _tmpUpdTm = _cursor.getString(_cursorIndexOfUpdTm);
                        _item.setUpdatePkgEndTimestamp(_tmpUpdTm);
                        final String _tmpUpiTm;
                        _tmpUpiTm = _cursor.getString(_cursorIndexOfUpiTm);
                        _item.setUpdatingPkgEndTimestamp(_tmpUpiTm);
                        final String _tmpUpdV;
                        _tmpUpdV = _cursor.getString(_cursorIndexOfUpdV);
                        _item.setUpdateVersion(_tmpUpdV);
                        final String _tmpUpdVSec;
                        _tmpUpdVSec = _cursor.getString(_cursorIndexOfUpdVSec);
                        _item.setUpdateVersionEncSec(_tmpUpdVSec);
                        final int _tmpCatVInt = _cursor.getInt(_cursorIndexOfCatVInt);
                        _item.setCategoryIntValue(_tmpCatVInt);
                        final String _tmpCatVStr;
                        _tmpCatVStr = _cursor.getString(_cursorIndexOfCatVStr);
                        _item.setCategoryStringValue(_tmpCatVStr);
                        final int _tmpCatId = _cursor.getInt(_cursorIndexOfCatId);
                        _item.setCategoryId(_tmpCatId);
                        final int _tmpType = _cursor.getInt(_cursorIndexOfType);
                        _item.setItemType(_tmpType);
                        final String _tmpCatNm;
                        _tmpCatNm = _cursor.getString(_cursorIndexOfCatNm);
                        _item.setCategoryName(_tmpCatNm);
                        final String _tmpCatDsc;
                        _tmpCatDsc = _cursor.getString(_cursorIndexOfCatDsc);
                        _item.setCategoryDescription(_tmpCatDsc);
                        final long _tmpSize = _cursor.getLong(_cursorIndexOfSize);
                        _item.setSize(_tmpSize);
                        final String _tmpEncSec;
                        _tmpEncSec = _cursor.getString(_cursorIndexOfEncSec);
                        _item.setEncryptSec(_tmpEncSec);
                        final String _tmpLatV;
                        _tmpLatV = _cursor.getString(_cursorIndexOfLatV);
                        _item.setLatestVersion(_tmpLatV);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Returns the pooled query only when this Callable is collected.
                _statement.release();
            }
        });
    }

    @Override
    public Single<ExDrugCategory> queryByCatId(int id) {
        // Unlike queryByCatIds, this method expects exactly one entity and treats an empty result
        // as an error.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM drg_cat WHERE cat_id = ?", 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, (long) id);
        return Single.fromCallable(new Callable<ExDrugCategory>() {
            @Override
            public ExDrugCategory call() throws Exception {
                return loadCategory();
            }

            public ExDrugCategory loadCategory() throws Exception {
                final Cursor _cursor = db.query(_statement);
                try {
                    final int _cursorIndexOfCatTp = _cursor.getColumnIndexOrThrow("cat_tp");
                    final int _cursorIndexOfDldSts = _cursor.getColumnIndexOrThrow("dld_sts");
                    final int _cursorIndexOfDldPrg = _cursor.getColumnIndexOrThrow("dld_prg");
                    final int _cursorIndexOfUpdSts = _cursor.getColumnIndexOrThrow("upd_sts");
                    final int _cursorIndexOfUpdPrg = _cursor.getColumnIndexOrThrow("upd_prg");
                    final int _cursorIndexOfUpdTm = _cursor.getColumnIndexOrThrow("upd_tm");
                    final int _cursorIndexOfUpiTm = _cursor.getColumnIndexOrThrow("upi_tm");
                    final int _cursorIndexOfUpdV = _cursor.getColumnIndexOrThrow("upd_v");
                    final int _cursorIndexOfUpdVSec = _cursor.getColumnIndexOrThrow("upd_v_sec");
                    final int _cursorIndexOfCatVInt = _cursor.getColumnIndexOrThrow("cat_vint");
                    final int _cursorIndexOfCatVStr = _cursor.getColumnIndexOrThrow("cat_vstr");
                    final int _cursorIndexOfCatId = _cursor.getColumnIndexOrThrow("cat_id");
                    final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
                    final int _cursorIndexOfCatNm = _cursor.getColumnIndexOrThrow("cat_nm");
                    final int _cursorIndexOfCatDsc = _cursor.getColumnIndexOrThrow("cat_dsc");
                    final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
                    final int _cursorIndexOfEncSec = _cursor.getColumnIndexOrThrow("enc_sec");
                    final int _cursorIndexOfLatV = _cursor.getColumnIndexOrThrow("lat_v");
                    final ExDrugCategory _result;
                    // Only the first matching row is read; any further rows with the same cat_id
                    // are ignored.
                    if (_cursor.moveToFirst()) {
                        _result = new ExDrugCategory();
                        final int _tmpCatTp = _cursor.getInt(_cursorIndexOfCatTp);
                        _result.setCategoryType(_tmpCatTp);
                        final int _tmpDldSts = _cursor.getInt(_cursorIndexOfDldSts);
                        _result.setDownloadStatus(_tmpDldSts);
                        final int _tmpDldPrg = _cursor.getInt(_cursorIndexOfDldPrg);
                        _result.setDownloadProgress(_tmpDldPrg);
                        final int _tmpUpdSts = _cursor.getInt(_cursorIndexOfUpdSts);
                        _result.setUpdateStatus(_tmpUpdSts);
                        final int _tmpUpdPrg = _cursor.getInt(_cursorIndexOfUpdPrg);
                        _result.setUpdateProgress(_tmpUpdPrg);
                        final String _tmpUpdTm;
                        _tmpUpdTm = _cursor.getString(_cursorIndexOfUpdTm);
                        _result.setUpdatePkgEndTimestamp(_tmpUpdTm);
                        final String _tmpUpiTm;
                        _tmpUpiTm = _cursor.getString(_cursorIndexOfUpiTm);
                        _result.setUpdatingPkgEndTimestamp(_tmpUpiTm);
                        final String _tmpUpdV;
                        _tmpUpdV = _cursor.getString(_cursorIndexOfUpdV);
                        _result.setUpdateVersion(_tmpUpdV);
                        final String _tmpUpdVSec;
                        _tmpUpdVSec = _cursor.getString(_cursorIndexOfUpdVSec);
                        _result.setUpdateVersionEncSec(_tmpUpdVSec);
                        final int _tmpCatVInt = _cursor.getInt(_cursorIndexOfCatVInt);
                        _result.setCategoryIntValue(_tmpCatVInt);
                        final String _tmpCatVStr;
                        _tmpCatVStr = _cursor.getString(_cursorIndexOfCatVStr);
                        _result.setCategoryStringValue(_tmpCatVStr);
                        final int _tmpCatId = _cursor.getInt(_cursorIndexOfCatId);
                        _result.setCategoryId(_tmpCatId);
                        final int _tmpType = _cursor.getInt(_cursorIndexOfType);
                        _result.setItemType(_tmpType);
                        final String _tmpCatNm;
                        _tmpCatNm = _cursor.getString(_cursorIndexOfCatNm);
                        _result.setCategoryName(_tmpCatNm);
                        final String _tmpCatDsc;
                        _tmpCatDsc = _cursor.getString(_cursorIndexOfCatDsc);
                        _result.setCategoryDescription(_tmpCatDsc);
                        final long _tmpSize = _cursor.getLong(_cursorIndexOfSize);
                        _result.setSize(_tmpSize);
                        final String _tmpEncSec;
                        _tmpEncSec = _cursor.getString(_cursorIndexOfEncSec);
                        _result.setEncryptSec(_tmpEncSec);
                        final String _tmpLatV;
                        _tmpLatV = _cursor.getString(_cursorIndexOfLatV);
                        _result.setLatestVersion(_tmpLatV);
                    } else {
                        _result = null;
                    }
                    // With no row, an EmptyResultSetException carrying the SQL text is thrown, so
                    // the Single signals onError instead of emitting null.
                    if (_result == null) {
                        throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
                    }
                    return _result;
                } finally {
                    // The cursor is closed in finally, including when the empty-result exception
                    // is thrown.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The statement is handed back to the pool when this Callable is
                // garbage-collected.
                _statement.release();
            }
        });
    }

    @Override
    public Cursor queryAllCursor() {
        // The query runs immediately on the calling thread, unlike the Single methods. The caller
        // owns the returned Cursor and must close it; it is 0-sized because the query takes no
        // arguments.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM drg_cat", 0);
        return db.query(_statement);
    }

    @Override
    public Cursor queryCursorByCatId(int id) {
        // Also runs at once and returns the caller-owned Cursor. When no row has this cat_id the
        // cursor is simply empty, so callers must check moveToFirst rather than expect an
        // exception.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM drg_cat WHERE cat_id = ?", 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, (long) id);
        return db.query(_statement);
    }
}
