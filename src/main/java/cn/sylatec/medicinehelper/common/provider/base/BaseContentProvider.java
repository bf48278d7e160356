/*
 * Maps ContentProvider calls onto one SQLite database. A subclass supplies the open helper and,
 * for each uri, a QueryParams with the table to write, the tables to read, and the final
 * selection. Every write that changes rows notifies observers of the uri. Query cursors are
 * registered on that uri, so they learn of those changes.
 */
package cn.sylatec.medicinehelper.common.provider.base;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * SQLite 内容提供者基类：子类给出数据库与 uri 对应的表，增删改查在此完成
 */
public abstract class BaseContentProvider extends ContentProvider {

    /**
     * Created in onCreate and shared by all operations. The database itself opens on the first
     * getWritableDatabase or getReadableDatabase call.
     */
    protected SQLiteOpenHelper mSqLiteOpenHelper;

    protected abstract SQLiteOpenHelper createOpenHelper();

    /**
     * Called once per operation. Its selection result replaces the caller's selection, while
     * selectionArgs are passed to SQLite unchanged, so the selection must keep the same
     * placeholders in the same order.
     */
    protected abstract QueryParams buildQueryParams(Uri uri, String selection, String[] selectionArgs);

    protected abstract boolean isTransactional();

    /**
     * uri 对应的表与查询条件
     */
    public static class QueryParams {
        public String table;
        public String tables;
        public String idColumn;
        public String qualifiedIdColumn;
        public String selection;
    }

    @Override
    public boolean onCreate() {
        mSqLiteOpenHelper = createOpenHelper();
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts need only the target table, so no selection is passed.
        QueryParams params = buildQueryParams(uri, null, null);
        long rowId = mSqLiteOpenHelper.getWritableDatabase().insertOrThrow(params.table, null, values);
        if (rowId == -1) {
            return null;
        }
        // Only runs after a row id came back. The returned uri has that id appended, for example
        // .../favorite_info/7.
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        QueryParams params = buildQueryParams(uri, null, null);
        SQLiteDatabase db = mSqLiteOpenHelper.getWritableDatabase();
        int res = 0;
        // All rows go in one transaction. A row that db.insert rejects returns -1 and is skipped
        // without ending the batch. For example, three rows with one conflict return 2.
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                long id = db.insert(params.table, null, v);
                if (id != -1) {
                    res++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            // Runs in finally so that an exception before setTransactionSuccessful rolls the whole
            // batch back.
            db.endTransaction();
        }
        // No notification when nothing was inserted, so observers are not woken for an empty
        // batch.
        if (res != 0) {
            notifyChange(uri);
        }
        return res;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        QueryParams params = buildQueryParams(uri, selection, selectionArgs);
        int res = mSqLiteOpenHelper.getWritableDatabase()
                .update(params.table, values, params.selection, selectionArgs);
        if (res != 0) {
            notifyChange(uri);
        }
        return res;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        QueryParams params = buildQueryParams(uri, selection, selectionArgs);
        int res = mSqLiteOpenHelper.getWritableDatabase()
                .delete(params.table, params.selection, selectionArgs);
        if (res != 0) {
            notifyChange(uri);
        }
        return res;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        QueryParams params = buildQueryParams(uri, selection, selectionArgs);
        // Reads use params.tables rather than params.table, so a subclass can return a joined
        // table expression here.
        Cursor res = mSqLiteOpenHelper.getReadableDatabase().query(params.tables, projection,
                params.selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the uri, so notifyChange on that uri tells its observers the data
        // changed.
        res.setNotificationUri(getContext().getContentResolver(), uri);
        return res;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
