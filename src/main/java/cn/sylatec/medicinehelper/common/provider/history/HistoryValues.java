/*
 * Builds the content values for one history row through chained put calls. Each call writes one
 * history column and returns the same object, and getContentUri directs the writes at the history
 * item URI.
 */
package cn.sylatec.medicinehelper.common.provider.history;

import android.net.Uri;

import cn.sylatec.medicinehelper.common.provider.base.ProviderValuesBase;

public class HistoryValues extends ProviderValuesBase {
    @Override
    public Uri getContentUri() {
        return HistoryColumns.CONTENT_URI;
    }


    public HistoryValues putType(int historyType) {
        contentValues.put("history_type", historyType);
        return this;
    }

    public HistoryValues putId(long historyId) {
        contentValues.put("history_id", historyId);
        return this;
    }

    public HistoryValues putName(String historyName) {
        contentValues.put("history_name", historyName);
        return this;
    }

    /**
     * A null argument stores an SQL NULL, which HistoryCursor.getVsName accepts.
     */
    public HistoryValues putVsName(String historyVsname) {
        contentValues.put("history_vsName", historyVsname);
        return this;
    }
}
