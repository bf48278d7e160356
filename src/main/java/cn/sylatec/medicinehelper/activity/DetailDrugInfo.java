/*
 * Shows a drug's detailed label inside a WebView that hosts a bundled HTML page. onCreate reads
 * the intent extras and builds the toolbar with its catalog spinner, favorite button and font
 * button. It then loads the drug's detail items from one of two server endpoints or, when offline,
 * from the local database. Each path decrypts the item values, turns them into HTML sections with
 * buildHtml and passes the result to showHtml, which stores it in htmlContent, loads the asset
 * page and fills the catalog. The page then pulls the title, body and font scale back through the
 * "pageInit" bridge call.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v4.h.k;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.adapter.CatalogSpinnerAdapter;
import cn.sylatec.medicinehelper.event.FavoriteEvent;
import cn.sylatec.medicinehelper.fragment.FontSizeDialogFragment;
import cn.sylatec.medicinehelper.model.CommonResponse;
import cn.sylatec.medicinehelper.model.DrugDetailItem;
import cn.sylatec.medicinehelper.model.DrugDetailV2;
import cn.sylatec.medicinehelper.model.HtmlDetailResult;
import cn.sylatec.medicinehelper.model.JsInvokeParam;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.ApiClient;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.ApiService;
import cn.sylatec.medicinehelper.util.DateUtil;
import cn.sylatec.medicinehelper.util.Encryption;
import cn.sylatec.medicinehelper.util.EventLogger;
import cn.sylatec.medicinehelper.util.FavoriteUtil;
import cn.sylatec.medicinehelper.util.FontScaleUtil;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.util.NetworkUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.webtool.js.JsChromeClient;
import cn.sylatec.medicinehelper.webtool.js.JsInvocation;
import cn.sylatec.medicinehelper.webtool.js.JsInvokeHandler;
import cn.sylatec.medicinehelper.webtool.js.JsWebView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Depends on BaseActivity2 for the activity and backClicked fields and for setToolbarView, which
 * installs the inflated toolbar layout.
 */
public class DetailDrugInfo extends BaseActivity2 {
    private JsWebView webView;
    private FontSizeDialogFragment fontSizeDialog;

    /**
     * Set from the "id" extra, or -1 when the extra is missing; it is used as the request id, the
     * local query key and the favorite key.
     */
    private long drugId;
    /**
     * title, htmlContent, posLabel and vsName start as "" and readIntent appends to them through
     * emptyIfNull, so they are never null when later concatenated or put into JSON.
     */
    private String title = "";
    private String htmlContent = "";
    private String posLabel = "";
    private String vsName = "";
    /**
     * When true and a network is available, the detail comes from the V2 endpoint instead of the
     * plain detail endpoint.
     */
    private boolean fromNetwork;
    /**
     * True while a request is pending. showHtml shows the empty view for an unusable result only
     * when this is false.
     */
    private boolean loading = false;
    private View emptyView;
    private View toolBarView;

    private EventLogger eventLogger;
    /**
     * The same list object is given to catalogAdapter, so updateCatalog refills it in place rather
     * than replacing it.
     */
    private ArrayList<Spanned> catalogItems;
    private CatalogSpinnerAdapter catalogAdapter;
    private String pageName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail_drug);
        activity = this;
        pageName = "drug_detail";
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
        eventLogger = new EventLogger();

        // readIntent must run before initToolbar and loadDrugDetail, because both read drugId and
        // the other extras.
        readIntent();

        initToolbar();
        initViews();
        loadDrugDetail();

        // Registration is undone in onDestroy. Until then onEvent receives FavoriteEvent posts.
        EventBus.getDefault().register(this);
    }

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    private void readIntent() {
        Intent intent = getIntent();
        drugId = intent.getLongExtra("id", -1L);
        title += emptyIfNull(intent.getStringExtra("title"));
        vsName += emptyIfNull(intent.getStringExtra("vsName"));
        fromNetwork = intent.getBooleanExtra("fromNetwork", false);
        posLabel += emptyIfNull(intent.getStringExtra("posLabel"));
        // A position label equal to the short usage label is widened to the full section heading,
        // so the later window.goto call can find a matching section.
        if (!TextUtils.isEmpty(posLabel) && TextUtils.equals("用量", posLabel)) {
            posLabel = "用法用量";
        }

        // eventLogger is created in onCreate before readIntent runs, so it is ready here.
        eventLogger.log(DetailDrugInfo.class.getName(), "View Drug on Detail Mode",
                String.valueOf(drugId));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit animation with the slide-up-out one, matching the back icon
        // handler.
        overridePendingTransition(0, R.anim.push_up_out);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar content comes from a separate layout, and the toolbar's views are looked up
        // on toolBarView rather than on the activity.
        toolBarView = getLayoutInflater().inflate(R.layout.layout_tool_bar_detail, null, false);
        AppCompatSpinner spinner = (AppCompatSpinner) toolBarView.findViewById(R.id.spinner_dtl_menu);
        catalogItems = new ArrayList<>();
        catalogAdapter = new CatalogSpinnerAdapter(this, catalogItems);
        spinner.setAdapter(catalogAdapter);

        //药品详情目录 select
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The text of the chosen catalog entry is matched against catalogItems. On a
                // match, the page scrolls through window.goto with the text wrapped in the 【】
                // brackets that the section headings use.
                String item = catalogAdapter.getCatalogItem(position).toString();
                int size = catalogItems.size();

                if (webView == null || catalogItems == null || catalogItems.size() <= 0) {
                    return;
                }
                for (int i = 0; i < size; i++) {
                    if (TextUtils.equals(item, catalogItems.get(i).toString())) {
                        webView.loadUrl("javascript:window.goto('【" + item + "】')");
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        toolBarView.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backClicked = true;
                finish();
                overridePendingTransition(0, R.anim.push_up_out);
            }
        });
        toolBarView.findViewById(R.id.iv_favor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is chosen from the state before toggling: a drug that is not
                // yet a favorite logs an add, and one that is already a favorite logs a cancel.
                if (!FavoriteUtil
                        .isFavorite(DetailDrugInfo.this, 1,
                                String.valueOf(drugId))) {
                    AnalyticsUtil.trackEvent(DetailDrugInfo.this, pageName, "add_drug_favorite", String.valueOf(drugId), title);
                } else {
                    AnalyticsUtil.trackEvent(DetailDrugInfo.this, pageName, "cancel_drug_favorite", String.valueOf(drugId), title);
                }
                FavoriteUtil.toggleFavorite(DetailDrugInfo.this, 1,
                        String.valueOf(drugId));
            }
        });
        toolBarView.findViewById(R.id.iv_text_size).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFontDialog();
            }
        });

        // Sets the initial favorite icon. Later changes are applied in onEvent.
        if (FavoriteUtil.isFavorite(this, 1, String.valueOf(drugId))) {
            ((ImageView) toolBarView.findViewById(R.id.iv_favor)).setImageResource(R.drawable.top_collect_sel);
        } else {
            ((ImageView) toolBarView.findViewById(R.id.iv_favor)).setImageResource(R.drawable.top_collect);
        }
        super.setToolbarView(toolbar, toolBarView);
    }

    private void initViews() {
        webView = (JsWebView) findViewById(R.id.jwv_drug_detail);
        emptyView = findViewById(R.id.empty_view);
        // The empty view stays hidden until showHtml finds no usable HTML.
        emptyView.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.btn_install_extra_package)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(DataUpdateActivity.createIntent(activity));
            }
        });
    }

    /**
     * Saves the chosen level and maps it to a page scale: level 0 gives 0.875, 2 gives 1.125, 3
     * gives 1.25, and 1 or any other level keeps 1. For example, level 3 runs
     * "javascript:changeFontSize(1.25)".
     */
    private FontSizeDialogFragment.FontSizeListener fontSizeListener = new FontSizeDialogFragment.FontSizeListener() {
        @Override
        public void onFontSizeChanged(int level) {
            MyApplication.settings.setFontSizeLevel(level);
            float scale = 1f;
            switch (level) {
                case 0:
                    scale = 0.875f;
                    break;
                case 2:
                    scale = 1.125f;
                    break;
                case 3:
                    scale = 1.25f;
                    break;
            }
            webView.loadUrl("javascript:changeFontSize(" + scale + ")");
        }
    };

    private void showFontDialog() {
        int userFontSize = MyApplication.settings.getFontSizeLevel();

        // A new dialog is created when none exists or when the earlier fragment no longer has a
        // dialog. If the earlier dialog is still there, the tap does nothing, so a second copy is
        // never stacked.
        if (fontSizeDialog == null) {
            fontSizeDialog = FontSizeDialogFragment.newInstance(userFontSize);
            fontSizeDialog.setCancelable(true);
            fontSizeDialog.setFontSizeListener(fontSizeListener);
            FragmentUtil.showDialog(this, fontSizeDialog, "FontChangeDialogFragment");
        } else {
            if (fontSizeDialog.getDialog() == null) {
                fontSizeDialog = null;
                fontSizeDialog = FontSizeDialogFragment.newInstance(userFontSize);
                fontSizeDialog.setCancelable(true);
                fontSizeDialog.setFontSizeListener(fontSizeListener);
                FragmentUtil.showDialog(this, fontSizeDialog, "FontChangeDialogFragment");
            }
        }
    }

    /**
     * Called from showHtml each time a non-empty result arrives. It loads the asset page, which
     * gets its content through the bridge instead of the HTML being loaded directly.
     */
    private void setupWebView() {
        webView.initWebSettings();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setJsChromeClient(new JsChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs only after the page has finished loading, so window.goto exists. It jumps
                // to the section named by the posLabel extra.
                if (!TextUtils.isEmpty(posLabel)) {
                    webView.loadUrl("javascript:window.goto('【" + posLabel + "】')");
                }
            }
        });
        webView.getSettings().setDomStorageEnabled(true);
        // The bridge has to be in place before loadUrl, because the page asks for its content
        // through "pageInit" as it starts.
        webView.setJsBridge(new JsBridgeHandler(webView));
        webView.loadUrl(String.format("file:///%s/detail_page/detail_specification.html", "android_asset"));
    }

    public class JsBridgeHandler extends JsInvokeHandler {
        JsBridgeHandler(WebView webView) {
            super(webView);
        }

        @Override
        public void invoke(JsInvocation invocation) {
            // The parameters arrive as a JSON string. Malformed JSON is swallowed and leaves
            // jsInvokeParam null, and the methods handle that null.
            String param = invocation.getParams();
            JsInvokeParam jsInvokeParam = null;
            try {
                if (!TextUtils.isEmpty(param)) {
                    jsInvokeParam = new Gson().fromJson(param, JsInvokeParam.class);
                }
            } catch (JsonSyntaxException e) {
            }

            switch (invocation.getMethod()) {
                case "pageInit":
                    // Returns the title, the HTML built by buildHtml and the current font scale.
                    // htmlContent is assigned in showHtml before setupWebView, so the body is
                    // present when the page asks for it.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("title", title);
                        jsonObject.put("body", htmlContent);
                        jsonObject.put("fontScale", FontScaleUtil.getFontScale());
                    } catch (JSONException ignored) {
                    }
                    invocation.callback(jsonObject);
                    break;
                case "openGallery":
                    // Opens the picture viewer only when at least one image URL was sent, passing
                    // the start index and a fixed mode value of 1.
                    if (jsInvokeParam != null && jsInvokeParam.imgUrls != null && !jsInvokeParam.imgUrls.isEmpty()) {
                        startActivity(ViewPictureActivity.newIntent(activity, jsInvokeParam.imgUrls, jsInvokeParam.imgIndex, 1));
                    }
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // check extra package
        boolean needPrompt = !MyApplication.settings.hasPromptedExtraPackage();
        if (needPrompt && (!MyApplication.getInstance().hasExtraPackage())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.prompt)).setMessage
                    (getString(R.string.get_extra_package)).setIcon(R.drawable.ic_warn);
            builder.setPositiveButton(getString(R.string.download_now), new DialogInterface
                    .OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startActivity(DataUpdateActivity
                            .createIntent(activity));
                }
            }).setNegativeButton(getString(R.string.btn_later), null).show();
            MyApplication.settings.setExtraPackagePrompt(false);
        }
    }

    private void loadDrugDetail() {
        // With a connection, the server is queried and fromNetwork picks the endpoint. Without
        // one, the detail is built from the local database.
        if (NetworkUtil.isConnected(activity)) {
            if (fromNetwork) {
                fetchDetailV2();
            } else {
                fetchDetail();
            }
        } else {
            loadDetailFromLocal();
        }
    }

    /**
     * Starts an asynchronous V2 request and always returns null; the items reach the screen only
     * through showHtml in the callback. The request sends category "2" and adds vsNames only when
     * a vsName extra was supplied.
     */
    private ArrayList<DrugDetailItem> fetchDetailV2() {
        ApiService apiService = ApiClient.getRetrofit(ApiConfig.getBaseUrl()).create(ApiService.class);
        Map<String, String> params = RequestParams.getCommonParams();
        params.put("category", "2");
        params.put("id", String.valueOf(drugId));
        if (!TextUtils.isEmpty(vsName)) {
            params.put("vsNames", vsName);
        }
        Call<DrugDetailV2> drugDetail = apiService.getDrugDetailV2(params);
        drugDetail.enqueue(new Callback<DrugDetailV2>() {
            @Override
            public void onResponse(Call<DrugDetailV2> call, Response<DrugDetailV2> response) {
                loading = false;
                // An HTTP failure, an empty body or an empty data list results in showHtml("").
                // Unlike fetchDetail, this path does not fall back to local data.
                if (response == null || !response.isSuccessful()) {
                    showHtml("");
                    return;
                }

                DrugDetailV2 response1 = response.body();
                ArrayList<DrugDetailItem> drugItems = new ArrayList<>();
                String html = "";
                if (response1 == null || response1.data == null || response1.data.size() <= 0) {
                    showHtml("");
                    return;
                }
                // Each value is decrypted with the key from getNativeDBPwd before the items are
                // turned into HTML.
                for (DrugDetailItem item : response1.data) {
                    item.value = Encryption.decryptAes(item.value, Encryption.getNativeDBPwd(activity));
                }
                drugItems.addAll(response1.data);
                html = buildHtml(drugItems);
                showHtml(html);
            }

            @Override
            public void onFailure(Call<DrugDetailV2> call, Throwable t) {
                loading = false;
                showHtml("");
            }
        });

        loading = true;
        return null;
    }

    private void showHtml(String html) {
        // An empty argument returns without changing any view. A non-empty one is parsed by
        // initDrugCatalog, which yields both the section catalog and a check string.
        if (!TextUtils.isEmpty(html)) {
            HtmlDetailResult result = HtmlDetailResult.initDrugCatalog(html);
            if (!TextUtils.isEmpty(result.html)) {
                // The unparsed argument is stored, not result.html, and that stored string is the
                // body that "pageInit" returns to the page.
                htmlContent = html;
                setupWebView();
                updateCatalog(result.catalog);
            } else {
                if (!loading) {
                    webView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The extra package is required. The stored key read by readCachedHtml decrypts the rows; if
     * that key is empty, showHtml receives "" and no items are queried.
     */
    private void loadDetailFromLocal() {
        String html = "";
        if (MyApplication.getInstance().hasExtraPackage()) {
            String pwd = readCachedHtml();
            if (!TextUtils.isEmpty(pwd)) {
                ArrayList<DrugDetailItem> drugItems = queryLocalItems(pwd);
                html = buildHtml(drugItems);
            }
            showHtml(html);
        } else {
            showHtml("");
        }
    }

    private void fetchDetail() {
        ApiService apiService = ApiClient.getRetrofit(ApiConfig.getBaseUrl()).create(ApiService.class);
        Map<String, String> params = RequestParams.getCommonParams();
        params.put("id", String.valueOf(drugId));
        Call<CommonResponse<DrugDetailItem>> drugDetailCall = apiService.getDrugDetail(params);
        drugDetailCall.enqueue(new Callback<CommonResponse<DrugDetailItem>>() {
            @Override
            public void onResponse(Call<CommonResponse<DrugDetailItem>> call, Response<CommonResponse<DrugDetailItem>> response) {
                loading = false;
                // handleDetailResponse covers every server-side outcome, while onFailure, which is
                // called for transport errors, falls back to the local database.
                handleDetailResponse(response);
            }

            @Override
            public void onFailure(Call<CommonResponse<DrugDetailItem>> call, Throwable t) {
                loading = false;
                loadDetailFromLocal();
            }
        });
        loading = true;
    }

    private void handleDetailResponse(Response<CommonResponse<DrugDetailItem>> response) {
        if (response == null || !response.isSuccessful()) {
            showHtml("");
            return;
        }
        CommonResponse<DrugDetailItem> drugDetailResponse = response.body();
        if (drugDetailResponse == null) {
            showHtml("");
            return;
        }
        // An error code of -1 marks success. Any other code shows the server message, if one is
        // present, and then calls showHtml("").
        if (drugDetailResponse.error != -1) {
            if (!TextUtils.isEmpty(drugDetailResponse.message)) {
                ToastUtil.show(this, drugDetailResponse.message);
            }
            showHtml("");
            return;
        }
        ArrayList<DrugDetailItem> drugItems = new ArrayList<>();
        if (drugDetailResponse.data == null || drugDetailResponse
                .data.size() <= 0) {
            showHtml("");
            return;
        }
        for (DrugDetailItem item : drugDetailResponse.data) {
            item.value = Encryption.decryptAes(item.value, Encryption.getNativeDBPwd(activity));
        }
        drugItems.addAll(drugDetailResponse.data);

        showHtml(buildHtml(drugItems));
    }

    /**
     * Despite the variable name, this returns the value stored under the application's data key,
     * which the local path uses as the decryption key. It returns "" when reading the setting
     * throws SQLiteException.
     */
    private String readCachedHtml() {
        String html = "";
        try {
            String pwd = MyApplication.getInstance().getDataKey();
            html = MyApplication.settings.getDecryptKey(pwd);
        } catch (SQLiteException ignored) {
        }

        return html;
    }

    private ArrayList<DrugDetailItem> queryLocalItems(String pwd) {
        ArrayList<DrugDetailItem> drugItems = new ArrayList<>();
        // An empty key returns an empty list without touching the database.
        if (TextUtils.isEmpty(pwd)) {
            return drugItems;
        }
        Cursor checkCursor = null;

        try {
            k<String> allDrugInfo = MyApplication.getInstance().getDrugDao().queryDetailValues(drugId);
            if (allDrugInfo == null || allDrugInfo.b() <= 0) {
                checkCursor = null;
            } else {
                // The values that allDrugInfo.e yields for indexes 0 up to allDrugInfo.b() are
                // joined with commas, for example "3,7,12". That string is passed to queryItems as
                // a single argument.
                StringBuilder stringBuilder = new StringBuilder();
                int count = allDrugInfo.b();
                boolean first = true;
                for (int i = 0; i < count; i++) {
                    if (first) {
                        first = false;
                    } else {
                        stringBuilder.append(",");
                    }
                    stringBuilder.append(allDrugInfo.e(i));
                }
                checkCursor = MyApplication.getInstance().getDrugItemDao().queryItems(stringBuilder.toString());
            }
            if (checkCursor != null) {
                while (checkCursor.moveToNext()) {
                    DrugDetailItem item = new DrugDetailItem();
                    item.cnName = MyApplication.getInstance().getDrugItemDao().getString(checkCursor, "cnName");
                    item.engName = MyApplication.getInstance().getDrugItemDao().getString(checkCursor, "engName");
                    // The row's "id" column selects the stored value through allDrugInfo.a, and
                    // the result is then run through decryptValue with the stored key.
                    item.value = allDrugInfo
                            .a(checkCursor.getInt(checkCursor.getColumnIndex("id")));
                    item.value = decryptValue(item.value, pwd);

                    // Rows whose Chinese name, English name or decrypted value is empty are
                    // skipped, so buildHtml receives only complete items.
                    if (TextUtils.isEmpty(item.cnName) || TextUtils.isEmpty(item.engName) ||
                            TextUtils.isEmpty(item.value)) {
                        continue;
                    }
                    drugItems.add(item);
                }
                if (!checkCursor.isClosed()) {
                    checkCursor.close();
                }
            }
        } catch (SQLiteException ignored) {
            // On SQLiteException the cursor is closed and the items collected before the error are
            // still returned.
            if (checkCursor != null && !checkCursor.isClosed()) {
                checkCursor.close();
            }
            if (drugItems.size() > 2) {
            }
        }

        return drugItems;
    }

    private String decryptValue(String value, String pwd) {
        if (!TextUtils.isEmpty(value)) {
            value = value.trim();
            // The check is for the literal two-character text backslash-r, not a carriage return.
            // For example, "QUJD\r" written out in text becomes "QUJD" and is trimmed again before
            // AES decryption.
            if (value.endsWith("\\r")) {
                int index = value.lastIndexOf("\\r");
                value = value.substring(0, index);
            }
            value = Encryption.decryptAes(value.trim(), pwd);
        } else {
            value = "";
        }

        return value;
    }

    private String buildHtml(ArrayList<DrugDetailItem> drugItems) {
        String html = "";

        // A null list yields "", which showHtml ignores.
        if (drugItems == null) {
            return html;
        }

        // concat cnName engName commonName
        DrugDetailItem nameDetail = new DrugDetailItem();
        nameDetail.cnName = "名称";
        nameDetail.engName = "name";
        nameDetail.value = "";
        if (drugItems.size() > 2) {
            // Only the first three items are examined, and they are walked from index 2 down to 0,
            // so removing one does not shift the indexes still to be visited. The name lines
            // therefore appear in reverse order: items cnName, engName, commonName produce
            // "commonName label, engName label, cnName label", each followed by <br>.
            for (int i = 2; i >= 0; i--) {
                DrugDetailItem item = drugItems.get(i);
                if (item.engName.equals("cnName") || item.engName.equals("commonName") ||
                        item.engName.equals("engName")) {
                    nameDetail.value += (item.cnName + ": " + item.value + "<br>");
                    drugItems.remove(i);
                }
            }
        }
        // The combined name section is always inserted first, even when none of the first three
        // items matched and its value is empty.
        drugItems.add(0, nameDetail);

        for (DrugDetailItem item : drugItems) {
            // The section heading is the item's Chinese name passed through DateUtil.format. The
            // English name becomes the element id and selects any special handling.
            String engName = item.engName, key = DateUtil.format(item
                    .cnName), value = item.value;

            // translation
            Resources resources = getResources();
            switch (engName) {
                case "FDA":
                    if (!TextUtils.isEmpty(value)) {
                        // Only the first character of an FDA value decides the replacement. For
                        // example, "B1" becomes the B string resource, while a first character
                        // outside A, B, C, D and X keeps the raw value.
                        switch (String.valueOf(value.charAt(0))) {
                            case "A":
                                value = resources.getString(R.string.A);
                                break;
                            case "B":
                                value = resources.getString(R.string.B);
                                break;
                            case "C":
                                value = resources.getString(R.string.C);
                                break;
                            case "D":
                                value = resources.getString(R.string.D);
                                break;
                            case "X":
                                value = resources.getString(R.string.X);
                                break;
                        }

                    }
                    html += buildSection(key, value, engName);
                    break;
                case "picPath":
                    // The image section uses a fixed resource title and wraps the value as an img
                    // source instead of showing it as text.
                    html += buildSection(getString(R.string.drug_image), "<img src=\"" + value +
                            "\" />", engName);
                    break;
                default:
                    html += buildSection(key, value, engName);
            }

        }

        return html;
    }

    private String buildSection(String title, String content, String engName) {
        // The id is formed by prefixing an underscore to the English name, for example "_FDA". The
        // page can then address each section by its key.
        return String.format("<div class=\"items\" id=\"_" + engName
                + "\"><h2>%s</h2><div class=\"content\">%s</div></div>", title, content);
    }

    @Subscribe
    public void onEvent(FavoriteEvent e) {
        // Only favorites of type 1, the same type the toolbar toggles, cause the icon to be
        // reloaded from FavoriteUtil.
        if (e.type == 1) {
            if (FavoriteUtil
                    .isFavorite(this, 1, String.valueOf(drugId))) {
                ((ImageView) toolBarView.findViewById(R.id.iv_favor)).setImageResource(R.drawable.top_collect_sel);
            } else {
                ((ImageView) toolBarView.findViewById(R.id.iv_favor)).setImageResource(R.drawable.top_collect);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 将内容更新到目录
     */
    private void updateCatalog(ArrayList<Spanned> catalog) {
        // Clearing and refilling in place keeps the list object that initToolbar passed to
        // CatalogSpinnerAdapter. notifyDataSetChanged then redraws the spinner from it.
        if (catalogItems == null) {
            catalogItems = new ArrayList<>();
        } else {
            catalogItems.clear();
        }
        catalogItems.addAll(catalog);
        catalogAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the analytics page timing that onPageEnd closes in onStop, and logs a show event
        // for the drug id each time the activity resumes.
        AnalyticsUtil.onPageStart(this, pageName);
        AnalyticsUtil.trackShowEvent(this, "show_drug-detail", "", String.valueOf(drugId), "");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsUtil.onPageEnd(this, pageName);
        // Each time the activity stops, the type-1 changed flag is reset to false.
        FavoriteUtil.setChanged(this, 1, false);
    }
}
