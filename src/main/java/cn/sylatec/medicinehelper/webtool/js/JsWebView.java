/*
 * A WebView that stays unconfigured until initWebSettings is called, which turns on JavaScript and
 * appends the app name, app version, OS release and client id to the user agent. setJsBridge
 * exposes a Java object to page scripts as AndroidJSBridger, and setJsChromeClient installs the
 * chrome client. The constructors only delegate, so callers must invoke these methods themselves
 * after construction.
 */
package cn.sylatec.medicinehelper.webtool.js;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

import cn.sylatec.medicinehelper.MyApplication;

public class JsWebView extends WebView {

    /**
     * Built once when the class loads, so it captures MyApplication.versionName and clientId as
     * they are at that moment. The leading space separates it from the default agent.
     */
    private static final String userAgentSuffix = " dxyapp_name/drugs"
            + " dxyapp_version/" + MyApplication.versionName
            + " dxyapp_system_version/" + android.os.Build.VERSION.RELEASE
            + " dxyapp_client_id/" + MyApplication.clientId;

    public JsWebView(Context context) {
        super(context);
    }

    public JsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JsWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initWebSettings() {

        //设置支持javaScript脚本
        this.getSettings().setJavaScriptEnabled(true);
        // Appends to the current agent instead of replacing it, so calling this twice appends the
        // suffix twice.
        this.getSettings().setUserAgentString(new StringBuffer().append(this.getSettings().getUserAgentString()).append(userAgentSuffix).toString());

    }

    /**
     * 设置JSBridge JS调用Android
     */
    public void setJsBridge(JsBridge bridge) {
        // From API 17 on, page scripts can only call bridge methods annotated with
        // @JavascriptInterface.
        this.addJavascriptInterface(bridge, "AndroidJSBridger");
    }

    /**
     * 设置JSChromeClient
     */
    public void setJsChromeClient(JsChromeClient client) {
        this.setWebChromeClient(client);
    }

}
