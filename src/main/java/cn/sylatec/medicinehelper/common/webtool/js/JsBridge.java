/*
 * Receives calls from page JavaScript through invoke, wraps each in a JsCallback that remembers
 * the WebView, bridge name and queue slot, and passes it to the subclass's handleCall.
 */
package cn.sylatec.medicinehelper.common.webtool.js;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public abstract class JsBridge {
    private WebView webView;
    private String bridgeName;

    public JsBridge(WebView webView) {
        this(webView, "DXYJSBridge");
    }

    public JsBridge(WebView webView,String bridgeName){
        this.webView = webView;
        this.bridgeName = bridgeName;
    }

    /**
     * index is the slot of the page's stored callback; JsCallback.respond echoes it back.
     */
    @JavascriptInterface
    public void invoke(String method, String strParams, int index) {
        handleCall(new JsCallback(this.webView, bridgeName, index, strParams,method));
    }

    public abstract void handleCall(JsCallback callback);
}
