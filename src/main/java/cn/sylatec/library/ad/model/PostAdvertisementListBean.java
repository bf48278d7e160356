package cn.sylatec.library.ad.model;

import java.util.List;

/**
 * 一次上报：命中记录及签名参数
 */
public class PostAdvertisementListBean {

    public List<PostAdvertisementBean> items;
    private String appid;
    private String nonce;
    private String timestamp;
    private String sign;

    public void setItems(List<PostAdvertisementBean> items) { this.items = items; }
    public String getAppid() { return appid; }
    public void setAppid(String appid) { this.appid = appid; }
    public String getNonce() { return nonce; }
    public void setNonce(String nonce) { this.nonce = nonce; }
    public String getTimestamp() { return timestamp; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
    public String getSign() { return sign; }
    public void setSign(String sign) { this.sign = sign; }
}
