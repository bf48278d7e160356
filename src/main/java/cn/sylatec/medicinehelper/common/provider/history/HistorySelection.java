package cn.sylatec.medicinehelper.common.provider.history;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import cn.sylatec.medicinehelper.common.provider.base.ProviderSelectionBase;

/**
 * 历史记录查询类
 */

public class HistorySelection extends ProviderSelectionBase<HistorySelection> {
    @Override
    protected Uri getContentUri() {
        return HistoryColumns.CONTENT_URI;
    }

    /**
     * 根据contentResolver query 真正的执行查询语句
     *
     * @param contentResolver cr
     * @param projection      需要返回的列
     * @return 取到的cursor，查询失败时为null
     */
    @SuppressWarnings({"unused"})
    public HistoryCursor query(ContentResolver contentResolver, String[] projection, String sortOrder) {
        // The provider may return null, so callers must check the result before using the cursor.
        Cursor c = contentResolver.query(getUri(), projection, getSelection(), getSelectionArgs(), sortOrder);
        if (c == null) {
            return null;
        }
        return new HistoryCursor(c);
    }

    /**
     * type in
     *
     * @param historyType 参数
     * @return this
     */
    public HistorySelection whereType(int... historyType) {
        // Several types may be passed, and a row matching any of them is selected; chain whereId
        // to narrow the result further.
        addEquals("history_type", toObjectArray(historyType));
        return this;
    }

    /**
     * id in
     *
     * @param historyId 历史记录id
     * @return this
     */
    public HistorySelection whereId(long... historyId) {
        // Several ids may be passed, and a row matching any of them is selected; the values are
        // compared with history_id, not _ID.
        addEquals("history_id", toObjectArray(historyId));
        return this;
    }
}
