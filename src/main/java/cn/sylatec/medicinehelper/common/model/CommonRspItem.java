/*
 * Response carrying a list of items together with a success flag, an error code and a message.
 */
package cn.sylatec.medicinehelper.common.model;

import java.util.ArrayList;

/**
 * 通用返回信息对象
 */
public class CommonRspItem<T> {
	public ArrayList<T> items;		// 返回的T列表
	public boolean success;			// 返回是否成功
	public int errorCode;			// 错误码
    public String message;
}
