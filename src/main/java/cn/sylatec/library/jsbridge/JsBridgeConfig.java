/*
 * Static setup helpers shared by system WebView and X5 WebView screens. init stores the debug
 * flag, passes the app version to HybridResourceUpdater and starts the X5 environment. After that,
 * loadUrl resolves bare paths through HybridResourceUpdater, and the setup methods enable
 * JavaScript and register a bridge object on a view.
 */
package cn.sylatec.library.jsbridge;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import com.tencent.smtt.sdk.QbSdk;

import cn.sylatec.library.hybrid.HybridResourceUpdater;
import cn.sylatec.library.jsbridge.util.DebugLogger;

public class JsBridgeConfig {

    /**
     * Read by both bridges' invoke methods to decide whether an exception thrown by a handler also
     * prints its stack trace.
     */
    public static boolean debug = false;

    public static void init(Application application, boolean isDebug, int appVersion) {
        debug = isDebug;
        HybridResourceUpdater.getInstance().updateAppVersion(application, appVersion);
        // Both callbacks below only log how X5 start-up went, and nothing else here waits on them.
        QbSdk.initX5Environment(application,  new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean isX5Core) {
                // x5內核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败
                DebugLogger.debug(" onViewInitFinished is " + isX5Core);
            }

            @Override
            public void onCoreInitFinished() {
                DebugLogger.debug(" onCoreInitFinished is ");
            }
        } );
    }

    public static void loadUrl(Context context, WebView webView, String url) {
        // A null or empty URL is ignored, so nothing is loaded or logged.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
            url = HybridResourceUpdater.getInstance().getResourceUrl(context, url);
        }

        DebugLogger.debug("load url:" + url);
        webView.loadUrl(url);
    }

    public static void loadUrl(Context context, com.tencent.smtt.sdk.WebView webView, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Same rule as the system WebView overload above, applied to the X5 view type.
        if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
            url = HybridResourceUpdater.getInstance().getResourceUrl(context, url);
        }

        DebugLogger.debug("load url:" + url);
        webView.loadUrl(url);
    }

    public static void setupWebView(WebView webView, JsBridgeHandler handler, WebViewJsBridge sBridge) {
        webView.getSettings()
                .setJavaScriptEnabled(true);
        webView.setWebChromeClient(handler);
        // Page JavaScript reaches the bridge under "Android_" plus the handler name, so a handler
        // named "pay" is exposed as Android_pay.
        webView.addJavascriptInterface(sBridge, "Android_" + handler.getName());
    }

    public static void setupX5WebView(com.tencent.smtt.sdk.WebView webView, JsWebChromeClient handler, X5JsBridge sBridge) {
        webView.getSettings()
                .setJavaScriptEnabled(true);
        webView.setWebChromeClient(handler);
        webView.addJavascriptInterface(sBridge, "Android_" + handler.getName());
    }

    public static void initHybrid(Context context) {
        // Unlike init, this only asks HybridResourceUpdater to check for new resources, using the
        // given context.
        HybridResourceUpdater.getInstance().checkUpdate(context);
    }
}
