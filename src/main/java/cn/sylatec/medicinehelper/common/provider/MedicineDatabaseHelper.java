/*
 * Opens medicinehelper.db at schema version 2 through a single process-wide SQLiteOpenHelper.
 * SQLiteOpenHelper calls onCreate for a new file, onUpgrade when the stored version is lower, and
 * onOpen after either. onCreate builds both tables between DatabaseMigrator's pre- and post-create
 * hooks. onUpgrade hands the whole upgrade to DatabaseMigrator.migrate. Each writable open turns
 * on foreign key enforcement.
 */
package cn.sylatec.medicinehelper.common.provider;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

 class MedicineDatabaseHelper extends SQLiteOpenHelper {

  private static final String TAG = "a";

  private static final String DB_NAME = "medicinehelper.db";
  /**
   * Raising this makes onUpgrade run with the stored version. migrate acts only when that version
   * is 1.
   */
  private static final int VERSION = 2;

  private static MedicineDatabaseHelper instance;

  private final Context context;
  private final DatabaseMigrator upgrader;

  /**
   * Stores the application context, so the singleton never keeps an Activity alive. Later calls
   * return the first instance whatever context they pass.
   */
  public static MedicineDatabaseHelper getInstance(Context context) {
    if (instance == null) {
      instance = buildInstance(context.getApplicationContext());
    }
    return instance;
  }

  private static MedicineDatabaseHelper buildInstance(Context context) {
    return newInstance(context);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static MedicineDatabaseHelper newInstance(Context context) {
    // DefaultDatabaseErrorHandler deletes the database file when SQLite reports corruption, so the
    // next open recreates it through onCreate.
    return new MedicineDatabaseHelper(context, new DefaultDatabaseErrorHandler());
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private MedicineDatabaseHelper(Context context, DatabaseErrorHandler errorHandlr) {
    super(context, DB_NAME, null, VERSION, errorHandlr);
    this.context = context;
    this.upgrader = new DatabaseMigrator();
  }

  @Override public void onCreate(SQLiteDatabase db) {
    upgrader.onPreCreate(context, db);

    // With ON CONFLICT REPLACE, inserting favorite_id "A" with type 1 twice drops the first row
    // and keeps the second, which gets a new _id.
    db.execSQL("CREATE TABLE IF NOT EXISTS favorite_info ( "
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "favorite_id TEXT NOT NULL, "
        + "favorite_type INTEGER NOT NULL DEFAULT 1, "
        + "favorite_status INTEGER NOT NULL DEFAULT 0, "
        + "favorite_time INTEGER , "
        + "CONSTRAINT unique_favorite_id UNIQUE (favorite_id,favorite_type) ON CONFLICT REPLACE "
        + ");");

    // Rows repeating the same history_type and history_id pair replace each other in the same way.
    db.execSQL("CREATE TABLE IF NOT EXISTS history_item ( "
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "history_type INTEGER NOT NULL, "
        + "history_id INTEGER NOT NULL, "
        + "history_name TEXT NOT NULL, "
        + "history_vsName TEXT , "
        + "CONSTRAINT unique_history_id UNIQUE (history_type,history_id) ON CONFLICT REPLACE "
        + ");");

    upgrader.onPostCreate(context, db);
  }

  @Override public void onOpen(SQLiteDatabase db) {
    super.onOpen(db);
    // SQLite's foreign_keys setting lasts only for one connection, so it is applied on every open
    // rather than once in onCreate.
    if (!db.isReadOnly()) {
      enableForeignKeys(db);
    }
    upgrader.onOpened(context, db);
  }

  private void enableForeignKeys(SQLiteDatabase db) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      enableForeignKeysPragma(db);
    } else {
      enableForeignKeysNative(db);
    }
  }

  private void enableForeignKeysPragma(SQLiteDatabase db) {
    db.execSQL("PRAGMA foreign_keys=ON;");
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private void enableForeignKeysNative(SQLiteDatabase db) {
    db.setForeignKeyConstraintsEnabled(true);
  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    upgrader.migrate(context, db, oldVersion, newVersion);
  }
}
