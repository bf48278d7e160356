/*
 * Response carrying a list under data. The error field defaults to -1 until it is assigned.
 */
package cn.sylatec.medicinehelper.common.model;

import java.util.ArrayList;

/**
 * 通用回馈信息json
 */
public class CommonRspData<T> {
	public ArrayList<T> data;
	public boolean success;			// 返回是否成功
	public int error = -1;			// 错误码
    public String message;
}
