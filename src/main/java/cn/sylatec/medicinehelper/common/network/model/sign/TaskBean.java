/*
 * Plain holder for one task row, with int constants meant for comparison against its type and
 * status fields.
 */
package cn.sylatec.medicinehelper.common.network.model.sign;

public class TaskBean {
  public static final int QA = 2;
  public static final int SHARE_EXPERIENCE = 3;
  public static final int COLLECT_INSTRUCTION = 8;
  public static final int UPLOAD_INSTRUCTION = 9;
  public static final int IDENTITY_AUTH = 5;
  public static final int WE_CHAT_BIND = 7;
  public static final int PROFILE = 6; //完善资料
  /**
   * The status codes overlap the type codes numerically: STATUS_FINISH is 2, the same as QA.
   * Compare each only with its own field.
   */
  public static final int STATUS_NOT_FINISH = 1;//未完成
  public static final int STATUS_FINISH = 2;//已完成
  public static final int CREATE_RESUME = 1101;//创建简历
  public static final int UPDATE_RESUME = 1102;//更新简历

  public String name;
  public String detail;
  public int taskProcess;
  public int status;
  public int type;  //任务ID
  public int dingDangValue;//丁当值
  public String url;//任务链接
}
