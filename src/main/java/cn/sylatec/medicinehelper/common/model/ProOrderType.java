/*
 * Groups up to four purchase options, origin, discount, subscribe and subscribe_discount, each a
 * TypeBean; both classes are Serializable so instances can be written with Java serialization.
 */
package cn.sylatec.medicinehelper.common.model;

import java.io.Serializable;

/**
 * FileName: ProOrderType
 * Profile: 开通用药助手PRO支持的支付类型
 */

public class ProOrderType implements Serializable {

    public TypeBean origin;
    public TypeBean discount;
    public TypeBean subscribe;
    public TypeBean subscribe_discount;

    /**
     * One purchase option: order type, time, product id, price, descriptive text and subscription
     * and recommendation flags.
     */
    public static class TypeBean implements Serializable {
        public int orderType;
        public int time;
        public String productId;
        public String tag;
        public String payDesc;
        public int price;
        public boolean subscribe;
        public boolean recommend;
        public boolean subscribeNew;

    }


}
