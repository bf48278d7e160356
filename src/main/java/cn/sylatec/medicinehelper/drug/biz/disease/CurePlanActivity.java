/*
 * Shows one block of text sent from another screen inside a JS-bridged WebView, under a toolbar
 * titled by the caller. openCurePlan puts the title, the content and an analytics page name into
 * the Intent, and onCreate reads them back into fields before building the WebView and toolbar.
 * onResume loads curePlan.html through JsBridgeConfig. The inner bridge's pageInit then hands the
 * stored content to the page's callback. onDestroy empties, detaches and destroys the WebView.
 */
package cn.sylatec.medicinehelper.drug.biz.disease;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.sylatec.library.jsbridge.JsBridgeConfig;
import cn.sylatec.library.jsbridge.JsBridgeHandler;
import cn.sylatec.library.jsbridge.JsCallbackHelper;
import cn.sylatec.library.jsbridge.JsMethod;
import cn.sylatec.library.jsbridge.WebViewJsBridge;
import cn.sylatec.medicinehelper.common.base.navigation.NavigationActivity;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.webtool.CustomActionWebView;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.drug.DrugResources;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CurePlanActivity extends NavigationActivity {
    private String title;
    private String content;
    private CustomActionWebView webView;

    /**
     * The extra keys "title", "content" and "pageName" must match the ones read in onCreate.
     * pageName becomes the page label on every analytics event this screen sends.
     */
    public static void openCurePlan(Context context, String title, String content, String pageName) {
        Intent intent = new Intent(context, CurePlanActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("pageName", pageName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(DrugResources.Layout.fragment_cure_plan);
        addSwipeListener();
        title = getIntent().getStringExtra("title");
        content = getIntent().getStringExtra("content");
        // pageName is not declared here, so it is the inherited field that the tracking calls
        // below read.
        pageName = getIntent().getStringExtra("pageName");

        // Has to come after the extras are read, because initWebView ends in setupToolbar, which
        // puts the title into the toolbar.
        initWebView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because the load sits in onResume, the page is loaded again each time the activity
        // returns to the foreground.
        JsBridgeConfig.loadUrl(this, webView, "curePlan.html");
    }

    private void initWebView() {
        webView = (CustomActionWebView) findViewById(DrugResources.Id.webView);
        webView.initWebSettings();
        // Registers CurePlanBridge so the page can reach pageInit, which reads this activity's
        // content field.
        JsBridgeConfig.setupWebView(webView, new JsBridgeHandler(), new CurePlanBridge(webView));
        setupToolbar();
    }

    @Override
    public void onToolbarClick(DrugsToolbarView.ToolbarTarget target) {
        if (target == DrugsToolbarView.ToolbarTarget.BACK) {
            AnalyticsUtils.trackEvent(mContext, pageName, "indication_brief_back");
            finish();
        } else if (target == DrugsToolbarView.ToolbarTarget.RIGHT_IMAGE_1) {
            showOptionMenu();
            AnalyticsUtils.trackEvent(mContext, pageName, "click_head_navigator");
        }
    }

    @Override
    protected void onSwipeBackClosed() {
        AnalyticsUtils.trackEvent(mContext, pageName, "slide_right_return");
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(DrugResources.Id.toolbar);
        DrugsToolbarView toolbarView = new DrugsToolbarView(this);
        toolbarView.setTitle(title);
        super.initToolbar(toolbar, toolbarView);
        mDrugsToolbarView.setToolbarIcon(DrugResources.Drawable2.icon_more);
        // The call resolves to the inherited initViews, since this class does not override it.
        initViews();
    }

    @Override
    protected void onFontScaleChanged(float scale) {
        // The float is joined in through its string form, so a scale of 1.2 runs
        // "javascript:changeFontSize(1.2)".
        webView.loadUrl("javascript:changeFontSize(" + scale + ")");
    }

    private class CurePlanBridge extends WebViewJsBridge {
        CurePlanBridge(WebView webView) {
            super(webView);
        }

        @JsMethod
        public void pageInit(HashMap<String, String> params, int callback) {
            JSONObject result = new JSONObject();
            try {
                // With a null content the callback gets an empty JSON object, with no "content"
                // key.
                if (content != null) {
                    result.put("content", content);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsCallbackHelper.callbackWithJson(mWebView, result, callback);
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Loads an empty page and clears history, then removes the view from its parent before
            // destroy and drops the reference.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();

            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
