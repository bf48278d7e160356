/*
 * Shows one clinical pathway from its cached JSON as two tabbed pages. Each page is a JsWebView
 * that loads clinicalpath.html and gets its text through a JS bridge, whose pageInit reply carries
 * the category 1 or category 2 body from the presenter. onCreate reads the id and title from the
 * intent, injects the presenter, binds the views and starts both pages. onStart then has the
 * presenter parse both catalogs, which fill the side drawer and may disable the second tab. The
 * currentTab field is shared by the tab listeners, the drawer menu and the font handler, and
 * decides which page and catalog each of them acts on.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.detail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sylatec.library.jsbridge.JsBridgeConfig;
import cn.sylatec.medicinehelper.article.ArticleResources;
import cn.sylatec.medicinehelper.article.ArticleResources.ArticleId;
import cn.sylatec.medicinehelper.article.ArticleResources.ArticleLayout;
import cn.sylatec.medicinehelper.common.activity.ViewPictureActivity;
import cn.sylatec.medicinehelper.common.base.navigation.NavigationPresenterActivity;
import cn.sylatec.medicinehelper.common.CommonApplication.CacheUtil;
import cn.sylatec.medicinehelper.common.event.FavoriteChangeEvent;
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager;
import cn.sylatec.medicinehelper.common.model.JsInvokeParam;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.RequestUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.webtool.js.JsBridge;
import cn.sylatec.medicinehelper.common.webtool.js.JsBridgeChromeClient;
import cn.sylatec.medicinehelper.common.webtool.js.JsCallback;
import cn.sylatec.medicinehelper.common.webtool.js.JsWebView;
import cn.sylatec.medicinehelper.common.widgets.FakeProgressbar;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsBottomToolbar;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsDrawerCatView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 临床路径详情
 */
public class ClinicPathwayDetailActivity extends NavigationPresenterActivity<ClinicPathwayPresenter>
        implements PathwayDetailContract.PathwayDetailView {

    private String title;
    private long pathwayId;

    private FakeProgressbar progressBar;

    private JsWebView firstWebView;
    private JsWebView secondWebView;

    private TextView firstTabView;
    private TextView secondTabView;
    private View firstIndicator;
    private View secondIndicator;
    private RelativeLayout secondTab;

    private DrawerLayout drawerLayout;
    private DrugsBottomToolbar bottomToolbar;

    /**
     * Holds only 1 or 2. Only the two tab listeners set it, and every place that must pick one of
     * the two pages or catalogs reads it.
     */
    private int currentTab = 1;//当前选中的tab,默认为第一个
    private DrugsDrawerCatView drawerCatView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before anything else because initBottomToolbar and both JS bridges use
        // pathwayId and title.
        readIntentExtras();
        setContentView(ArticleLayout.activity_clinic_detail);
        // Passed as the page name to every AnalyticsUtils.trackEventWithIds call made from the
        // toolbar.
        pageName = "clinical_detail";
        overridePendingTransition(ArticleResources.Anim.push_down_in, ArticleResources.Anim.push_down_out);
        // The presenter must be in place before onStart calls loadCatalog and before either page's
        // bridge answers pageInit, which is why injection comes before setupWebView.
        DaggerPathwayDetailComponent.builder()
                .setAppComponent(createAppComponent())
                .setModule(new PathwayDetailModule(this))
                .build()
                .inject(this);
        initTabsAndDrawer();
        initBottomToolbar();
        setupWebView(firstWebView, true);
        setupWebView(secondWebView, false);
        // Keeps running until the onPageFinished hook set in setupWebView calls finish().
        progressBar.startFakeProgress();
    }

    //请求临床路径详情
    @Override protected void onStart() {
        // loadCatalog may call disableSecondTab, so the tab views must already be bound by
        // initTabsAndDrawer. The drawer is set to the current tab's catalog each time the activity starts.
        super.onStart();
        presenter.loadCatalog(pathwayId);
        // The presenter returns a new list on each call, so the drawer gets a snapshot of the
        // catalog. The tab listeners replace it when the user switches tabs.
        drawerCatView.setData(currentTab == 1 ? presenter.getFirstCatalog() : presenter.getSecondCatalog());
        drawerCatView.setTitle(title);
    }

    /**
     * Binds the progress bar, page and tab views that the rest of the activity uses, then wires
     * the two tab listeners and the drawer menu.
     */
    private void initTabsAndDrawer() {

        progressBar = (FakeProgressbar) findViewById(ArticleId.web_load_progress);

        firstWebView = (JsWebView) findViewById(ArticleId.js_web_view_1);
        secondWebView = (JsWebView) findViewById(ArticleId.js_web_view_2);

        firstTabView = (TextView) findViewById(ArticleId.tv_clinic_tab_1);
        secondTabView = (TextView) findViewById(ArticleId.tv_clinic_tab_2);
        firstIndicator = findViewById(ArticleId.indicator_1);
        secondIndicator = findViewById(ArticleId.indicator_2);
        RelativeLayout firstTab = (RelativeLayout) findViewById(ArticleId.tab1);
        secondTab = (RelativeLayout) findViewById(ArticleId.tab2);

        initViews();

        // Selecting this tab does four things. It swaps the indicator and label styling, and shows
        // this page while hiding the other. It re-sends the current font scale to the page now
        // shown, because onFontScaleChanged only updates the visible page. It also loads this
        // tab's catalog into the drawer.
        firstTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = 1;
                secondIndicator.setVisibility(View.GONE);
                firstIndicator.setVisibility(View.VISIBLE);
                firstTabView.setTextColor(ContextCompat.getColor(mContext, ArticleResources.Color.colorAccent));
                firstTabView.setTypeface(Typeface.DEFAULT_BOLD);
                secondTabView.setTextColor(ContextCompat.getColor(mContext, ArticleResources.Color.color_999999));
                secondTabView.setTypeface(Typeface.DEFAULT);
                secondWebView.setVisibility(View.GONE);
                firstWebView.setVisibility(View.VISIBLE);
                firstWebView.loadUrl("javascript:changeFontSize(" + CacheUtil.getFontScale() + ")");
                drawerCatView.setData(presenter.getFirstCatalog());
            }
        });
        // Mirrors the first listener for tab 2. It cannot fire once disableSecondTab has made the
        // tab unclickable.
        secondTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = 2;
                firstIndicator.setVisibility(View.GONE);
                secondIndicator.setVisibility(View.VISIBLE);
                secondTabView.setTextColor(ContextCompat.getColor(mContext, ArticleResources.Color.colorAccent));
                secondTabView.setTypeface(Typeface.DEFAULT_BOLD);
                firstTabView.setTextColor(ContextCompat.getColor(mContext, ArticleResources.Color.color_999999));
                firstTabView.setTypeface(Typeface.DEFAULT);
                firstWebView.setVisibility(View.GONE);
                secondWebView.setVisibility(View.VISIBLE);
                secondWebView.loadUrl("javascript:changeFontSize(" + CacheUtil.getFontScale() + ")");
                drawerCatView.setData(presenter.getSecondCatalog());
            }
        });

        drawerLayout = (DrawerLayout) findViewById(ArticleId.drawerlayout);
        // Locked closed so that swipes cannot open it. The drawer opens only from the bottom
        // toolbar's tab 1, and the menu listener closes it after a pick.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerCatView = (DrugsDrawerCatView) findViewById(ArticleId.drawer_cat_view);
        drawerCatView.setDrugsDrawerCatViewListener(new DrugsDrawerCatView.OnClickMenuListener() {
            @Override
            public void onClickMenu(String catalogItem, int position) {
                // The jump happens in the page of the current tab, and that tab's catalog is used
                // to check that the picked heading exists.
                if (currentTab == 1) {
                    gotoCatalogItem(catalogItem, presenter.getFirstCatalog(), firstWebView);
                } else {
                    gotoCatalogItem(catalogItem, presenter.getSecondCatalog(), secondWebView);
                }
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
    }

    private void initBottomToolbar() {
        bottomToolbar = (DrugsBottomToolbar) findViewById(ArticleId.bottom_toolbar);
        bottomToolbar.setStyle(4);
        bottomToolbar.setDrugsBottomToolbarListener(new DrugsBottomToolbar.TabClickListener() {
            @Override public void onTabClick(int selectedTab) {
                // Tab 2 toggles the favorite of type 3, keyed by the pathway id as a string. Tab 1
                // opens the drawer, and any other value is ignored.
                switch (selectedTab) {
                    case 2:
                        //收藏
                        if (!FavoriteManager.isFavorite(mContext, 3, String.valueOf
                                (pathwayId))) {
                            //添加路径收藏
                            AnalyticsUtils.trackEventWithIds(mContext, pageName, "add_pathway_favorite",
                                    String.valueOf(pathwayId), title);

                        } else {
                            // The event name is chosen from the state before the toggle. A pathway
                            // not yet saved logs add_pathway_favorite and is then switched on.
                            AnalyticsUtils.trackEventWithIds(mContext, pageName, "cancel_pathway_favorite",
                                    String.valueOf(pathwayId), title);
                        }

                        // The toolbar icon is not changed here; onEvent refreshes it when a
                        // FavoriteChangeEvent of type 3 arrives.
                        FavoriteManager.toggleFavorite(mContext, 3, String.valueOf
                                (pathwayId));
                        break;
                    case 1:
                        drawerLayout.openDrawer(Gravity.START);
                        break;
                    default:
                        break;
                }

            }
        });

        //初始化收藏状态
        boolean isFavor = FavoriteManager.isFavorite(this, 3, String.valueOf(pathwayId));
        // Sets only the starting icon state; onEvent keeps it current afterwards.
        bottomToolbar.setFavorState(isFavor);
    }

    //初始化toolbar
    @Override
    protected View createToolbarView() {
        View toolbarLayout = getLayoutInflater().inflate(ArticleResources.ArticleLayout.layout_toolbar_guide_detail,
                null,
                false);
        optionMenuViewButton = toolbarLayout.findViewById(ArticleResources.ArticleId.optionMenu);
        bindOptionMenuToggle();
        View mBackButton = toolbarLayout.findViewById(ArticleResources.ArticleId.iv_back);
        // Finishes with the push_up_out exit animation, the same one onBackPressed uses, as a
        // counterpart to the push_down_in entry set in onCreate.
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                ClinicPathwayDetailActivity.this.overridePendingTransition(0, ArticleResources.Anim.push_up_out);
            }
        });
        TextView tvTitle = (TextView) toolbarLayout.findViewById(ArticleResources.ArticleId.tv_title);
        tvTitle.setText("临床路径详情");
        return toolbarLayout;
    }

    /**
     * Only the visible page is told the new scale. The hidden page receives
     * CacheUtil.getFontScale() when its tab is next selected.
     */
    @Override protected void onFontScaleChanged(float scale) {
        //base接口
        if (currentTab == 1) {
            firstWebView.loadUrl("javascript:changeFontSize(" + scale + ")");
        } else {
            secondWebView.loadUrl("javascript:changeFontSize(" + scale + ")");
        }
    }

    /**
     * Asks the page to jump to a heading through window.goto, but only when clickItem exactly
     * equals an entry of the given catalog. An empty catalog or an unknown item does nothing.
     */
    private void gotoCatalogItem(String clickItem, ArrayList<String> catalog, JsWebView webView) {
        int size = catalog.size();
        if (size > 0) {
            boolean isContains = false;
            for (int i = 0; i < size; i++) {
                if (TextUtils.equals(clickItem, catalog.get(i))) {
                    isContains = true;
                    break;
                }
            }
            //如果包含这个数据
            if (isContains) {
                // 转义后放入 JS 字符串字面量
                String escapedItem = clickItem.replace("\\", "\\\\").replace("'", "\\'");
                // Backslashes are doubled before quotes are escaped; in the other order, the
                // backslash added for each quote would be doubled as well. For example, a'b\c
                // becomes a\'b\\c inside the single-quoted literal.
                webView.loadUrl("javascript:window.goto('" + escapedItem + "')");
            }
        }
    }

    /**
     * Called from loadCatalog during onStart, after initTabsAndDrawer has attached the tab
     * listener. The order matters because setOnClickListener makes a view clickable again, which
     * would undo these calls. Both the label and its container are made unclickable.
     */
    @Override
    public void disableSecondTab() {
        secondTabView.setTextColor(ContextCompat.getColor(mContext, ArticleResources.Color.color_dbdbdb));
        secondTabView.setClickable(false);
        secondTab.setClickable(false);
    }

    private void setupWebView(JsWebView webView, boolean isFirstWeb) {
        //设置配置
        webView.initWebSettings();
        webView.setJsChromeClient(new JsBridgeChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setDomStorageEnabled(true);
        WebSettings settings = webView.getSettings();
        // Appends the app's own user agent to the WebView default rather than replacing it.
        settings.setUserAgentString(settings.getUserAgentString() + RequestUtils.getUserAgent());
        if (isFirstWeb) {
            // The first page's bridge answers pageInit with the pathway title and the category 1
            // body; the second answers with an empty title and the category 2 body.
            webView.addJsBridge(new FirstPageJsBridge(webView));
        } else {
            webView.addJsBridge(new SecondPageJsBridge(webView));
        }
        // This client replaces the plain WebViewClient set above. Its hook runs for each of the
        // two pages, so whichever page finishes first ends the shared progress bar.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.finish();
            }
        });
        // Both views load the same clinicalpath.html; they differ only in the bridge that supplies
        // the body.
        JsBridgeConfig.loadUrl(this, webView, "clinicalpath.html");

    }

    //收藏变更时触发
    @Subscribe
    public void onEvent(FavoriteChangeEvent event) {
        // Only type 3 changes concern this screen. The state is re-read from FavoriteManager
        // rather than taken from the event.
        if (event.type == 3) {
            boolean isFavor = FavoriteManager.isFavorite(this, 3, String.valueOf
                    (pathwayId));
            bottomToolbar.setFavorState(isFavor);
        }
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, ArticleResources.Anim.push_up_out);
    }

    private void readIntentExtras() {
        // A missing id gives -1, and a missing title gives null.
        pathwayId = getIntent().getLongExtra("id", -1L);
        title = getIntent().getStringExtra("title");
    }

    /**
     * The "id" and "title" keys must match the ones read in readIntentExtras.
     */
    public static Intent newIntent(Context context, long pathwayId, String pathwayTitle) {
        Intent intent = new Intent(context, ClinicPathwayDetailActivity.class);
        intent.putExtra("id", pathwayId);
        intent.putExtra("title", pathwayTitle);
        return intent;
    }

    /**
     * Handles calls from the first page: pageInit, getNetworkEnv and openGallery; other method
     * names get no response. Empty or malformed params leave params null, in which case
     * openGallery does nothing.
     */
    public class FirstPageJsBridge extends JsBridge {

        FirstPageJsBridge(WebView webView) {
            super(webView);
        }

        @Override
        public void handleCall(JsCallback callback) {
            String strParams = callback.getStrParams();
            JsInvokeParam params = null;
            try {
                if (!TextUtils.isEmpty(strParams)) {
                    params = new Gson().fromJson(strParams, JsInvokeParam.class);
                }
            } catch (JsonSyntaxException ignored) {
            }
            switch (callback.getMethod()) {
                case "pageInit":
                    JSONObject returnParam = new JSONObject();
                    try {
                        returnParam.put("title", title);
                        // The body is re-read from the cached file through getBodyByCategory on
                        // every pageInit call.
                        returnParam.put("body", presenter.getBodyByCategory(pathwayId, 1l));
                        returnParam.put("fontScale", CacheUtil.getFontScale());
                    } catch (JSONException ignored) {
                    }
                    callback.respond(returnParam);
                    break;
                case "getNetworkEnv":
                    JSONObject networkEnv = new JSONObject();
                    try {
                        // When the network is available the reply is an empty object. Only the
                        // offline case adds code 200 and network "offline".
                        if (!NetworkUtils.isNetworkAvailable(mContext)) {
                            networkEnv.put("code", 200);
                            networkEnv.put("network", "offline");
                        }
                    } catch (JSONException ignored) {
                    }
                    callback.respond(networkEnv);
                    break;
                case "openGallery":
                    // Offline, it only shows a toast. Online, it opens the picture viewer at
                    // params.imgIndex, but only when at least one image URL was sent.
                    boolean networkAvailable = NetworkUtils.isNetworkAvailable(mContext);
                    if (networkAvailable) {
                        if (params != null && params.imgUrls != null && !params.imgUrls.isEmpty()) {
                            startActivity(ViewPictureActivity.newIntent(mContext, params.imgUrls, params.imgIndex,
                                    1));
                        }
                    } else {
                        ToastUtil.showToast(mContext, getString(ArticleResources.Strings.img_need_network));
                    }
                    break;
            }
        }
    }

    /**
     * Answers the same three calls as the first bridge, except that pageInit sends an empty title
     * and the category 2 body.
     */
    public class SecondPageJsBridge extends JsBridge {

        SecondPageJsBridge(WebView webView) {
            super(webView);
        }

        @Override
        public void handleCall(JsCallback callback) {
            String strParams = callback.getStrParams();
            JsInvokeParam params = null;
            try {
                if (!TextUtils.isEmpty(strParams)) {
                    params = new Gson().fromJson(strParams, JsInvokeParam.class);
                }
            } catch (JsonSyntaxException ignored) {
            }
            switch (callback.getMethod()) {
                case "pageInit":
                    JSONObject returnParam = new JSONObject();
                    try {
                        returnParam.put("title", "");
                        returnParam.put("body", presenter.getBodyByCategory(pathwayId, 2l));
                        returnParam.put("fontScale", CacheUtil.getFontScale());
                    } catch (JSONException ignored) {
                    }
                    callback.respond(returnParam);
                    break;
                case "openGallery":
                    boolean networkAvailable = NetworkUtils.isNetworkAvailable(mContext);
                    if (networkAvailable) {
                        if (params != null && params.imgUrls != null && !params.imgUrls.isEmpty()) {
                            startActivity(ViewPictureActivity.newIntent(mContext, params.imgUrls, params.imgIndex,
                                    1));
                        }
                    } else {
                        ToastUtil.showToast(mContext, getString(ArticleResources.Strings.img_need_network));
                    }
                    break;
                case "getNetworkEnv":
                    JSONObject networkEnv = new JSONObject();
                    try {
                        if (!NetworkUtils.isNetworkAvailable(mContext)) {
                            networkEnv.put("code", 200);
                            networkEnv.put("network", "offline");
                        }
                    } catch (JSONException ignored) {
                    }
                    callback.respond(networkEnv);
                    break;
            }
        }
    }

    /**
     * Favorites of type 3 are synced each time the activity stops, covering any toggles made from
     * the toolbar.
     */
    @Override
    protected void onStop() {
        super.onStop();
        FavoriteManager.syncFavorites(this, 3, false);
    }
}
