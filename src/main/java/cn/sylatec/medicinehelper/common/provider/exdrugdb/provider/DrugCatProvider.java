/*
 * Exposes the drg_cat table of DrugCatDatabase through a ContentProvider. A UriMatcher maps the
 * bare path to code 1 (the whole table) and a numeric child path to code 2 (one row). Reads,
 * inserts and deletes go through DrugCatDao, while update writes straight to the underlying
 * database so that only the supplied columns change. Each write calls notifyChange on the request
 * URI, and query registers that URI on its cursor so observers reload after writes. applyBatch
 * runs the base batch loop inside one database transaction.
 */
package cn.sylatec.medicinehelper.common.provider.exdrugdb.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.sylatec.medicinehelper.common.provider.exdrugdb.data.DrugCatDao;
import cn.sylatec.medicinehelper.common.provider.exdrugdb.data.DrugCatDatabase;
import cn.sylatec.medicinehelper.common.provider.exdrugdb.data.ExDrugCategory;

import java.util.ArrayList;

public class DrugCatProvider extends ContentProvider {
    /**
     * Public URI for the whole table; append a row's id with ContentUris.withAppendedId to address
     * a single row, which the matcher reports as code 2.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://cn.sylatec.medicinehelper.common.provider.exdrugdb.provider/drg_cat");
    /**
     * Filled once in the static block at the end of the class and shared by every method to turn a
     * URI into 1, 2 or NO_MATCH.
     */
    private static final UriMatcher uriMatcher;

    /**
     * Gives a directory MIME type for the table URI and an item type for a single-row URI; any
     * other URI throws instead of returning null.
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/cn.sylatec.medicinehelper.common.provider.exdrugdb.provider.drg_cat";

            case 2:
                return "vnd.android.cursor.item/cn.sylatec.medicinehelper.common.provider.exdrugdb.provider.drg_cat";

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        // validate the URI before touching the database
        switch (uriMatcher.match(uri)) {
            case 1:
                break;

            case 2:
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // With no attached context there is no database to open, so the caller gets null instead
        // of a cursor.
        Context context = getContext();
        if (null == context) return null;
        // The cursor comes entirely from the DAO; projection, selection, selectionArgs and
        // sortOrder are not passed on.
        DrugCatDao dao = DrugCatDatabase.getInstance(context).drugCatDao();
        switch (uriMatcher.match(uri)) {
            case 1:
                // query all entries
                cursor = dao.queryAllCursor();
                break;

            // parseId reads the last path segment, e.g. .../drg_cat/42 gives 42, which is narrowed
            // to int for the DAO.
            case 2:
                // return requested entry
                cursor = dao.queryCursorByCatId((int) ContentUris.parseId(uri));
                break;
            default:
                // shouldn't happen cause it is already checked previous
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Ties the cursor to this URI so its observers hear the notifyChange calls made by the
        // write methods.
        cursor.setNotificationUri(context.getContentResolver(), uri);
        return cursor;
    }

    /**
     * Only the table URI accepts inserts; the values become an ExDrugCategory, and the DAO's new
     * row id is appended to the URI, e.g. id 7 gives .../drg_cat/7.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (uriMatcher.match(uri)) {
            case 1:
                Context context = getContext();
                if (null == context) return null;
                DrugCatDao dao = DrugCatDatabase.getInstance(context).drugCatDao();
                long id = dao.insert(ExDrugCategory.fromContentValues(values));
                context.getContentResolver().notifyChange(uri, null);
                return ContentUris.withAppendedId(uri, id);
            case 2:
                throw new IllegalArgumentException("Invalid URI, cannot insert with ID: " + uri);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Deletes only by the id in a single-row URI; selection and selectionArgs are not used, and
     * the count is whatever the DAO reports, or 0 without a context.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
            case 1:
                throw new IllegalArgumentException("Invalid URI, cannot update without ID" + uri);
            case 2:
                int count = 0;
                Context context = getContext();
                if (null == context) return count;
                DrugCatDao dao = DrugCatDatabase.getInstance(context).drugCatDao();
                count = dao.deleteById((int) ContentUris.parseId(uri));
                context.getContentResolver().notifyChange(uri, null);
                return count;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Needs a single-row URI; the id is bound to cat_id = ?, and CONFLICT_ABORT makes a constraint
     * violation fail the statement rather than replace or ignore rows. selection and selectionArgs
     * are not used.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
            case 1:
                throw new IllegalArgumentException("Invalid URI, cannot update without ID" + uri);
            case 2:
                int count = 0;
                Context context = getContext();
                if (null == context) return count;
                // Only the columns given in values are written; the rest of the row keeps its data.
                count = DrugCatDatabase.getInstance(context).getOpenHelper().getWritableDatabase().update("drg_cat",
                        SQLiteDatabase.CONFLICT_ABORT, values, "cat_id = ?", new Object[] {ContentUris.parseId(uri)});
                context.getContentResolver().notifyChange(uri, null);
                return count;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Does no setup; each operation fetches the database through DrugCatDatabase.getInstance when
     * it runs.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // override given to have our transaction scope
        Context context = getContext();
        // Without a context no operation runs, and an empty result array is returned.
        if (context == null) return new ContentProviderResult[0];
        DrugCatDatabase db = DrugCatDatabase.getInstance(context);
        db.beginTransaction();
        try {
            // The base implementation applies each operation through this provider's insert,
            // update and delete, so all of them run in the transaction just begun; if one throws,
            // setTransactionSuccessful is skipped and endTransaction in finally rolls the batch
            // back.
            ContentProviderResult[] cpResult = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return cpResult;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Converts every ContentValues first, then passes the whole array to insertAll in one DAO call
     * and notifies once; the result is the number of ids returned, e.g. 3 for three values.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        switch (uriMatcher.match(uri)) {
            case 1:
                Context context = getContext();
                if (context == null) return 0;
                DrugCatDatabase db = DrugCatDatabase.getInstance(context);
                ExDrugCategory[] drugCats = new ExDrugCategory[values.length];
                for (int i = 0; i < values.length; ++i) {
                    ExDrugCategory drugCat = ExDrugCategory.fromContentValues(values[i]);
                    drugCats[i] = drugCat;
                }
                long[] ids = db.drugCatDao().insertAll(drugCats);
                context.getContentResolver().notifyChange(uri, null);
                return ids.length;
            case 2:
                throw new IllegalArgumentException("Invalid URI, cannot insert with ID: " + uri);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    static {
        // # matches digits only, so drg_cat/12 gives 2 while drg_cat/abc gives NO_MATCH.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("cn.sylatec.medicinehelper.common.provider.exdrugdb.provider", "drg_cat", 1);
        uriMatcher.addURI("cn.sylatec.medicinehelper.common.provider.exdrugdb.provider", "drg_cat/#", 2);
    }
}
