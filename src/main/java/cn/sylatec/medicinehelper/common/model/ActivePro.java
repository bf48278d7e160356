/*
 * Serializable record of a user's Pro package state: the activation flag, its dates, the price and
 * the user's Pro details.
 */
package cn.sylatec.medicinehelper.common.model;

import java.io.Serializable;

/**
 * 用户是否激活Pro包
 */
public class ActivePro implements Serializable{
	public boolean success;
	public boolean isActive;				// 是否激活
	public String expireDate;				// pro包过期日期
	public String pkgLastModifyDate;		// pro包最后修改日期
	public int proPrice;
	public UserProInfo userProInfoVO;
}
