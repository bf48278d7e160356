/*
 * Declares two WeChat open API reads, served by the shared client in SSOWechatService.
 */
package cn.sylatec.sso.v2.api;

import android.content.Context;

import cn.sylatec.sso.v2.model.WechatOauthBean;
import cn.sylatec.sso.v2.model.WechatUserInfoBean;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * WeChat's open API (oauth2 token for an auth code, user info).
 */
public interface WechatApi {

    /**
     * grant_type is fixed in the path's query string, and Retrofit appends appid, secret and code
     * after it.
     */
    @GET("sns/oauth2/access_token?grant_type=authorization_code")
    Call<WechatOauthBean> getAccessToken(@Query("appid") String appId, @Query("secret") String secret,
                                         @Query("code") String code);

    @GET("sns/userinfo")
    Call<WechatUserInfoBean> getUserInfo(@Query("access_token") String accessToken, @Query("openid") String openId);

    /**
     * Returns the API of the shared SSOWechatService instance.
     */
    static WechatApi getService(Context context) {
        return SSOWechatService.getInstance().getWechatApi();
    }
}
