/*
 * Builds the query parameters and the Retrofit client for the update check. buildParams gathers
 * device, session, version and channel fields, and takes update_type and prev_version from
 * VersionStore. createApi chooses the base URL and the interceptors depending on
 * DeviceInfo.isSmsEnabled, then returns an UpdateApi proxy.
 */
package cn.sylatec.library.update.util;

import android.content.Context;

import cn.sylatec.library.update.UpdateConfig;
import cn.sylatec.library.update.api.UpdateApi;
import cn.sylatec.sso.v2.api.interceptor.CommonParamsInterceptor;
import cn.sylatec.sso.v2.api.interceptor.SessionInterceptor;
import cn.sylatec.sso.v2.util.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiFactory {

    public static Map<String, String> buildParams(Context context, boolean isManual) {
        Map<String, String> params = new HashMap<>();
        // The u parameter is sent only for logged-in users. Every other key is always present.
        if (DeviceInfo.isLoggedIn(context)) {
            params.put("u", DeviceInfo.getSessionId(context));
        }
        params.put("mc", DeviceInfo.getHashedDeviceIdOrEmpty(context));
        params.put("ac", DeviceInfo.getDeviceId(context));
        params.put("vs", DeviceInfo.getAppVersion());
        params.put("vc", DeviceInfo.getChannel(context));
        params.put("hardName", DeviceInfo.getHashedSystemInfo());
        params.put("deviceName", DeviceInfo.getDeviceModel());
        params.put("bv", "2018");
        params.put("channel", UpdateConfig.getChannel(context));
        // For example, an automatic check with no stored old version and no login sends
        // update_type "install" and prev_version "unknown".
        params.put("update_type", VersionStore.getUpdateType(context, isManual));// 更新类型
        params.put("prev_version", VersionStore.getOldVersionOrUnknown(context));// 旧版本
        return params;
    }

    public static UpdateApi createApi(Context context) {
        // When this returns true, the test base URL is used and request and response bodies are
        // logged.
        boolean isDebugMode = DeviceInfo.isSmsEnabled(context);
        String baseUrl = isDebugMode ? "http://update-test.example/api/" : "https://update.example/api/";

        // A new client and a new Retrofit instance are built on every call.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (isDebugMode) {
            // This interceptor is added first, so as an application interceptor it logs each
            // request before the session and common-params interceptors run.
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(interceptor);
        }
        builder.addInterceptor(new SessionInterceptor(context));
        builder.addInterceptor(new CommonParamsInterceptor());

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(UpdateApi.class);
    }

}
