/*
 * Shows a web page in a swipe-back screen with a toolbar. Callers launch it through start(), which
 * packs the page path and toolbar title into the intent as "path" and "title". onCreate inflates
 * the layout, then setupToolbar reads the title and initWebView reads the path, so the launching
 * intent needs both extras.
 */
package cn.sylatec.medicinehelper.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import cn.sylatec.library.jsbridge.JsBridgeConfig;
import cn.sylatec.medicinehelper.common.AppResources;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.webtool.DrugsWebView;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;

public class DrugCommonHtmlActivity extends BaseSwipeBackActivity {

    public static void start(Context context, String path, String title) {
        Intent intent = new Intent(context, DrugCommonHtmlActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_simple_webview);

        setupToolbar();
        initWebView();
    }

    /**
     * Web settings are applied before JsBridgeConfig.loadUrl so the first load already uses them;
     * the path is whatever start() stored, or null if the intent lacks it.
     */
    private void initWebView() {
        DrugsWebView webView = (DrugsWebView) findViewById(AppResources.IdRes.webView);
        webView.initWebSettings();
        JsBridgeConfig.loadUrl(this, webView, getIntent().getStringExtra("path"));
    }

    private void setupToolbar() {
        DrugsToolbarView drugsToolbarView = new DrugsToolbarView(this);
        drugsToolbarView.setTitle(getIntent().getStringExtra("title"));
        initToolbar((Toolbar) findViewById(AppResources.IdRes.toolbar), drugsToolbarView);
    }
}
