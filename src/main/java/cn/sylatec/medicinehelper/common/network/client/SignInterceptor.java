/*
 * Signs requests to the newer backend. For each request it takes the current time in milliseconds,
 * hashes the sorted query parameters together with a key from Encryption into mc_sign, and
 * attaches timestamp and mc_sign. GET, PATCH and DELETE get both values as query parameters. POST
 * and PUT get them in the query, which is the default, and have a form body rewritten as JSON. Any
 * other method passes through unsigned.
 */
package cn.sylatec.medicinehelper.common.network.client;

import cn.sylatec.medicinehelper.common.util.Encryption;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 签名拦截器，添加 timestamp 与 mc_sign 参数
 */
public class SignInterceptor implements Interceptor {
    /**
     * Media type for the JSON body built from a form in convertToJsonBody.
     */
    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * When true, POST and PUT also carry timestamp and mc_sign in the query. The no-argument
     * constructor, which HttpClientFactory uses, sets it to true.
     */
    private boolean appendToUrl = false;

    SignInterceptor(boolean appendToUrl) {
        this.appendToUrl = appendToUrl;
    }

    SignInterceptor() {
        this(true);

    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // One timestamp is both signed and sent, so the receiver can rebuild the same string.
        String timestamp = "" + System.currentTimeMillis();

        Map<String, String> baseHeader = new HashMap<>();
        baseHeader.put("timestamp", timestamp);
        baseHeader.put("mc_sign", buildSign(request, timestamp));

        // Methods not listed, such as HEAD, go on unchanged and carry no timestamp or mc_sign.
        switch (request.method()) {
            case "POST":
            case "PUT":
                request = convertToJsonBody(request, baseHeader);
                break;

            case "GET":
            case "PATCH":
            case "DELETE":
                request = addParamsToQuery(request, baseHeader);
                break;

        }
        return chain.proceed(request);

    }

    /**
     * Example: query b=2&a=1 at timestamp T, with key K, signs "a=1&appSignKey=K&b=2&timestamp=T".
     * Keys sort case-sensitively with uppercase first, and query values are decoded. A repeated
     * query name keeps only its last value, and a query named timestamp or appSignKey overrides
     * the built-in one. The key is signed but never sent.
     */
    private static String buildSign(Request request, String timestamp) {
        //添加query参数
        Map<String, String> params = new HashMap<>();
        params.put("appSignKey", Encryption.getCurrentDbPassword());
        params.put("timestamp", timestamp);
        // Only query parameters enter the signature. For POST and PUT, form fields are not part of
        // it.
        HttpUrl url = request.url().newBuilder().build();
        int count = url.querySize();
        for (int i = 0; i < count; i++) {
            params.put(url.queryParameterName(i), url.queryParameterValue(i));    //根据请求的参数，生成签名
        }
        //先按照字符的序列号排序
        Object[] keys = params.keySet().toArray();
        // Every key in the map is a String, so this comparator always reaches compareTo.
        Arrays.sort(keys, new Comparator() {
            @Override
            public int compare(Object obj0, Object obj1) {
                if (obj0 instanceof String && obj1 instanceof String) {
                    return ((String) obj0).compareTo((String) obj1);
                }
                return 0;
            }
        });
        //拼接字符串，请求参数按照a_z 升序排序，key和value用=号组合，多个参数用&连接；
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object key : keys) {
            if (key instanceof String) {
                if (!first) {
                    sb.append("&");
                }
                sb.append(key);
                sb.append("=");
                sb.append(params.get(key));
                first = false;
            }
        }
        //签名加密
        return Encryption.sha1(sb.toString());
    }

    private Request addParamsToQuery(Request request, Map<String, 
            String> params) {
        // addQueryParameter appends, so a timestamp already present in the query stays next to the
        // added one.
        HttpUrl.Builder httpUrlBuilder = request.url().newBuilder();
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                httpUrlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        HttpUrl httpUrl = httpUrlBuilder.build();
        return request.newBuilder().url(httpUrl).build();
    }

    private Request convertToJsonBody(Request request, Map<String, 
            String> params) {
        RequestBody requestBody = request.body();
        RequestBody body;
        JSONObject jsonObject = new JSONObject();
        if (appendToUrl) {
            HttpUrl.Builder httpUrlBuilder = request.url().newBuilder();
            if (params != null && !params.isEmpty()) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    httpUrlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
                }
            }
            HttpUrl httpUrl = httpUrlBuilder.build();
            request = request.newBuilder().url(httpUrl).build();
        }

        // Each form field becomes a string-valued JSON property. An empty form yields the body
        // "{}".
        if (requestBody instanceof FormBody) {    //FormBody 转json格式
            FormBody formBody = (FormBody) requestBody;
            int size = formBody.size();
            if (size > 0) {
                try {
                    for (int s = 0; s < size; s++) {
                        jsonObject.put(formBody.name(s), formBody.value(s));
                    }
                } catch (JSONException e) {
                }
            }
            body = RequestBody.create(JSON_TYPE, jsonObject.toString());
        } else {
            // Non-form bodies are kept as they are. A null body is replaced by an empty FormBody,
            // because OkHttp requires a body for POST and PUT.
            body = requestBody != null ? requestBody : new FormBody.Builder().build();
        }
        return request.newBuilder()
                .method(request.method(), body).build();
    }

}
