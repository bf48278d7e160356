/*
 * Generic response envelope whose items sit in a nested results object, with helpers to spot an
 * expired login and a usable item list.
 */
package cn.sylatec.medicinehelper.model;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Description: 常见入组数据格式
 */
public class CommonResults<T> {
    public boolean success;
    public String message;
    public int errorCode;
    public Results<T> results;
    private static final String USR_TOKEN_EXPIRE = "账号验证失败，请尝试重新登录";

    public boolean tokenExpire() {
        // A null message fails the text comparison without throwing, leaving only the error code
        // check.
        return errorCode == 10002 || TextUtils.equals(USR_TOKEN_EXPIRE, message);
    }

    /**
     * For example, success true with an empty results.items gives false, as does a null anywhere
     * along the chain.
     */
    public boolean resultsValid() {
        return success && results != null && results.items != null && !results.items.isEmpty();
    }

    public class Results<R> {
        public ArrayList<R> items;
    }
}
