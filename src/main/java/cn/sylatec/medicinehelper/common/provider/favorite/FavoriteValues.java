/*
 * Chained setters that fill the favorite row's columns before insert or update. putBody writes
 * favorite_id, and status uses 1 for saved and 0 for cancelled.
 */
package cn.sylatec.medicinehelper.common.provider.favorite;

import android.net.Uri;

import cn.sylatec.medicinehelper.common.provider.base.ProviderValuesBase;

public class FavoriteValues extends ProviderValuesBase {
    @Override
    public Uri getContentUri() {
        return FavoriteContract.CONTENT_URI;
    }

    public FavoriteValues putBody(String body) {
        contentValues.put(FavoriteContract.FAVORITE_ID, body);
        return this;
    }

    public FavoriteValues putType(int type) {
        contentValues.put(FavoriteContract.FAVORITE_TYPE, type);
        return this;
    }

    public FavoriteValues putStatus(int status) {
        contentValues.put(FavoriteContract.FAVORITE_STATUS, status);
        return this;
    }
}
