/*
 * Sends a result back to the page in a system WebView by running DXYJSBridge.callback with the
 * JSON and the callback code.
 */
package cn.sylatec.library.jsbridge;

import android.webkit.WebView;

import org.json.JSONObject;

import cn.sylatec.library.jsbridge.util.DebugLogger;

public class JsCallbackHelper {

    public static void callbackWithJson(final WebView view, JSONObject json, int callbackCode) {
        callback(view, json.toString(), callbackCode);
    }

    public static void callback(final WebView view, String json, final int callbackCode) {
        // A negative code means the page wants no reply, so only a log line is written.
        if (callbackCode >= 0) {
            // Posting moves loadUrl onto the view's thread, because invoke and its handlers run on
            // the WebView's JavaScript bridge thread.
            view.post(new Runnable() {
                @Override
                public void run() {

                    String javascript = "javascript:DXYJSBridge.callback(" + json + "," + callbackCode + ")";

                    DebugLogger.debug("webview callbackCode: " + callbackCode
                            + " json: " + json);
                    view.loadUrl(javascript);
                }
            });
        } else {
            DebugLogger.debug( "this method no callback");
        }
    }
}
