/*
 * Stand-in for SQLCipher for Android (net.sqlcipher.database.SQLiteDatabase). SQLCipher's native library
 * (libsqlcipher.so) exists only for Android ABIs and cannot load on the JVM, so this stand-in runs over
 * android.database.sqlite: THE PASSWORD IS ACCEPTED BUT CANNOT ENCRYPT HERE, and the data is kept as plain
 * SQLite. A file that real SQLCipher encrypted cannot be opened by it (SQLiteException, as for a wrong password).
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.CursorWrapper;

public class SQLiteDatabase {

    /** Makes the cursors a query returns (null: plain ones). */
    public interface CursorFactory {
        net.sqlcipher.Cursor newCursor(SQLiteDatabase db, android.database.Cursor cursor);
    }

    private final android.database.sqlite.SQLiteDatabase db;
    private final CursorFactory factory;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db, CursorFactory factory) {
        this.db = db;
        this.factory = factory;
    }

    /** SQLCipher loads its native library here; android.database.sqlite needs nothing loaded. */
    public static synchronized void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
        try {
            android.database.sqlite.SQLiteDatabase plain =
                    android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null);
            return new SQLiteDatabase(plain, factory);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    static net.sqlcipher.SQLException translate(android.database.SQLException e) {
        return new SQLiteException(e.getMessage(), e);
    }

    private net.sqlcipher.Cursor wrap(android.database.Cursor cursor) {
        if (factory != null) {
            return factory.newCursor(this, cursor);
        }
        return new PlainCursor(cursor);
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return wrap(db.rawQuery(sql, selectionArgs));
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                                      String groupBy, String having, String orderBy) {
        try {
            return wrap(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public SQLiteStatement compileStatement(String sql) throws net.sqlcipher.SQLException {
        try {
            return new SQLiteStatement(db.compileStatement(sql));
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public boolean isReadOnly() {
        return db.isReadOnly();
    }

    public void close() {
        db.close();
    }

    /** A plain cursor typed as SQLCipher's. */
    private static final class PlainCursor extends CursorWrapper implements net.sqlcipher.Cursor {
        PlainCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
