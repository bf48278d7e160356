/*
 * Shows one clinical pathway from its local cache in two tabs. Each tab is a JsWebView that loads
 * the same bundled HTML page and then fetches its content through a JS bridge. getCachedBody pulls
 * the body for category 1 or 2 out of the cached JSON. It answers the bridges' pageInit requests
 * and also feeds onStart, which rebuilds each tab's section catalog and greys out tab two when
 * that tab has no body. currentPage is the shared state: the tab listeners set it, and the spinner
 * jump, the font-size listener and onStart read it to pick the page and catalog. The toolbar also
 * toggles the favorite and opens a font-size dialog.
 */
package cn.sylatec.medicinehelper.biz.pathway;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.a.CatalogAdapter;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.activity.ViewPictureActivity;
import cn.sylatec.medicinehelper.d.FontChangeDialogFragment;
import cn.sylatec.medicinehelper.e.FavoriteChangedEvent;
import cn.sylatec.medicinehelper.model.HtmlDetailResult;
import cn.sylatec.medicinehelper.model.JsInvokeParam;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.CacheUtil;
import cn.sylatec.medicinehelper.util.DensityUtil;
import cn.sylatec.medicinehelper.util.FavoriteUtil;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.util.NetworkUtil;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.webtool.js.JsBridgeHandler;
import cn.sylatec.medicinehelper.webtool.js.JsChromeClient;
import cn.sylatec.medicinehelper.webtool.js.JsInvokeRequest;
import cn.sylatec.medicinehelper.webtool.js.JsWebView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 临床路径详情
 */
public class ClinicDetailActivity extends BaseActivity2 {
    private JsWebView firstWebView;
    private JsWebView secondWebView;
    private TextView firstTabText;
    private TextView secondTabText;
    private View firstIndicator;
    private View secondIndicator;
    private RelativeLayout secondTab;
    private View toolbarView;
    private CatalogAdapter menuAdapter;
    /**
     * The spinner adapter is built over this list, and the code only clears and refills it and
     * then calls notifyDataSetChanged, never reassigning it.
     */
    private ArrayList<Spanned> tabItems;
    /**
     * Section titles parsed from the category 2 body in onStart; empty until then, or if that body
     * is empty.
     */
    private ArrayList<Spanned> secondCatalog;
    /**
     * Section titles parsed from the category 1 body in onStart; the spinner shows these while
     * currentPage is 1.
     */
    private ArrayList<Spanned> firstCatalog;
    private long pathwayId;
    private String pathwayTitle;
    /**
     * Either 1 or 2. It starts at 1, so until a tab is clicked, spinner jumps and font changes act
     * on the first page.
     */
    private int currentPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic_detail);
        pageName = "clinical_detail";
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);

        // Both extras are read before setupToolbar, which needs pathwayId to choose the initial
        // favorite icon; a missing id becomes -1.
        pathwayId = getIntent().getLongExtra("id",-1L);
        pathwayTitle = getIntent().getStringExtra("title");

        setupToolbar();
        bindViews();
        // Must come after bindViews, because the web view fields are only assigned there.
        setupWebView(firstWebView,true);
        setupWebView(secondWebView,false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.push_up_out);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The custom toolbar view is kept in a field so onEvent can later update its favorite
        // icon.
        toolbarView = getLayoutInflater().inflate(R.layout.layout_tool_bar_detail, null, false);
        AppCompatSpinner menuSpinner = (AppCompatSpinner) toolbarView.findViewById(R.id.spinner_dtl_menu);
        tabItems = new ArrayList<>();
        firstCatalog = new ArrayList<>();
        secondCatalog = new ArrayList<>();
        menuAdapter = new CatalogAdapter(this, tabItems);
        menuSpinner.setAdapter(menuAdapter);

        menuSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String itemName = menuAdapter.getItem(position).toString();

                // currentPage decides both which catalog the chosen title is looked up in and
                // which web view receives the jump.
                if (currentPage == 1) {
                    jumpToSection(itemName, firstCatalog, firstWebView);
                } else {
                    jumpToSection(itemName, secondCatalog, secondWebView);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        toolbarView.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitByBack = true;
                finish();
                overridePendingTransition(0,R.anim.push_up_out);
            }
        });
        toolbarView.findViewById(R.id.iv_favor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //添加或取消收藏以及统计
                if(!FavoriteUtil.isFavorite(context, 3, String.valueOf(pathwayId))) {
                    Analytics.trackEvent(context,pageName,"add_pathway_favorite",
                            String.valueOf(pathwayId), pathwayTitle);
                } else {
                    Analytics.trackEvent(context,pageName,"cancel_pathway_favorite",
                            String.valueOf(pathwayId), pathwayTitle);
                }
                FavoriteUtil.toggleFavorite(context,3,String.valueOf(pathwayId));
            }
        });
        toolbarView.findViewById(R.id.iv_text_size).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFontSizeDialog();
            }
        });
        // Sets only the initial icon; later changes are applied in onEvent.
        if(FavoriteUtil.isFavorite(this,3,String.valueOf(pathwayId))){
            ((ImageView)toolbarView.findViewById(R.id.iv_favor)).setImageResource(R.drawable.top_collect_sel);
        } else {
            ((ImageView)toolbarView.findViewById(R.id.iv_favor)).setImageResource(R.drawable.top_collect);
        }
        super.attachToolbar(toolbar,toolbarView);
    }

    /**
     * 跳转
     * @param itemName 跳转目录
     * @param catalog 目录
     */
    private void jumpToSection(String itemName, ArrayList<Spanned> catalog,JsWebView webView){
        // A jump happens only when the title exactly matches an entry of the given catalog; with
        // no match, nothing is sent to the page.
        for (int i = 0, size = catalog.size(); i < size; i++) {
            if (TextUtils.equals(itemName, catalog.get(i).toString())) {
                // 转义后再拼入脚本字符串
                String escapedName = itemName.replace("\\", "\\\\").replace("'", "\\'");
                webView.loadUrl("javascript:window.goto('" + escapedName + "')");
                break;
            }
        }
    }

    private void bindViews() {
        firstWebView = (JsWebView)findViewById(R.id.js_web_view_1);
        secondWebView = (JsWebView)findViewById(R.id.js_web_view_2);
        firstTabText = (TextView) findViewById(R.id.tv_clinic_tab_1);
        secondTabText = (TextView) findViewById(R.id.tv_clinic_tab_2);
        firstIndicator = findViewById(R.id.indicator_1);
        secondIndicator = findViewById(R.id.indicator_2);
        RelativeLayout firstTab = (RelativeLayout) findViewById(R.id.tab1);
        secondTab = (RelativeLayout) findViewById(R.id.tab2);
        firstTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This switches to page 1: it restyles both labels, shows only the first web view
                // and re-sends the current font scale to it. The re-send is needed because the
                // font listener updates only the page visible at the time of the change. It then
                // refills the spinner with firstCatalog.
                currentPage = 1;
                secondIndicator.setVisibility(View.GONE);
                firstIndicator.setVisibility(View.VISIBLE);
                firstTabText.setTextColor(ContextCompat.getColor
                        (context, R.color.color_3260a8));
                firstTabText.setTypeface(Typeface.DEFAULT_BOLD);
                secondTabText.setTextColor(ContextCompat.getColor
                        (context, R.color.color_666666));
                secondTabText.setTypeface(Typeface.DEFAULT);
                secondWebView.setVisibility(View.GONE);
                firstWebView.setVisibility(View.VISIBLE);
                firstWebView.loadUrl("javascript:changeFontSize(" + DensityUtil.getFontScale() + ")");
                tabItems.clear();
                tabItems.addAll(firstCatalog);
                menuAdapter.notifyDataSetChanged();
            }
        });
        secondTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This mirrors the first tab for page 2: it marks page 2 current, restyles both
                // labels, swaps the visible web view, re-sends the font scale and loads
                // secondCatalog into the spinner.
                currentPage = 2;
                firstIndicator.setVisibility(View.GONE);
                secondIndicator.setVisibility(View.VISIBLE);
                secondTabText.setTextColor(ContextCompat.getColor
                        (context, R.color.color_3260a8));
                secondTabText.setTypeface(Typeface.DEFAULT_BOLD);
                firstTabText.setTextColor(ContextCompat.getColor
                        (context, R.color.color_666666));
                firstTabText.setTypeface(Typeface.DEFAULT);
                firstWebView.setVisibility(View.GONE);
                secondWebView.setVisibility(View.VISIBLE);
                secondWebView.loadUrl("javascript:changeFontSize(" + DensityUtil.getFontScale() + ")");
                tabItems.clear();
                tabItems.addAll(secondCatalog);
                menuAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 设置webview属性
     * @param webView 待设置的webview
     */
    private void setupWebView(JsWebView webView,boolean isFirst) {
        webView.init();
        webView.setJsChromeClient(new JsChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setDomStorageEnabled(true);
        // The two pages differ only in their bridge handler, which decides which cached category
        // pageInit returns.
        if(isFirst) {
            webView.setJsBridgeHandler(new FirstPageJsHandler(webView));
        } else {
            webView.setJsBridgeHandler(new SecondPageJsHandler(webView));
        }
        webView.loadUrl(String.format("file:///%s/detail_page/clinicalpath.html", "android_asset"));
    }

    private FontChangeDialogFragment fontDialog;

    /**
     * 显示字体修改对话框
     */
    private void showFontSizeDialog() {
        int size = MyApplication.fontSettings.getFontSize();
        // One dialog instance is reused. A new one is built on first use, or when the old one has
        // no Dialog (getDialog() returns null). Otherwise the call shows nothing.
        if (fontDialog == null) {
            fontDialog = FontChangeDialogFragment.newInstance(size);
            fontDialog.setCancelable(true);
            fontDialog.setFontSizeListener(fontSizeListener);
            FragmentUtil.showFragment(this,fontDialog,"FontChangeDialogFragment");
        } else {
            if (fontDialog.getDialog() == null) {
                fontDialog = null;
                fontDialog = FontChangeDialogFragment.newInstance(size);
                fontDialog.setCancelable(true);
                fontDialog.setFontSizeListener(fontSizeListener);
                FragmentUtil.showFragment(this, fontDialog, "FontChangeDialogFragment");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both bodies are read from the cache again on every start, so the catalogs follow the
        // current cached file.
        String firstBody = getCachedBody(pathwayId,1L);
        String secondBody = getCachedBody(pathwayId,2L);

        // With no category 2 body, the second tab is greyed and made unclickable; nothing in this
        // class makes it clickable again.
        if (TextUtils.isEmpty(secondBody)) {
            secondTabText.setTextColor(ContextCompat.getColor
                    (context, R.color.color_dbdbdb));
            secondTabText.setClickable(false);
            secondTab.setClickable(false);
        }
        if(!TextUtils.isEmpty(firstBody)) {
            HtmlDetailResult htmlDetailResult =HtmlDetailResult.initPathWayCatalog(firstBody);
            // The lists are created in setupToolbar during onCreate. The normal path therefore
            // clears and refills the same objects, while the null branch only builds a fresh list.
            if(firstCatalog == null) {
                firstCatalog = new ArrayList<>();
            } else {
                firstCatalog.clear();
            }
            firstCatalog.addAll(htmlDetailResult.catalog);
        }
        if(!TextUtils.isEmpty(secondBody)) {
            HtmlDetailResult htmlDetailResult =HtmlDetailResult.initPathWayCatalog(secondBody);
            if(secondCatalog == null) {
                secondCatalog = new ArrayList<>();
            } else {
                secondCatalog.clear();
            }
            secondCatalog.addAll(htmlDetailResult.catalog);
        }
        // The spinner shows the current tab's catalog after each start.
        tabItems.clear();
        // The spinner is refilled for whichever tab is current, so after returning to the screen
        // it still matches the visible page.
        tabItems.addAll(currentPage == 2 ? secondCatalog : firstCatalog);
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * 收藏改变了~toolbar要改变
     */
    @Subscribe
    public void onEvent(final FavoriteChangedEvent event) {
        // Only type 3 events are handled, the same type this class passes to FavoriteUtil. The
        // icon is set from the stored state rather than flipped.
        if(event.type == 3) {
            if(FavoriteUtil.isFavorite(this,3,String.valueOf(pathwayId))){
                ((ImageView)toolbarView.findViewById(R.id.iv_favor)).setImageResource(R.drawable.top_collect_sel);
            } else {
                ((ImageView)toolbarView.findViewById(R.id.iv_favor)).setImageResource(R.drawable.top_collect);
            }
        }
    }

    private String getCachedBody(long pathwayId,long category) {
        // The method returns "" when no item matches or reading fails, so callers test the result
        // with TextUtils.isEmpty.
        String result = "";
        try {
            String content = "";
            // If the id is not cached, content stays empty, which is not valid JSON, so parsing
            // ends in the JSONException branch below.
            if(MyApplication.isPathwayCached(pathwayId)) {
                content = CacheUtil.readFile(MyApplication.getPathwayCachePath
                        (pathwayId));
            }
            JSONObject jsonObject = new JSONObject(content);
            // The file must hold an items array whose entries have an integer category and a
            // string body. The first entry whose category equals the argument wins, so with items
            // of category 1 and 2, asking for 2L returns the second body.
            JSONArray jsonArray = new JSONArray(jsonObject.getString("items"));
            for(int i=0;i< jsonArray.length(); i++) {
                JSONObject jsonItemObject = jsonArray.getJSONObject(i);
                if(jsonItemObject.getInt("category") == category) {
                    result = jsonItemObject.getString("body");
                    break;
                }
            }
        } catch (IOException e) {
        } catch (JSONException e) {
            //如果不是有效json则直接删除对应文件
            String filePath = MyApplication.getPathwayCachePath(pathwayId);
            // Any JSON failure, including a missing items key or a non-integer category, deletes
            // the file at the pathway's cache path if it exists, and "" is returned.
            File file = new File(filePath);
            if(file.exists()) {
                file.delete();
            }
        }
        return result;
    }

    /**
     * 字体号改变的监听器
     */
    private FontChangeDialogFragment.FontSizeListener fontSizeListener = new FontChangeDialogFragment.FontSizeListener() {
        @Override
        public void onFontSizeSelected(int fontSize) {
            // The chosen size is stored first and then mapped to a scale: 0 gives 0.875, 2 gives
            // 1.125 and 3 gives 1.25. A size of 1, or any other value, keeps 1.0.
            MyApplication.fontSettings.setFontSize(fontSize);
            float scale = 1.0f;
            switch (fontSize) {
                case 0:
                    scale = 0.875f;
                    break;
                case 2:
                    scale = 1.125f;
                    break;
                case 3:
                    scale = 1.25f;
                    break;
                default:
            }

            // Only the visible page gets the new scale now; the hidden one picks it up from
            // DensityUtil.getFontScale() when its tab is clicked.
            if(currentPage == 1) {
                firstWebView.loadUrl("javascript:changeFontSize(" + scale + ")");
            } else {
                secondWebView.loadUrl("javascript:changeFontSize(" + scale + ")");
            }
        }
    };


    /**
     * Bridge handler for the first page. pageInit replies with the pathway title, the category 1
     * body and the current font scale. getNetworkEnv reports offline state, and openGallery opens
     * images.
     */
    public class FirstPageJsHandler extends JsBridgeHandler {

        FirstPageJsHandler(WebView webView) {
            super(webView);
        }

        @Override
        public void invoke(JsInvokeRequest request) {
            // A missing, empty or malformed param leaves jsInvokeParam null; only openGallery
            // looks at it.
            String param = request.getParam();
            JsInvokeParam jsInvokeParam = null;
            try {
                if(!TextUtils.isEmpty(param)) {
                    jsInvokeParam = new Gson().fromJson(param,JsInvokeParam.class);
                }
            } catch (JsonSyntaxException ex) {
                //ignore
            }

            switch (request.getAction()) {
                case "pageInit":
                    JSONObject pageInitJsonObject = new JSONObject();
                    try {
                        pageInitJsonObject.put("title", pathwayTitle);
                        pageInitJsonObject.put("body", getCachedBody(pathwayId,1L));
                        pageInitJsonObject.put("fontScale", DensityUtil.getFontScale());
                    } catch (JSONException e) {
                        //IGNORE
                    }
                    request.respond(pageInitJsonObject);
                    break;
                // When online, the reply is an empty object; when offline, it carries code 200 and
                // network "offline".
                case "getNetworkEnv":
                    JSONObject networkEnvObject = new JSONObject();
                    try {
                        if(!NetworkUtil.isNetworkAvailable(context)) {
                            networkEnvObject.put("code",200);
                            networkEnvObject.put("network", "offline");
                        }
                    } catch (JSONException e) {
                        //IGNORE
                    }
                    request.respond(networkEnvObject);
                    break;
                case "openGallery":
                    // Images need the network. When online, the gallery opens only for a parsed
                    // param with at least one URL, starting at imgIndex; when offline, a toast is
                    // shown instead.
                    if(NetworkUtil.isNetworkAvailable(context)) {
                        if(jsInvokeParam != null) {
                            if(jsInvokeParam.imgUrls != null && !jsInvokeParam.imgUrls.isEmpty()) {
                                startActivity(ViewPictureActivity.newIntent(context,jsInvokeParam.imgUrls,jsInvokeParam.imgIndex,1));
                            }
                        }
                    } else {
                        ToastUtil.showToast(context,getString(R.string.img_need_network));
                    }
                    break;
                default:
            }
        }
    }

    /**
     * Same as FirstPageJsHandler, except that pageInit sends an empty title and the category 2
     * body.
     */
    public class SecondPageJsHandler extends JsBridgeHandler {

        SecondPageJsHandler(WebView webView) {
            super(webView);
        }

        @Override
        public void invoke(JsInvokeRequest request) {
            String param = request.getParam();
            JsInvokeParam jsInvokeParam = null;
            try {
                if(!TextUtils.isEmpty(param)) {
                    jsInvokeParam = new Gson().fromJson(param,JsInvokeParam.class);
                }
            } catch (JsonSyntaxException ex) {
                //ignore
            }

            switch (request.getAction()) {
                case "pageInit":
                    JSONObject pageInitJsonObject = new JSONObject();
                    try {
                        // The second page gets no title; the toolbar and first page already show
                        // it.
                        pageInitJsonObject.put("title", "");
                        pageInitJsonObject.put("body", getCachedBody(pathwayId,2L));
                        pageInitJsonObject.put("fontScale", DensityUtil.getFontScale());
                    } catch (JSONException e) {
                        //IGNORE
                    }
                    request.respond(pageInitJsonObject);
                    break;
                case "getNetworkEnv":
                    JSONObject networkEnvObject = new JSONObject();
                    try {
                        if(!NetworkUtil.isNetworkAvailable(context)) {
                            networkEnvObject.put("code",200);
                            networkEnvObject.put("network", "offline");
                        }
                    } catch (JSONException e) {
                        //IGNORE
                    }
                    request.respond(networkEnvObject);
                    break;
                case "openGallery":
                    if(NetworkUtil.isNetworkAvailable(context)) {
                        if(jsInvokeParam != null) {
                            if(jsInvokeParam.imgUrls != null && !jsInvokeParam.imgUrls.isEmpty()) {
                                startActivity(ViewPictureActivity.newIntent(context,jsInvokeParam.imgUrls,jsInvokeParam.imgIndex,1));
                            }
                        }
                    } else {
                        ToastUtil.showToast(context,getString(R.string.img_need_network));
                    }
                    break;
                default:
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
