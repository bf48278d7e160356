/*
 * Hosts a JavaScript-enabled JsWebView that loads the URL from the launching Intent. A toolbar is
 * titled from the Intent, and a progress bar follows page load progress. onCreate reads the extras
 * before it builds the toolbar and the web view, so url and title are set before they are used.
 * WebClient routes every navigation: special schemes go to other apps, physician-auth links go to
 * PhysicianAuthActivity, and a share link starts a WeChat invite whose result comes back as a
 * toast through shareListener and ShareHandler.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.sylatec.library.share.Platform;
import cn.sylatec.library.share.api.DxyShareListener;
import cn.sylatec.library.share.api.IShare;
import cn.sylatec.library.share.api.ShareParams;
import cn.sylatec.library.share.api.wx.WechatShare;
import cn.sylatec.library.share.entity.Error;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.social.wechat.WeChatHelper;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.util.IntentUtil;
import cn.sylatec.medicinehelper.webtool.js.JsInvocation;
import cn.sylatec.medicinehelper.webtool.js.JsInvokeHandler;
import cn.sylatec.medicinehelper.webtool.js.JsWebView;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.io.File;
import java.lang.ref.WeakReference;

public class WebActivity extends BaseActivity2 {
    private JsWebView webView;
    private ProgressBar progressBar;

    private String url;
    private String title;  //web view title
    /**
     * Fixed to "about_us" in onCreate and used only as the analytics page name in onResume and
     * onStop.
     */
    private String pageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        context = this;
        pageName = "about_us";

        // Runs before initToolbar because the toolbar title comes from the "title" extra read
        // here.
        handleIntent();
        initToolbar();
        webView = (JsWebView) findViewById(R.id.web_view);
        progressBar = (ProgressBar) findViewById(R.id.web_load_progress);
        progressBar.setMax(100);
        initWebView();
        initListeners();
    }

    private void handleIntent() {
        if (getIntent() == null) return;

        Intent intent = getIntent();

        url = intent.getStringExtra("url");

        title = intent.getStringExtra("title");

        // The "chg_stt_clr" flag defaults to false, so the status colour changes only when the
        // caller sets it.
        boolean change_title = intent.getBooleanExtra("chg_stt_clr", false);
        if (change_title) {
            changeStatusColor();
        }

        //修改医师认证webview
        if (isPhysicianAuthUrl(url)) {
            // A physician-auth URL is handed to PhysicianAuthActivity with the status-colour flag
            // forced on, and this activity finishes so it is not left on the back stack.
            Intent physicianAuthIntent = new Intent(context, PhysicianAuthActivity.class);
            physicianAuthIntent.putExtra("chg_stt_clr", true);
            physicianAuthIntent.putExtra("url", url);
            startActivity(physicianAuthIntent);
            finish();
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper helper = new ToolbarHelper(this, 10) {
            @Override
            protected void onBackClicked() {
                finish();
            }
        };
        // A missing or empty title falls back to the app name, and the resolved value is written
        // back into the field.
        title = TextUtils.isEmpty(title) ? getString(R.string.app_name) : title;
        helper.setTitle(0, title);
        helper.setUnderLineVisibility(0);
        super.setupToolbar(toolbar, helper);
    }


    private void initWebView() {

        webView.initWebSettings();
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);   // 启用DOM存储
        String appCachePath = getCacheDir().getAbsolutePath() + File.separator + "drugs_wv_cache";
        webSettings.setAppCacheEnabled(true); // 启用应用缓存
        webSettings.setAppCachePath(appCachePath);// 设置缓存路径
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);  // 设置缓存模式为默认
        webView.setWebViewClient(new WebClient());
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setJsBridge(new JsBridge(webView));
        webView.loadUrl(url);
    }

    private void initListeners() {
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed whenever the page has history. Both DOWN and UP return true,
                // but goBack runs only on UP, so one press steps back once. With no history the
                // event is not consumed and the activity handles back itself.
                boolean toggle = false;
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        webView.goBack();
                    }
                    toggle = true;
                }
                return toggle;
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

                // Only PDF and APK downloads are acted on: the URL goes to an ACTION_VIEW Intent
                // for another app and this activity finishes. Any other MIME type gets no handling
                // here.
                if ("application/pdf".equals(mimeType) || "application/vnd.android.package-archive".equals(mimeType)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    finish();
                }

            }
        });
    }

    private class JsBridge extends JsInvokeHandler {
        public JsBridge(WebView webView) {
            super(webView);
        }

        @Override
        public void invoke(JsInvocation invocation) {

        }
    }


    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress);
            // The bar shows for any value below 100 and hides at 100, so a new navigation makes it
            // reappear.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    private class WebClient extends WebViewClient {

        /**
         * Always returns true, so the WebView never follows a link on its own; ordinary links are
         * reloaded explicitly by view.loadUrl in the last branch. The checks run in order, so a
         * "tel:" link reaches IntentUtil before any later test. Unlike handleIntent, this
         * physician-auth branch does not set the status-colour flag.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("dxy-") || url.startsWith("mailto:") || url.startsWith("tel:")) {
                IntentUtil.openExternalUri(view.getContext(), url);
            } else if (url.startsWith("intent:")) {
                IntentUtil.openIntentUri(view.getContext(), url);
            } else if (url.equals("weixin://qr/YOUR_QR_CODE_ID")) {
                WeChatHelper.openOfficialAccount(context);
            } else if (url.contains("drugs://sharewx?")) {
                shareInvite();
            } else if (isPhysicianAuthUrl(url)) {
                Intent physicianAuthIntent = new Intent(context, PhysicianAuthActivity.class);
                physicianAuthIntent.putExtra("url", url);
                startActivity(physicianAuthIntent);
                finish();
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Hides the bar so it does not stay at partial progress after a failed load.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default WebViewClient behaviour cancels the load, so the page is not shown. The
            // user sees only the bar disappear and the SSL error toast.
            super.onReceivedSslError(view, handler, error);
            progressBar.setVisibility(View.GONE);
            ToastUtil.showError(context, R.string.load_ssl_error);
        }
    }

    private boolean isPhysicianAuthUrl(String url) {
        //用于医师认证链接的处理
        boolean result = false;
        if (!TextUtils.isEmpty(url)) {
            Uri parseUrl = Uri.parse(url);
            String scheme = parseUrl.getScheme();
            String host = parseUrl.getHost();
            String path = parseUrl.getPath();
            if (!TextUtils.isEmpty(scheme) && !TextUtils.isEmpty(host) && !TextUtils.isEmpty(path) &&
                    TextUtils.equals("http", scheme) && TextUtils.equals("accounts.example", host) && TextUtils.equals("/doctor/identify", path)
                    || url.contains(getString(R.string.url_phy_auth))) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Builds the invite from string resources and starts a WeChat share, whose result arrives
     * later through shareListener. Any exception while building or sharing is caught and dropped,
     * so no toast follows.
     */
    public void shareInvite() {
        try {
            ShareParams params = new ShareParams(3);
            params.setTitle(getString(R.string.invite_app_name));
            params.setText(getString(R.string.invite_install_app_text));
            params.setImagePath("");
            IShare wx = new WechatShare(params);

            wx.setDxyShareListener(shareListener);
            wx.share();

        } catch (Exception ignored) {
        }
    }

    /**
     * Turns each share callback into a message code for ShareHandler: 3 for success, 1 for error
     * and 2 for cancel. These codes must match the switch in handleMessage.
     */
    private DxyShareListener shareListener = new DxyShareListener() {
        @Override
        public void onComplete(Platform platform) {
            handler.sendEmptyMessage(3);
        }

        @Override
        public void onError(Platform platform, Error error) {
            handler.sendEmptyMessage(1);
        }

        @Override
        public void onCancel(Platform platform) {
            handler.sendEmptyMessage(2);
        }
    };

    private ShareHandler handler = new ShareHandler(this);

    /**
     * Static with a WeakReference, so pending messages do not keep a finished activity reachable;
     * once the activity is gone, messages are ignored. Codes other than 1, 2 and 3 show nothing.
     */
    private static class ShareHandler extends Handler {

        private final WeakReference<WebActivity> activityRef;

        public ShareHandler(WebActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WebActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1:
                        ToastUtil.showMessage(activity, R.string.invite_fail);
                        break;
                    case 2:
                        ToastUtil.showMessage(activity, R.string.invite_cancel);
                        break;
                    case 3:
                        ToastUtil.showMessage(activity, R.string.invite_success);
                        break;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        // Page timing starts only for the more_about_file URL and ends in onStop. The check
        // compares the original Intent extra, not the page currently shown.
        if (getString(R.string.more_about_file).equals(getIntent().getStringExtra("url"))) {
            AnalyticsUtil.onPageStart(this, pageName);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (getString(R.string.more_about_file).equals(getIntent().getStringExtra("url"))) {
            AnalyticsUtil.onPageEnd(this, pageName);
        }
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super.onDestroy, and the field is cleared so the view is released. The
        // null check skips this if the field was already cleared.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
