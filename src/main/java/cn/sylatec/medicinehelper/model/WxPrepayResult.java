/*
 * Prepay result fields: app and partner ids, prepay id, nonce, timestamp, package value and sign.
 */
package cn.sylatec.medicinehelper.model;

public class WxPrepayResult {
    public String appId;
    public String partnerId;
    public String prepayid;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
}
