/*
 * Stand-in for SQLCipher for Android (net.sqlcipher.database.SQLiteStatement): a compiled statement, here over
 * android.database.sqlite.SQLiteStatement (plain SQLite, nothing encrypted; see SQLiteDatabase).
 */
package net.sqlcipher.database;

public class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void execute() {
        try {
            statement.execute();
        } catch (android.database.SQLException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    public void close() {
        statement.close();
    }
}
