/*
 * List-shaped response envelope in which data wraps one page of results; success and tokenExpire
 * reuse the constants of RspData with the same either-field test.
 */
package cn.sylatec.medicinehelper.common.network.model;

import android.text.TextUtils;

import java.util.ArrayList;

public class RspDataList<T> {

    public String code;
    public String message;
    public Data<T> data;

    public boolean success() {
        return TextUtils.equals(RspData.CODE_SUCCESS, code) || TextUtils.equals(RspData.MSG_SUCCESS, message);
    }

    public boolean hasData() {
        // True only when the request succeeded and the page holds at least one item whose first
        // element is non-null; later elements are not checked.
        return success() && data != null && data.result != null && !data.result.isEmpty()
                && data.result.get(0) != null;
    }

    public ArrayList<T> getItems(){
        // Returns the page's own list, or null when data is absent.
        return data!=null ? data.result : null;
    }

    public boolean tokenExpire() {
        return TextUtils.equals(code, RspData.CODE_TOKEN_EXPIRE) ||
                TextUtils.equals(RspData.USR_TOKEN_EXPIRE, message);
    }

    public class Data<R> {
        public ArrayList<R> result;
        public int total;
        public int pageSize;
        public int pageIndex;
    }
}
