/*
 * Adds client, device and session headers to every request before passing it down the OkHttp
 * chain. The values are read from CommonApplication, Build and AppInfo each time a request runs,
 * so later changes such as a new token apply to the next request.
 */
package cn.sylatec.medicinehelper.common.network.client;

import android.os.Build;

import cn.sylatec.library.util.AppInfo;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.util.RequestUtils;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 在Header中添加Ua, os等应用信息
 */

public class AppHeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder requestBuilder = request.newBuilder();

        // OkHttp rejects null or non-ASCII header values. Build.MODEL and ssoUserId are therefore
        // URL-encoded, and the other CommonApplication fields must already be set when a request
        // is made.
        requestBuilder.addHeader("User-Agent", RequestUtils.getUserAgent())
                .addHeader("app-os", Build.VERSION.RELEASE)
                .addHeader("app-version", CommonApplication.versionName)
                .addHeader("app-mc", CommonApplication.deviceId)
                .addHeader("app-ac", CommonApplication.encryptionKey)
                .addHeader("app-hard-name", RequestUtils.urlEncode(Build.MODEL))
                .addHeader("app-session-id", CommonApplication.requestId)
                .addHeader("app-v-user", RequestUtils.urlEncode(CommonApplication.ssoUserId))
                .addHeader("DXY-AUTH-TOKEN", CommonApplication.ssoAccessToken)
                .addHeader("Referer", buildReferer(request.url()))
                .addHeader("app-mt", AppInfo.getMt());

        // The request keeps its original method and body and gains only the headers.
        request = requestBuilder.method(request.method(), request.body()).build();

        return chain.proceed(request);
    }

    private String buildReferer(HttpUrl url) {
        return url.scheme() + "://" + url.host();
    }

}
