package cn.sylatec.medicinehelper.common.database;

import android.util.Log;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Subclasses decide where the file lives and which password opens it. The open database is kept
 * and handed out again until it is closed.
 */
public abstract class EncryptedDbHelper {
    private final String dbName;

    private final int version;

    private final SQLiteDatabase.CursorFactory cursorFactory;

    protected String password;

    private SQLiteDatabase writableDb = null;

    private boolean opening = false;

    /**
     * Create a helper object to open and manage an encrypted database. The database is not actually
     * opened until {@link #getWritableDatabase} is called.
     * @param dbName the database name
     * @param cursorFactory to use for creating cursor objects, or null for the default
     * @param version number of the database (starting at 1); if the database version differs,
     *     {@link #onUpgrade} will be used to upgrade the database
     */
    EncryptedDbHelper(String dbName, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }
        this.dbName = dbName;
        this.cursorFactory = cursorFactory;
        this.version = version;
    }

    protected abstract File getDatabaseFile(String dbName);

    protected abstract String getPassword();

    synchronized SQLiteDatabase getWritableDatabase() throws SQLiteException {

        // Reuse the held instance only while it is still open and writable. Otherwise reopen it.
        if (writableDb != null && writableDb.isOpen() && !writableDb.isReadOnly()) {
            return writableDb; // The database is already opened for business
        }

        // A callback such as onCreate, onUpgrade or onOpen could call back in on the same thread,
        // and the synchronized lock would let it through. This flag stops that nested open.
        if (opening) {
            throw new IllegalStateException("getWritableDatabase called recursively");
        }

        SQLiteDatabase db = null;
        try {
            opening = true;
            if (dbName == null) {
                throw new IllegalStateException("db name can not be null");
            }
            File dbPath = getDatabaseFile(dbName);
            if (!dbPath.exists()) {
                Log.e("EncryptSDSQLite", "DB file is not exist !");
                // The early return skips the reset below, so clear the flag here. A missing file
                // is never created; the caller gets null instead.
                opening = false;
                return null;
            }
            db = SQLiteDatabase.openOrCreateDatabase(dbPath.getPath(), getPassword(), cursorFactory);

            final int version = db.getVersion();
            // A version of 0 means the schema was never set up.
            if (version != this.version) {
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, version, this.version);
                    }
                    db.setVersion(this.version);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Log.e("EncryptSDSQLite", "init db failed: " + e.getMessage());
                    throw e;
                } finally {
                    db.endTransaction();
                }
            }
            onOpen(db);
        } catch (Throwable e) {
            opening = false;
            // Close only the half-opened handle, never the instance still held.
            if (db != null && db != writableDb) {
                db.close();
            }
            throw e;
        }
        opening = false;
        // The previous instance is closed only after the new one opened without error.
        if (writableDb != null) {
            try {
                writableDb.close();
            } catch (Exception e) {
                // ignore failures while closing the previous instance
            }
        }
        writableDb = db;
        return writableDb;
    }

    /**
     * Called when the database has version 0.
     * @param db The database.
     */
    protected void onCreate(SQLiteDatabase db) {}

    /**
     * Called when the database version differs from the requested one.
     *
     * <p>
     * This method executes within a transaction. If an exception is thrown, it is logged and the
     * changes are rolled back.
     *
     * @param db The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Called when the database has been opened.
     *
     * @param db The database.
     */
    protected void onOpen(SQLiteDatabase db) {}
}
