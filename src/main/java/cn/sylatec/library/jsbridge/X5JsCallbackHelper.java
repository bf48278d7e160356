/*
 * Delivers a handler's result to the page in an X5 WebView by running DXYJSBridge.callback with
 * the JSON text and the callback code.
 */
package cn.sylatec.library.jsbridge;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

import cn.sylatec.library.jsbridge.util.DebugLogger;

public class X5JsCallbackHelper {

    public static void callbackWithJson(final WebView webView, JSONObject json, int callbackCode) {
        callback(webView, json.toString(), callbackCode);
    }

    public static void callback(final WebView webView, String json, final int callbackCode) {
        // Only non-negative codes are answered, and a negative code just logs that no callback is
        // wanted.
        if (callbackCode >= 0) {
            // Posting puts loadUrl on the view's thread rather than the bridge thread that calls
            // handlers.
            webView.post(new Runnable() {
                @Override
                public void run() {

                    String javascript = "javascript:DXYJSBridge.callback(" + json + "," + callbackCode + ")";

                    DebugLogger.debug("webview callbackCode: " + callbackCode
                            + " json: " + json);
                    webView.loadUrl(javascript);
                }
            });
        } else {
            DebugLogger.debug("this method no callback");
        }
    }
}
