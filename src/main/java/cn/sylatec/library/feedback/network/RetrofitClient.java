/*
 * Builds a new Retrofit for each createApi call, configured from DeviceInfo state at that moment.
 * In dev mode it uses the development host and logs full request and response bodies; otherwise it
 * uses the HTTPS production host. A session interceptor is added only for a logged-in user, and
 * every client gets the common-params interceptor and a 20-second connect timeout. Gson converts
 * responses, and the RxJava2 adapter lets FeedbackApi return Observables.
 */
package cn.sylatec.library.feedback.network;

import android.content.Context;

import cn.sylatec.sso.v2.api.interceptor.CommonParamsInterceptor;
import cn.sylatec.sso.v2.api.interceptor.SessionInterceptor;
import cn.sylatec.sso.v2.util.DeviceInfo;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

class RetrofitClient {

    /**
     * 创建Retrofit服务
     *
     * @param context 上下文
     * @return Retrofit服务实例
     */
    private static Retrofit buildRetrofit(Context context) {
        String baseUrl;
        boolean isDev = DeviceInfo.isDevMode(context);

        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        if (isDev) {
            baseUrl = "http://api-dev.example/api/user/";
            // The builder is replaced with one that carries the body-level logging interceptor, so
            // logging comes before the interceptors added below.
            httpBuilder = new OkHttpClient.Builder().addInterceptor(
                    new HttpLoggingInterceptor()
                            .setLevel(HttpLoggingInterceptor.Level.BODY));
        } else {
            baseUrl = "https://api.example/api/user/";
        }
        // OkHttp runs application interceptors in the order they are added, so the session
        // interceptor runs before the common-params one.
        if (DeviceInfo.isLoggedIn(context)) {
            httpBuilder.addInterceptor(new SessionInterceptor(context));
        }
        httpBuilder.addInterceptor(new CommonParamsInterceptor());
        httpBuilder.connectTimeout(20, TimeUnit.SECONDS);

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpBuilder.build())
                .build();
    }

    public static FeedbackApi createApi(Context context) {
        return buildRetrofit(context).create(FeedbackApi.class);
    }
}
