/*
 * Builds a fresh OkHttp client and Retrofit instance on every factory call. create() chains four
 * interceptors in a fixed order, adds body logging in dev mode and picks the address through
 * baseUrl(). Every public method ends in create(), and the optional params map reaches only
 * SignInterceptor.
 */
package cn.sylatec.sso.v2.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.sylatec.sso.v2.api.interceptor.CommonParamsInterceptor;
import cn.sylatec.sso.v2.api.interceptor.HeaderInterceptor;
import cn.sylatec.sso.v2.api.interceptor.SessionInterceptor;
import cn.sylatec.sso.v2.api.interceptor.SignInterceptor;
import cn.sylatec.sso.v2.util.DeviceInfo;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Clients of the account server. Every request gets the app headers, the common parameters, the
 * session cookie and a signature; with extra params, the signature covers those params.
 * Callbacks run on the main thread.
 */
public class ApiFactory {

    /**
     * Both addresses end in a slash, which Retrofit needs so that relative paths such as
     * api/login/v2 append to them.
     */
    public static final String BASE_URL = "https://auth.mainsite.example/";
    public static final String BASE_URL_DEV = "http://auth.devsite.example/";

    /**
     * Posts each Call callback to the main looper. The Observable from the RxJava adapter does not
     * go through this executor.
     */
    private static final Executor MAIN_THREAD = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    public static AuthService2 createAccountApi(Context context) {
        return createAccountApiWithParams(context, null);
    }

    public static AuthService2 createAccountApiWithParams(Context context, Map<String, String> params) {
        return create(context, params).create(AuthService2.class);
    }

    /**
     * The doctor-identity calls, on the same server.
     */
    public static AuthService2 createAuthService(Context context) {
        return createAccountApi(context);
    }

    static String baseUrl(Context context) {
        return DeviceInfo.isDevMode(context) ? BASE_URL_DEV : BASE_URL;
    }

    /**
     * Application interceptors run in the order they are added. SignInterceptor therefore sees the
     * request after headers, common parameters and session are in place, and the logger, added
     * last, prints what actually goes out.
     */
    private static Retrofit create(Context context, Map<String, String> params) {
        // The interceptors keep the application context, so a client never holds the activity that
        // asked for it.
        Context app = context.getApplicationContext();
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS);
        builder.addInterceptor(new HeaderInterceptor(app));
        builder.addInterceptor(new CommonParamsInterceptor());
        builder.addInterceptor(new SessionInterceptor(app));
        builder.addInterceptor(new SignInterceptor(app, params));
        if (DeviceInfo.isDevMode(app)) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(logging);
        }
        return new Retrofit.Builder()
                .baseUrl(baseUrl(app))
                .client(builder.build())
                .callbackExecutor(MAIN_THREAD)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }
}
