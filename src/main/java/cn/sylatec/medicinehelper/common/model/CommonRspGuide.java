/*
 * Adds a data list and an item count to the fields inherited from HttpStatus.
 */
package cn.sylatec.medicinehelper.common.model;

import java.util.ArrayList;

/**
 * 通用回馈信息json
 */
public class CommonRspGuide<T> extends HttpStatus {
	public ArrayList<T> data;
	public int count;				// 返回条目数
}
