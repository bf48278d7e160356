/*
 * Carries one call from page JavaScript and sends the answer back. The constructor stores the
 * WebView, bridge name, queue slot and raw params, then parses method, url and a string map out of
 * the params JSON. A handler builds a payload with buildResponse and passes it to respond, which
 * posts a javascript: call of the bridge's callback with the payload and the slot to the UI
 * thread.
 */
package cn.sylatec.medicinehelper.common.webtool.js;

import android.text.TextUtils;
import android.webkit.WebView;

import cn.sylatec.medicinehelper.common.util.JsonUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONObject;

/**
 * describe: 跟js交互的 回调实现类
 */
public class JsCallback {
    /**
     * Position of the page's stored callback in the injected object's queue; respond sends it back
     * so the matching function runs.
     */
    private int index;
    private WebView webView;
    private String injectedName;

    private String method;

    private String methodType;
    private String url;
    private String strParams;
    private Map<String, String> params;


    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    /**
     *
     * @return 完整没有解析的 js interface 参数
     */
    public String getStrParams() {
        return strParams;
    }

    JsCallback(
            WebView webView,
            String injectedName,
            int index,
            String strParams,
            String method
    ) {
        this.webView = webView;
        this.injectedName = injectedName;
        this.index = index;
        this.method = method;
        this.strParams = strParams;
        parseParams(strParams);


    }

    @SuppressWarnings("unchecked")
    private void parseParams(String strParams) {
        try {
            JSONObject paramsJson = new JSONObject(strParams);
            methodType = JsonUtils.getString(paramsJson, "method");
            url = JsonUtils.getString(paramsJson, "url");

            Type mapType = new TypeToken<Map<String, String>>() {
            }
                    .getType();
            Gson gson = new Gson();
            params = gson.fromJson(JsonUtils.getString(paramsJson,"params"), mapType);
        } catch (Exception e) {
        }
    }

    public void respond(final JSONObject json) {
        // Posting moves loadUrl onto the UI thread, since invoke arrives on WebView's bridge
        // thread.
        webView.post(new Runnable() {

            @Override
            public void run() {
                // For example, index 2 with the bridge name DXYJSBridge and {"code":200} produces
                // javascript:DXYJSBridge.callback({"code":200}, 2).
                JsCallback.this.webView.loadUrl(
                        String.format("javascript:%s.callback(%s, %d)", injectedName,
                                json, index));
            }
        });
    }

    /**
     * The string goes into the script unquoted, so it must already be a JavaScript expression such
     * as JSON text.
     */
    public void respond(final String json) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                JsCallback.this.webView.loadUrl(
                    String.format("javascript:%s.callback(%s, %d)", injectedName,
                            json, index));
            }
        });
    }

    /**
     * A null object yields code 404 with empty data; any other object yields code 200 wrapping it.
     */
    public JSONObject buildResponse(JSONObject data) {
        JSONObject result = new JSONObject();
        try {
            if (data == null) {
                result.put("code", 404);
                result.put("data", "");
            } else {
                result.put("code", 200);
                result.put("data", data);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Null or empty strings give 404; other strings are stored as a string value, so the page sees
     * data as text rather than a parsed object.
     */
    public JSONObject buildResponse(String data) {
        JSONObject result = new JSONObject();
        try {
            if (TextUtils.isEmpty(data)) {
                result.put("code", 404);
                result.put("data", "");
            } else {
                result.put("code", 200);
                result.put("data", data);
            }
        } catch (Exception e) {
        }
        return result;
    }

    @Override public String toString() {
        return "JsCallback{" +
                "mIndex=" + index +
                ", mWebView=" + webView +
                ", mInjectedName='" + injectedName + '\'' +
                ", method='" + method + '\'' +
                ", methodType='" + methodType + '\'' +
                ", url='" + url + '\'' +
                ", strParams='" + strParams + '\'' +
                ", params=" + params +
                '}';
    }
}
