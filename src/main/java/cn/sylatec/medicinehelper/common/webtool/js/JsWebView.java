/*
 * A WebView that enables JavaScript, appends the agent suffix from RequestUtils to the user agent,
 * and wires in the bridge: addJsBridge exposes a JsBridge as AndroidJSBridger, the name the
 * injected script calls, and setJsChromeClient installs the client that injects that script.
 */
package cn.sylatec.medicinehelper.common.webtool.js;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.sylatec.medicinehelper.common.util.RequestUtils;

public class JsWebView extends WebView {

    public JsWebView(Context context) {
        super(context);
    }

    public JsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JsWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initWebSettings() {
        WebSettings webSettings = getSettings();
        // 设置webview支持javascript脚本
        webSettings.setJavaScriptEnabled(true);
        StringBuffer sbu = new StringBuffer();
        sbu.append(getSettings().getUserAgentString()).append(RequestUtils.getUserAgent());

        getSettings().setUserAgentString(sbu.toString());
    }

    /**
     * A later bridge replaces an earlier one under the same name; WebView exposes the interface to
     * pages loaded after the call.
     */
    public void addJsBridge(JsBridge bridge) {
        addJavascriptInterface(bridge, "AndroidJSBridger");
    }

    public void setJsChromeClient(JsBridgeChromeClient jsChromeClient) {
        setWebChromeClient(jsChromeClient);
    }

}
