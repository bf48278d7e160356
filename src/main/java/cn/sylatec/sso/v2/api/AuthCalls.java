package cn.sylatec.sso.v2.api;

import android.content.Context;

import cn.sylatec.sso.v2.model.SSOBaseBean;
import cn.sylatec.sso.v2.model.SSORegBean;
import cn.sylatec.sso.v2.util.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;

/**
 * The calls of phone registration after the code was sent.
 */
public class AuthCalls {

    /**
     * Checks the code sent to phone; the answer's message is the key for the password step.
     */
    public static Call<SSOBaseBean> createVerifyCall(Context context, String phone, String code, String key) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("code", code);
        params.put("key", key);
        return ApiFactory.createAccountApiWithParams(context, params).verifyRegCode(phone, code, key);
    }

    public static Call<SSORegBean> createRegisterCall(Context context, String phone, String key, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("key", key);
        params.put("password", password);
        return ApiFactory.createAccountApiWithParams(context, params)
                .register(phone, key, password, DeviceInfo.getDeviceId(context), DeviceInfo.getDeviceIdOrEmpty(context));
    }
}
