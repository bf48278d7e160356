/*
 * Search response whose results bundle a list of items with a PageBean that gives the total count,
 * page size and page number.
 */
package cn.sylatec.medicinehelper.common.model;

import java.util.ArrayList;

/**
 * 用于返回UptoDate查询结果
 */
public class CommonUtdResult<T> {
	public int errorCode;
	public boolean success;
	public String message;

	public Results<T> results;
	
	public static class Results<T> {
		public PageBean pageBean;
		public ArrayList<T> items;
	}
	
	public static class PageBean {
		public int totalCount;
		public int pageSize;
		public int pageNo;
	}
}
