/*
 * Holds one lazily created helper for the database "drug.db" at version 1, handed out through the
 * synchronized getInstance. The create and upgrade hooks are empty, so this helper never builds or
 * migrates any tables.
 */
package cn.sylatec.medicinehelper.common.data;

import android.database.sqlite.SQLiteDatabase;

public class DrugDatabaseHelper extends DatabaseHelper {

    private static DrugDatabaseHelper instance;

    private DrugDatabaseHelper(String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(name, factory, version);
    }

    @Override
    public void onDatabaseCreate(SQLiteDatabase sqLiteDatabase) {
    }

    @Override
    public void onDatabaseUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    public static synchronized DrugDatabaseHelper getInstance() {
        if (instance == null) {
            // A null cursor factory selects the default cursor; keeping version 1 means
            // onDatabaseUpgrade is never triggered.
            instance = new DrugDatabaseHelper("drug.db", null, 1);
        }
        return instance;
    }


}// End DrugDatabaseHelper
