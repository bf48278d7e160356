/*
 * Displays one guide in a web view that loads a bundled HTML page and gets the guide's cached
 * content through a JS bridge. The guide id and title come from the intent. onCreate builds a
 * custom toolbar with a catalog spinner, back, favorite and font buttons, then configures the web
 * view. onStart reads the cached guide file and refills the catalogItems list that the spinner
 * adapter shares; picking an entry calls the page's goto function. The page pulls title and body
 * through the pageInit bridge call, which reads the same file, while font changes and favorite
 * changes are pushed to the page and the toolbar icon.
 */
package cn.sylatec.medicinehelper.biz.guide;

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
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.activity.ViewPictureActivity;
import cn.sylatec.medicinehelper.adapter.CatalogAdapter;
import cn.sylatec.medicinehelper.dialog.FontChangeDialogFragment;
import cn.sylatec.medicinehelper.event.FavoriteChangedEvent;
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
import org.json.JSONException;
import org.json.JSONObject;

public class GuideDetailActivity extends BaseActivity2 {

    /**
     * The extras are read back in onCreate: "id" with getLongExtra and "title" with
     * getStringExtra, so the keys and the long type must stay in step.
     */
    public static Intent createIntent(Context context, long guideId, String title) {
        Intent intent = new Intent(context, GuideDetailActivity.class);
        intent.putExtra("id", guideId);
        intent.putExtra("title", title);
        return intent;
    }

    private String title;

    private JsWebView webView;

    private long guideId;

    /**
     * The same list instance is given to catalogAdapter in initToolbar, so later updates must
     * change this list in place for the spinner to see them.
     */
    private ArrayList<Spanned> catalogItems;

    private CatalogAdapter catalogAdapter;

    private FontChangeDialogFragment fontDialog;

    /**
     * Stores the chosen level in the app config and sends the page a matching scale through its
     * changeFontSize function.
     */
    private FontChangeDialogFragment.FontSizeListener fontSizeListener = new FontChangeDialogFragment.FontSizeListener() {

        @Override
        public void onFontSizeChanged(int fontSize) {
            MyApplication.config.setFontSize(fontSize);

            // The level maps to a scale: 0 gives 0.875, 2 gives 1.125, 3 gives 1.25, and 1 or any
            // other value gives 1.0. For example, level 3 produces the call
            // "javascript:changeFontSize(1.25)".
            float newFontScale = 1.0f;
            switch (fontSize) {
                case 0:
                    newFontScale = 0.875f;
                    break;

                case 2:
                    newFontScale = 1.125f;
                    break;

                case 3:
                    newFontScale = 1.25f;
                    break;

                default:
                    newFontScale = 1.0f;
            }

            webView.loadUrl("javascript:changeFontSize(" + newFontScale + ")");
        }
    };

    private View toolbarView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_page);

        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
        setContentView(R.layout.activity_detail_page);
        pageName = "guide_detail";

        // When the extra is missing, guideId is -1, and that value is still used for the cache
        // file lookup and the favorite checks.
        guideId = getIntent().getLongExtra("id", -1);
        title = getIntent().getStringExtra("title");

        // initToolbar must run first because it creates catalogItems and catalogAdapter, which
        // onStart uses. initWebView must come before setupWebView, which dereferences webView.
        initToolbar();

        initWebView();

        setupWebView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation is set after super.onBackPressed so the screen slides out upwards,
        // the same as with the toolbar back icon.
        overridePendingTransition(0, R.anim.push_up_out);
    }

    /**
     * 初始化toolbar item listener也在这里设置
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The view is inflated without a parent and is attached by setupToolbarView at the end of
        // this method.
        toolbarView = getLayoutInflater().inflate(R.layout.layout_tool_bar_detail, null, false);

        AppCompatSpinner spinnerCatalog = (AppCompatSpinner) toolbarView.findViewById(R.id.spinner_dtl_menu);
        // The catalog starts empty and is filled in onStart once the cached guide is read.
        catalogItems = new ArrayList<>();
        catalogAdapter = new CatalogAdapter(this, catalogItems);
        spinnerCatalog.setAdapter(catalogAdapter);
        spinnerCatalog.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected entry's text is the key. The loop checks that it equals one of the
                // catalog entries before asking the page to jump to that section.
                String clickMenuItem = catalogAdapter.getCatalogItem(position).toString();

                int size = catalogItems.size();
                if (null != webView && null != catalogItems && catalogItems.size() > 0) {
                    for (int i = 0; i < size; i++) {
                        if (TextUtils.equals(clickMenuItem, catalogItems.get(i).toString())) {
                            // 转义后放入 JS 字符串字面量
                            String escapedItem = clickMenuItem.replace("\\", "\\\\").replace("'", "\\'");
                            // Backslashes are doubled before quotes are escaped, so the
                            // backslashes added for quotes are not doubled again. For example, A'B
                            // becomes goto('A\'B').
                            webView.loadUrl("javascript:window.goto('" + escapedItem + "')");
                            break;
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // 返回按钮
        toolbarView.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag inherited from the base activity is set before finishing, and the
                // upward exit animation matches the one in onBackPressed.
                isBackClicked = true;
                finish();
                overridePendingTransition(0, R.anim.push_up_out);
            }
        });
        // 收藏
        toolbarView.findViewById(R.id.iv_favor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is chosen from the state before the toggle, so "add" is
                // logged when the guide was not yet a favorite. The same type value 2 is used for
                // every favorite check here and in onEvent.
                if (!FavoriteUtil.isFavorite(context, 2, String.valueOf(guideId))) {
                    Analytics.onEvent(context, pageName, "add_guide_favorite", String.valueOf(guideId), title);
                } else {
                    Analytics.onEvent(context, pageName, "remove_guide_favorite", String.valueOf(guideId), title);
                }
                // The icon is not changed here; onEvent redraws it when a FavoriteChangedEvent
                // with type 2 arrives.
                FavoriteUtil.toggleFavorite(context, 2, String.valueOf(guideId));
            }
        });
        // 字体aA
        toolbarView.findViewById(R.id.iv_text_size).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFontDialog();
            }
        });

        // The initial icon reflects the stored favorite state at the time the toolbar is built.
        if (FavoriteUtil.isFavorite(this, 2, String.valueOf(guideId))) {
            ((ImageView) toolbarView.findViewById(R.id.iv_favor)).setImageResource(R.drawable.top_collect_sel);
        } else {
            ((ImageView) toolbarView.findViewById(R.id.iv_favor)).setImageResource(R.drawable.top_collect);
        }

        super.setupToolbarView(toolbar, toolbarView);
    }

    private void initWebView() {
        webView = (JsWebView) findViewById(R.id.js_web_view);
    }

    private void setupWebView() {
        // The clients and the bridge handler are set before loadUrl, so the page's first bridge
        // call (pageInit) can be answered.
        webView.initSettings();
        webView.setJsChromeClient(new JsChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setDomStorageEnabled(true);
        webView.setJsBridgeHandler(new JsCallHandler(webView));
        webView.loadUrl(String.format("file:///%s/detail_page/guide.html", "android_asset"));
    }

    /**
     * 显示字体大小设置对话框
     */
    private void showFontDialog() {
        // A new dialog is created when none exists yet or when the kept fragment has no dialog. If
        // the kept fragment still has a dialog, the call does nothing, so repeated taps don't
        // stack dialogs.
        int fontSize = MyApplication.config.getFontSize();
        if (fontDialog == null) {
            fontDialog = FontChangeDialogFragment.newInstance(fontSize);
            fontDialog.setCancelable(true);
            fontDialog.setOnFontSizeChangeListener(fontSizeListener);
            FragmentUtil.showDialog(this, fontDialog, "FontChangeDialogFragment");
        } else if (fontDialog.getDialog() == null) {
            fontDialog = null;
            fontDialog = FontChangeDialogFragment.newInstance(fontSize);
            fontDialog.setCancelable(true);
            fontDialog.setOnFontSizeChangeListener(fontSizeListener);
            FragmentUtil.showDialog(this, fontDialog, "FontChangeDialogFragment");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs each time the screen becomes visible, so the catalog is rebuilt from the
        // file each time. When the file yields an empty string, the existing catalog is left as it
        // is.
        String html = loadHtml(guideId);
        if (!TextUtils.isEmpty(html)) {
            HtmlDetailResult result = HtmlDetailResult.initGuideCatalog(html);
            if (null == catalogItems) {
                catalogItems = new ArrayList<>();
            } else {
                // The list is cleared in place rather than replaced because the adapter holds this
                // instance.
                catalogItems.clear();
            }
            catalogItems.addAll(result.catalog);
            catalogAdapter.notifyDataSetChanged();
        }
    }

    public class JsCallHandler extends JsBridgeHandler {

        JsCallHandler(WebView webView) {
            super(webView);
        }

        @Override
        public void invoke(JsInvokeRequest request) {
            // Empty or malformed params leave param null. Only openGallery uses param, and it
            // checks for null.
            String params = request.getParams();

            JsInvokeParam param = null;
            try {
                if (!TextUtils.isEmpty(params)) {
                    param = new Gson().fromJson(params, JsInvokeParam.class);
                }
            } catch (JsonSyntaxException e) {
            }

            // Method names other than the three below get no callback.
            switch (request.getMethod()) {
                case "pageInit":
                    // pageInit replies with the title, the guide body read freshly from the cache
                    // file, and the current font scale. If a put fails, the callback still sends
                    // whatever fields were set before it.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("title", title);
                        jsonObject.put("body", getHtml());
                        jsonObject.put("fontScale", DensityUtil.getFontScale());
                    } catch (JSONException e) {
                    }
                    request.callback(jsonObject);
                    break;
                case "getNetworkEnv":
                    jsonObject = new JSONObject();
                    try {
                        // An empty object is sent when the device is connected. Only offline
                        // produces code 200 with network "offline".
                        if (!NetworkUtil.isConnected(GuideDetailActivity.this.context)) {
                            jsonObject.put("code", 200);
                            jsonObject.put("network", "offline");
                        }
                    } catch (JSONException e) {
                    }
                    request.callback(jsonObject);
                    break;
                case "openGallery":
                    // Viewing pictures requires a connection; offline, a toast is shown and
                    // nothing opens. Online, it opens only when at least one image URL was parsed,
                    // starting at param.imgIndex.
                    if (!NetworkUtil.isConnected(GuideDetailActivity.this.context)) {
                        ToastUtil.show(GuideDetailActivity.this.context, getString(R.string.img_need_network));
                        break;
                    }
                    if (null != param && null != param.imgUrls && !param.imgUrls.isEmpty()) {
                        startActivity(
                                ViewPictureActivity.createIntent(GuideDetailActivity.this.context, param.imgUrls, param.imgIndex, 1));
                    }
                    break;
            }
        }
    }

    /**
     * The file is reread on each call, so pageInit always gets the current cached content.
     */
    private String getHtml() {
        return loadHtml(guideId);
    }

    /**
     * 读取缓存的指南文件并取出 data 字段，解析失败时删除该文件
     */
    private String loadHtml(long guideId) {
        // If no guide file exists, json stays "", new JSONObject("") throws JSONException, nothing
        // is deleted because the file is absent, and "" is returned. A file whose content is not
        // JSON or has no "data" field is deleted, while a read IOException keeps the file and also
        // returns "".
        String json = "";
        try {
            String fileName = MyApplication.getGuideFilePath(guideId);
            if (MyApplication.hasGuideFile(guideId)) {
                json = CacheUtil.readFile(fileName);
            }
            JSONObject jsonObject = new JSONObject(json);
            return jsonObject.getString("data");
        } catch (IOException e) {
        } catch (JSONException e) {
            String fileName = MyApplication.getGuideFilePath(guideId);
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
        }
        return "";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(FavoriteChangedEvent event) {
        // Only favorite changes with type 2 redraw this screen's icon, reading the stored state
        // again instead of trusting the event.
        if (event.type == 2) {
            if (FavoriteUtil.isFavorite(this, 2, String.valueOf(guideId))) {
                ((ImageView) toolbarView.findViewById(R.id.iv_favor)).setImageResource(R.drawable.top_collect_sel);
            } else {
                ((ImageView) toolbarView.findViewById(R.id.iv_favor)).setImageResource(R.drawable.top_collect);
            }
        }
    }
}
