/*
 * Generic response that holds a list of items under results, along with paging counts and the same
 * login-expiry check as the single-item form.
 */
package cn.sylatec.medicinehelper.common.model;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * 通用Json对象
 */
public class CommonResults<T> {
	private static final String USR_TOKEN_EXPIRE = "账号验证失败，请尝试重新登录";
	public int errorCode; // 10002 -> 帐号验证失败
	public boolean success;
	public String message;

	public Results<T> results;
	public int count;
	public int page;
	public int pageSize;
	
	public static class Results<T> {
		public ArrayList<T> items;
	}
    
    /**
     * errorCode为10002或提示账号验证失败时，账号登录已失效
     */
    public boolean tokenExpire() {
		return (errorCode == 10002 || TextUtils.equals(USR_TOKEN_EXPIRE, message));
    }

	/**
	 * 返回结果数据正确
	 */
	public boolean resultsValid() {
		// Unlike the single-item form, an empty list also counts as invalid, so a successful
		// response with zero items returns false.
		return (success && results != null && results.items != null && !results.items.isEmpty());
	}
}
