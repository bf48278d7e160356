/*
 * Cursor over favorite rows that reads the favorite_id column as text, giving null for a NULL
 * value.
 */
package cn.sylatec.medicinehelper.common.provider.favorite;

import android.database.Cursor;

import cn.sylatec.medicinehelper.common.provider.base.ProviderCursorBase;

public class FavoriteCursor extends ProviderCursorBase {

    public FavoriteCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * 收藏内容（favorite_id 列）
     */
    public String getBody() {
        return getStringOrNull(FavoriteContract.FAVORITE_ID);
    }
}
