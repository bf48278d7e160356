/*
 * Exposes the favorite_info and history_item tables through a ContentProvider. A static UriMatcher
 * sorts each URI into a collection or a single-row code for one of the two tables.
 * buildQueryParams turns that code into the table name, the id columns and the final selection.
 * The overridden insert, bulkInsert, update, delete and query methods pass their arguments
 * straight to BaseContentProvider. The database comes from the shared MedicineDatabaseHelper
 * instance.
 */
package cn.sylatec.medicinehelper.common.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import cn.sylatec.medicinehelper.common.provider.base.BaseContentProvider;

public class DrugProvider extends BaseContentProvider {

  private static final String TAG = "DrugProvider";
  /**
   * Shared by getType and buildQueryParams. It is filled once in the static block before any
   * instance exists.
   */
  private static final UriMatcher uriMatcher;
  private static final int FAVORITE_INFO = 0;

  private static final int FAVORITE_INFO_ID = 1;

  private static final int HISTORY_ITEM = 2;
  private static final int HISTORY_ITEM_ID = 3;

  static {
    // A URI matching no pattern returns NO_MATCH (-1). getType then returns null, and
    // buildQueryParams throws.
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI("cn.sylatec.medicinehelper.module_common.provider", "favorite_info",
        FAVORITE_INFO);
    // The # wildcard matches only a numeric segment: favorite_info/12 gives FAVORITE_INFO_ID,
    // while favorite_info/abc matches nothing.
    uriMatcher.addURI("cn.sylatec.medicinehelper.module_common.provider", "favorite_info/#",
        FAVORITE_INFO_ID);
    uriMatcher.addURI("cn.sylatec.medicinehelper.module_common.provider", "history_item",
        HISTORY_ITEM);
    uriMatcher.addURI("cn.sylatec.medicinehelper.module_common.provider", "history_item/#",
        HISTORY_ITEM_ID);
  }

  @Override protected SQLiteOpenHelper createOpenHelper() {
    // Every provider call shares the single process-wide helper rather than opening its own
    // database.
    return MedicineDatabaseHelper.getInstance(getContext());
  }

  @Override public String getType(Uri uri) {
    final int match = uriMatcher.match(uri);
    switch (match) {
      case FAVORITE_INFO:
        return "vnd.android.cursor.dir/favorite_info";
      case FAVORITE_INFO_ID:
        return "vnd.android.cursor.item/favorite_info";
      case HISTORY_ITEM:
        return "vnd.android.cursor.dir/history_item";
      case HISTORY_ITEM_ID:
        return "vnd.android.cursor.item/history_item";
    }
    // Reached for any unmatched URI.
    return null;
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    return super.insert(uri, values);
  }

  @Override public int bulkInsert(Uri uri, ContentValues[] values) {
    return super.bulkInsert(uri, values);
  }

  @Override public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    return super.update(uri, values, selection, selectionArgs);
  }

  @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
    return super.delete(uri, selection, selectionArgs);
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    return super.query(uri, projection, selection, selectionArgs, sortOrder);
  }

  @Override
  protected QueryParams buildQueryParams(Uri uri, String selection, String[] selectionArgs) {
    QueryParams params = new QueryParams();
    int match = uriMatcher.match(uri);
    // Collection and single-row codes map to the same table; they differ only in the id filter
    // added below.
    switch (match) {
      case FAVORITE_INFO:
      case FAVORITE_INFO_ID:
        params.table = "favorite_info";
        params.idColumn = "_id";
        params.tables = "favorite_info";
        params.qualifiedIdColumn = "favorite_info._id";
        break;
      case HISTORY_ITEM:
      case HISTORY_ITEM_ID:
        params.table = "history_item";
        params.idColumn = "_id";
        params.tables = "history_item";
        params.qualifiedIdColumn = "history_item._id";
        break;
      // Any URI outside the four registered patterns fails here, before any table is touched.
      default:
        throw new IllegalArgumentException(
            "The uri '" + uri + "' is not supported by this ContentProvider");
    }

    String selectionId = null;
    // Only the single-row codes take the last path segment as an id. Because the # pattern
    // matched, that segment is all digits.
    if (match == FAVORITE_INFO_ID || match == HISTORY_ITEM_ID) {
      selectionId = uri.getLastPathSegment();
    }
    if (selectionId != null) {
      if (selection != null) {
        // For example, favorite_info/12 with selection "favorite_type=1" becomes
        // "favorite_info._id=12 and (favorite_type=1)". The parentheses keep an OR in the caller's
        // selection from widening past the id. selectionArgs are left untouched.
        params.selection = params.table + "." + params.idColumn + "=" + selectionId + " and (" + selection + ")";
      } else {
        params.selection = params.table + "." + params.idColumn + "=" + selectionId;
      }
    } else {
      // For collection URIs the caller's selection passes through unchanged, including null.
      params.selection = selection;
    }
    return params;
  }

  @Override protected boolean isTransactional() {
    return false;
  }
}
