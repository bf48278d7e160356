/*
 * Names the favorite table's content uri and its columns. _ID comes from BaseColumns.
 */
package cn.sylatec.medicinehelper.common.provider.favorite;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * favorite_info 表：favorite_id 为收藏内容，favorite_type 为类型，favorite_status 1 收藏 / 0 已取消
 */
public class FavoriteContract implements BaseColumns {
    /**
     * A content uri with the provider authority and the favorite_info path that the query and
     * values classes use.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://cn.sylatec.medicinehelper.module_common.provider/favorite_info");

    public static final String FAVORITE_ID = "favorite_id";
    public static final String FAVORITE_TYPE = "favorite_type";
    public static final String FAVORITE_STATUS = "favorite_status";
    public static final String FAVORITE_TIME = "favorite_time";
}
