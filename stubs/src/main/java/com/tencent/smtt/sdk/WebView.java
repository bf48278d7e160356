// Stand-in for Tencent X5 com.tencent.smtt.sdk.WebView over android.webkit.WebView: like X5's view it is
// a FrameLayout holding the web view that does the work, here the system one.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;

public class WebView extends FrameLayout {

    private final android.webkit.WebView systemWebView;

    public WebView(Context context) {
        super(context);
        systemWebView = new android.webkit.WebView(context);
        addView(systemWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        android.webkit.WebView.setWebContentsDebuggingEnabled(enabled);
    }

    /** The system web view under this one. */
    public android.webkit.WebView getView() {
        return systemWebView;
    }

    public WebSettings getSettings() {
        return new WebSettings(systemWebView.getSettings());
    }

    /** Only the X5 core has the extension; with the system WebView there is none. */
    public IX5WebViewExtension getX5WebViewExtension() {
        return null;
    }

    @Override
    public void setScrollbarFadingEnabled(boolean fadeScrollbars) {
        super.setScrollbarFadingEnabled(fadeScrollbars);
        systemWebView.setScrollbarFadingEnabled(fadeScrollbars);
    }

    public void setWebViewClient(final WebViewClient client) {
        // Only four page events reach the client: shouldOverrideUrlLoading, onPageStarted,
        // onPageFinished and onReceivedSslError. X5's client has more, such as onReceivedError,
        // and here those other system callbacks keep the android.webkit defaults.
        systemWebView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                return client.shouldOverrideUrlLoading(WebView.this, url);
            }

            @Override
            public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                client.onPageStarted(WebView.this, url, favicon);
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                client.onPageFinished(WebView.this, url);
            }

            @Override
            public void onReceivedSslError(android.webkit.WebView view, final android.webkit.SslErrorHandler handler,
                                           final android.net.http.SslError error) {
                client.onReceivedSslError(WebView.this,
                        new com.tencent.smtt.export.external.interfaces.SslErrorHandler() {
                            @Override
                            public void proceed() {
                                handler.proceed();
                            }

                            @Override
                            public void cancel() {
                                handler.cancel();
                            }
                        },
                        new com.tencent.smtt.export.external.interfaces.SslError() {
                            @Override
                            public int getPrimaryError() {
                                return error.getPrimaryError();
                            }
                        });
            }
        });
    }

    public void setWebChromeClient(final WebChromeClient client) {
        // Only progress is forwarded. Page titles, JavaScript dialogs and the other chrome
        // callbacks that X5's WebChromeClient offers keep the system defaults here.
        systemWebView.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            public void onProgressChanged(android.webkit.WebView view, int newProgress) {
                client.onProgressChanged(WebView.this, newProgress);
            }
        });
    }

    public void addJavascriptInterface(Object object, String name) {
        systemWebView.addJavascriptInterface(object, name);
    }

    public void loadUrl(String url) {
        systemWebView.loadUrl(url);
    }

    public boolean canGoBack() {
        return systemWebView.canGoBack();
    }

    public void goBack() {
        systemWebView.goBack();
    }

    public void destroy() {
        removeView(systemWebView);
        systemWebView.destroy();
    }
}
