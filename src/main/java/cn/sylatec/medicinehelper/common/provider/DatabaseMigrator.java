/*
 * Hooks that MedicineDatabaseHelper calls before and after creating tables, after each open, and
 * on upgrade. Only migrate does any work.
 */
package cn.sylatec.medicinehelper.common.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

class DatabaseMigrator {
  private static final String TAG = "b";

  void onPreCreate(Context context, SQLiteDatabase db) {
    //在数据库创建之前insert
  }

  void onPostCreate(Context context, SQLiteDatabase db) {
    //在数据库创建完成之后再insert
  }

  void onOpened(Context context, SQLiteDatabase db) {

  }

  /**
   * Acts only when the stored version is 1; any other oldVersion changes nothing. For 1, it adds
   * the two favorite columns, empties favorite_info and creates history_item with the same
   * definition onCreate uses.
   */
  void migrate(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
    if (oldVersion == 1) {
      db.execSQL("ALTER TABLE favorite_info ADD COLUMN favorite_status INTEGER NOT NULL DEFAULT '0'");
      db.execSQL("ALTER TABLE favorite_info ADD COLUMN favorite_time INTEGER");
      // Removes every favorite row saved under version 1, so favorites do not survive this
      // upgrade.
      db.execSQL("delete from favorite_info");
      db.execSQL("CREATE TABLE IF NOT EXISTS history_item ( "
          + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
          + "history_type INTEGER NOT NULL, "
          + "history_id INTEGER NOT NULL, "
          + "history_name TEXT NOT NULL, "
          + "history_vsName TEXT , "
          + "CONSTRAINT unique_history_id UNIQUE (history_type,history_id) ON CONFLICT REPLACE "
          + ");");
    }
  }
}
