package cn.sylatec.sso.v2.api.interceptor;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Reading and adding request parameters the way the interceptors of this package do it: GET and
 * DELETE carry them in the query; POST and PUT in the form body (an empty body becomes a form).
 */
final class RequestParams {

    private RequestParams() {
    }

    static boolean usesBody(Request request) {
        String method = request.method();
        return "POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method);
    }

    /**
     * The query and form parameters of the request, sorted by name; a repeated name keeps its
     * last value.
     */
    static TreeMap<String, String> read(Request request) {
        TreeMap<String, String> params = new TreeMap<>();
        HttpUrl url = request.url();
        for (int i = 0; i < url.querySize(); i++) {
            String value = url.queryParameterValue(i);
            params.put(url.queryParameterName(i), value == null ? "" : value);
        }
        RequestBody body = request.body();
        if (body instanceof FormBody) {
            FormBody form = (FormBody) body;
            for (int i = 0; i < form.size(); i++) {
                params.put(form.name(i), form.value(i));
            }
        }
        return params;
    }

    /**
     * Adds the parameters that the request does not have yet.
     */
    static Request add(Request request, Map<String, String> extra) throws IOException {
        Map<String, String> present = read(request);
        RequestBody body = request.body();
        if (usesBody(request) && (body == null || body instanceof FormBody || body.contentLength() == 0)) {
            FormBody.Builder builder = new FormBody.Builder();
            if (body instanceof FormBody) {
                FormBody form = (FormBody) body;
                for (int i = 0; i < form.size(); i++) {
                    builder.addEncoded(form.encodedName(i), form.encodedValue(i));
                }
            }
            for (Map.Entry<String, String> e : extra.entrySet()) {
                if (e.getValue() != null && !present.containsKey(e.getKey())) {
                    builder.add(e.getKey(), e.getValue());
                }
            }
            return request.newBuilder().method(request.method(), builder.build()).build();
        }
        HttpUrl.Builder urlBuilder = request.url().newBuilder();
        for (Map.Entry<String, String> e : extra.entrySet()) {
            if (e.getValue() != null && !present.containsKey(e.getKey())) {
                urlBuilder.addQueryParameter(e.getKey(), e.getValue());
            }
        }
        return request.newBuilder().url(urlBuilder.build()).build();
    }
}
