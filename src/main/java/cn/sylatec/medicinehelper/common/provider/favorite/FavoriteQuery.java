/*
 * Selection builder for favorite rows. Conditions on type, status and body are joined with and()
 * and then run as a query or a delete against the favorite uri.
 */
package cn.sylatec.medicinehelper.common.provider.favorite;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import cn.sylatec.medicinehelper.common.provider.base.ProviderSelectionBase;

/**
 * 收藏查询条件
 */
public class FavoriteQuery extends ProviderSelectionBase<FavoriteQuery> {
    @Override
    protected Uri getContentUri() {
        return FavoriteContract.CONTENT_URI;
    }

    public FavoriteCursor query(ContentResolver contentResolver, String[] projection, String sortOrder) {
        // A null projection returns all columns, and a null sortOrder leaves the order to the
        // provider.
        Cursor c = contentResolver.query(getUri(), projection, getSelection(), getSelectionArgs(), sortOrder);
        // The resolver can return null, for example when the provider is unavailable, so callers
        // must check for null.
        if (c == null) {
            return null;
        }
        return new FavoriteCursor(c);
    }

    public FavoriteCursor query(ContentResolver contentResolver) {
        return query(contentResolver, null, null);
    }

    /**
     * With no arguments the array is empty, which addEquals does not accept.
     */
    public FavoriteQuery type(int... type) {
        addEquals(FavoriteContract.FAVORITE_TYPE, toObjectArray(type));
        return this;
    }

    public FavoriteQuery status(int... status) {
        addEquals(FavoriteContract.FAVORITE_STATUS, toObjectArray(status));
        return this;
    }

    /**
     * Filters the favorite_id column, the same column FavoriteValues.putBody writes.
     */
    public FavoriteQuery body(String... body) {
        addEquals(FavoriteContract.FAVORITE_ID, body);
        return this;
    }
}
