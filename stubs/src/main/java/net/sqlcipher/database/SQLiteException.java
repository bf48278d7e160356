/*
 * Stand-in for SQLCipher for Android (net.sqlcipher.database.SQLiteException): the SQLite engine failed.
 * The stand-in keeps the data as plain SQLite (see SQLiteDatabase).
 */
package net.sqlcipher.database;

public class SQLiteException extends net.sqlcipher.SQLException {

    public SQLiteException() {
    }

    public SQLiteException(String error) {
        super(error);
    }

    public SQLiteException(String error, Throwable cause) {
        super(error, cause);
    }
}
