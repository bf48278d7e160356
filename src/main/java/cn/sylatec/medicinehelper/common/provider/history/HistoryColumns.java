/*
 * Names the content URI and the column projection that the history selection, cursor and values
 * classes share for search history rows.
 */
package cn.sylatec.medicinehelper.common.provider.history;

import android.net.Uri;
import android.provider.BaseColumns;

public class HistoryColumns implements BaseColumns {
    static final Uri CONTENT_URI = Uri.parse("content://cn.sylatec.medicinehelper.module_common.provider/history_item");

    public static final String[] PROJECTION = {
            _ID,
            "history_type",//搜索历史类型
            "history_id",
            "history_name",
            "history_vsName"
    };

}
