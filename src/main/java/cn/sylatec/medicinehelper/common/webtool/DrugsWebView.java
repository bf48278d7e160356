/*
 * A WebView with one setup method that enables JavaScript and DOM storage, lays pages out in a
 * wide viewport zoomed to overview, loads images automatically, bypasses the cache, and appends
 * the agent suffix from RequestUtils to the default user agent.
 */
package cn.sylatec.medicinehelper.common.webtool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.sylatec.medicinehelper.common.util.RequestUtils;

public class DrugsWebView extends WebView {

    public DrugsWebView(Context context) {
        super(context);
    }

    public DrugsWebView(
        Context context,
        AttributeSet attrs
    ) {
        super(context, attrs);
    }

    public DrugsWebView(
        Context context,
        AttributeSet attrs,
        int defStyleAttr
    ) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Call before loading content so the settings take effect; each call appends the agent suffix
     * again, so calling twice repeats it.
     */
    @SuppressLint("SetJavaScriptEnabled") public void initWebSettings() {
        WebSettings webSettings = getSettings();
        // 设置webview支持javascript脚本
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUserAgentString(webSettings.getUserAgentString() + RequestUtils.getUserAgent());
        setVerticalScrollBarEnabled(true);
    }
}
