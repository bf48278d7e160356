/*
 * Detail page with a web view, a bottom toolbar and a right drawer view, built on the navigation
 * activity. onCreate inflates the layout and then wires the views. The drawer stays locked closed.
 * The toolbar's right icon opens the option menu, and font scale changes go to the page as a
 * script call. onPause ends any text action mode, and onDestroy detaches and destroys the web
 * view.
 */
package cn.sylatec.medicinehelper.common.base.activity;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import cn.sylatec.medicinehelper.common.R;
import cn.sylatec.medicinehelper.common.base.navigation.NavigationActivity;
import cn.sylatec.medicinehelper.common.webtool.CustomActionWebView;
import cn.sylatec.medicinehelper.common.widgets.FakeProgressbar;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsBottomToolbar;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsDrawerCatView;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;

public class BaseWebDetailActivity extends NavigationActivity {

    protected DrawerLayout drawerLayout;
    protected DrugsBottomToolbar bottomToolbar;
    protected DrugsDrawerCatView drawerCatView;
    protected FakeProgressbar progressBar;
    protected CustomActionWebView webView;
    protected View mainContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_web_detail);
        initWebDetailViews();
    }

    private void initWebDetailViews() {
        // The toolbar is set up before initViews and the lookups below, so mDrugsToolbarView
        // exists when its icon is set on the next line.
        super.initToolbar((Toolbar) findViewById(R.id.toolbar), new DrugsToolbarView(mContext));
        mDrugsToolbarView.setToolbarIcon(R.drawable.icon_more);
        initViews();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        //此布局禁用抽屉右侧
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // The web view's settings are applied right after lookup, before any subclass loads
        // content into it.
        webView = (CustomActionWebView) findViewById(R.id.webView);
        webView.initWebSettings();
        progressBar = (FakeProgressbar) findViewById(R.id.progressbar);
        bottomToolbar = (DrugsBottomToolbar) findViewById(R.id.bottom_toolbar);

        //此抽屉右侧，用来模拟目录
        drawerCatView = (DrugsDrawerCatView) findViewById(R.id.drawer);
        mainContent = findViewById(R.id.main_content);
    }


    @Override
    public void onToolbarClick(DrugsToolbarView.ToolbarTarget target) {
        super.onToolbarClick(target);
        // super handles the shared targets first, and only the first right image opens the option
        // menu.
        if (target == DrugsToolbarView.ToolbarTarget.RIGHT_IMAGE_1) {
            showOptionMenu();
        }
    }

    @Override
    protected void onFontScaleChanged(float fontScale) {
        // Calls the page's changeFontSize function with the scale. A scale of 1.2 gives
        // "javascript:changeFontSize(1.2)".
        webView.loadUrl("javascript:changeFontSize(" + fontScale + ")");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The null check matters because onDestroy sets webView to null.
        if (webView != null) {
            webView.finishActionMode();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The web view is removed from its parent before destroy is called. The field is cleared
        // afterwards so that later callbacks such as onPause skip it.
        ViewGroup parent = (ViewGroup) webView.getParent();
        parent.removeView(webView);
        webView.destroy();
        webView = null;
    }
}
