/*
 * Message list response: a success flag and a Results page holding MessageBean items with paging
 * and count fields.
 */
package cn.sylatec.medicinehelper.common.model;

import java.util.ArrayList;

public class MsgResults {
  public boolean success;
  public Results results;
  public class Results {
    public int limit;
    public int page;
    public int count;
    /**
     * 角色认证文章数量
     */

    public int availableMissionCount;
    /**
     * 未读消息数量
     */

    public int newMessageCount;

    public ArrayList<MessageBean> items;
  }
}
