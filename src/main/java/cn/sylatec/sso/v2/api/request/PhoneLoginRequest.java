/*
 * Sends a phone and its code to log in, delivering the user answer through SSORequest.execute and
 * its RequestCallback.
 */
package cn.sylatec.sso.v2.api.request;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import cn.sylatec.sso.v2.api.AuthService2;
import cn.sylatec.sso.v2.model.SSOUserBean;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;

/**
 * Logs in with a phone and the code sent to it (key: the send-code answer; captcha when asked for).
 */
public class PhoneLoginRequest extends SSORequest<SSOUserBean> {

    public PhoneLoginRequest(FragmentManager fragmentManager, Context context, Map<String, String> params) {
        super(fragmentManager, context, params);
    }

    /**
     * key and captcha are put only when non-null, so an attempt without a captcha sends phone,
     * code and key alone; null phone or code values are put and then dropped by SSORequest.
     */
    public static Map<String, String> buildParams(String phone, String code, String key, String captcha) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("code", code);
        if (key != null) {
            params.put("key", key);
        }
        if (captcha != null) {
            params.put("captcha", captcha);
        }
        return params;
    }

    @Override
    protected Call<SSOUserBean> createCall(AuthService2 service) {
        return service.loginWithPhone(params);
    }
}
