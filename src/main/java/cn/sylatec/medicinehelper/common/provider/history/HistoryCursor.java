/*
 * Wraps a provider cursor to read history rows by column name. Null values in the required id and
 * name columns become a NullPointerException, while the optional vsName comes back as null.
 */
package cn.sylatec.medicinehelper.common.provider.history;

import android.database.Cursor;

import cn.sylatec.medicinehelper.common.provider.base.ProviderCursorBase;

public class HistoryCursor extends ProviderCursorBase {

    /**
     * @param cursor 基类cursor
     */
    public HistoryCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Returns the history_id column, not the BaseColumns _ID row key.
     */
    public long getId() {
        Long res = getLongOrNull("history_id");
        if (res == null) {
            throw new NullPointerException("The value of 'history_id' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }

    public String getName() {
        String res = getStringOrNull("history_name");
        if (res == null) {
            throw new NullPointerException("The value of 'history_name' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }

    /**
     * @return 可能为null
     */
    public String getVsName() {
        return getStringOrNull("history_vsName");
    }
}
