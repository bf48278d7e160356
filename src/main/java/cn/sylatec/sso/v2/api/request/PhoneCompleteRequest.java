/*
 * Sends the request that texts a code to the phone being added to an account. The first
 * complete-phone step uses it to send the code, and the second step uses it to resend.
 */
package cn.sylatec.sso.v2.api.request;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import cn.sylatec.sso.v2.api.AuthService2;
import cn.sylatec.sso.v2.model.SSOBaseBean;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;

/**
 * Sends a code to the phone that completes an account (named by its temporary token).
 */
public class PhoneCompleteRequest extends SSORequest<SSOBaseBean> {

    public PhoneCompleteRequest(FragmentManager fragmentManager, Context context, Map<String, String> params) {
        super(fragmentManager, context, params);
    }

    /**
     * All three values are put even when null; SSORequest's constructor then leaves out the null
     * ones rather than sending them.
     */
    public static Map<String, String> buildParams(String phone, String username, String tempToken) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("username", username);
        params.put("tempToken", tempToken);
        return params;
    }

    @Override
    protected Call<SSOBaseBean> createCall(AuthService2 service) {
        return service.sendCompleteCode(params);
    }
}
