/*
 * Prepay order reply: ids, package value, nonce, timestamp, signature, trade number, a parameter
 * string and a success flag.
 */
package cn.sylatec.medicinehelper.model;

public class PrepayOrder {
    public String appId;
    public String partnerId;
    public String prepayid;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
    public String outTradeNo;
    public String paramStr;
    public boolean success;
}
