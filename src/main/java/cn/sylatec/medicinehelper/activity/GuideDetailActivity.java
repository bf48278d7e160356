/*
 * Shows a guide stored on the device inside a bundled HTML page hosted by a JsWebView. If the app
 * is not activated, onCreate shows an activation dialog and closes at once. Otherwise it builds a
 * toolbar with a catalog spinner, favorite and font-size buttons, loads the asset page and
 * registers for favorite events. GuideDetailJsHandler answers the page's pageInit with the title,
 * stored body and font scale. onStart reads the same stored guide to fill the spinner. Catalog
 * picks and font changes are pushed back to the page as javascript: URLs.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;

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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 指南详情页
 */
public class GuideDetailActivity extends BaseActivity2 {

    private JsWebView webView;
    private String guideTitle;
    /**
     * This is the same list object the spinner adapter was built with. onStart refills it in place
     * so the adapter sees the new entries.
     */
    private ArrayList<Spanned> catalogItems;
    private CatalogSpinnerAdapter catalogAdapter;
    private View toolbarView;
    /**
     * Kept so that showFontDialog does not open a second dialog while one is still showing.
     */
    private FontSizeDialogFragment fontDialog;
    private long guideId;
    private String pageName;

    public static Intent intentFor(Context context, long id, String title) {
        Intent intent = new Intent(context, GuideDetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        //转场动画
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
        // When the app is not activated, the layout, toolbar, web view and EventBus registration
        // are all skipped.
        if (!MyApplication.activation.isActivated()) {
            FragmentUtil.showFragment(this, ActiveCodeDialog.newInstance(), "NeedActive");
            this.finishedByUser = true;
            this.finish();
            overridePendingTransition(0, R.anim.push_up_out);
        } else {
            setContentView(R.layout.activity_detail_page);
            pageName = "guide_detail";

            // Defaults to -1 when the extra is missing, and that id is then used as is for the
            // favorite and file lookups.
            guideId = getIntent().getLongExtra("id", -1);
            guideTitle = getIntent().getStringExtra("title");

            setupToolbar();
            bindWebView();
            setupWebView();
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.push_up_out);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarView = getLayoutInflater().inflate(R.layout.layout_tool_bar_detail, null, false);
        //目录列表
        AppCompatSpinner spinner = (AppCompatSpinner) toolbarView.findViewById(R.id.spinner_dtl_menu);
        catalogItems = new ArrayList<>();
        catalogAdapter = new CatalogSpinnerAdapter(this, catalogItems);

        spinner.setAdapter(catalogAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The loop only confirms that the chosen title is one of the catalog entries
                // before passing it to the page's window.goto. For example, picking "Dosage" loads
                // javascript:window.goto('Dosage').
                String title = catalogAdapter.getCatalogItem(position).toString();
                int size = catalogItems.size();
                if (webView != null && catalogItems != null && catalogItems.size() > 0) {
                    for (int i = 0; i < size; i++) {
                        if (TextUtils.equals(title, catalogItems.get(i).toString())) {
                            // escape the title so it stays a single JavaScript string literal
                            String jsTitle = title.replace("\\", "\\\\").replace("'", "\\'");
                            webView.loadUrl("javascript:window.goto('" + jsTitle + "')");
                            return;
                        }
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //返回按钮
        toolbarView.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishedByUser = true;
                finish();
                overridePendingTransition(0, R.anim.push_up_out);
            }
        });
        //收藏按钮
        toolbarView.findViewById(R.id.iv_favor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event name reflects the favorite state before setFavorite runs.
                // The icon is not changed here; it is redrawn by onEvent.
                if (!FavoriteUtil.isFavorite(GuideDetailActivity.this, 2, String.valueOf(guideId))) {
                    AnalyticsUtil.logDetailEvent(GuideDetailActivity.this, pageName, "add_guide_favorite", String.valueOf(guideId), guideTitle);
                } else {
                    AnalyticsUtil.logDetailEvent(GuideDetailActivity.this, pageName, "remove_guide_favorite", String.valueOf(guideId), guideTitle);
                }
                FavoriteUtil.setFavorite(GuideDetailActivity.this, 2, String.valueOf(guideId));
            }
        });
        //字体调节
        toolbarView.findViewById(R.id.iv_text_size).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFontDialog();
            }
        });

        // Sets the initial icon from the stored state. onEvent repeats the same check whenever a
        // type 2 favorite event arrives.
        if (FavoriteUtil.isFavorite(this, 2, String.valueOf(guideId))) {
            ((ImageView) toolbarView.findViewById(R.id.iv_favor)).setImageResource(R.drawable.top_collect_sel);
        } else {
            ((ImageView) toolbarView.findViewById(R.id.iv_favor)).setImageResource(R.drawable.top_collect);
        }
        super.initToolbar(toolbar, toolbarView);
    }

    private void bindWebView() {
        webView = (JsWebView) findViewById(R.id.js_web_view);
    }

    private void setupWebView() {
        webView.initWebSettings();
        // JavaScript must be enabled for the bridge and for the javascript: URLs sent by the
        // spinner and the font listener.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setJsChromeClient(new JsChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setDomStorageEnabled(true);
        webView.setJsBridge(new GuideDetailJsHandler(webView));
        webView.loadUrl(String.format("file:///%s/detail_page/guide.html", "android_asset"));
    }

    private void showFontDialog() {
        // A new fragment is created only when none exists or the old one no longer has a dialog.
        // If a dialog is still showing, the click does nothing.
        int fontScale = MyApplication.fontSettings.getFontSize();
        if (fontDialog == null) {
            fontDialog = FontSizeDialogFragment.newInstance(fontScale);
            fontDialog.setCancelable(true);
            fontDialog.setListener(fontSizeListener);
            FragmentUtil.showFragment(this, fontDialog, "FontChangeDialogFragment");

        } else if (fontDialog.getDialog() == null) {
            fontDialog = null;
            fontDialog = FontSizeDialogFragment.newInstance(fontScale);
            fontDialog.setCancelable(true);
            fontDialog.setListener(fontSizeListener);
            FragmentUtil.showFragment(GuideDetailActivity.this, fontDialog, "FontChangeDialogFragment");
        }
    }

    /**
     * Saves the chosen step, then sends the page a multiplier: 0 gives 0.875, 2 gives 1.125, 3
     * gives 1.25 and any other value gives 1. For example, step 3 loads
     * javascript:changeFontSize(1.25).
     */
    private FontSizeDialogFragment.FontSizeListener fontSizeListener = new FontSizeDialogFragment.FontSizeListener() {
        @Override
        public void onFontSizeSelected(int scale) {
            float newScale;
            MyApplication.fontSettings.setFontSize(scale);
            switch (scale) {
                case 0:
                    newScale = 0.875f;
                    break;
                case 2:
                    newScale = 1.125f;
                    break;
                case 3:
                    newScale = 1.25f;
                    break;
                default:
                    newScale = 1;
                    break;

            }
            webView.loadUrl("javascript:changeFontSize(" + newScale + ")");
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the stored guide each time the activity starts. An empty result leaves the current
        // catalog untouched.
        String detailBody = loadDetailHtml(guideId);
        if (!TextUtils.isEmpty(detailBody)) {
            HtmlDetailResult result = HtmlDetailResult.initGuideCatalog(detailBody);
            if (catalogItems == null) {
                catalogItems = new ArrayList<>();
            }else{
                catalogItems.clear();
            }
            // Clearing the list first keeps repeated starts from adding duplicate catalog entries.
            catalogItems.addAll(result.catalog);
            catalogAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 收藏状态
     */
    @Subscribe
    public void onEvent(FavoriteEvent event) {
        // Only favorite events of type 2 are handled, the same type this screen uses for its own
        // favorite checks.
        if (event.type == 2) {
            if (FavoriteUtil.isFavorite(this, 2, String.valueOf(guideId))) {
                ((ImageView) toolbarView.findViewById(R.id.iv_favor)).setImageResource(R.drawable.top_collect_sel);
            } else {
                ((ImageView) toolbarView.findViewById(R.id.iv_favor)).setImageResource(R.drawable.top_collect);
            }
        }
    }

    /**
     * 详情页的内容
     */
    private String getDetailBody() {
        // Reads the file again on every call, so pageInit always gets the content currently
        // stored.
        return loadDetailHtml(guideId);
    }

    /**
     * Returns the "data" field of a stored JSON file whose "success" value reads as the string
     * "true", and an empty string in every other case.
     */
    private String loadDetailHtml(long id) {
        String result = "";
        try {
            String path;
            // When the guide is not downloaded, result stays empty, which is not valid JSON, so
            // control goes to the JSONException branch below.
            if (MyApplication.getInstance().isDetailDownloaded(id, 1)) {
                path = MyApplication.getDetailFilePath(id);
                result = FileUtil.readFile(path);
            }
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.getString("success").equals("true")) {
                result = jsonObject.getString("data");
                return result;
            }
        } catch (IOException e) {
            // unreadable file: no content
        } catch (JSONException e) {
            // Any JSON error deletes the file for this id if it exists. This also runs when
            // nothing was downloaded.
            String path = MyApplication.getDetailFilePath(id);
            File file = new File(path);
            if (file.exists()) file.delete();
        }
        return "";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the EventBus subscription made in onCreate.
        EventBus.getDefault().unregister(this);
    }

    public class GuideDetailJsHandler extends JsInvokeHandler {

        public GuideDetailJsHandler(WebView webView) {
            super(webView);
        }

        @Override
        public void invoke(JsInvocation invocation) {
            // Params are optional JSON. Missing or malformed text leaves param null, and only
            // openGallery needs it.
            String params = invocation.getParams();
            JsInvokeParam param = null;
            try {
                if (!TextUtils.isEmpty(params)) {
                    param = new Gson().fromJson(params, JsInvokeParam.class);
                }
            } catch (JsonSyntaxException e) {
                param = null;
            }
            switch (invocation.getMethod()) {
                case "pageInit":
                    // A JSONException from put is swallowed, so the page can receive an object
                    // that lacks the keys not yet added.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("title", guideTitle);
                        jsonObject.put("body", getDetailBody());
                        jsonObject.put("fontScale", FontScaleUtil.getFontScale());
                    } catch (JSONException e) { }
                    invocation.respond(jsonObject);
                    break;
                case "openGallery":
                    if (param == null) break;
                    // Opens the picture viewer only when the URL list is non-empty, starting at
                    // imgIndex. Method names other than these two are ignored.
                    if (param.imgUrls != null && !param.imgUrls.isEmpty()) {
                        GuideDetailActivity.this.startActivity(ViewPictureActivity.newIntent(currentActivity, param.imgUrls, param.imgIndex, 1));
                    }
                    break;
            }
        }
    }
}
