/*
 * Generic response that holds a single item under results, along with paging counts and helpers
 * that detect an expired login or a usable payload.
 */
package cn.sylatec.medicinehelper.common.model;

import android.text.TextUtils;

/**
 * 通用Json对象
 */
public class CommonResult<T> {
	private static final String USR_TOKEN_EXPIRE = "账号验证失败，请尝试重新登录";
	public int errorCode; // 10002 -> 帐号验证失败
	public boolean success;
	public String message;

	public Results<T> results;
	public int count;
	public int page;
	public int pageSize;
	
	public static class Results<T> {
		public T item;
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
		// Returns false if success is false or if either results or its item is null.
		return (success && results != null && results.item != null);
	}
}
