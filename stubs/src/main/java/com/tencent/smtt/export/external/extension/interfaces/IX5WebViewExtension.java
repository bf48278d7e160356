// Stand-in for Tencent X5 com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension:
// the extension exists only with the X5 core, which is never loaded here (WebView returns null).
package com.tencent.smtt.export.external.extension.interfaces;

public interface IX5WebViewExtension {
    void setScrollBarFadingEnabled(boolean enabled);
}
