/*
 * Hosts a routed in-app web page. Static factory methods pack a page type, URL, title and
 * description into an Intent, and onCreate reads them back. It lets UrlUtil take the URL first,
 * and otherwise builds the toolbar and a video-capable WebView loaded through JsBridgeConfig. A
 * page can call the bridge action "setShareConfig" to overwrite the title, description, image and
 * share URL, which buildShareBean turns into the share dialog's data. Fullscreen video switches
 * orientation and window flags, and PDF or APK downloads are handed to another app before the page
 * closes.
 */
package cn.sylatec.medicinehelper.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ProgressBar;

import cn.sylatec.library.jsbridge.JsBridgeConfig;
import cn.sylatec.library.share.SharePlatform;
import cn.sylatec.library.share.model.ShareError;
import cn.sylatec.library.share.api.ShareCallback;
import com.alibaba.android.arouter.facade.annotation.Route;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.R;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.dialog.ShareDialog;
import cn.sylatec.medicinehelper.common.jsbridge.JsImageUploadHandler;
import cn.sylatec.medicinehelper.common.model.ArticleShareParams;
import cn.sylatec.medicinehelper.common.model.ShareBean;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.Encryption;
import cn.sylatec.medicinehelper.common.util.FragmentUtils;
import cn.sylatec.medicinehelper.common.util.RequestUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.util.UrlUtil;
import cn.sylatec.medicinehelper.common.webtool.ErrorHandlingWebViewClient;
import cn.sylatec.medicinehelper.common.webtool.VideoEnabledWebView;
import cn.sylatec.medicinehelper.common.webtool.VideoWebChromeClient;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 打开网页的基本模板
 */
@Route(path = "/common/web")
public class WebActivity extends BaseSwipeBackActivity {

    /**
     * Page-type codes stored under EXTRA_PAGE_TYPE; they pick the analytics page name in
     * applyPageName and decide in setupToolbar whether the share icon shows. The last two are hex,
     * so they equal 101 and 102.
     */
    public static final int PAGE_TYPE_ABOUT_US        = 0x0;
    public static final int PAGE_TYPE_DING_DANG       = 0x1;
    public static final int PAGE_TYPE_INFO            = 0x2;
    public static final int PAGE_TYPE_AD              = 0x3;
    public static final int PAGE_TYPE_H5_EVENT        = 0x4;
    public static final int PAGE_TYPE_DEFAULT_SHARE   = 0x5;
    public static final int PAGE_TYPE_VIDEO           = 0x6;
    public static final int PAGE_TYPE_DING_DANG_LOTTERY = 0x65;
    public static final int PAGE_TYPE_DING_DANG_RECORD = 0x66;

    /**
     * Intent extra keys shared by the factory methods and readIntentExtras; renaming a key on one
     * side only makes the other read its default.
     */
    private static final String EXTRA_PAGE_TYPE = "PAGE_TYPE";
    private static final String EXTRA_TITLE     = "title";
    private static final String EXTRA_DESC      = "desc";
    private static final String EXTRA_URL       = "url";
    private static final String EXTRA_AD_PAGE   = "AD_PAGE";
    private static final String EXTRA_H5_EVENT  = "H5_EVENT";

    private boolean adPage;
    private String  title;
    private String  description;
    private String  pageUrl;
    private String  imageUrl;
    /**
     * Starts empty so the first buildShareBean call falls back to pageUrl and stores it here;
     * later calls reuse the stored value until setShareConfig replaces it.
     */
    private String  shareUrl = "";
    /**
     * Holds -1 when the Intent has no page type, which maps to the "web_activity" page name and a
     * visible share icon.
     */
    private int     pageType;
    private boolean h5Event;

    private VideoEnabledWebView  webView;
    private ProgressBar          progressBar;
    private JsBridge             jsBridge;
    private VideoWebChromeClient chromeClient;
    private StatusController     loadingController;

    private WebHandler handler = new WebHandler(this);

    /**
     * Keeps only a weak reference to the activity, so queued messages do not keep a closed page
     * alive; a message that arrives after the activity is collected is dropped.
     */
    private static class WebHandler extends Handler {

        private final WeakReference<WebActivity> activityRef;

        WebHandler(WebActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override public void handleMessage(Message msg) {
            WebActivity activity = activityRef.get();
            if (activity != null) {
                // Message codes: 1 shows the failure toast, 2 the cancel toast and 3 the success
                // toast; any other code is ignored.
                switch (msg.what) {
                    case 1:
                        ToastUtil.showToast(activity, R.string.invite_fail);
                        break;
                    case 2:
                        ToastUtil.showToast(activity, R.string.invite_cancel);
                        break;
                    case 3:
                        ToastUtil.showToast(activity, R.string.invite_success);
                        break;
                }
            }
        }
    }

    /**
     * Sets only the page type, so pageUrl is null when readIntentExtras runs for this Intent.
     */
    public static Intent intentForPageType(Context context, int page) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(EXTRA_PAGE_TYPE, page);
        return intent;
    }

    public static Intent intentForPage(Context context, String title, String url, int pageType) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(EXTRA_PAGE_TYPE, pageType);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    /**
     * Marks the Intent as an ad page and uses the AD type, which gives the "ad_page" analytics
     * name and a visible share icon.
     */
    public static Intent intentForAdPage(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(EXTRA_AD_PAGE, true);
        intent.putExtra(EXTRA_PAGE_TYPE, WebActivity.PAGE_TYPE_AD);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    /**
     * DEFAULT_SHARE has no case in applyPageName, so these pages report as "web_activity"; the
     * title and description given here become the share text in buildShareBean.
     */
    public static Intent intentForShare(Context context, String url, String title, String desc) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(EXTRA_PAGE_TYPE, WebActivity.PAGE_TYPE_DEFAULT_SHARE);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_DESC, desc);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    public static Intent intentForAdShare(Context context, String url, String title, String desc) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(EXTRA_AD_PAGE, true);
        intent.putExtra(EXTRA_PAGE_TYPE, WebActivity.PAGE_TYPE_AD);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_DESC, desc);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    /**
     * Setting H5_EVENT makes buildShareBean append an encrypted sharekey parameter to the shared
     * link.
     */
    public static Intent intentForH5Event(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(EXTRA_H5_EVENT, true);
        intent.putExtra(EXTRA_PAGE_TYPE, WebActivity.PAGE_TYPE_H5_EVENT);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // Extras must be read first because handleUrl needs pageUrl. If handleUrl returns true,
        // the activity finishes before any view is built, which is why onDestroy checks webView
        // for null.
        readIntentExtras();
        if (UrlUtil.handleUrl(this, pageUrl)) {
            finish();
            return;
        }
        setupToolbar();
        initViews();
        // Wrapping must follow initViews because it needs the built webView. A refresh reloads
        // pageUrl and shows the content at once; a new network failure comes back through
        // onNetworkError and shows the error view again.
        loadingController = StatusController.wrap(webView, new StatusProvider() {
            @Override public boolean isRefreshable() {
                return true;
            }

            @Override public void onNetworkRefresh(View view) {
                super.onNetworkRefresh(view);
                JsBridgeConfig.loadUrl(WebActivity.this, webView, pageUrl);
                loadingController.showContent();
            }
        });
    }

    private void readIntentExtras() {
        if (getIntent() != null) {
            Intent intent = getIntent();
            pageUrl = intent.getStringExtra(EXTRA_URL);
            title = intent.getStringExtra(EXTRA_TITLE);
            description = intent.getStringExtra(EXTRA_DESC);
            pageType = intent.getIntExtra(EXTRA_PAGE_TYPE, -1);
            adPage = intent.getBooleanExtra(EXTRA_AD_PAGE, false);
            h5Event = intent.getBooleanExtra(EXTRA_H5_EVENT, false);
            applyPageName();
        }
    }

    /**
     * Writes the inherited pageName that onToolbarClick passes to analytics; types without a case
     * here, such as DEFAULT_SHARE and VIDEO, fall to "web_activity".
     */
    private void applyPageName() {
        switch (pageType) {
            case PAGE_TYPE_ABOUT_US:
                pageName = "about_us";
                break;
            case PAGE_TYPE_DING_DANG:
                pageName = "ding_dang";
                break;
            case PAGE_TYPE_DING_DANG_LOTTERY:
                pageName = "ding_dang_lottery";
                break;
            case PAGE_TYPE_DING_DANG_RECORD:
                pageName = "ding_dang_record";
                break;
            case PAGE_TYPE_INFO:
                pageName = "edit_info";
                break;
            case PAGE_TYPE_AD:
                pageName = "ad_page";
                break;
            case PAGE_TYPE_H5_EVENT:
                pageName = "h5_event";
                break;
            default:
                pageName = "web_activity";
                break;
        }
    }

    /**
     * 初始化 Toolbar
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.web_toolbar);
        DrugsToolbarView toolbarView = new DrugsToolbarView(this,
                DrugsToolbarView.ToolbarButton.IMAGE);
        // The fallback title is written back to the field, so buildShareBean then sees a non-empty
        // title and uses share_app_title only if setShareConfig later empties it.
        title = TextUtils.isEmpty(title) ? "用药助手" : title;
        toolbarView.setTitle(title);
        // The listed types pass 0 to hide the icon. Every other type, including -1, AD, H5_EVENT,
        // DEFAULT_SHARE and DING_DANG_LOTTERY, gets the share icon.
        switch (pageType) {
            case PAGE_TYPE_DING_DANG:
            case PAGE_TYPE_DING_DANG_RECORD:
            case PAGE_TYPE_ABOUT_US:
            case PAGE_TYPE_INFO:
            case PAGE_TYPE_VIDEO:
            case 11:
            case 12:
                toolbarView.setToolbarIcon(0);
                break;
            default:
                toolbarView.setToolbarIcon(R.drawable.tool_share);
        }
        initToolbar(toolbar, toolbarView);
    }

    @Override public void onToolbarClick(DrugsToolbarView.ToolbarTarget target) {
        super.onToolbarClick(target);
        // Only the first right-hand image opens the share dialog; other toolbar targets are left
        // to the base class.
        if (target == DrugsToolbarView.ToolbarTarget.RIGHT_IMAGE_1) {
            ShareDialog shareDialog = ShareDialog.newInstance(2,
                    buildShareBean());

            shareDialog.setChannelClickListener(new ShareDialog.OnChannelClickListener() {
                @Override public void onClickChannel(int type) {
                    Map<String, Object> extra = new HashMap<>();
                    // Analytics "type" is 1 when the event name parsed from pageUrl is
                    // "event_double12" and 2 otherwise; "channel" is the code of the tapped share
                    // channel.
                    if (TextUtils.equals(UrlUtil.getEventName(Uri.parse(pageUrl)), "event_double12")) {
                        extra.put("type", 1);
                    } else {
                        extra.put("type", 2);
                    }
                    extra.put("channel", type);
                    AnalyticsUtils.trackEventWithIdsAndExtra(mContext, pageName,
                            "info_share", pageUrl, pageUrl, extra);
                }
            });
            FragmentUtils.addDialogFragment(this, shareDialog, "WebActivity");
        }
    }

    /**
     * Empty fields take defaults from string resources: title, description and image URL
     * separately, while the link falls back to pageUrl.
     */
    public ShareBean buildShareBean() {
        ShareBean bean = new ShareBean();
        bean.title = TextUtils.isEmpty(title) ? getString(R.string.share_app_title) : title;
        bean.description = TextUtils.isEmpty(description) ? getString(R.string.share_app_content)
                : description;
        bean.imageUrl = TextUtils.isEmpty(imageUrl) ? getString(R.string.drugs_app_icon) : imageUrl;
        shareUrl = TextUtils.isEmpty(shareUrl) ? pageUrl : shareUrl;
        bean.shareUrl = shareUrl;
        // The key is built from the shareUrl field, not from the bean, so repeated calls never
        // append it twice. The separator is "&" when the link already has a query, so "a?x=1"
        // becomes "a?x=1&sharekey=…", and "a" becomes "a?sharekey=…".
        if (!TextUtils.isEmpty(bean.shareUrl) && h5Event) {
            String shareKey = Encryption
                    .encryptAes(CommonApplication.ssoUserId, "REPLACE_WITH_SHARE_KEY");
            bean.shareUrl = bean.shareUrl + (bean.shareUrl.contains("?") ? "&" : "?")
                    + "sharekey=" + RequestUtils.urlEncode(shareKey);
        }
        String shareAt = getString(R.string.share_at);
        // Weibo text joins title, description and link with two spaces each, then adds the
        // share_at string after a single space.
        bean.weiboContent = bean.title + "  " + bean.description + "  " + bean.shareUrl + " " +
                shareAt;
        bean.shareIconId = R.drawable.icon_120;
        bean.shareAppName = "用药助手";
        bean.shareAppSiteUrl = getString(R.string.app_site_url);
        return bean;
    }

    private void initViews() {
        // Cookies are synced before the first load so that request already carries them.
        RequestUtils.syncCookies(mContext);
        webView = (VideoEnabledWebView) findViewById(R.id.web_view);
        progressBar = (ProgressBar) findViewById(R.id.web_load_progress);
        // A maximum of 100 matches the 0–100 progress values that onProgressChanged reports.
        progressBar.setMax(100);

        // View in which the webView is placed in non-fullscreen mode
        View nonVideoLayout = findViewById(R.id.ll_web_layout);
        ViewGroup videoLayout = (ViewGroup) findViewById(R.id.fullscreen_layout);
        // Container for fullscreen video, hidden until a video goes fullscreen
        videoLayout.setVisibility(View.INVISIBLE);
        videoLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.black));
        // The View displayed while video content is loading
        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);
        //init video web view
        webView.init();
        //init video chrome client
        chromeClient = new VideoWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView) {
            @Override public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                progressBar.setProgress(progress);
                // The bar stays visible for every value below 100 and is hidden only when loading
                // completes.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        };
        // The fullscreen listener is attached before setupWebView hands chromeClient to the
        // WebView.
        initWebListeners();
        webView.setWebViewClient(new WebViewClientImpl());
        // The bridge is created before loadUrl so that scripts on the first page can already call
        // invoke.
        jsBridge = new JsBridge(this, webView);
        JsBridgeConfig.setupWebView(webView, chromeClient, jsBridge);
        JsBridgeConfig.loadUrl(this, webView, pageUrl);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results reach the bridge; a cancelled picker or camera result is never
        // forwarded.
        if (resultCode == RESULT_OK) {
            jsBridge.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The title, description, thumbnail and url of the page's JSON replace the share fields used
     * by the next buildShareBean call.
     */
    public void applyShareParams(String actionParameter, int callbackId) {
        // Every field is overwritten even when the JSON omits it. buildShareBean then substitutes
        // defaults for an empty title, description or image, and a missing url makes it fall back
        // to pageUrl again.
        ArticleShareParams params = new Gson().fromJson(actionParameter, ArticleShareParams.class);
        title = params.title;
        description = params.description;
        imageUrl = params.thumbnail;
        shareUrl = params.url;
        if (mDrugsToolbarView != null) {
            // This runs from the JavaScript bridge, which Android calls on a background thread, so
            // the toolbar update is posted to the view's UI thread.
            mDrugsToolbarView.post(new Runnable() {
                @Override
                public void run() {
                    mDrugsToolbarView.setTitle(title);
                }
            });
        }
    }

    private void initWebListeners() {
        chromeClient.setFullscreenListener(new VideoWebChromeClient.FullscreenListener() {
            @Override public void onFullscreenChanged(boolean fullscreen) {
                // Entering fullscreen forces landscape, hides the status bar, keeps the screen on
                // and dims the system bars; leaving it restores portrait and clears the same two
                // flags.
                if (fullscreen) {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    getWindow().getDecorView()
                            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        });
        //PDF 和 APK 交给外部应用打开，并关闭当前页面
        webView.setDownloadListener(new DownloadListener() {
            @Override public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype, long contentLength) {
                // Only these two MIME types are handed to an ACTION_VIEW intent; any other
                // download is ignored and the page stays open.
                if ("application/pdf".equals(mimetype) || "application/vnd.android.package-archive"
                        .equals(mimetype)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    @Override public void onBackPressed() {
        // The chrome client gets the first chance at Back, then the web history, and only with
        // neither does the activity close.
        if (!chromeClient.handleBackPressed()) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override protected void onDestroy() {
        if (webView != null) {
            try {
                // Passing true also clears the disk cache. Errors during teardown are swallowed so
                // that super.onDestroy still runs.
                webView.clearCache(true);
                webView.destroy();
            } catch (Exception ignore) {
            }
            webView = null;
        }
        super.onDestroy();
    }

    private class WebViewClientImpl extends ErrorHandlingWebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A true result means UrlUtil took the link and the WebView does not load it; false
            // lets the WebView navigate normally.
            return UrlUtil.handleUrl(WebActivity.this, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Hides the progress bar even when an error stops the load before progress reaches
            // 100.
            progressBar.setVisibility(View.GONE);
        }

        @Override protected void onNetworkError() {
            super.onNetworkError();
            // Swaps the web content for the error view, whose refresh action in onCreate reloads
            // pageUrl.
            loadingController.showError();
        }

        @Override public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error) {
            // Cancelling makes the WebView stop this load instead of continuing past the
            // certificate error.
            handler.cancel();
        }
    }

    private class JsBridge extends JsImageUploadHandler {

        JsBridge(Activity activity, WebView webView) {
            super(activity, webView);
        }

        @Override @JavascriptInterface
        public void invoke(String actionName, String actionParameter, int callbackId) {
            // The base upload handler processes the action first. Only "setShareConfig" is handled
            // here, and every other action name is left to the base class.
            super.invoke(actionName, actionParameter, callbackId);
            switch (actionName) {
                case "setShareConfig":
                    applyShareParams(actionParameter, callbackId);
                    break;
            }
        }
    }

    /**
     * Maps each share outcome to the message code WebHandler turns into a toast: error 1, cancel
     * 2, success 3. Sending the message moves the toast onto the handler's thread.
     */
    private ShareCallback shareListener = new ShareCallback() {
        @Override public void onSuccess(SharePlatform platform) {
            handler.sendEmptyMessage(3);
        }

        @Override public void onCancel(SharePlatform platform) {
            handler.sendEmptyMessage(2);
        }

        @Override public void onError(SharePlatform platform, ShareError error) {
            handler.sendEmptyMessage(1);
        }
    };
}
