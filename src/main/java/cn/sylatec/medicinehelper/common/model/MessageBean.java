package cn.sylatec.medicinehelper.common.model;

/**
 * status is meant to match the STATUS_ constants 1 to 3; any other value matches none of them.
 * objectId is a String while id is an int.
 */
public class MessageBean {
  /**
   * 无效
   */
  public static final int STATUS_INVALID = 1;
  /**
   * 未读
   */
  public static final int STATUS_UNREAD = 2;
  /**
   * 已读
   */
  public static final int STATUS_READ = 3;
  /**
   * 3000 活动邀请信 、2000 绑定新专业信、1000获得专家认证信息
   */
  public int messageType;
  /**
   * 消息类型对应的Id
   */
  public String objectId;
  /**
   * 消息ID
   */
  public int id;
  /**
   * 消息标题
   */
  public String title;
  /**
   * 消息副键标题
   */
  public String subTitle;
  /**
   * 消息内容
   */
  public String content;
  /**
   * 状态 1无效标3已读标2未读标
   */
  public int status;
  /**
   * 创建时间
   */
  public String createDate;
  /**
   * 上次更新时间
   */
  public String modifyDate;
  /**
   * 用户名
   */
  public String userName;
  /**
   * 推送消息时间
   */
  public String pushDate;
}
