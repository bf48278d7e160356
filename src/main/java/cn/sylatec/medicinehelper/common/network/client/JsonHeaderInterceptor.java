/*
 * Adds the same app, device and session headers as AppHeaderInterceptor and also declares JSON for
 * the request and the expected response. HttpClientFactory uses it only for TYPE_NEW_DRUGS, ahead
 * of SignInterceptor. The values are read at request time, and OkHttp rejects a null or non-ASCII
 * value, which is why the model and user id are URL-encoded.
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
 * 添加 json类型request head, 参考{@link AppHeaderInterceptor}
 */

public class JsonHeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder requestBuilder = request.newBuilder();

        // header() replaces any content-type the request already carries. The remaining calls
        // append, so a header already present with the same name would be sent twice.
        requestBuilder.header("content-type", "application/json; charset=utf-8")
                .addHeader("Accept", "application/json; charset=utf-8")
                .addHeader("User-Agent", RequestUtils.getUserAgent())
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

    /**
     * The result is the scheme and host without port or path, computed the same way as in
     * AppHeaderInterceptor.
     */
    private String buildReferer(HttpUrl url) {
        return url.scheme() + "://" + url.host();
    }

}
