/*
 * Embeds the same calculate web app as a lazily loaded fragment for the base list (type 17) and
 * its sub-lists (type 18). onCreateView reads the arguments and sets up the views, while the
 * WebView itself is configured and loaded only in onLazyLoad. The page reports the ids it offers
 * through a pageInit call, and the search bar passes these to the search screen. Sub-lists are
 * stacked as further fragments, while detail and info pages open CalculateWebActivity or the
 * native calculator. Favorite ids are reloaded in onResume and handed to the page on request.
 */
package cn.sylatec.medicinehelper.drug.biz.calculate;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sylatec.library.jsbridge.JsBridgeConfig;
import cn.sylatec.library.jsbridge.JsBridgeHandler;
import cn.sylatec.library.jsbridge.JsCallbackHelper;
import cn.sylatec.library.jsbridge.JsMethod;
import cn.sylatec.library.jsbridge.WebViewJsBridge;
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager;
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.FragmentUtils;
import cn.sylatec.medicinehelper.common.util.JsonUtils;
import cn.sylatec.medicinehelper.common.util.RequestUtils;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.drug.DrugResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalculateWebFragment extends BaseFragment {

    private String title = "医学计算";
    private WebView webView;
    private String calId;
    private int webType;
    private String calRouter;
    /**
     * Ids from the page's pageInit call; null until that call arrives, in which case the search
     * screen gets an empty array.
     */
    private int[] availableIds;
    private View loadingView;
    private DrugsSearchView searchView;
    /**
     * Integer favorite ids for getCollectList, refreshed by loadCollectIds.
     */
    private Integer[] collectIds;

    /**
     * The base list carries no title or router, so initViews falls back to the more_calculate
     * string for the toolbar.
     */
    public static CalculateWebFragment newListInstance() {
        Bundle args = new Bundle();
        args.putInt("WEB_TYPE", 17);
        CalculateWebFragment fragment = new CalculateWebFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sub-list fragments carry a title and a router but no CAL_ID, so calId stays null for them.
     */
    public static CalculateWebFragment newInstance(String pageTitle, String Router) {
        Bundle args = new Bundle();
        args.putInt("WEB_TYPE", 18);
        args.putString("CAL_TITLE", pageTitle);
        args.putString("CAL_ROUTER", Router);
        CalculateWebFragment fragment = new CalculateWebFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(DrugResources.Layout.fragment_calculate_web, container, false);

        readArguments();
        applyPageName();
        initViews(view);
        // The base list uses the home swipe content, while stacked sub-lists get swipe-back
        // handling instead.
        if (webType == 17) {
            initSwipeContent(view.findViewById(DrugResources.Id.homeSwipeContentLayout), true);
        } else {
            initSwipeBack(view.findViewById(DrugResources.Id.homeSwipeContentLayout));
        }
        return wrapRootView(view);
    }

    private void applyPageName() {
        // Only the base list sets a page name here; sub-lists keep the inherited value.
        if (webType == 17) {
            pageName = "calculation_list";
        }
    }

    @Override
    protected void onLazyLoad() {
        super.onLazyLoad();
        // WebView setup and page loading happen here rather than in onCreateView, deferred until
        // the base class calls onLazyLoad.
        initWebView();
    }

    /**
     * 读取目标信息
     */
    private void readArguments() {
        // A missing WEB_TYPE means the base list; CAL_ID is read even though neither factory
        // stores it.
        webType = getArguments().getInt("WEB_TYPE", 17);
        title = getArguments().getString("CAL_TITLE");
        calRouter = getArguments().getString("CAL_ROUTER");
        calId = getArguments().getString("CAL_ID");
    }

    private void initViews(View view) {
        DrugsToolbarView mToolbar = view.findViewById(DrugResources.Id.DrugsToolbarView);
        mToolbar.setTitle(TextUtils.isEmpty(title) ? getString(DrugResources.string.more_calculate) : title);
        initToolbarView(mToolbar);

        webView = view.findViewById(DrugResources.Id.webview);
        loadingView = view.findViewById(DrugResources.Id.loading);
        searchView = view.findViewById(DrugResources.Id.search);
        // The search bar acts only as a button: editing is off, and the click wired in loadWebPage
        // for type 17 opens CalculateSearchActivity.
        searchView.setEditTextEnable(false);
        searchView.setHint("肌酐清除率");
    }

    private void initWebView() {
        webView.setWebChromeClient(new WebChromeClient());
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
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
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
            }


        });
        // The bridge is installed before loadWebPage so that calls made while the page starts,
        // such as pageInit, are received.
        JsBridgeConfig.setupWebView(webView, new JsBridgeHandler(), new CalculateFragmentBridge(webView));
        loadWebPage();
    }

    private void loadWebPage() {
        switch (webType) {
            case 17:
                JsBridgeConfig.loadUrl(getActivity(), webView, "calculate/dist/index.html");
                // The search bar is shown and clickable only on the base list; the click reads
                // availableIds at click time, so ids from a later pageInit are included.
                searchView.setVisibility(View.VISIBLE);
                searchView.setOnClickSearchListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CalculateSearchActivity.start(getActivity(), availableIds != null ? availableIds : new int[0]);
                    }
                });
                break;
            case 18:
                JsBridgeConfig.loadUrl(getActivity(), webView, "calculate/dist/index.html" + calRouter);
                break;
            case 19:
                JsBridgeConfig.loadUrl(getActivity(), webView, "calculate/dist/index.html" + calRouter);
                break;
            case 20:
                JsBridgeConfig.loadUrl(getActivity(), webView, "calculate/dist/index.html" + calRouter);
                break;
        }
    }

    private class CalculateFragmentBridge extends WebViewJsBridge {

        public CalculateFragmentBridge(WebView webView) {
            super(webView);
        }

        @Override
        @JavascriptInterface
        public void invoke(String method, String body, int callbackId) {
            // pageInit is consumed here and never forwarded to the base bridge; it replaces
            // availableIds with the page's available list.
            if (method.equals("pageInit")) {
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    JSONArray available = jsonObject.getJSONArray("available");
                    availableIds = new int[available.length()];
                    for (int i = 0; i < available.length(); i++) {
                        // optInt yields 0 for an entry that is not a number; a body without
                        // "available" throws and leaves the previous ids in place.
                        availableIds[i] = available.optInt(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (method.equals("daTrackEvent")) {
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    String eventId = getJsonString(jsonObject, "eventId");
                    // The first six characters are dropped; a shorter or missing value throws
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
                    AnalyticsUtils.trackEventFull(getActivity(), pageNameStr, eventId, objectId,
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
            // Instead of starting a new activity, the sub-list is added as a type-18 fragment to
            // fl_container through FragmentUtils.
            FragmentUtils.addFragmentWithAnimation(getFragmentManager(), DrugResources.Id.fl_container,
                    CalculateWebFragment.newInstance(title, router), CalculateWebFragment.class.getName(),
                    true,
                    true);
        }

        @JsMethod
        public void getCollectList(HashMap<String, String> param, int callbackId) {
            JSONObject jsonObject = new JSONObject();
            JSONArray array = new JSONArray();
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
            if (Boolean.valueOf(isNative)) {
                // Native calculators open CalculateActivity by id; the others open the web detail
                // activity of type 19.
                startActivity(CalculateActivity.newIntent(getActivity(), id));
            } else {
                CalculateWebActivity.startDetail(getActivity(), id, title, router);
            }

        }

        @JsMethod
        public void redirectMedCalInfo(HashMap<String, String> param, int callbackId) {
            Log.e("redirectMedCalInfo", param.toString());
            String router = param.get("route");
            // calId is null for fragments made by either factory, so the info page gets a null id
            // along with the page's route.
            CalculateWebActivity.startInfo(getActivity(), calId, router);
        }

    }

    private String getJsonString(JSONObject json, String key) throws JSONException {
        if (json.has(key)) {
            return json.getString(key);
        }
        return "";
    }

    @Override
    public void onResume() {
        super.onResume();
        // collectIds is reloaded before the page is told to update, so it can read the current
        // favorites; the sub-lists list favorites too.
        if (webType == 17 || webType == 18) {
            loadCollectIds();
            webView.loadUrl("javascript:window.jsHooks.updateCollection()");
        }
    }

    private void loadCollectIds() {
        // Only the list types 17 and 18 hold favorites.
        if (this.webType == 17 || webType == 18) {
            // Each stored body must parse as an integer, or Integer.valueOf throws
            // NumberFormatException, which is not caught here.
            ArrayList<String> ids = FavoriteManager.getFavoriteBodies(getActivity(),
                    4,
                    1);
            collectIds = new Integer[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                String id = ids.get(i);
                collectIds[i] = Integer.valueOf(id);
            }
        }
    }


}
