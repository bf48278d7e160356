/*
 * Hosts a web page inside a toolbar activity and connects it to page scripts through a JS bridge.
 * onCreate inflates the layout, builds the toolbar from the subclass's createToolbarView, then
 * syncs cookies and loads the subclass's getInitialUrl. Script calls arrive at
 * JsBridgeHandler.invoke, which routes each action. Page init goes to a subclass hook, and server
 * data requests go through JsonHttpClient, with their results sent back by callbackId. Share
 * settings are parsed into shareParams, which createShareBean later reads, using app defaults for
 * anything missing.
 */
package cn.sylatec.medicinehelper.common.base.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;

import cn.sylatec.library.jsbridge.JsBridgeClient;
import cn.sylatec.library.jsbridge.JsBridgeConfig;
import cn.sylatec.library.jsbridge.JsCallbackHelper;
import cn.sylatec.library.jsbridge.WebViewJsBridge;
import cn.sylatec.medicinehelper.common.R;
import cn.sylatec.medicinehelper.common.model.ArticleShareParams;
import cn.sylatec.medicinehelper.common.model.ShareBean;
import cn.sylatec.medicinehelper.common.network.api.JsonHttpClient;
import cn.sylatec.medicinehelper.common.util.RequestUtils;
import cn.sylatec.medicinehelper.common.webtool.DrugsWebView;
import cn.sylatec.medicinehelper.common.webtool.ErrorHandlingWebViewClient;
import cn.sylatec.medicinehelper.common.widgets.FakeProgressbar;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;

import okhttp3.Call;

/**
 * 展示网络的Activity
 */
public abstract class BaseWebActivity extends BaseSwipeBackActivity {

    protected DrugsWebView webView;
    protected FakeProgressbar progressBar;

    protected ArticleShareParams shareParams;

    protected String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupToolbar and initWebView, because both look up views
        // in it by id.
        setContentView(R.layout.activity_simple_webview);
        setupToolbar();
        initWebView();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        initToolbar(toolbar, createToolbarView());
    }

    @Override
    public void onToolbarClick(DrugsToolbarView.ToolbarTarget target) {
        // Only the BACK target is handled. It walks back through the web history and closes the
        // activity only when no earlier page exists.
        if (target == DrugsToolbarView.ToolbarTarget.BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key follows the same rule as the toolbar back button: it leaves the
        // activity only when the web history is empty.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void initWebView() {
        // Cookies are synced before any URL is loaded, so the first request already carries them.
        RequestUtils.syncCookies(mContext);
        progressBar = (FakeProgressbar) findViewById(R.id.progressbar);
        progressBar.startFakeProgress();
        webView = (DrugsWebView) findViewById(R.id.webView);
        webView.initWebSettings();
        webView.setWebViewClient(new ErrorHandlingWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs for each finished page, so the fake progress started before loading ends
                // here. The toolbar title then takes the page's own title.
                progressBar.finish();
                String title = view.getTitle();
                updateTitle(title);
            }

            @Override
            protected void onNetworkError() {
                super.onNetworkError();
            }
        });

        // The initial URL is stored so that createShareBean can fall back to it when the page sets
        // no share URL.
        url = getInitialUrl();
        JsBridgeConfig.setupWebView(webView, new JsBridgeClient(), createJsHandler());
        JsBridgeConfig.loadUrl(this, webView, url);
    }

    protected void updateTitle(String title) {
        if (mDrugsToolbarView != null) {
            mDrugsToolbarView.setTitle(title);
        }
    }

    protected WebViewJsBridge createJsHandler() {
        return new JsBridgeHandler(webView);
    }

    /**
     * 获取服务器的数据
     *
     * @param params 参数
     * @param callbackId 回调
     */
    protected void fetchServerData(String params, final int callbackId) {
        // The raw params string from the page is passed straight to the HTTP client. Only the
        // callbackId is kept, to route the answer back.
        JsonHttpClient.getInstance().send(params, new JsonHttpClient.JsonCallback() {
            @Override
            public void onJsonResult(Call call, String result) {
                super.onJsonResult(call, result);
                sendResultToWeb(call, result, callbackId);
            }
        });
    }

    protected void sendResultToWeb(Call call, String result, int callbackId) {
        // Subclasses can override this to change or filter the result before it reaches the page
        // script waiting on callbackId.
        JsCallbackHelper.callback(webView, result, callbackId);
    }

    /**
     * h5 设置分享的config
     *
     * @param params  接收到的参数
     */
    private void parseShareParams(String params) {
        Gson gson = new Gson();
        // shareParams is replaced on each setShareConfig call, so the last config the page sends
        // wins. The hook gets the same object.
        shareParams = gson.fromJson(params, ArticleShareParams.class);
        onShareParamsLoaded(shareParams);
    }

    protected ShareBean createShareBean() {
        ShareBean bean = new ShareBean();
        // Each field falls back separately. For example, a config with a title but an empty
        // description gives the page's title with the default share text.
        bean.title = hasValue(shareParams != null ? shareParams.title : null) ? shareParams.title : getString(R.string.share_app_title);
        bean.description = hasValue(shareParams != null ? shareParams.description : null) ? shareParams.description : getString(R.string.share_app_content);
        bean.imageUrl = hasValue(shareParams != null ? shareParams.thumbnail : null) ? shareParams.thumbnail : getString(R.string.drugs_app_icon);
        // Without a page-supplied URL, the shared link is the URL the activity first loaded, not
        // the page currently shown.
        bean.shareUrl = hasValue(shareParams != null ? shareParams.url : null) ? shareParams.url : url;

        String at = getString(R.string.share_at);
        // Joins the fields with two spaces, with one space before the mention. For example, title
        // "A", description "B", URL "u" and mention "@x" give "A  B  u @x".
        bean.weiboContent = bean.title + "  " + bean.description + "  " + bean.shareUrl + " " + at;
        bean.shareIconId = R.drawable.icon_120;
        bean.shareAppName = getString(R.string.app_name);
        bean.shareAppSiteUrl = getString(R.string.app_site_url);
        return bean;
    }

    private boolean hasValue(String value) {
        // Returns false whenever no share config has arrived, and also for null or empty strings.
        return shareParams != null && !TextUtils.isEmpty(value);
    }

    protected abstract DrugsToolbarView createToolbarView();

    protected void onShareParamsLoaded(ArticleShareParams shareParams) {

    }

    /**
     * 子类实现
     * <p/>
     * 页面初始化
     *
     * @param params 参数
     * @param callbackId 回调
     */
    protected void onPageInit(String params, int callbackId) {
    }

    protected abstract String getInitialUrl();

    protected class JsBridgeHandler extends WebViewJsBridge {

        JsBridgeHandler(WebView webView) {
            super(webView);
        }

        /**
         * Called by page script through the JavaScript interface, which runs on a WebView
         * background thread rather than the UI thread. A null action would make the String switch
         * throw.
         */
        @JavascriptInterface
        @Override
        public void invoke(String action, String params, int callbackId) {
            switch (action) {
                case "pageInit":
                    onPageInit(params, callbackId);
                    break;
                case "getServerData":
                    fetchServerData(params, callbackId);
                    break;
                case "setShareConfig":
                    parseShareParams(params);
                    break;
                default:
                    // Any action not named here goes to the library bridge's own handling.
                    super.invoke(action, params, callbackId);
                    break;
            }
        }
    }
}
