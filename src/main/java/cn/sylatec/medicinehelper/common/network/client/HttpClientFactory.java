/*
 * Builds OkHttpClient instances with the timeouts and interceptors that RetrofitProvider asks for.
 * The public overloads supply default or caller-given timeouts and delegate to one of two
 * builders. One builder always adds AppHeaderInterceptor and ContextInterceptor. The other builder
 * swaps in JsonHeaderInterceptor and SignInterceptor when the type is TYPE_NEW_DRUGS.
 */
package cn.sylatec.medicinehelper.common.network.client;

import android.content.Context;

import cn.sylatec.medicinehelper.common.network.ApiUrls;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 构造 OkHttp Client
 */

public class HttpClientFactory {
    public static OkHttpClient createClient(Context context) {
        // 20 is at or below the threshold of 100, so every timeout here is 20 seconds.
        return buildClient(context, 20
                , 20, 20);
    }

    public static OkHttpClient createClient(Context context, ApiUrls.ServerType serverType) {
        return buildClient(context, 20
                , 20, 20, serverType);
    }

    public static OkHttpClient createClient(Context context, int connectTimeOut) {
        // Example: 5000 gives a 5000 ms connect timeout with 1000 ms read and write. 10 gives a 10
        // s connect timeout with read and write of 1000 s.
        return buildClient(context, connectTimeOut, 1000, 1000);
    }

    public static OkHttpClient createClient(Context context, int connectTimeOut, ApiUrls.ServerType serverType) {
        return buildClient(context, connectTimeOut, 1000, 1000, serverType);
    }

    private static OkHttpClient buildClient(Context context, int connectTimeOut, int readTimeOut, int writeTimeOut) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        //超时时间大于100时按毫秒计算，否则按秒计算
        if (connectTimeOut > 100) {
            builder.connectTimeout(connectTimeOut, TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeOut, TimeUnit.MILLISECONDS)
                    .writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
        } else {
            builder.connectTimeout(connectTimeOut, TimeUnit.SECONDS)
                    .readTimeout(readTimeOut, TimeUnit.SECONDS)
                    .writeTimeout(writeTimeOut, TimeUnit.SECONDS);
        }

        // 添加拦截器
        builder.addInterceptor(new AppHeaderInterceptor());
        builder.addInterceptor(new ContextInterceptor(context));

        return builder.build();
    }

    private static OkHttpClient buildClient(Context context, int connectTimeOut, int readTimeOut, int
            writeTimeOut, ApiUrls.ServerType serverType) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        //超时时间大于100时按毫秒计算，否则按秒计算
        if (connectTimeOut > 100) {
            builder.connectTimeout(connectTimeOut, TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeOut, TimeUnit.MILLISECONDS)
                    .writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
        } else {
            builder.connectTimeout(connectTimeOut, TimeUnit.SECONDS)
                    .readTimeout(readTimeOut, TimeUnit.SECONDS)
                    .writeTimeout(writeTimeOut, TimeUnit.SECONDS);
        }

        // 新版药学接口使用json请求头与签名拦截器
        if (serverType != ApiUrls.ServerType.TYPE_NEW_DRUGS) {
            builder.addInterceptor(new AppHeaderInterceptor());
            builder.addInterceptor(new ContextInterceptor(context));
        } else {
            builder.addInterceptor(new JsonHeaderInterceptor());
            builder.addInterceptor(new SignInterceptor());
        }

        return builder.build();
    }

}
