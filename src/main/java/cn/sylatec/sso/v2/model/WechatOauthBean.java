/*
 * @SerializedName maps WeChat's keys access_token and openid onto camelCase fields; Gson skips
 * other keys in the answer.
 */
package cn.sylatec.sso.v2.model;

import com.google.gson.annotations.SerializedName;

/**
 * WeChat's answer to oauth2/access_token.
 */
public class WechatOauthBean {
    @SerializedName("access_token")
    public String accessToken;
    @SerializedName("openid")
    public String openId;
}
