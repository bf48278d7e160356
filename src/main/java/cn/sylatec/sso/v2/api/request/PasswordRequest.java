/*
 * Wraps the password-lookup call: buildParams gives the single username parameter, and
 * SSORequest.execute sends it through createCall, handling the loading-dialog cancel.
 */
package cn.sylatec.sso.v2.api.request;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import cn.sylatec.sso.v2.api.AuthService2;
import cn.sylatec.sso.v2.model.SSOPasswordBean;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;

/**
 * Looks up where the password of an account can be reset (its phone or e-mail).
 */
public class PasswordRequest extends SSORequest<SSOPasswordBean> {

    public PasswordRequest(FragmentManager fragmentManager, Context context, Map<String, String> params) {
        super(fragmentManager, context, params);
    }

    public static Map<String, String> buildParams(String username) {
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        return params;
    }

    @Override
    protected Call<SSOPasswordBean> createCall(AuthService2 service) {
        // params is the copy SSORequest made with null values dropped, so a null username is sent
        // without that field.
        return service.getPassword(params);
    }
}
