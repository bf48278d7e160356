/*
 * Hosts an X5 WebView page inside an activity and answers requests from the page's scripts through
 * a bridge handler. onCreate builds the WebView, configures its settings and clients, links the
 * bridge, and loads the URL passed as the "url" intent extra. When the page asks for an image
 * upload (imgSelectUpload), the options are stored in uploadParams and the gallery opens with
 * request code 1. onActivityResult then optionally compresses the picked files, runs UploadTask,
 * and sends the result JSON back to the page under the stored callback code. uploadParams and
 * progressDialog are the state shared across these steps.
 */
package cn.sylatec.library.jsbridge.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import cn.sylatec.library.util.AppInfo;
import cn.sylatec.library.jsbridge.JsBridgeConfig;
import cn.sylatec.library.jsbridge.JsMethod;
import cn.sylatec.library.jsbridge.JsWebChromeClient;
import cn.sylatec.library.jsbridge.ResourceIds;
import cn.sylatec.library.jsbridge.X5JsBridge;
import cn.sylatec.library.jsbridge.X5JsCallbackHelper;
import cn.sylatec.library.jsbridge.model.UploadImageBean;
import cn.sylatec.library.jsbridge.model.UploadImageResponse;
import cn.sylatec.library.jsbridge.upload.UploadTask;
import cn.sylatec.library.jsbridge.util.AppUtil;
import cn.sylatec.library.jsbridge.util.BitmapUtils;
import cn.sylatec.library.jsbridge.util.CacheDirs;
import cn.sylatec.library.jsbridge.util.DebugLogger;
import cn.sylatec.library.jsbridge.util.DownloadUrls;
import cn.sylatec.library.jsbridge.util.LoadingDialogs;
import cn.sylatec.library.log.util.NetworkUtil;
import cn.sylatec.library.jsbridge.util.WebViewHelper;
import cn.sylatec.library.picture.activity.DXYGalleryActivity;
import cn.sylatec.sso.v2.activity.SSOBaseActivity;
import cn.sylatec.sso.v2.util.DeviceInfo;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.google.gson.Gson;
import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DXYWebViewActivity extends SSOBaseActivity {

    private String url;

    private WebView webView;

    private FrameLayout webContainer;

    private ProgressBar progressBar;
    /**
     * Set when the upload starts in onActivityResult and dismissed by either upload callback.
     */
    private ProgressDialog progressDialog;

    /**
     * Holds the options of the latest imgSelectUpload request until the gallery returns; a new
     * request overwrites the previous one, so only one pending selection is tracked at a time.
     */
    private UploadImageBean uploadParams = new UploadImageBean();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIds.LayoutIds.activity_dxy_webview);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
        }
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        WebViewHelper.setup(this);

        webContainer = (FrameLayout) findViewById(ResourceIds.ViewIds.web_container);
        // The WebView is created in code and added to web_container so onDestroy can detach it
        // from the layout before destroying it.
        webView = new WebView(this);
        webContainer.addView(webView);
        // keep scrollbars visible instead of fading them out
        webView.setScrollbarFadingEnabled(false);
        // The X5 extension may be null, so the fade setting is applied to it only when it is
        // present.
        IX5WebViewExtension x5WebViewExtension = webView.getX5WebViewExtension();
        if (x5WebViewExtension != null) {
            x5WebViewExtension.setScrollBarFadingEnabled(false);
        }
        progressBar = (ProgressBar) findViewById(ResourceIds.ViewIds.progressBar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of page content is turned on only for debuggable builds; the API
            // exists from KitKat on.
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        final WebSettings webSettings = webView.getSettings();
        // Before KitKat, images start off disabled and are enabled in onPageFinished, so the first
        // page's images load after the page itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLoadsImagesAutomatically(true);
        } else {
            webSettings.setLoadsImagesAutomatically(false);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // The app's own user-agent suffix is appended to the engine's default string rather than
        // replacing it.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + AppInfo.getUserAgent(this));
        DebugLogger.debug(webSettings.getUserAgentString());

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // certificate errors are only ignored in the dev environment
                if (DeviceInfo.isDevMode(DXYWebViewActivity.this)) {
                    sslErrorHandler.proceed();
                } else {
                    super.onReceivedSslError(webView, sslErrorHandler, sslError);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // let the Alipay SDK handle H5 payment URLs first
                PayTask alipay = new PayTask(DXYWebViewActivity.this);
                // payInterceptorWithUrl reports whether the URL was taken over as a payment; its
                // callback later loads the payment's return URL, if one is given.
                boolean intercepted = alipay.payInterceptorWithUrl(url, true, new H5PayCallback() {
                    @Override
                    public void onPayResult(final H5PayResultModel result) {
                        final String callbackUrl = result.getReturnUrl();
                        if (!TextUtils.isEmpty(callbackUrl)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted to the UI thread since WebView methods must be called
                                    // there.
                                    view.loadUrl(callbackUrl);
                                }
                            });
                        }
                    }
                });
                // Other URLs are loaded into this same WebView; returning true in both cases stops
                // the engine from handling the URL itself.
                if (!intercepted) {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Turns image loading on after the first finished page when it started off
                // (pre-KitKat); after that the check does nothing.
                if (!webSettings.getLoadsImagesAutomatically()) {
                    webSettings.setLoadsImagesAutomatically(true);
                }
                progressBar.setVisibility(View.GONE);
            }
        });

        // The chrome client drives progressBar from load progress, and JsBridgeHandler serves the
        // page's bridge calls.
        JsBridgeConfig.setupX5WebView(
                webView,
                new JsWebChromeClient() {

                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        super.onProgressChanged(view, newProgress);

                        progressBar.setProgress(newProgress);
                    }
                },
                new JsBridgeHandler(webView)
        );

        JsBridgeConfig.loadUrl(this, webView, url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one imgSelectUpload uses when starting the gallery; "all_path"
        // must hold at least one path, otherwise nothing is uploaded and no callback reaches the
        // page.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null && data.getStringArrayExtra("all_path") != null && data.getStringArrayExtra("all_path").length > 0) {

                progressDialog = LoadingDialogs.showLoading(DXYWebViewActivity.this);
                String[] paths;
                // With width or height at 0 (absent from the request), the picked files are
                // uploaded as they are; otherwise they are scaled into the cache dir with quality
                // mapped to a percentage, e.g. quality 0.5 becomes 50 and the default 1 becomes
                // 100.
                if (uploadParams.width == 0 || uploadParams.height == 0)
                    paths = data.getStringArrayExtra("all_path");
                else
                    paths = BitmapUtils.compressImages(data.getStringArrayExtra("all_path"),
                            CacheDirs.getCacheDir(this),
                            uploadParams.width,
                            uploadParams.height,
                            (int)(uploadParams.quality * 100));
                new UploadTask(Arrays.asList(paths), new UploadTask.UploadCallback() {
                    @Override
                    public void onSuccess(List<UploadImageResponse> result) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Compressed copies in the cache dir are removed whether the upload
                        // succeeded or failed.
                        BitmapUtils.deleteDirectory(CacheDirs.getCacheDir(DXYWebViewActivity.this));
                        JSONObject json = buildResultJson(DXYWebViewActivity.this, result);
                        // Answers the page's pending imgSelectUpload call with code 200 and the
                        // image list.
                        X5JsCallbackHelper.callbackWithJson(webView, json, uploadParams.callbackCode);
                    }

                    @Override
                    public void onError(String msg) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        BitmapUtils.deleteDirectory(CacheDirs.getCacheDir(DXYWebViewActivity.this));
                        try {
                            JSONObject json = new JSONObject();
                            // Code 402 tells the page the upload failed; UploadTask also routes
                            // here when every file failed and the list came back empty.
                            json.put("code", 402);
                            X5JsCallbackHelper.callbackWithJson(webView, json, uploadParams.callbackCode);
                        } catch (JSONException e) {
                        }
                    }
                }, this).execute();

            }
        }
    }

    /**
     * Builds {"code":200,"images":[{"url","id"},...]} with one entry per response in upload order,
     * the url derived from the response id by DownloadUrls; a JSON error is swallowed and the
     * object built so far is returned.
     */
    private JSONObject buildResultJson(Context ctx, List<UploadImageResponse> result) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", 200);
            JSONArray array = new JSONArray();
            for (UploadImageResponse response : result) {
                String url = DownloadUrls.getDownloadUrl(ctx, response.id);
                JSONObject data = new JSONObject();
                data.put("url", url);
                data.put("id", response.id);
                array.put(data);
            }
            json.put("images", array);
        } catch (Exception e) {
        }
        return json;
    }

    @Override
    protected void onDestroy() {
        // The view is detached from the container before being destroyed, and the helper is
        // released after it.
        webContainer.removeAllViews();
        webView.destroy();
        WebViewHelper.release(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes the activity; the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page's history and only leaves the activity when there is none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Bridge methods receive the page's parameters as strings plus a callbackCode, and reply by
     * passing a JSON string and that code to X5JsCallbackHelper.
     */
    private class JsBridgeHandler extends X5JsBridge {

        public JsBridgeHandler(WebView view) {
            super(view);
        }

        @JsMethod
        public void getInstallState(HashMap<String, String> params, int callbackCode) {
            String packageName = params.get("appName");
            // An empty or invalid appName is answered with code 301 and installed false; only a
            // valid name is checked and gets 200.
            int code = 301;
            boolean installed = false;
            if (!TextUtils.isEmpty(packageName) && AppUtil.isValidName(packageName)) {
                code = 200;
                installed = AppUtil.isInstalled(context, packageName);
            }
            Map<String, Object> map = new HashMap<>();
            map.put("installed", installed);
            map.put("code", code);
            String json = new Gson().toJson(map);
            X5JsCallbackHelper.callback(webView, json, callbackCode);
        }

        @JsMethod
        public void getNetworkEnv(HashMap<String, String> params, int callbackCode) {
            Map<String, Object> map = new HashMap<>();
            map.put("code", 200);
            // Always answers code 200 with the network type reported by NetworkUtil.
            map.put("network", NetworkUtil.getNetworkType(context));
            String json = new Gson().toJson(map);
            X5JsCallbackHelper.callback(webView, json, callbackCode);
        }

        @JsMethod
        public void closeView(HashMap<String, String> params, int callbackCode) {
            ((Activity)context).finish();
        }

        @JsMethod
        public void imgSelectUpload(HashMap<String, String> params, int callbackCode) {
            // maxNumber and type are required: a missing or non-numeric value makes
            // Integer.valueOf throw.
            uploadParams.maxNum = Integer.valueOf(params.get("maxNumber"));
            uploadParams.type = Integer.valueOf(params.get("type"));
            uploadParams.maxNum = Integer.valueOf(params.get("maxNumber"));
            // quality defaults to 1, and width and height to 0, which onActivityResult treats as
            // no compression.
            uploadParams.quality = params.get("quality") == null ? 1 : Double.valueOf(params.get("quality"));
            uploadParams.width = params.get("width") == null ? 0 : Integer.valueOf(params.get("width"));
            uploadParams.height = params.get("height") == null ? 0 : Integer.valueOf(params.get("height"));
            uploadParams.callbackCode = callbackCode;
            // The gallery opens only for a logged-in user, and its result returns to
            // onActivityResult; otherwise the page gets no callback.
            if (DeviceInfo.isLoggedIn(context)) {
                DXYGalleryActivity.start(DXYWebViewActivity.this, 1, uploadParams.maxNum);
            }
        }
    }
}
