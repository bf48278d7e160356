package cn.sylatec.sso.v2.api.request;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import cn.sylatec.sso.v2.api.AuthService2;
import cn.sylatec.sso.v2.model.SSOBaseBean;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;

/**
 * Sends a login code to a phone; the answer's message is the key that goes back with the code.
 */
public class PhoneCodeRequest extends SSORequest<SSOBaseBean> {

    public PhoneCodeRequest(FragmentManager fragmentManager, Context context, Map<String, String> params) {
        super(fragmentManager, context, params);
    }

    public static Map<String, String> buildParams(String phone) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        return params;
    }

    @Override
    protected Call<SSOBaseBean> createCall(AuthService2 service) {
        return service.sendLoginCode(params);
    }
}
