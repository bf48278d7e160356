/*
 * Sends HTTP requests described as JSON strings through one OkHttpClient made for TYPE_NEW_DRUGS.
 * send reads method, url and params, turns params into a query string for GET or a form body for
 * POST, and enqueues the call with the given Callback. JsonCallback wraps each response body into
 * a JSON string holding a code and, when the body parses, the data, and passes it to onJsonResult.
 */
package cn.sylatec.medicinehelper.common.network.api;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.network.ApiUrls.ServerType;
import cn.sylatec.medicinehelper.common.network.client.HttpClientFactory;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHttpClient {
    private OkHttpClient client;

    private JsonHttpClient() {
        this.client = HttpClientFactory.createClient(CommonApplication.appContext, ServerType.TYPE_NEW_DRUGS);
    }

    public static JsonHttpClient getInstance() {
        return JsonHttpClient.JsonHttpClientHolder.instance;
    }

    // Sends a request described by a JSON object with "method", "url" and optional "params".
    public void send(String json, Callback callback) {
        String method = "";
        String url = "";
        Map params = null;

        // If the JSON cannot be parsed or lacks "method" or "url", nothing is sent and the
        // callback's onFailure is called with a null call.
        try {
            JSONObject jsonObject = new JSONObject(json);
            method = jsonObject.getString("method");
            url = jsonObject.getString("url");
            if (jsonObject.has("params")) {
                JSONObject paramsObject = jsonObject.getJSONObject("params");
                params = (Map) (new Gson()).fromJson(paramsObject.toString(),
                        new TypeToken<Map<String, String>>() {
                        }.getType());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFailure(null, new IOException(e));
            return;
        }

        Call call = null;
        Request request;
        // Methods compare case-insensitively; any method other than get or post leaves call null,
        // so nothing is sent and the callback is never invoked.
        if (method.equalsIgnoreCase("get")) {
            request = (new Request.Builder()).get().url(appendQuery(url, params)).build();
            call = this.client.newCall(request);
        } else if (method.equalsIgnoreCase("post")) {
            // POST sends params as form fields, each value passed through String.valueOf; with no
            // params the form body is empty.
            FormBody.Builder formBuilder = new FormBody.Builder();
            if (params != null) {
                Iterator keyIterator = params.keySet().iterator();

                while (keyIterator.hasNext()) {
                    Object key = keyIterator.next();
                    formBuilder.add(key.toString(), String.valueOf(params.get(key)));
                }
            }
            request = (new Request.Builder()).url(url).post(formBuilder.build()).build();
            call = this.client.newCall(request);
        }

        if (call != null) {
            // enqueue returns at once, and OkHttp invokes the callback on its own worker thread,
            // not the caller's.
            call.enqueue(callback);
        }
    }

    /**
     * Only values are URL-encoded as UTF-8, keys go in as is, and null or empty params return the
     * url unchanged. For example, base with {q: "a b"} gives base?q=a+b.
     */
    public static String appendQuery(String url, Map<String, String> params) {
        if (params != null && params.size() != 0) {
            // The two iterators pair keys with values only because keySet and values of one map
            // walk it in the same order.
            Iterator itrKey = params.keySet().iterator();
            Iterator<String> itrValue = params.values().iterator();
            StringBuilder query = new StringBuilder();
            query.append("?");

            for (int i = 0; i < params.size(); ++i) {
                String value = null;
                try {
                    value = URLEncoder.encode(itrValue.next(), "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                query.append((String) itrKey.next() + "=" + value);
                // The & goes between entries, never after the last one, so two entries give
                // ?a=1&b=2.
                if (i != params.size() - 1) {
                    query.append("&");
                }
            }

            url = url + query.toString();
        }

        return url;
    }

    public static class JsonCallback
            implements Callback {
        @Override
        public void onResponse(Call call, Response response)
                throws IOException {
            // With a null body onJsonResult is not called at all. A body such as {"a":1} becomes
            // {"code":200,"data":{"a":1}}.
            if (response.body() != null) {
                JSONObject jobjReturn = new JSONObject();
                try {
                    // Set first so that a parse failure leaves 404 in place; 200 replaces it only
                    // after the body parses.
                    jobjReturn.put("code", 404);
                    // string() consumes the body, so it can be read only once. If the body is not
                    // a JSON object, "data" is left out and the result is delivered with code 404.
                    JSONObject data = new JSONObject(response.body().string());
                    jobjReturn.put("code", 200);
                    jobjReturn.put("data", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                this.onJsonResult(call, jobjReturn.toString());
            }
        }

        /**
         * Does nothing by default, including when send itself calls it with a null Call because
         * the request JSON could not be read.
         */
        @Override
        public void onFailure(Call call, IOException e) {
        }

        /**
         * Empty hook for subclasses to override; it runs on the thread that delivered the
         * response.
         */
        public void onJsonResult(Call call, String result) {
        }
    }

    private static class JsonHttpClientHolder {
        private static final JsonHttpClient instance = new JsonHttpClient();
    }
}
