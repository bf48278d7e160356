/*
 * Plain data holder for initialization status: activation code, expiry dates, version, and flags
 * for data updates, unread messages and Pro binding.
 */
package cn.sylatec.medicinehelper.common.model;

public class Init {
	public String expireDate;
	public String active_code;
	public String version;
	public int code_type;

	/**
	 * 数据更新
	 */
	public boolean data_update;

	/**
	 * 是否有未读信息
	 */
	public boolean new_message;

	public String expire_date;

	/**
	 * 是否有有效期
	 */
	public boolean active;

	/**
	 * 是否绑定 Pro 版
	 */
	public boolean isProActive;

  public String proActiveMessage;

	/**
	 * 数据库更新数量
	 */
	public int data_num;
}
