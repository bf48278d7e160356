package cn.sylatec.sso.v2.api.interceptor;

import android.os.Build;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Adds the parameters every request carries and that need no context: the system version ("vs"),
 * the hardware name ("hardName") and the client type ("os"). A parameter the request already has
 * is kept as it is.
 */
public class CommonParamsInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("os", "android");
        params.put("vs", Build.VERSION.RELEASE);
        params.put("hardName", Build.MODEL);
        return chain.proceed(RequestParams.add(chain.request(), params));
    }
}
