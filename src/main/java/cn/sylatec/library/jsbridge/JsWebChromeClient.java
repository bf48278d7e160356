package cn.sylatec.library.jsbridge;

import com.tencent.smtt.sdk.WebChromeClient;

/**
 * The chrome client of a bridged X5 WebView; like JsBridgeHandler, its name makes window.Android_&lt;name&gt;.
 */
public class JsWebChromeClient extends WebChromeClient {

    public String getName() {
        return JsBridgeHandler.DEFAULT_NAME;
    }
}
