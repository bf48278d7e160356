/*
 * Builds the Retrofit service for the invitation endpoints and the identity parameters that every
 * call sends. Both endpoints share one path and differ only in using GET to read and POST to
 * submit.
 */
package cn.sylatec.library.invite.api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import cn.sylatec.library.invite.model.InviteBean;
import cn.sylatec.sso.v2.util.DeviceInfo;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * The invitation server: the user's invitation and the entry of someone else's code.
 */
public class InviteCodeManager {

    public interface InviteService {
        @GET("app/user/invitation/code")
        Call<InviteBean> getInviteCode(@QueryMap Map<String, String> params);

        @POST("app/user/invitation/code")
        Call<InviteBean> submitInviteCode(@QueryMap Map<String, String> params);
    }

    public static InviteService getService(Context context) {
        // A new client is built on every call, and dev mode on the device picks the development
        // host.
        return new Retrofit.Builder()
                .baseUrl(DeviceInfo.isDevMode(context) ? "http://api-dev.example/" : "https://api.example/")
                .client(new OkHttpClient.Builder().build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(InviteService.class);
    }

    /** Who asks: the signed-in user's session and the device. */
    public static Map<String, String> getParams(Context context) {
        // A fresh mutable map is made each time, so a caller can add its own keys, such as the
        // entered code, without touching other requests.
        Map<String, String> params = new HashMap<>();
        params.put("username", DeviceInfo.getUsername(context));
        params.put("sessionId", DeviceInfo.getSessionId(context));
        params.put("ac", DeviceInfo.getDeviceId(context));
        return params;
    }
}
