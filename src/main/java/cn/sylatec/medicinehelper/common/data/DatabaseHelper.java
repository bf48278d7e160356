/*
 * Opens a SQLite file at FilePaths.getDrugsDir() plus the given name and caches one open handle.
 * Subclass callbacks run when the stored user version differs from the requested one:
 * onDatabaseCreate when it is 0, otherwise onDatabaseUpgrade. A stored version above the requested
 * one also goes to onDatabaseUpgrade, with newVersion below oldVersion. Callbacks and setVersion
 * share one transaction, so an exception from a callback rolls back the version change. All public
 * methods are synchronized on the instance, so only one thread at a time replaces the cached
 * handle.
 */
package cn.sylatec.medicinehelper.common.data;

import android.database.sqlite.SQLiteDatabase;

import cn.sylatec.medicinehelper.common.favorite.FilePaths;

import java.io.File;

/**
 * 打开药物目录下（FilePaths.getDrugsDir()）的数据库文件，按版本号回调建表与升级
 */
public abstract class DatabaseHelper {

    private final String name;
    private final SQLiteDatabase.CursorFactory factory;
    private final int version;
    private SQLiteDatabase database;

    public DatabaseHelper(String name, SQLiteDatabase.CursorFactory factory, int version) {
        this.name = name;
        this.factory = factory;
        this.version = version;
    }

    public abstract void onDatabaseCreate(SQLiteDatabase sqLiteDatabase);

    public abstract void onDatabaseUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase openWritableDatabase() {
        // Reuses the cached handle only when it is open and writable; a read-only or closed handle
        // falls through and is replaced.
        if (database != null && database.isOpen() && !database.isReadOnly()) {
            return database;
        }
        closeDatabase();
        // The path is plain string concatenation with no separator added, so one side must supply
        // it, as in "/dir/" + "a.db".
        File file = new File(FilePaths.getDrugsDir() + name);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, factory);
        int oldVersion = db.getVersion();
        if (oldVersion != version) {
            db.beginTransaction();
            try {
                if (oldVersion == 0) {
                    onDatabaseCreate(db);
                } else {
                    onDatabaseUpgrade(db, oldVersion, version);
                }
                db.setVersion(version);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        database = db;
        return database;
    }

    public synchronized SQLiteDatabase openReadableDatabase() {
        if (database != null && database.isOpen()) {
            return database;
        }
        // Any open handle is reused, even a read-only one; otherwise this falls back to the
        // writable path and its version callbacks.
        return openWritableDatabase();
    }

    public synchronized void closeDatabase() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = null;
    }
}
