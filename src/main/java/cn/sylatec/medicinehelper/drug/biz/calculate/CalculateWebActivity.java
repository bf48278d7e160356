/*
 * Shows the bundled calculate web app in a WebView and connects it to native screens. The static
 * start methods put a web type into the intent, along with a title, a router and an id: 18 for a
 * list, 19 for a detail and 20 for info, with 17 used when no type is given. onCreate reads these,
 * and the type then picks the page name, the toolbar, the route appended to the page path and
 * whether favorites are loaded. The page calls back through CalculateWebBridge to log events, read
 * favorite ids or open further instances of this activity. Type 19 also checks the favorite state
 * and shows a purchase overlay unless the item is collected or the user is pro.
 */
package cn.sylatec.medicinehelper.drug.biz.calculate;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import cn.sylatec.library.jsbridge.JsBridgeConfig;
import cn.sylatec.library.jsbridge.JsBridgeHandler;
import cn.sylatec.library.jsbridge.JsCallbackHelper;
import cn.sylatec.library.jsbridge.JsMethod;
import cn.sylatec.library.jsbridge.WebViewJsBridge;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.service.ProPayService;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.DensityUtil;
import cn.sylatec.medicinehelper.common.util.JsonUtils;
import cn.sylatec.medicinehelper.common.util.RequestUtils;
import cn.sylatec.medicinehelper.common.util.ScreenUtil;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.drug.DrugResources;
import cn.sylatec.medicinehelper.drug.widgets.DrugOptionPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalculateWebActivity extends BaseSwipeBackActivity {

    /**
     * Default title, replaced by readArguments with the intent extra, which can be null;
     * setupToolbar falls back to the same text only for types other than 19 and 20.
     */
    private String title = "医学计算";

    /**
     * Result of the asynchronous favorite check in checkCollected; false until that callback
     * succeeds.
     */
    private boolean collected;
    /**
     * Re-read from MemberUtil on every refreshAccess call, so the value set in the purchase
     * callback is replaced at once by the member state.
     */
    private boolean isPro;

    private WebView webView;
    private String calId;
    private DrugsToolbarView toolbarView;
    private int webType;
    private String calRouter;
    private View loadingView;
    /**
     * Favorite ids as integers, filled by loadCollectIds for types 17 and 18 and sent to the page
     * by getCollectList.
     */
    private Integer[] collectIds;


    public static void startList(Context context, String pageTitle, String router) {
        Intent intent = new Intent(context, CalculateWebActivity.class);
        intent.putExtra("WEB_TYPE", 18);
        intent.putExtra("CAL_TITLE", pageTitle);
        intent.putExtra("CAL_ROUTER", router);
        context.startActivity(intent);
    }

    /**
     * Opens a single calculator as type 19, the only type with the more menu, the info button, the
     * favorite check and the purchase overlay.
     */
    public static void startDetail(Context context, String calId, String pageTitle, String router) {
        Intent intent = new Intent(context, CalculateWebActivity.class);
        intent.putExtra("WEB_TYPE", 19);
        intent.putExtra("CAL_ID", calId);
        intent.putExtra("CAL_TITLE", pageTitle);
        intent.putExtra("CAL_ROUTER", router);
        context.startActivity(intent);
    }

    /**
     * Opens type 20 with no title extra; setupToolbar shows the instruction string and a close
     * icon instead.
     */
    public static void startInfo(Context context, String calId, String router) {
        Intent intent = new Intent(context, CalculateWebActivity.class);
        intent.putExtra("WEB_TYPE", 20);
        intent.putExtra("CAL_ID", calId);
        intent.putExtra("CAL_ROUTER", router);
        context.startActivity(intent);
    }

    private void readArguments() {
        // An intent without WEB_TYPE falls back to 17, which loads the bare index page.
        webType = getIntent().getIntExtra("WEB_TYPE", 17);
        title = getIntent().getStringExtra("CAL_TITLE");
        calRouter = getIntent().getStringExtra("CAL_ROUTER");
        calId = getIntent().getStringExtra("CAL_ID");
    }

    @Override
    public void onToolbarClick(DrugsToolbarView.ToolbarTarget target) {
        super.onToolbarClick(target);
        // Only type 19 sets right icons, so other types ignore these targets after the base
        // handling.
        if (webType == 19) {
            if (target == DrugsToolbarView.ToolbarTarget.RIGHT_IMAGE_1) {
                showMoreMenu(toolbarView.getFirstIconFromRight());
                AnalyticsUtils.trackEvent(mContext, pageName, "click_head_navigator");
            } else if (target == DrugsToolbarView.ToolbarTarget.RIGHT_IMAGE_2) {
                AnalyticsUtils.trackEvent(mContext, pageName, "open_calculate_method");
                // calId is joined unquoted into the script, so for calId "42" the page runs
                // redirectMedCalInfo({ id: 42 }).
                webView.loadUrl("javascript:window.jsHooks.redirectMedCalInfo({ id: " + calId + " })");
            }
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(DrugResources.Id.toolbar);
        if (webType == 19) {
            toolbarView = new DrugsToolbarView(mContext, DrugsToolbarView.ToolbarButton.IMAGE);
            toolbarView.setTitle(title);
            toolbarView.setRightIcons(DrugResources.Drawable2.icon_more, DrugResources.Drawable2.top_info);
        } else if (webType == 20) {
            toolbarView = new DrugsToolbarView(mContext);
            toolbarView.setTitle(getString(DrugResources.string.cal_instruction));
            toolbarView.setBackIcon(DrugResources.Drawable2.icon_close_s);
        } else {
            toolbarView = new DrugsToolbarView(mContext);
            toolbarView.setTitle(TextUtils.isEmpty(title) ? "医学计算" : title);
        }
        // initToolbar runs after the branch so it receives the view configured for the current
        // type.
        super.initToolbar(toolbar, toolbarView);
    }

    private void showMoreMenu(View anchor) {
        hideSoftKeyboard();
        // The popup is built with the current favorite state of calId, so its favorite item
        // matches the stored value.
        PopupWindow window = DrugOptionPopup.INSTANCE.createOptionPopup(this,
            FavoriteManager.isFavorite(mContext, 4,
                calId), new DrugOptionPopup.OptionPopupListener() {
                @Override
                public void onHomeClick() {
                    backToHomePage(0);
                    AnalyticsUtils.trackEvent(mContext, pageName, "click_head_navigator_back_homepage");
                }

                @Override
                public void onShareClick() {
                    ConstraintLayout mContentContainer = findViewById(DrugResources.Id.cl_root);
                    String path = ScreenUtil.saveScreenshot(CalculateWebActivity.this, mContentContainer);
                    CalculateShareActivity.start(CalculateWebActivity.this, title, path);
                }

                @Override
                public void onFavorClick() {
                    // 收藏用户行为采集
                    boolean isCollected = FavoriteManager.isFavorite(mContext, 4, calId);
                    AnalyticsUtils.trackEventWithIds(mContext, pageName,
                        isCollected ? "calculator_favorite_cancel" : "calculator_favorite",
                        "", title);
                    FavoriteManager.toggleFavorite(mContext,
                        4,
                        calId);
                }
            });

        // Drops the popup below the anchor and lifts it by 20 dp, converted to pixels for the
        // screen density.
        window.showAsDropDown(anchor, 0, -DensityUtil.dp2px(this, 20.0F));
    }

    private void loadWebPage() {
        switch (webType) {
            case 17:
                // Without a router the base index opens; a type outside 17 to 20 loads nothing and
                // leaves the loading view visible.
                JsBridgeConfig.loadUrl(this, webView, "calculate/dist/index.html");
                break;
            case 18:
                // The router text is joined directly to the path with no separator, so any
                // separator must be part of the router string.
                JsBridgeConfig.loadUrl(this, webView, "calculate/dist/index.html" + calRouter);
                break;
            case 19:
                JsBridgeConfig.loadUrl(this, webView, "calculate/dist/index.html" + calRouter);
                // Only the detail type checks favorites, and the result drives the purchase
                // overlay through refreshAccess.
                checkCollected();
                break;
            case 20:
                JsBridgeConfig.loadUrl(this, webView, "calculate/dist/index.html" + calRouter);
                break;
        }
    }

    private void checkCollected() {
        // The disposable is registered with the base activity; errors are ignored, so the overlay
        // keeps whatever visibility the layout gives it.
        addDisposable(DataRepository.getInstance().isDrugFavorite(String.valueOf(calId), new ResultCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {
                collected = result;
                refreshAccess();
            }

            @Override
            public void onError(Throwable error) {
            }
        }));
    }

    private void refreshAccess() {
        isPro = CommonApplication.MemberUtil.isProMember();
        // Access is open when the item is collected or the user is pro; collected false with isPro
        // false is the only case that calls showLimit.
        if (collected) {
            hideLimit();
        } else {
            if (isPro) {
                hideLimit();
            } else {
                showLimit();
            }
        }
    }

    private void hideLimit() {
        findViewById(DrugResources.Id.limit).setVisibility(View.GONE);
    }

    /**
     * Shows the overlay and the buy button, then wires the button to the purchase flow with
     * entrance "12" for both the analytics map and the pay screen.
     */
    private void showLimit() {
        findViewById(DrugResources.Id.limit).setVisibility(View.VISIBLE);
        findViewById(DrugResources.Id.rl_goto_buy).setVisibility(View.VISIBLE);
        findViewById(DrugResources.Id.rl_goto_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                HashMap<String, Object> map = new HashMap<>();
                map.put("entrance", "12");

                // 购买链接用户行为采集
                AnalyticsUtils.trackEventWithIdsAndExtra(mContext, pageName, "click_goto_pro", "", "", map);
                Navigator.openProPay(CalculateWebActivity.this, "12", new ProPayService.ProPayCallback() {
                    @Override
                    public void onResult(boolean success) {
                        // A failed or cancelled purchase leaves the overlay as it is; on success
                        // refreshAccess re-reads the member state to decide.
                        if (success) {
                            isPro = success;
                            refreshAccess();
                        }
                    }
                });
            }
        });
    }

    private void updatePageName() {
        // Types 17 and 18 keep whatever pageName the base class already holds.
        switch (webType) {
            case 19:
                pageName = "calculation_main";
                break;
            case 20:
                pageName = "calculation_detail";
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(DrugResources.Layout.simple_loading_webview_layout);
        // Arguments must be read first, because the page name, the toolbar and the favorite
        // loading below all branch on webType.
        readArguments();
        updatePageName();
        setupToolbar();
        addSwipeListener();
        loadCollectIds();
        webView = findViewById(DrugResources.Id.webview);
        loadingView = findViewById(DrugResources.Id.loading);
        webView.setWebChromeClient(new WebChromeClient());
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        // The app's own agent suffix is appended to the WebView default rather than replacing it.
        String userAgent = settings.getUserAgentString() + RequestUtils.getUserAgent();
        settings.setUserAgentString(userAgent);
        // 设置自动加载
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setLoadsImagesAutomatically(true);
        } else {
            settings.setLoadsImagesAutomatically(false);
        }
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        // LOAD_NO_CACHE makes the WebView skip its cache and load each resource from the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The spinner is hidden on the first finished page and is never shown again for
                // later navigations inside the page.
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
            }
        });
        // The bridge is installed before loadWebPage so that calls made while the page starts are
        // received.
        JsBridgeConfig.setupWebView(webView, new JsBridgeHandler(), new CalculateWebBridge(webView));
        loadWebPage();
    }

    /**
     * Only the base list and its sub-lists use favorite ids; for every other type collectIds stays
     * null.
     */
    private void loadCollectIds() {
        if (webType != 17 && webType != 18) {
            return;
        }
        ArrayList<String> ids = FavoriteManager.getFavoriteBodies(mContext,
            4,
            1);
        collectIds = new Integer[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            // Each stored body must parse as an integer; Integer.valueOf throws
            // NumberFormatException otherwise, and nothing here catches it, so onCreate or
            // onResume would fail.
            collectIds[i] = Integer.valueOf(id);
        }
    }

    private String getJsonString(JSONObject json, String key) throws JSONException {
        // A missing key yields an empty string instead of the JSONException that getString would
        // throw.
        if (json.has(key)) {
            return json.getString(key);
        }
        return "";
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page's own history and closes the activity only when none is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private class CalculateWebBridge extends WebViewJsBridge {

        public CalculateWebBridge(WebView webView) {
            super(webView);
        }

        @Override
        @JavascriptInterface
        public void invoke(String method, String body, int callbackId) {
            // @JavascriptInterface methods are called on a WebView background thread, not the main
            // thread; daTrackEvent is handled here and every other name goes to
            // WebViewJsBridge.invoke.
            if (method.equals("daTrackEvent")) {
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    String eventId = getJsonString(jsonObject, "eventId");
                    // The first six characters of eventId and pageName are dropped; a value
                    // shorter than six, including an absent key that became "", throws
                    // StringIndexOutOfBoundsException, and the catch below skips the event.
                    eventId = eventId.substring(6, eventId.length());
                    String pageNameStr = getJsonString(jsonObject, "pageName");
                    pageNameStr = pageNameStr.substring(6, pageNameStr.length());
                    String objectId = getJsonString(jsonObject, "objectId");
                    String objectName = getJsonString(jsonObject, "objectName");
                    String objectType = getJsonString(jsonObject, "objectType");
                    Map<String, Object> userInfo = null;
                    if (jsonObject.has("userinfo")) {
                        userInfo = JsonUtils.toMap(jsonObject.getJSONObject("userinfo"));
                    }
                    AnalyticsUtils.trackEventFull(CalculateWebActivity.this, pageNameStr, eventId, objectId,
                        objectName, objectType, userInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                super.invoke(method, body, callbackId);
            }
        }

        @JsMethod
        public void redirectMedCalList(HashMap<String, String> param, int callbackId) {
            String title = param.get("title");
            String router = param.get("route");
            CalculateWebActivity.startList(mContext, title, router);
        }

        @JsMethod
        public void getCollectList(HashMap<String, String> param, int callbackId) {
            JSONObject jsonObject = new JSONObject();
            JSONArray array = new JSONArray();
            // Builds {"items": [...]}, so favorites "3" and "7" reach the page as {"items":[3,7]}
            // under the callback id the page supplied.
            for (int i = 0; i < collectIds.length; i++) {
                array.put(collectIds[i]);
            }
            try {
                jsonObject.put("items", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsCallbackHelper.callback(mWebView, jsonObject.toString(), callbackId);
        }


        @JsMethod
        public void redirectMedCalDetail(HashMap<String, String> param, int callbackId) {
            String isNative = param.get("isNative");
            String id = param.get("id");
            String title = param.get("title");
            String router = param.get("route");
            // Boolean.valueOf is true only for "true" in any letter case; a missing or different
            // isNative opens the web detail of type 19.
            if (Boolean.valueOf(isNative)) {
                startActivity(CalculateActivity.newIntent(mContext, id));
            } else {
                CalculateWebActivity.startDetail(mContext, id, title, router);
            }

        }

        @JsMethod
        public void redirectMedCalInfo(HashMap<String, String> param, int callbackId) {
            Log.e("redirectMedCalInfo", param.toString());
            String router = param.get("route");
            // The route comes from the page, but the id is this activity's calId and not a value
            // from param.
            CalculateWebActivity.startInfo(mContext, calId, router);
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Only the base list refreshes on resume; ids are reloaded before the page hook runs, so
        // the page sees favorites changed on other screens.
        if (webType == 17) {
            loadCollectIds();
            webView.loadUrl("javascript:window.jsHooks.updateCollection()");
        }
    }
}
