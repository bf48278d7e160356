/*
 * Declares the account server's endpoints as Retrofit methods, grouped by flow: login,
 * registration, phone completion, password reset, WeChat and doctor identity. Most are form posts
 * that return a Call; checkSmsReceived alone returns an Observable, and a few lookups are GETs
 * with query parameters. The @FieldMap methods take their whole body from a map the caller builds,
 * while the others name each field. Clients from ApiFactory add headers, common parameters and a
 * signature on top of what these methods send.
 */
package cn.sylatec.sso.v2.api;

import cn.sylatec.sso.v2.model.SSOBaseBean;
import cn.sylatec.sso.v2.model.SSOBindStatusBean;
import cn.sylatec.sso.v2.model.SSOCompleteBean;
import cn.sylatec.sso.v2.model.SSODoctorData;
import cn.sylatec.sso.v2.model.SSOPasswordBean;
import cn.sylatec.sso.v2.model.SSORegBean;
import cn.sylatec.sso.v2.model.SSOSmsBean;
import cn.sylatec.sso.v2.model.SSOUserBean;
import cn.sylatec.sso.v2.model.SSOWechatCheckBean;

import java.util.Map;

import io.reactivex.Observable;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The account server's API. "ac" is the device id sent as app code and "mc" the machine code (see
 * DeviceInfo); every answer is an SSOBaseBean with success/message.
 */
public interface AuthService2 {

    // ---- login ----

    @FormUrlEncoded
    @POST("api/login/v2")
    Call<SSOUserBean> login(@Field("username") String username, @Field("password") String password,
                            @Field("ac") String ac, @Field("mc") String mc);

    /**
     * The caller's map is the whole form. Retrofit rejects a null map or a null value, so every
     * entry must be filled before the call.
     */
    @FormUrlEncoded
    @POST("api/login/v2/phoneCode")
    Call<SSOBaseBean> sendLoginCode(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("api/login/v2/phone")
    Call<SSOUserBean> loginWithPhone(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("api/wechat/loginWithTicket")
    Call<SSOUserBean> loginWithTicket(@Field("username") String username, @Field("ticket") String ticket,
                                      @Field("ac") String ac, @Field("mc") String mc);

    @FormUrlEncoded
    @POST("api/logout")
    Call<SSOBaseBean> logout(@Field("token") String token, @Field("ac") String ac, @Field("mc") String mc);

    /** Whether the call at path asks for a captcha: message "true" or "false". */
    @GET("api/captcha")
    Call<SSOBaseBean> captcha(@Query("path") String path);

    // ---- registration ----

    @FormUrlEncoded
    @POST("api/reg2/phone/s1")
    Call<SSOBaseBean> sendRegCode(@FieldMap Map<String, String> params);

    /**
     * The second registration step. It needs the key from the first step and the code the user
     * typed, and its answer supplies the key that register takes.
     */
    @FormUrlEncoded
    @POST("api/reg2/phone/s2")
    Call<SSOBaseBean> verifyRegCode(@Field("phone") String phone, @Field("code") String code,
                                    @Field("key") String key);

    /**
     * The last step. Unlike verifyRegCode, it also sends the device fields ac and mc.
     */
    @FormUrlEncoded
    @POST("api/reg2/phone/s3")
    Call<SSORegBean> register(@Field("phone") String phone, @Field("key") String key,
                              @Field("password") String password, @Field("ac") String ac,
                              @Field("mc") String mc);

    /** The number to which the user sends the uplink SMS (in message). */
    @FormUrlEncoded
    @POST("api/sms/uplink")
    Call<SSOBaseBean> sendRegSms(@Field("phone") String phone);

    /** Whether the uplink SMS has arrived; its key in message. */
    @FormUrlEncoded
    @POST("api/sms/uplink/check")
    Observable<SSOBaseBean> checkSmsReceived(@Field("phone") String phone);

    // ---- complete the phone number ----

    @FormUrlEncoded
    @POST("api/complete/phone/s1")
    Call<SSOBaseBean> sendCompleteCode(@FieldMap Map<String, String> params);

    /**
     * Takes both code and upSmsKey as separate fields; whichever one the caller passes as null is
     * left out of the form.
     */
    @FormUrlEncoded
    @POST("api/complete/phone/s2")
    Call<SSOCompleteBean> completePhone(@Field("phone") String phone, @Field("code") String code,
                                        @Field("upSmsKey") String upSmsKey, @Field("username") String username,
                                        @Field("tempToken") String tempToken);

    // ---- password reset ----

    @FormUrlEncoded
    @POST("api/getpasswd")
    Call<SSOPasswordBean> getPassword(@FieldMap Map<String, String> params);

    /**
     * Sends ac but not mc, unlike the login calls.
     */
    @FormUrlEncoded
    @POST("api/getpasswd/phone/check")
    Call<SSOSmsBean> checkSmsCode(@Field("username") String username, @Field("code") String code,
                                  @Field("ac") String ac);

    /**
     * password and password2 are sent as given; nothing in this interface compares them.
     */
    @FormUrlEncoded
    @POST("api/getpasswd/reset")
    Call<SSOBaseBean> resetPassword(@Field("username") String username, @Field("token") String token,
                                    @Field("code") String verifyCode, @Field("password") String password,
                                    @Field("password2") String password2, @Field("ac") String ac);

    // ---- WeChat ----

    @FormUrlEncoded
    @POST("api/wechat/check")
    Call<SSOWechatCheckBean> checkWechat(@Field("accessToken") String accessToken, @Field("openId") String openId,
                                         @Field("ac") String ac, @Field("mc") String mc);

    /**
     * loginWithWechat and wechatLogin post the same fields to the same path, so they send
     * identical requests. Changing one does not change the other.
     */
    @FormUrlEncoded
    @POST("api/wechat/login")
    Call<SSOUserBean> loginWithWechat(@Field("accessToken") String accessToken, @Field("openId") String openId,
                                      @Field("ac") String ac, @Field("mc") String mc);

    @FormUrlEncoded
    @POST("api/wechat/login")
    Call<SSOUserBean> wechatLogin(@Field("accessToken") String accessToken, @Field("openId") String openId,
                                  @Field("ac") String ac, @Field("mc") String mc);

    /** A new account for a WeChat identity, made from a phone and its code, with the identity bound. */
    @FormUrlEncoded
    @POST("api/wechat/reg")
    Call<SSOUserBean> registerWithWechat(@FieldMap Map<String, String> params);

    /**
     * Binds to the account named by username, so the caller supplies that username itself.
     */
    @FormUrlEncoded
    @POST("api/wechat/bind")
    Call<SSOBaseBean> bindWechat(@Field("username") String username, @Field("accessToken") String accessToken,
                                 @Field("openId") String openId, @Field("ac") String ac, @Field("mc") String mc);

    /** Whether the signed-in account has a WeChat identity bound. */
    @GET("api/wechat/bind/status")
    Call<SSOBindStatusBean> queryWechatBind(@Query("username") String username);

    // ---- doctor identity (aspirin app) ----

    @GET("api/doctor/user")
    Call<SSODoctorData> getDoctorUser(@Query("username") String username, @Query("mc") String mc,
                                      @Query("ac") String ac);

    /**
     * bindDoctorUser and saveDoctorUser take the same fields and differ only in path. timestamp is
     * a string field, so the caller formats it.
     */
    @FormUrlEncoded
    @POST("api/doctor/user/bind")
    Call<SSODoctorData> bindDoctorUser(@Field("unique_id") String uniqueId, @Field("timestamp") String timestamp,
                                       @Field("auth_type") String authType, @Field("secret") String secret,
                                       @Field("ac") String ac, @Field("mc") String mc);

    @FormUrlEncoded
    @POST("api/doctor/user/save")
    Call<SSODoctorData> saveDoctorUser(@Field("unique_id") String uniqueId, @Field("timestamp") String timestamp,
                                       @Field("auth_type") String authType, @Field("secret") String secret,
                                       @Field("ac") String ac, @Field("mc") String mc);
}
