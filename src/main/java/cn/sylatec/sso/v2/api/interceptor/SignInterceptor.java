package cn.sylatec.sso.v2.api.interceptor;

import android.content.Context;

import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.util.Md5Util;
import cn.sylatec.sso.v2.util.StringUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Signs a request: adds "timestamp" (seconds), "nonce" (32 letters and digits) and "sign".
 * The sign is the MD5 of the signed parameters sorted by name, joined as "a=1&b=2", followed by
 * "&timestamp=T&nonce=N" and then the account's sign key (empty when it has none). The signed
 * parameters are the extra ones given to the constructor, or else the request's own query and
 * form parameters.
 */
public class SignInterceptor implements Interceptor {

    private final Context context;
    private final Map<String, String> signParams;

    public SignInterceptor(Context context) {
        this(context, null);
    }

    public SignInterceptor(Context context, Map<String, String> signParams) {
        this.context = context.getApplicationContext();
        this.signParams = signParams;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        TreeMap<String, String> params = new TreeMap<>();
        if (signParams != null) {
            for (Map.Entry<String, String> e : signParams.entrySet()) {
                if (e.getValue() != null) {
                    params.put(e.getKey(), e.getValue());
                }
            }
        } else {
            params.putAll(RequestParams.read(request));
        }
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = StringUtils.randomString(32);
        Map<String, String> added = new LinkedHashMap<>();
        added.put("timestamp", timestamp);
        added.put("nonce", nonce);
        added.put("sign", sign(params, timestamp, nonce, UserSession.getInstance(context).getSignKey()));
        return chain.proceed(RequestParams.add(request, added));
    }

    static String sign(TreeMap<String, String> params, String timestamp, String nonce, String key) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        if (sb.length() > 0) {
            sb.append('&');
        }
        sb.append("timestamp=").append(timestamp).append("&nonce=").append(nonce);
        sb.append(key == null ? "" : key);
        return Md5Util.md5(sb.toString());
    }
}
