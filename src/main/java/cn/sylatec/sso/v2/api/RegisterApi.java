package cn.sylatec.sso.v2.api;

import android.content.Context;

import cn.sylatec.sso.v2.model.SSORegBean;

import retrofit2.Call;

public class RegisterApi {

    /**
     * The last registration step: the password for a phone whose code was checked (key).
     */
    public static Call<SSORegBean> register(Context context, String phone, String key, String password) {
        return AuthCalls.createRegisterCall(context, phone, key, password);
    }
}
