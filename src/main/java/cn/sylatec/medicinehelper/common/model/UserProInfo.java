/*
 * Holds a user's PRO state: subscription flags and dates, original and current prices, payment
 * description, product id, order type and subscribe type.
 */
package cn.sylatec.medicinehelper.common.model;

import java.io.Serializable;

/**
 * FileName: UserProInfo
 * Profile: 用户pro状态实体类
 */

public class UserProInfo implements Serializable {

    public String subscribeExpiresDate;//订阅到期时间
    public int originPrice;
    public boolean subscribe;
    public int nowPrice;
    public String expiredTime;
    public String nowPayDesc;
    public String subscribeType;
    public String productId;
    public int orderType;
    public boolean androidWithhold;//android订阅现在能用不
}
