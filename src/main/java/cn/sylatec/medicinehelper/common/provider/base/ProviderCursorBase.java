/*
 * A cursor wrapper whose getters look up columns by name and return null for SQL NULL.
 */
package cn.sylatec.medicinehelper.common.provider.base;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * 按列名取值的 Cursor 包装，列为 null 时返回 null
 */
public abstract class ProviderCursorBase extends CursorWrapper {

    public ProviderCursorBase(Cursor cursor) {
        super(cursor);
    }

    public String getStringOrNull(String colName) {
        // Throws IllegalArgumentException when the column is not in the cursor's projection.
        int index = getColumnIndexOrThrow(colName);
        if (isNull(index)) {
            return null;
        }
        return getString(index);
    }

    public Long getLongOrNull(String colName) {
        int index = getColumnIndexOrThrow(colName);
        // The null check lets callers tell a NULL column apart from the 0 that getLong may give
        // for it.
        if (isNull(index)) {
            return null;
        }
        return getLong(index);
    }
}
