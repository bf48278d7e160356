/*
 * Serializable so it can travel in fragment arguments via putSerializable; only headimgurl is
 * renamed, and nickname keeps its JSON name.
 */
package cn.sylatec.sso.v2.model;

import com.google.gson.annotations.SerializedName;

/**
 * WeChat's answer to sns/userinfo.
 */
public class WechatUserInfoBean implements java.io.Serializable {
    public String nickname;
    @SerializedName("headimgurl")
    public String headImgUrl;
}
