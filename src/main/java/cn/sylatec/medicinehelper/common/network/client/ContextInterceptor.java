/*
 * An OkHttp interceptor that adds shared query parameters to every request URL it handles. It
 * passes the rebuilt request down the chain.
 */
package cn.sylatec.medicinehelper.common.network.client;

import android.content.Context;

import cn.sylatec.medicinehelper.common.util.RequestUtils;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 在请求地址上附加公共参数（RequestUtils.getCommonParams），请求已带的同名参数保持不变
 */
public class ContextInterceptor implements Interceptor {

    private final Context context;

    public ContextInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = request.url();
        HttpUrl.Builder urlBuilder = url.newBuilder();
        // The common parameters are fetched again for each request, so a value that changes
        // between requests is picked up.
        for (Map.Entry<String, String> param : RequestUtils.getCommonParams(context).entrySet()) {
            // A parameter is added only when the URL lacks that name and the value is non-null.
            // For example, ?uid=5 with common uid=1 and ver=2 becomes ?uid=5&ver=2.
            if (url.queryParameter(param.getKey()) == null && param.getValue() != null) {
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        return chain.proceed(request.newBuilder().url(urlBuilder.build()).build());
    }
}
