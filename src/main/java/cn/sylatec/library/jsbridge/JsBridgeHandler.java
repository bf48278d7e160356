package cn.sylatec.library.jsbridge;

import android.webkit.WebChromeClient;

/**
 * The chrome client of a bridged WebView. Its name makes the page-side object: JsBridgeConfig
 * exposes the bridge as window.Android_&lt;name&gt;.
 */
public class JsBridgeHandler extends WebChromeClient {

    /** The name every bundled page calls: window.Android_DXYJSBridge.invoke(method, json, callbackCode). */
    public static final String DEFAULT_NAME = "DXYJSBridge";

    public String getName() {
        return DEFAULT_NAME;
    }
}
