/*
 * Result of creating a prepay order: a success flag, signing fields, an Alipay order string, a
 * parameter string and the trade number.
 */
package cn.sylatec.medicinehelper.common.model;

public class PrepayOrder {
    public boolean success;
    public String prepayId;
    public String partnerId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
    public String appId;
    public String alipayAppOrderString;
    public String paramStr;
    public String outTradeNo;

}
