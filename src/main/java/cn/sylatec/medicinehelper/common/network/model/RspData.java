/*
 * Typed response envelope whose success, hasData and tokenExpire checks read only code and
 * message; the constants are package-visible so RspDataList can reuse them.
 */
package cn.sylatec.medicinehelper.common.network.model;

import android.text.TextUtils;

public class RspData<T> {
    static final String CODE_SUCCESS = "success";
    static final String MSG_SUCCESS = "成功";
    static final String CODE_TOKEN_EXPIRE = "10002";
    public static final String USR_TOKEN_EXPIRE = "账号验证失败，请尝试重新登录";

    public String code;
    public String message;
    public T data;

    public boolean success() {
        // Either match is enough, so a response whose message equals MSG_SUCCESS counts as success
        // whatever its code is.
        return TextUtils.equals(CODE_SUCCESS, code) || TextUtils.equals(MSG_SUCCESS, message);
    }

    public boolean hasData() {
        return success() && data != null;
    }

    public boolean tokenExpire() {
        return TextUtils.equals(code, CODE_TOKEN_EXPIRE) ||
                TextUtils.equals(USR_TOKEN_EXPIRE, message);
    }
}
