/*
 * Room's concrete implementation of the drug category database. It creates the drg_cat table and
 * Room's bookkeeping table, checks after a migration that the live table matches the expected
 * schema, and hands out the DAO. Create, open and migrate events reach the delegate built in
 * createOpenHelper. The invalidation tracker watches drg_cat, and clearAllTables empties that
 * table inside one transaction.
 */
package cn.sylatec.medicinehelper.common.provider.exdrugdb.data;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class DrugCatDatabase_Impl extends DrugCatDatabase {
    /**
     * Volatile so that the unlocked fast-path read in drugCatDao sees a fully constructed DAO
     * published by another thread.
     */
    private volatile DrugCatDao dao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate's version 2 is the schema version that MIGRATION_1_2 upgrades to.
        final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // The column names, types and constraints here must agree with validateMigration
                // below; cat_id is the sole primary key, so each category id is stored at most
                // once.
                db.execSQL("CREATE TABLE IF NOT EXISTS `drg_cat` (`cat_tp` INTEGER NOT NULL, `dld_sts` INTEGER NOT NULL, `dld_prg` INTEGER NOT NULL, `upd_sts` INTEGER NOT NULL, `upd_prg` INTEGER NOT NULL, `upd_tm` TEXT NOT NULL, `upi_tm` TEXT NOT NULL, `upd_v` TEXT NOT NULL, `upd_v_sec` TEXT NOT NULL, `cat_vint` INTEGER NOT NULL, `cat_vstr` TEXT NOT NULL, `cat_id` INTEGER NOT NULL, `type` INTEGER NOT NULL, `cat_nm` TEXT NOT NULL, `cat_dsc` TEXT NOT NULL, `size` INTEGER NOT NULL, `enc_sec` TEXT NOT NULL, `lat_v` TEXT NOT NULL, PRIMARY KEY(`cat_id`))");
                // Room keeps a single row with id 42 holding the schema identity hash, which
                // RoomOpenHelper compares on open to detect a schema that does not match this
                // code.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"87d6fe0f91dfb79d2a6ade40f192716e\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Only drg_cat is dropped; createAllTables uses IF NOT EXISTS and INSERT OR
                // REPLACE for room_master_table, so keeping that table does not block recreation.
                db.execSQL("DROP TABLE IF EXISTS `drg_cat`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                // Runs every registered callback in list order; the null check covers the case
                // where there is no callback list.
                if (mCallbacks != null) {
                    for (int i = 0, size = mCallbacks.size(); i < size; i++) {
                        mCallbacks.get(i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The open database is stored and the invalidation tracker initialised before user
                // callbacks run, so a callback can already work through this database.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (int i = 0, size = mCallbacks.size(); i < size; i++) {
                        mCallbacks.get(i).onOpen(db);
                    }
                }
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase db) {
                // Capacity 18 matches the 18 columns of drg_cat; each Column gives name, type
                // affinity, NOT NULL flag and primary key position, where 0 means not part of the
                // key.
                final HashMap<String, TableInfo.Column> _columnsDrgCat = new HashMap<String, TableInfo.Column>(18);
                _columnsDrgCat.put("cat_tp", new TableInfo.Column("cat_tp", "INTEGER", true, 0));
                _columnsDrgCat.put("dld_sts", new TableInfo.Column("dld_sts", "INTEGER", true, 0));
                _columnsDrgCat.put("dld_prg", new TableInfo.Column("dld_prg", "INTEGER", true, 0));
                _columnsDrgCat.put("upd_sts", new TableInfo.Column("upd_sts", "INTEGER", true, 0));
                _columnsDrgCat.put("upd_prg", new TableInfo.Column("upd_prg", "INTEGER", true, 0));
                _columnsDrgCat.put("upd_tm", new TableInfo.Column("upd_tm", "TEXT", true, 0));
                _columnsDrgCat.put("upi_tm", new TableInfo.Column("upi_tm", "TEXT", true, 0));
                _columnsDrgCat.put("upd_v", new TableInfo.Column("upd_v", "TEXT", true, 0));
                _columnsDrgCat.put("upd_v_sec", new TableInfo.Column("upd_v_sec", "TEXT", true, 0));
                _columnsDrgCat.put("cat_vint", new TableInfo.Column("cat_vint", "INTEGER", true, 0));
                _columnsDrgCat.put("cat_vstr", new TableInfo.Column("cat_vstr", "TEXT", true, 0));
                _columnsDrgCat.put("cat_id", new TableInfo.Column("cat_id", "INTEGER", true, 1));
                _columnsDrgCat.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
                _columnsDrgCat.put("cat_nm", new TableInfo.Column("cat_nm", "TEXT", true, 0));
                _columnsDrgCat.put("cat_dsc", new TableInfo.Column("cat_dsc", "TEXT", true, 0));
                _columnsDrgCat.put("size", new TableInfo.Column("size", "INTEGER", true, 0));
                _columnsDrgCat.put("enc_sec", new TableInfo.Column("enc_sec", "TEXT", true, 0));
                _columnsDrgCat.put("lat_v", new TableInfo.Column("lat_v", "TEXT", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDrgCat = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesDrgCat = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoDrgCat = new TableInfo("drg_cat", _columnsDrgCat, _foreignKeysDrgCat, _indicesDrgCat);
                // Reads drg_cat as it exists on disk after the migration; any differing column
                // name, type, nullability or key position makes the two TableInfo objects unequal.
                final TableInfo _existingDrgCat = TableInfo.read(db, "drg_cat");
                if (!_infoDrgCat.equals(_existingDrgCat)) {
                    throw new IllegalStateException("Migration didn't properly handle drg_cat(cn.sylatec.medicinehelper.common.provider.exdrugdb.data.DrugCat).\n"
                            + " Expected:\n" + _infoDrgCat + "\n"
                            + " Found:\n" + _existingDrgCat);
                }
            }
        }, "87d6fe0f91dfb79d2a6ade40f192716e", "abee9067ef565daa00ae9ad073063650");
        // Registers the Room delegate as the SQLite open-helper callback under the configured file
        // name, which getInstance sets to dc.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration
                .builder(configuration.context)
                .name(configuration.name)
                .callback(_openHelper)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, "drg_cat");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, because the delete below blocks on disk I/O.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // If the delete throws before setTransactionSuccessful, endTransaction in the finally
            // block rolls the transaction back.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `drg_cat`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public DrugCatDao drugCatDao() {
        // Double-checked locking: the first check skips the lock once the DAO exists, and the
        // second check inside the lock stops two threads that both saw null from creating two
        // DAOs.
        if (dao != null) {
            return dao;
        } else {
            synchronized(this) {
                if(dao == null) {
                    dao = new DrgCatDaoImpl(this);
                }
                return dao;
            }
        }
    }
}
