/*
 * Shows a clinical pathway in two tabs, each a JsWebView loading the same local HTML page. Each
 * page pulls its body through a JavaScript bridge's pageInit call, with category 1 for the first
 * tab and 2 for the second. The bodies come from a downloaded JSON file read by readPathwayBody,
 * and onStart parses them into per-tab catalogs. The toolbar spinner lists the current tab's
 * catalog and scrolls that tab's page to the picked heading, and currentTab decides which web view
 * gets spinner jumps and font changes. Unactivated users are turned away in onCreate before any
 * view is built.
 */
package cn.sylatec.medicinehelper.activity;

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
import cn.sylatec.medicinehelper.adapter.CatalogSpinnerAdapter;
import cn.sylatec.medicinehelper.dialog.ActiveCodeDialog;
import cn.sylatec.medicinehelper.event.FavoriteEvent;
import cn.sylatec.medicinehelper.fragment.FontSizeDialogFragment;
import cn.sylatec.medicinehelper.model.HtmlDetailResult;
import cn.sylatec.medicinehelper.model.JsInvokeParam;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.FavoriteUtil;
import cn.sylatec.medicinehelper.util.FileUtil;
import cn.sylatec.medicinehelper.util.FontScaleUtil;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.webtool.js.JsChromeClient;
import cn.sylatec.medicinehelper.webtool.js.JsInvocation;
import cn.sylatec.medicinehelper.webtool.js.JsInvokeHandler;
import cn.sylatec.medicinehelper.webtool.js.JsWebView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ClinicDetailActivity extends BaseActivity2 {

    private JsWebView webViewTab1;
    private JsWebView webViewTab2;
    private TextView tabTextView1;
    private TextView tabTextView2;
    private View indicator1;
    private View indicator2;
    private RelativeLayout tab1Layout;
    /**
     * Read from the "id" extra, or -1 when absent; it keys the pathway file and, as a string, is
     * the favorite id under type 3.
     */
    private long pathwayId;
    private String title;
    private View toolbarView;
    private CatalogSpinnerAdapter catalogAdapter;
    /**
     * Backing list of the spinner adapter, refilled in place from tab1Catalog or tab2Catalog on
     * each tab switch and each onStart.
     */
    private ArrayList<Spanned> displayedCatalog;
    private ArrayList<Spanned> tab1Catalog;
    private ArrayList<Spanned> tab2Catalog;
    /**
     * Either 1 or 2; selects which web view and catalog the spinner and the font dialog act on.
     */
    private int currentTab = 1;
    private FontSizeDialogFragment fontDialog;
    private String pageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        pageName = "clinical_detail";
        // Entry slides down, and every exit path in this class plays push_up_out.
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
        // Unactivated users get the activation dialog, and the activity finishes at once with no
        // layout set and no EventBus registration. Because finish is called inside onCreate, the
        // framework skips onStart, so its view lookups never run on this path.
        if (!MyApplication.activationState.isActivated()) {
            FragmentUtil.showDialog(this, ActiveCodeDialog.newInstance(), "NeedActive");
            finishByUser = true;
            finish();
            overridePendingTransition(0, R.anim.push_up_out);
        } else {
            setContentView(R.layout.activity_clinic_detail);

            // The id must be read before setupToolbar, which uses it to pick the initial favorite
            // icon.
            pathwayId = getIntent().getLongExtra("id", -1);
            title = getIntent().getStringExtra("title");
            setupToolbar();
            bindViews();
            initWebViews();
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Applies the slide-up exit animation after super finishes the activity, matching the
        // other exit paths.
        super.onBackPressed();
        overridePendingTransition(0, R.anim.push_up_out);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is a custom inflated view; the spinner, back, favorite and text size buttons
        // are all looked up inside it.
        toolbarView = getLayoutInflater().inflate(R.layout.layout_tool_bar_detail, null, false);
        AppCompatSpinner spinner = (AppCompatSpinner) toolbarView.findViewById(R.id.spinner_dtl_menu);
        displayedCatalog = new ArrayList<>();
        tab1Catalog = new ArrayList<>();
        tab2Catalog = new ArrayList<>();
        catalogAdapter = new CatalogSpinnerAdapter(this, displayedCatalog);
        spinner.setAdapter(catalogAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The entry's text is the heading to jump to, and it is sent to whichever tab is
                // showing.
                String catalog = catalogAdapter.getCatalogItem(position).toString();
                if (currentTab == 1) {
                    scrollToTitle(catalog, tab1Catalog, webViewTab1);
                } else {
                    scrollToTitle(catalog, tab2Catalog, webViewTab2);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
        // Sets finishByUser before finishing, as the activation path in onCreate does, and plays
        // the same slide-up exit.
        toolbarView.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishByUser = true;
                finish();
                overridePendingTransition(0, R.anim.push_up_out);
            }
        });
        toolbarView.findViewById(R.id.iv_favor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is chosen from the state before toggling: an item not yet
                // favorited logs an add, otherwise a cancel. The icon is not changed here; onEvent
                // redraws it when a FavoriteEvent of type 3 arrives.
                if (!FavoriteUtil.isFavorite(context, 3, String.valueOf(pathwayId))) {
                    // 统计收藏操作
                    AnalyticsUtil.onEvent(context, pageName,
                            "add_pathway_favorite", String.valueOf(pathwayId), title);
                } else {
                    // 统计取消收藏操作
                    AnalyticsUtil.onEvent(context, pageName,
                            "cancel_pathway_favorite", String.valueOf(pathwayId), title);
                }

                FavoriteUtil.toggleFavorite(context, 3, String.valueOf(pathwayId));
            }
        });
        toolbarView.findViewById(R.id.iv_text_size).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFontDialog();
            }
        });

        // Sets the initial icon state; later changes arrive through onEvent.
        if (FavoriteUtil.isFavorite(this, 3, String.valueOf(pathwayId))) {
            ((ImageView) toolbarView.findViewById(R.id.iv_favor)).setImageResource(R.drawable.top_collect_sel);
        } else {
            ((ImageView) toolbarView.findViewById(R.id.iv_favor)).setImageResource(R.drawable.top_collect);
        }
        super.initToolbarWithView(toolbar, toolbarView);
    }

    /**
     * Sends the jump only when the title exactly matches an entry in the given tab's catalog, so
     * headings from the other tab are ignored; an empty catalog returns immediately. The page's
     * window.goto function does the scrolling and receives the title as a single-quoted string.
     */
    private void scrollToTitle(String title, ArrayList<Spanned> catalog, JsWebView jsWebView) {
        int search = catalog.size();
        if (search <= 0) {
            return;
        }
        for (int i = 0; i < search; i++) {
            if (TextUtils.equals(title, catalog.get(i).toString())) {
                jsWebView.loadUrl("javascript:window.goto('" + title + "')");
                break;
            }
        }
    }

    private void bindViews() {
        webViewTab1 = (JsWebView) findViewById(R.id.js_web_view_1);
        webViewTab2 = (JsWebView) findViewById(R.id.js_web_view_2);
        tabTextView1 = (TextView) findViewById(R.id.tv_clinic_tab_1);
        tabTextView2 = (TextView) findViewById(R.id.tv_clinic_tab_2);
        indicator1 = findViewById(R.id.indicator_1);
        indicator2 = findViewById(R.id.indicator_2);
        tab1Layout = (RelativeLayout) findViewById(R.id.tab1);
        RelativeLayout tab2Layout = (RelativeLayout) findViewById(R.id.tab2);
        tab1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to tab 1 reapplies the current font scale to its page, because font
                // changes made while tab 2 was showing reached only tab 2. It then swaps the
                // spinner to tab 1's catalog.
                currentTab = 1;
                indicator2.setVisibility(View.GONE);
                indicator1.setVisibility(View.VISIBLE);
                tabTextView1.setTextColor(ContextCompat.getColor(context, R.color.color_3260a8));
                tabTextView1.setTypeface(Typeface.DEFAULT_BOLD);
                tabTextView2.setTextColor(ContextCompat.getColor(context, R.color.color_666666));
                tabTextView2.setTypeface(Typeface.DEFAULT);
                webViewTab2.setVisibility(View.GONE);
                webViewTab1.setVisibility(View.VISIBLE);
                webViewTab1.loadUrl("javascript:changeFontSize(" + FontScaleUtil.getFontScale() + ")");
                displayedCatalog.clear();
                displayedCatalog.addAll(tab1Catalog);
                catalogAdapter.notifyDataSetChanged();
            }
        });

        tab2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the tab 1 handler: restyles the tabs, shows the second page, reapplies
                // the font scale to it and swaps in tab 2's catalog.
                currentTab = 2;
                indicator1.setVisibility(View.GONE);
                indicator2.setVisibility(View.VISIBLE);
                tabTextView2.setTextColor(ContextCompat.getColor(context, R.color.color_3260a8));
                tabTextView2.setTypeface(Typeface.DEFAULT_BOLD);
                tabTextView1.setTextColor(ContextCompat.getColor(context, R.color.color_666666));
                tabTextView1.setTypeface(Typeface.DEFAULT);
                webViewTab1.setVisibility(View.GONE);
                webViewTab2.setVisibility(View.VISIBLE);
                webViewTab2.loadUrl("javascript:changeFontSize(" + FontScaleUtil.getFontScale() + ")");
                displayedCatalog.clear();
                displayedCatalog.addAll(tab2Catalog);
                catalogAdapter.notifyDataSetChanged();
            }
        });
    }

    private void initWebViews() {
        webViewTab1.initWebSettings();
        // JavaScript must be enabled for the bridge and for the changeFontSize and goto calls to
        // work.
        webViewTab1.getSettings().setJavaScriptEnabled(true);
        webViewTab1.setJsChromeClient(new JsChromeClient());
        webViewTab1.setWebViewClient(new WebViewClient());
        webViewTab1.getSettings().setDomStorageEnabled(true);
        webViewTab1.setJsBridge(new Tab1JsBridge(webViewTab1));
        webViewTab1.loadUrl(String.format("file:///%s/detail_page/clinicalpath.html", "android_asset"));

        webViewTab2.initWebSettings();
        webViewTab2.getSettings().setJavaScriptEnabled(true);
        webViewTab2.setJsChromeClient(new JsChromeClient());
        webViewTab2.setWebViewClient(new WebViewClient());
        webViewTab2.getSettings().setDomStorageEnabled(true);
        webViewTab2.setJsBridge(new Tab2JsBridge(webViewTab2));
        webViewTab2.loadUrl(String.format("file:///%s/detail_page/clinicalpath.html", "android_asset"));
    }

    /**
     * Font changes from the dialog arrive here; the same listener is attached to every dialog
     * instance that showFontDialog creates.
     */
    private FontSizeDialogFragment.FontSizeListener fontSizeListener = new FontSizeDialogFragment.FontSizeListener() {
        @Override
        public void onFontSizeChanged(int position) {
            // Maps the dialog index to a scale: 0 gives 0.875, 1 keeps 1.0, 2 gives 1.125 and 3
            // gives 1.25; any other index also stays at 1.0. The index is stored first, and only
            // the visible tab's page gets the new scale, while the other tab picks it up when
            // selected.
            float font = 1.0F;
            MyApplication.fontConfig.setFontIndex(position);
            switch (position) {
                case 0:
                    font = 0.875F;
                    break;
                case 1:
                    break;
                case 2:
                    font = 1.125F;
                    break;
                case 3:
                    font = 1.25F;
            }
            if (currentTab == 1) {
                webViewTab1.loadUrl("javascript:changeFontSize(" + font + ")");
            } else {
                webViewTab2.loadUrl("javascript:changeFontSize(" + font + ")");
            }
        }
    };
    private void showFontDialog() {
        int fontIndex = MyApplication.fontConfig.getFontIndex();
        // Creates and shows a dialog when none exists yet or when the previous one no longer has a
        // Dialog; while one is open, another tap does nothing.
        if (fontDialog == null) {
            fontDialog = FontSizeDialogFragment.newInstance(fontIndex);
            fontDialog.setCancelable(true);
            fontDialog.setFontSizeListener(fontSizeListener);
            FragmentUtil.showDialog(this, fontDialog, "FontChangeDialogFragment");
        } else if (fontDialog.getDialog() == null) {
            fontDialog = null;
            fontDialog = FontSizeDialogFragment.newInstance(fontIndex);
            fontDialog.setCancelable(true);
            fontDialog.setFontSizeListener(fontSizeListener);
            FragmentUtil.showDialog(this, fontDialog, "FontChangeDialogFragment");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both bodies are re-read from the file on every start, so the catalogs reflect the file
        // as it is now.
        String tab1Body = readPathwayBody(pathwayId, 1);
        String tab2Body = readPathwayBody(pathwayId, 2);

        // Without a second-tab body, tab 2's label is greyed and both tabs stop taking clicks,
        // leaving the first tab as the only view.
        if (TextUtils.isEmpty(tab2Body)) {
            tabTextView2.setTextColor(ContextCompat.getColor(context, R.color.color_dbdbdb));
            findViewById(R.id.tab2).setClickable(false);
            tab1Layout.setClickable(false);
        }

        if (!TextUtils.isEmpty(tab1Body)) {
            // Each parsed catalog replaces the previous one in place; an empty body leaves that
            // tab's old catalog untouched.
            HtmlDetailResult tab1Result = HtmlDetailResult.initPathWayCatalog(tab1Body);
            if (tab1Catalog == null) {
                tab1Catalog = new ArrayList<>();
            } else {
                tab1Catalog.clear();
            }
            tab1Catalog.addAll(tab1Result.catalog);
        }

        if (!TextUtils.isEmpty(tab2Body)) {
            HtmlDetailResult tab2Result = HtmlDetailResult.initPathWayCatalog(tab2Body);
            if (tab2Catalog == null) {
                tab2Catalog = new ArrayList<>();
            } else {
                tab2Catalog.clear();
            }
            tab2Catalog.addAll(tab2Result.catalog);
        }

        // After every start the spinner shows the current tab's catalog.
        displayedCatalog.clear();
        displayedCatalog.addAll(currentTab == 1 ? tab1Catalog : tab2Catalog);
        catalogAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onEvent(FavoriteEvent collectionEvent) {
        // Only favorite events of type 3 redraw the icon, and the handler re-reads the stored
        // favorite state rather than relying on the event's contents.
        if (collectionEvent.type == 3) {
            if (FavoriteUtil.isFavorite(this, 3, String.valueOf(pathwayId))) {
                ((ImageView) toolbarView.findViewById(R.id.iv_favor)).setImageResource(R.drawable.top_collect_sel);
            } else {
                ((ImageView) toolbarView.findViewById(R.id.iv_favor)).setImageResource(R.drawable.top_collect);
            }
        }
    }

    /**
     * Returns the body of the first entry whose category matches, or an empty string when the file
     * is not downloaded, unreadable, malformed, not successful or has no such category. The file
     * must hold an object whose success value reads as "true" and whose data value parses as an
     * array of objects with category and body.
     */
    private String readPathwayBody(long id, long category) {
        try {
            String result = "";
            // When the pathway is not marked as downloaded, result stays empty, parsing it throws
            // JSONException, and the catch below runs.
            if (MyApplication.getInstance().hasDownloaded(id, 1)) {
                result = FileUtil.readFile(MyApplication.getPathwayFilePath(id));
            }
            JSONObject object = new JSONObject(result);
            String success = object.getString("success");
            if (success.equals("true")) {
                JSONArray array = new JSONArray(object.getString("data"));
                for (int i = 0; i < array.length(); i++) {
                    object = array.getJSONObject(i);
                    if (object.getInt("category") == category) {
                        return object.getString("body");
                    }
                }
            }
        } catch (IOException e) {
            //ignore the exception
        } catch (JSONException e) {
            // Any JSONException, including the one from an empty result, deletes the file at the
            // pathway path if one exists; the method then returns an empty string.
            String path = MyApplication.getPathwayFilePath(id);
            File file = new File(path);
            if (file.exists()) {
                //delete bad content files if they exist
                file.delete();
            }
        }
        return "";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops FavoriteEvent delivery once the activity is destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Answers calls from the first tab's page.
     */
    public class Tab1JsBridge extends JsInvokeHandler {
        public Tab1JsBridge(WebView webView) {
            super(webView);
        }

        @Override
        public void invoke(JsInvocation invocation) {
            // Params are used only by openGallery; empty or malformed JSON leaves invokeParam
            // null.
            String jsonData = invocation.getParams();

            JsInvokeParam invokeParam = null;

            try {
                if (!TextUtils.isEmpty(jsonData)) {
                    invokeParam = new Gson().fromJson(jsonData, JsInvokeParam.class);
                }
            } catch (JsonSyntaxException jsonSyntaxException) {
                //ignore
            }
            switch (invocation.getMethod()) {
                case "pageInit":
                    // pageInit sends the title, the category 1 body and the current font scale
                    // back to the page. A JSONException from put is swallowed, so the callback
                    // still fires with whatever fields were added.
                    JSONObject object = new JSONObject();
                    try {
                        object.put("title", title);
                        object.put("body", readPathwayBody(pathwayId, 1));
                        object.put("fontScale", FontScaleUtil.getFontScale());
                    } catch (JSONException e) {
                    }
                    invocation.callback(object);
                    break;
                case "openGallery":
                    // The gallery opens only with a non-empty image list, starting at the page's
                    // imgIndex; method names other than these two are ignored.
                    if (invokeParam != null && invokeParam.imgUrls != null && !invokeParam.imgUrls.isEmpty()) {
                        startActivity(ViewPictureActivity.newIntent(context, invokeParam.imgUrls, invokeParam.imgIndex, 1));
                    }
                    break;
            }
        }
    }

    /**
     * Same protocol as Tab1JsBridge, but answers the second tab's page.
     */
    public class Tab2JsBridge extends JsInvokeHandler {
        public Tab2JsBridge(WebView webView) {
            super(webView);
        }

        @Override
        public void invoke(JsInvocation invocation) {
            String jsonData = invocation.getParams();

            JsInvokeParam invokeParam = null;

            try {
                if (!TextUtils.isEmpty(jsonData)) {
                    invokeParam = new Gson().fromJson(jsonData, JsInvokeParam.class);
                }
            } catch (JsonSyntaxException jsonSyntaxException) {
                //ignore
            }
            switch (invocation.getMethod()) {
                case "pageInit":
                    JSONObject object = new JSONObject();
                    try {
                        // The second tab's page gets an empty title and the category 2 body.
                        object.put("title", "");
                        object.put("body", readPathwayBody(pathwayId, 2));
                        object.put("fontScale", FontScaleUtil.getFontScale());
                    } catch (JSONException e) {
                    }
                    invocation.callback(object);
                    break;
                case "openGallery":
                    if (invokeParam != null && invokeParam.imgUrls != null && !invokeParam.imgUrls.isEmpty()) {
                        startActivity(ViewPictureActivity.newIntent(context, invokeParam.imgUrls, invokeParam.imgIndex, 1));
                    }
                    break;
            }
        }
    }
}
