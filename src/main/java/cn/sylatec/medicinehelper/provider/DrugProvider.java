/*
 * Maps content URIs for the favorite_info and history_item tables onto SQL query parameters for a
 * SqlContentProvider subclass. One static UriMatcher assigns an integer code to each URI form, and
 * both getType and buildQueryParams switch on those codes, so the two must stay in step. The
 * insert, bulkInsert, update, delete and query overrides pass straight to the base class. The
 * overridden hooks supply the database helper, disable logging, and give the table, id column,
 * ordering and selection for each URI.
 */
package cn.sylatec.medicinehelper.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import cn.sylatec.medicinehelper.provider.base.SqlContentProvider;

public class DrugProvider extends SqlContentProvider {
    private static final String TAG = DrugProvider.class.getSimpleName();

    /**
     * Codes 0 and 2 are whole tables and 1 and 3 are single rows; any other URI yields
     * UriMatcher.NO_MATCH.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // favorite_info
        uriMatcher.addURI("cn.sylatec.medicinehelper.provider", "favorite_info", 0);
        // The "#" wildcard matches only a numeric segment, so a single-row URI always ends in
        // digits.
        uriMatcher.addURI("cn.sylatec.medicinehelper.provider", "favorite_info/#", 1);

        // history_item
        uriMatcher.addURI("cn.sylatec.medicinehelper.provider", "history_item", 2);
        uriMatcher.addURI("cn.sylatec.medicinehelper.provider", "history_item/#", 3);

    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper() {
        // The helper comes from DatabaseHelper.getInstance with this provider's context on each
        // call.
        return DatabaseHelper.getInstance(getContext());
    }

    @Override
    protected boolean isLogEnabled() {
        return false;
    }

    @Override
    public String getType(Uri uri) {
        // An unmatched URI falls to default and returns null here, whereas buildQueryParams throws
        // for the same URI.
        final int match = uriMatcher.match(uri);

        switch (match) {
            case 0:
                return "vnd.android.cursor.dir/favorite_info";
            case 1:
                return "vnd.android.cursor.item/favorite_info";
            case 2:
                return "vnd.android.cursor.dir/history_item";
            case 3:
                return "vnd.android.cursor.item/history_item";
            default:
                return null;
        }
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Passes the call unchanged to SqlContentProvider.
        return super.insert(uri, values);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        return super.bulkInsert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return super.update(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return super.delete(uri, selection, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Builds query params depending on the URI.
     *
     * @return Query parameters object
     * @throws IllegalArgumentException if the passed URI is not supported by this
     *                                  ContentProvider
     */
    @Override
    protected SqlContentProvider.QueryParams buildQueryParams(final Uri uri, final String selection,
                                                              final String[] selectionArgs) {
        final SqlContentProvider.QueryParams queryParams = new SqlContentProvider.QueryParams();
        String idColumn = null;

        // For example, ".../favorite_info/7" matches code 1 and shares the table settings of code
        // 0.
        final int match = uriMatcher.match(uri);
        switch (match) {
            case 0: // Fall-through
            case 1:
                queryParams.table = "favorite_info";
                queryParams.idColumn = "_id";
                queryParams.tablesWithJoins = "favorite_info";
                queryParams.orderBy = "favorite_info._id";
                break;
            case 2: // Fall-through
            case 3:
                queryParams.table = "history_item";
                queryParams.idColumn = "_id";
                queryParams.tablesWithJoins = "history_item";
                queryParams.orderBy = "history_item._id";
                break;
            default: {
                throw new IllegalArgumentException(
                        "The uri '" + uri + "' is not supported by this ContentProvider");
            }
        }

        // Only single-row codes set an id, so collection URIs leave idColumn null.
        switch (match) {
            case 1:
            case 3:
                // Despite its name, idColumn holds the row id value taken from the URI, such as
                // "7".
                idColumn = uri.getLastPathSegment();
                break;
        }

        if (idColumn != null) {
            if (selection != null) {
                // With id 7 and selection "name=?", this gives "favorite_info._id=7 and (name=?)".
                // The parentheses keep an OR in the caller's selection from bypassing the id test.
                queryParams.selection = queryParams.table + "." + queryParams.idColumn + "=" + idColumn + " and "
                        + "(" + selection + ")";
            } else {
                queryParams.selection = queryParams.table + "." + queryParams.idColumn + "=" + idColumn;
            }
        } else {
            // Collection URIs use the caller's selection as is, which may be null.
            queryParams.selection = selection;
        }
        return queryParams;
    }

}
