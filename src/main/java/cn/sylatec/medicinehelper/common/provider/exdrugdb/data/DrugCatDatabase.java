/*
 * Room database holding the drug category table, exposed through one lazily created process-wide
 * instance. Callers reach it through getInstance and then drugCatDao. The migration declared here
 * upgrades a stored schema from version 1 to 2.
 */
package cn.sylatec.medicinehelper.common.provider.exdrugdb.data;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;

public abstract class DrugCatDatabase extends RoomDatabase {
    // --- DAO ---
    public abstract DrugCatDao drugCatDao();

    // --- INSTANCE ---
    private static DrugCatDatabase instance;

    /**
     * Synchronized so that concurrent first calls build only one Room instance; later calls return
     * that same object whatever context they pass.
     */
    public static synchronized DrugCatDatabase getInstance(Context context){
        if (instance == null) {
            instance = Room.databaseBuilder(context, DrugCatDatabase.class, "dc")
                    .addMigrations(MIGRATION_1_2)
                    .build();
        }
        return instance;
    }

    // --- MIGRATION ---

    /**
     * Adds the cat_dsc, type, cat_vint and cat_vstr columns to drg_cat.
     */
    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // SQLite refuses to add a NOT NULL column without a default because existing rows need
            // a value, so each added column declares one.
            database.execSQL("ALTER TABLE 'drg_cat' ADD COLUMN 'cat_dsc' TEXT NOT NULL DEFAULT ''");
            database.execSQL("ALTER TABLE 'drg_cat' ADD COLUMN 'type' INTEGER NOT NULL DEFAULT ''");
            database.execSQL("ALTER TABLE 'drg_cat' ADD COLUMN 'cat_vint' INTEGER NOT NULL DEFAULT ''");
            database.execSQL("ALTER TABLE 'drg_cat' ADD COLUMN 'cat_vstr' TEXT NOT NULL DEFAULT ''");

        }
    };

}
