/*
 * Stand-in for SQLCipher for Android (net.sqlcipher.SQLException): an SQL statement or the database failed.
 * The stand-in keeps the data as plain SQLite (see net.sqlcipher.database.SQLiteDatabase).
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {

    public SQLException() {
    }

    public SQLException(String error) {
        super(error);
    }

    public SQLException(String error, Throwable cause) {
        super(error, cause);
    }
}
