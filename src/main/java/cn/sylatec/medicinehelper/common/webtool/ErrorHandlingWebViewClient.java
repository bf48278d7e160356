/*
 * A WebViewClient that turns main-frame timeouts, host lookup failures and connection failures
 * into a call to the overridable onNetworkError hook, ignoring all other error codes and failures
 * of subresources.
 */
package cn.sylatec.medicinehelper.common.webtool;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ErrorHandlingWebViewClient extends WebViewClient {

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(
        WebView view,
        WebResourceRequest request,
        WebResourceError error
    ) {
        super.onReceivedError(view, request, error);
        // The version check guards the WebResourceRequest and WebResourceError calls; the
        // isForMainFrame test keeps a failed image or script from counting as a page failure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame()) {
            int error_code = error.getErrorCode();
            switch (error_code) {
                case ERROR_TIMEOUT:
                case ERROR_HOST_LOOKUP:
                case ERROR_CONNECT:
                    onNetworkError();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Empty here; subclasses override it to react to the failure.
     */
    protected void onNetworkError() {
    }
}
