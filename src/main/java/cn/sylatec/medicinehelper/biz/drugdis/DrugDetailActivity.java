/*
 * Shows one drug's instructions in a bundled HTML page hosted in a JsWebView, with a toolbar
 * spinner for jumping between sections and buttons for favorite and font size. onCreate reads the
 * intent and builds the toolbar and views, then loadDetail gets field items from one of two
 * network endpoints or, when offline, from the local database through a chain of DataService
 * calls. Every path ends in showDetailHtml, which either shows the empty view or stores the
 * generated HTML, loads the page and fills the catalog; the page then pulls title, body and font
 * scale back through the JsBridge pageInit action. When a response header demands a validate code,
 * an image dialog is shown and the submitted code is sent with a repeated request of the same
 * kind.
 */
package cn.sylatec.medicinehelper.biz.drugdis;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.ViewPictureActivity;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.adapter.CatalogAdapter;
import cn.sylatec.medicinehelper.biz.user.DataUpdateActivity;
import cn.sylatec.medicinehelper.dialog.FontChangeDialogFragment;
import cn.sylatec.medicinehelper.dialog.ValidateCodeDialogFragment;
import cn.sylatec.medicinehelper.event.FavoriteChangedEvent;
import cn.sylatec.medicinehelper.api.ApiClient2;
import cn.sylatec.medicinehelper.api.DrugService;
import cn.sylatec.medicinehelper.data.DataService;
import cn.sylatec.medicinehelper.model.CommonRspData;
import cn.sylatec.medicinehelper.model.DrugDetailItem;
import cn.sylatec.medicinehelper.model.HtmlDetailResult;
import cn.sylatec.medicinehelper.model.JsInvokeParam;
import cn.sylatec.medicinehelper.util.Encryption;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.util.DateUtil2;
import cn.sylatec.medicinehelper.util.FavoriteUtil;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.NetworkUtil;
import cn.sylatec.medicinehelper.util.DensityUtil;
import cn.sylatec.medicinehelper.util.EventTracker;
import cn.sylatec.medicinehelper.webtool.js.JsInvokeRequest;
import cn.sylatec.medicinehelper.webtool.js.JsChromeClient;
import cn.sylatec.medicinehelper.webtool.js.JsBridgeHandler;
import cn.sylatec.medicinehelper.webtool.js.JsWebView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Subscriber;

/**
 * 药品详情
 */
public class DrugDetailActivity extends BaseActivity2 {

    /**
     * Chooses the endpoint: true calls requestDrugDetail, false calls requestDrugDetailBasic; read
     * on load and again when a validate code is submitted.
     */
    private boolean fromNetwork;

    /**
     * Starts empty and has the intent extra appended in readIntent; sent to the page on pageInit
     * and used as the label of analytics events.
     */
    private String title = "";
    /**
     * Full generated HTML, set only when showDetailHtml finds a non-empty catalog and just before
     * the page is loaded, so the page's pageInit request receives it.
     */
    private String detailHtml = "";

    private JsWebView webView;
    private View emptyView;
    private View toolbarView;

    /**
     * Catalog entries shown in the toolbar spinner; navAdapter holds this same list instance, so
     * updateNavItems refills it in place.
     */
    private ArrayList<Spanned> navItems;
    private CatalogAdapter navAdapter;

    /**
     * Drug id from the intent, -1 when absent; used as the request id, the favorite key and the
     * analytics label.
     */
    private long drugId;

    /**
     * Section label to scroll to once the page finishes loading; when empty, no scroll is made.
     */
    private String posLabel = "";

    private FontChangeDialogFragment fontDialog;

    /**
     * Sent as vsNames by requestDrugDetail only when non-empty.
     */
    private String vsName = "";

    /**
     * 是否正在请求详情数据
     *
     * 为false时，无数据则显示空页面
     */
    private boolean requesting = false;

    /**
     * 在线是否需要输入验证码
     */
    private boolean needValidateCode = false;
    /**
     * Last code typed in the validate dialog; sent as validate_code once needValidateCode is true.
     */
    private String validateCode = "";

    private ValidateCodeDialogFragment validateDialog;
    /**
     * Latest decoded validate image; while it is null, showValidateCodeDialog does nothing.
     */
    private Bitmap validateBitmap;

    /**
     * 是否需要刷新验证码图片
     */
    private boolean refreshValidateCode = false;

    /**
     * Saves the chosen level in the app config and tells the page to rescale its text.
     */
    private FontChangeDialogFragment.FontSizeListener fontSizeListener = new FontChangeDialogFragment.FontSizeListener() {
        @Override
        public void onFontSizeChanged(int newFontSize) {
            // Level 1 and any level not listed keep 1.0; for example, level 2 sends
            // changeFontSize(1.125) and level 0 sends changeFontSize(0.875).
            float fontSize = 1.0F;
            MyApplication.config.setFontSize(newFontSize);
            // 字号档位对应的网页缩放比例
            switch (newFontSize) {
                case 0:
                    fontSize = 0.875F;
                    break;
                case 2:
                    fontSize = 1.125F;
                    break;
                case 3:
                    fontSize = 1.25F;
                    break;
                default:
                    break;
            }
            // The float is concatenated straight into the javascript: URL, e.g.
            // javascript:changeFontSize(1.25).
            webView.loadUrl("javascript:changeFontSize(" + fontSize + ")");
        }
    };

    /**
     * Answers actions sent by the detail page; each case replies with request.respond, except
     * openGallery, which starts an activity instead.
     */
    public class JsBridge extends JsBridgeHandler {
        JsBridge(WebView webView) {
            super(webView);
        }

        @Override
        public void invoke(JsInvokeRequest request) {
            String invokeParam = request.getParams();
            JsInvokeParam param = null;
            // Params are optional; empty or malformed JSON leaves param null, and only openGallery
            // reads it.
            try {
                if (!TextUtils.isEmpty(invokeParam)) {
                    Gson gson = new Gson();
                    param = gson.fromJson(invokeParam, JsInvokeParam.class);
                }
            } catch (JsonSyntaxException e) {
                param = null;
            }

            String action = request.getAction();
            switch (action) {
                // Gives the page the drug title, the generated body HTML and the device font
                // scale; a JSONException just leaves the object partly filled.
                case "pageInit":
                    JSONObject result = new JSONObject();
                    try {
                        result.put("title", title);
                        result.put("body", detailHtml);
                        result.put("fontScale", DensityUtil.getFontScale());
                    } catch (JSONException e) {
                    }
                    request.respond(result);
                    break;
                case "getNetworkEnv": //获取当前网络环境
                    JSONObject networkResult = new JSONObject();
                    try {
                        // Only the offline case fills in code 200 and network offline; when
                        // connected, the page receives an empty object.
                        if (!NetworkUtil.isConnected(context)) {
                            networkResult.put("code", 200);
                            networkResult.put("network", "offline");
                        }
                    } catch (JSONException e) {
                    }
                    request.respond(networkResult);
                    break;
                case "openGallery": //查看大图
                    // Returns early with a toast when offline, so no response is sent and no
                    // viewer opens.
                    if (!NetworkUtil.isConnected(context)) {
                        ToastUtil.show(context, getString(R.string.img_need_network));
                        return;
                    }
                    // Opens the viewer only when at least one image URL is given, starting at
                    // imgIndex.
                    if (param != null && param.imgUrls != null && !param.imgUrls.isEmpty()) {
                        Intent intent = ViewPictureActivity.createIntent(context, param.imgUrls, param.imgIndex, 1);
                        startActivity(intent);
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail_drug);

        // pageName labels the analytics events sent from the toolbar listeners.
        this.pageName = "drug_detail";
        this.overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);

        // Order matters: readIntent sets drugId before the toolbar reads the favorite state, and
        // initViews must find webView and emptyView before loadDetail, because the offline path
        // can reach showDetailHtml at once.
        readIntent();
        initToolbar();
        initViews();
        loadDetail();
    }
    private void readIntent() {
        Intent intent = getIntent();
        drugId = intent.getLongExtra("id", -1);

        // Appends the extra to the empty initial value.
        title += intent.getStringExtra("title");
        vsName += intent.getStringExtra("vsName");
        fromNetwork = intent.getBooleanExtra("fromNetwork", false);

        posLabel += intent.getStringExtra("posLabel");
        // Maps 用量 to 用法用量, so the longer label is the one passed to window.goto after loading.
        if (!TextUtils.isEmpty(posLabel) && TextUtils.equals("用量", posLabel)){
            posLabel = "用法用量";
        }

        new EventTracker().track("DetailDrugInfo", "View Drug on Detail Mode", String.valueOf(drugId));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses push_up_out as the exit animation, the same one the back icon uses.
        this.overridePendingTransition(0, R.anim.push_up_out);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        LayoutInflater inflater = getLayoutInflater();
        toolbarView = inflater.inflate(R.layout.layout_tool_bar_detail, null, false);

        AppCompatSpinner spinner = (AppCompatSpinner) toolbarView.findViewById(R.id.spinner_dtl_menu);
        navItems = new ArrayList<>();
        navAdapter = new CatalogAdapter(this, navItems);
        spinner.setAdapter(navAdapter);
        // Returns false so the spinner still handles the touch itself; only ACTION_UP is logged as
        // a navigation click.
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    Analytics.logEvent(context, pageName, "click_drug_detail_content_navigation",
                            drugId + "",
                            title);
                }
                return false;
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Checks that the selected text is present in navItems, then asks the page to go
                // to the bracketed title, e.g. 【用法用量】; jsStringLiteral keeps quotes and percent
                // signs intact inside the script.
                String text = navAdapter.getEntry(position).toString();
                int size = navItems.size();
                if (webView == null || navItems == null || navItems.size() <= 0) {
                    return;
                }
                for (int i = 0; i < size; i++) {
                    String tmpText = navItems.get(i).toString();
                    if (text.equals(tmpText)) {
                        webView.loadUrl("javascript:window.goto(" + jsStringLiteral("【" + text + "】") + ")");
                        break;
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        toolbarView.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // backClicked is an inherited flag, set before finish.
                backClicked = true;
                finish();
                DrugDetailActivity.this.overridePendingTransition(0, R.anim.push_up_out);
            }
        });

        toolbarView.findViewById(R.id.iv_favor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs add or cancel from the state before the toggle; the icon itself is updated
                // in onEvent.
                if (!FavoriteUtil.isFavorite(DrugDetailActivity.this, 1, String.valueOf(drugId))){
                    Analytics.logEvent(DrugDetailActivity.this, pageName, "add_drug_favorite", String.valueOf(drugId), title);
                }else {
                    Analytics.logEvent(DrugDetailActivity.this, pageName, "cancel_drug_favorite", String.valueOf(drugId), title);
                }
                FavoriteUtil.toggleFavorite(DrugDetailActivity.this, 1, String.valueOf(drugId));
            }
        });

        toolbarView.findViewById(R.id.iv_text_size).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFontDialog();
            }
        });
        // The initial icon reflects the stored favorite state for category 1, the category every
        // favorite call in this class uses.
        boolean isFav = FavoriteUtil.isFavorite(this, 1, String.valueOf(drugId));
        if (isFav) {
            ((ImageView) toolbarView.findViewById(R.id.iv_favor)).setImageResource(R.drawable.top_collect_sel);
        }else {
            ((ImageView) toolbarView.findViewById(R.id.iv_favor)).setImageResource(R.drawable.top_collect);
        }

        super.setupToolbar(toolbar, toolbarView);
    }

    private void initViews() {
        webView = (JsWebView) findViewById(R.id.jwv_drug_detail);
        emptyView = findViewById(R.id.empty_view);
        // The empty view starts hidden and is shown only by showDetailHtml when no data can be
        // produced.
        emptyView.setVisibility(View.GONE);
        TextView install = (TextView) findViewById(R.id.btn_install_extra_package);
        install.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Opens DataUpdateActivity from the empty view's install button.
                startActivity(DataUpdateActivity.createIntent(context));
            }
        });
    }

    /**
     * Makes a new dialog when none is held or the held fragment has no dialog; while one is
     * showing, another tap does nothing, so dialogs are not stacked.
     */
    private void showFontDialog() {
        int currentFontType = MyApplication.config.getFontSize();
        if (fontDialog == null) {
            fontDialog = FontChangeDialogFragment.newInstance(currentFontType);
            fontDialog.setCancelable(true);
            fontDialog.setFontSizeListener(fontSizeListener);
            FragmentUtil.showDialog(this, fontDialog, "FontChangeDialogFragment");
        } else {
            if (fontDialog.getDialog() == null) {
                fontDialog = null;
                fontDialog = FontChangeDialogFragment.newInstance(currentFontType);
                fontDialog.setCancelable(true);
                fontDialog.setFontSizeListener(fontSizeListener);
                FragmentUtil.showDialog(this, fontDialog, "FontChangeDialogFragment");
            }
        }
    }

    /**
     * Called from showDetailHtml each time usable HTML arrives; it sets the chrome client, a
     * page-finished hook, DOM storage and the JsBridge before loading the bundled page.
     */
    private void initWebView() {
        webView.init();
        JsChromeClient jsChromeClient = new JsChromeClient();
        webView.setJsChromeClient(jsChromeClient);
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After the page loads, goes to the section named by posLabel, e.g. 【用法用量】.
                if (!TextUtils.isEmpty(posLabel)) {
                    webView.loadUrl("javascript:window.goto(" + jsStringLiteral("【" + posLabel + "】") + ")");
                }
            }
        };
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setDomStorageEnabled(true);
        JsBridge jsBridge = new JsBridge(webView);
        webView.addJsHandler(jsBridge);
        String url = String.format("file:///%s/detail_page/detail_specification.html", "android_asset");
        webView.loadUrl(url);
    }

    private static String jsStringLiteral(String text) {
        return JSONObject.quote(text).replace("%", "\\u0025");
    }

    /**
     * requestDrugDetailBasic falls back to local data when the call fails, while requestDrugDetail
     * just shows the empty view.
     */
    private void loadDetail() {
        if (NetworkUtil.isConnected(context)) {
            if (fromNetwork) {
                requestDrugDetail();
            } else {
                requestDrugDetailBasic();
            }
        } else {
            loadOffline();
        }
    }

    /**
     * 联网请求药品详情，附带分类和 vsNames 参数
     *
     * 需要验证码时，附带用户输入的验证码
     */
    private void requestDrugDetail() {
        DrugService service = ApiClient2.getInstance().getDrugService();
        Map<String, String> params = RequestParams.create(context);
        // Always sends category 2 and the id; vsNames and validate_code are added only when set.
        params.put("category", "2");
        params.put("id", String.valueOf(drugId));
        if (!TextUtils.isEmpty(vsName)) {
            params.put("vsNames", vsName);
        }
        if (needValidateCode) {
            params.put("validate_code", validateCode);
        }
        Call<CommonRspData<DrugDetailItem>> call = service.getNetworkDrugDetail(params);
        call.enqueue(new Callback<CommonRspData<DrugDetailItem>>() {
            @Override
            public void onResponse(Call<CommonRspData<DrugDetailItem>> call, Response<CommonRspData<DrugDetailItem>> response) {
                // Clears requesting first, so showDetailHtml can show the empty view for any
                // failure handled below.
                requesting = false;
                if (response == null || !response.isSuccessful()) {
                    showDetailHtml("");
                    return;
                }
                // A true result means the error was already handled, either by the empty view or
                // by the validate dialog, so nothing more is shown here.
                if (checkResponseErrors(response)) {
                    return;
                }
                CommonRspData<DrugDetailItem> rspData = response.body();
                ArrayList<DrugDetailItem> list = new ArrayList<>();
                // Each value is decrypted with the native key before the HTML is built; a missing
                // or empty data list shows the empty view.
                if (rspData != null && rspData.data != null && rspData.data.size() > 0) {
                    for (DrugDetailItem item : rspData.data) {
                        item.value = Encryption.decrypt(item.value, Encryption.getNativeDBPwd(context));
                    }
                    list.addAll(rspData.data);
                    String html = buildHtml(list);
                    showDetailHtml(html);
                } else {
                    showDetailHtml("");
                }
            }

            @Override
            public void onFailure(Call<CommonRspData<DrugDetailItem>> call, Throwable t) {
                requesting = false;
                showDetailHtml("");
            }
        });
        // Set after enqueue; the callback runs later, so while the call is pending, showDetailHtml
        // will not show the empty view.
        requesting = true;
    }

    private void showDetailHtml(String html) {
        // The empty view appears when the html is empty or yields no catalog html, and no request
        // is in flight.
        if (!TextUtils.isEmpty(html)) {
            // initDrugCatalog splits the HTML into catalog entries and a result html; only a
            // non-empty result html counts as data.
            HtmlDetailResult result = HtmlDetailResult.initDrugCatalog(html);
            if (TextUtils.isEmpty(result.html)) {
                if (!requesting) { //无数据
                    webView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                // detailHtml must be set before initWebView, since the page reads it through
                // pageInit.
                detailHtml = html;
                initWebView();
                updateNavItems(result.catalog);
            }
        } else if (!requesting) { //无数据
            webView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 断网模式
     *
     * 离线包正在安装时提示并退出，已安装离线包时从数据库获取药品详情
     */
    private void loadOffline() {
        int playInfo = MyApplication.config.getOfflinePackageState();
        if (playInfo == 4) {// 离线包正在安装中，提示并退出
            ToastUtil.show(context, "正在安装离线包，请稍后");
            finish();
        } else if (MyApplication.isOfflineDataInstalled()){
            loadOfflineDetail();
        } else {
            showDetailHtml("");
        }
    }

    /**
     * 请求药品详情，失败时尝试离线数据
     */
    private void requestDrugDetailBasic() {
        DrugService service = ApiClient2.getInstance().getDrugService();
        Map<String, String> params = RequestParams.create(context);
        params.put("id", String.valueOf(drugId));
        if (needValidateCode) {
            params.put("validate_code", validateCode);
        }
        // This endpoint sends only the id and an optional validate_code, without category or
        // vsNames.
        Call<CommonRspData<DrugDetailItem>> call = service.getDrugDetail(params);
        call.enqueue(new Callback<CommonRspData<DrugDetailItem>>() {
            @Override
            public void onResponse(Call<CommonRspData<DrugDetailItem>> call, Response<CommonRspData<DrugDetailItem>> response) {
                requesting = false;
                handleDetailResponse(response);
            }

            @Override
            public void onFailure(Call<CommonRspData<DrugDetailItem>> call, Throwable t) {
                requesting = false;
                // A network failure falls back to loadOffline, which may read installed data,
                // finish the activity or show the empty view.
                loadOffline();
            }
        });
        requesting = true;
    }

    /**
     * Works like requestDrugDetail's handler but also requires rspData.error == -1 before using
     * data; any other error shows the server message as a toast, if there is one, followed by the
     * empty view.
     */
    private void handleDetailResponse(Response<CommonRspData<DrugDetailItem>> response) {
        if (response == null || !response.isSuccessful()) {
            showDetailHtml("");
        } else if (!checkResponseErrors(response)) {
            CommonRspData<DrugDetailItem> rspData = response.body();
            if (rspData != null) {
                if (rspData.error == -1){
                    ArrayList<DrugDetailItem> list = new ArrayList<>();
                    if (rspData.data != null && rspData.data.size() > 0) {
                        for (DrugDetailItem item : rspData.data) {
                            item.value = Encryption.decrypt(item.value, Encryption.getNativeDBPwd(context));
                        }
                        list.addAll(rspData.data);
                        String html = buildHtml(list);
                        showDetailHtml(html);
                    } else {
                        showDetailHtml("");
                    }
                } else {
                    if (!TextUtils.isEmpty(rspData.message)) {
                        ToastUtil.show(this, rspData.message);
                    }
                    showDetailHtml("");
                }
            } else {
                showDetailHtml("");
            }
        }
    }

    /**
     * 是否有请求错误
     *
     * 被禁止访问时显示无数据；需要验证码时，验证码错误则提示并重新显示验证码，
     * 否则请求新的验证码图片
     *
     * @param response 请求返回结果
     * @return true 有异常，false 没有异常
     */
    private boolean checkResponseErrors(Response<CommonRspData<DrugDetailItem>> response) {
        // Checks in order: the forbidden message first, then the need_validate_code header; only
        // when neither applies is an open validate dialog dismissed and false returned.
        CommonRspData<DrugDetailItem> rspData = response.body();
        if (rspData != null && !rspData.success && TextUtils.equals(rspData.message, "被禁止访问")) {
            showDetailHtml("");
            return true;
        } else if (hasValidateCodeHeader(response)){
            // A wrong-code reply re-shows the dialog only when an image already exists and no
            // refresh is pending; in every other header case, a new image is requested with
            // refresh=false.
            if (!refreshValidateCode
                    && validateBitmap != null
                    && rspData != null
                    && !rspData.success
                    && TextUtils.equals(rspData.message, "验证码错误")){
                ToastUtil.show(context, "验证码错误");
                showValidateCodeDialog();
                return true;
            } else {
                refreshValidateCode = false;
                fetchValidateImage();
                return true;
            }
        }
        // Reaching here means no error was found, so any validate dialog still open is closed.
        dismissValidateDialog();
        return false;
    }

    private void dismissValidateDialog() {
        if (validateDialog != null) {
            validateDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * 查看是否有标志位，标识请求需要输入验证码
     *
     * @param response 请求返回结果
     * @return true 需要输入验证码，false 不需要
     */
    private boolean hasValidateCodeHeader(Response response) {
        // Sets needValidateCode as a side effect; nothing in this class resets it, so later
        // requests keep sending validate_code.
        Headers headers = response.headers();
        if (headers != null) {
            String validateCodeHeaderValue = headers.get("need_validate_code");
            if (TextUtils.equals(validateCodeHeaderValue, "true")) {
                needValidateCode = true;
                return true;
            }
        }
        return false;
    }

    /**
     * 请求验证码图片
     */
    private void fetchValidateImage() {
        Map<String, String> params = RequestParams.create(context);
        // refresh is true after the user taps refresh in the dialog, and false for the first image
        // after a header demand.
        if (refreshValidateCode) {
            params.put("refresh", "true");
        } else {
            params.put("refresh", "false");
        }
        ApiClient2.getInstance().fetchValidateCodeImage(new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // On failure, only a generic error toast appears and no dialog is shown.
                ToastUtil.showError(context);
            }

            @Override
            public void onNext(Object o) {
                onBodyReceived((ResponseBody) o);
            }

            public void onBodyReceived(ResponseBody body) {
                decodeValidateImage(body);
            }
        }, params);
    }

    /**
     * The body is closed in finally even if decoding throws; a null bitmap from decodeStream makes
     * the following showValidateCodeDialog call do nothing.
     */
    private void decodeValidateImage(ResponseBody body) {
        if (body != null) {
            try {
                InputStream stream = body.byteStream();
                validateBitmap = BitmapFactory.decodeStream(stream);
            } finally {
                body.close();
            }
            showValidateCodeDialog();
        }
    }

    /**
     * Creates the dialog with the current bitmap the first time; afterwards it replaces the image
     * only when a refresh was requested.
     */
    private void showValidateCodeDialog() {
        if (validateBitmap != null) {
            if (validateDialog == null) {
                createValidateDialog();
            }
            if (refreshValidateCode) {
                validateDialog.updateImage(validateBitmap);
            }
        }
    }

    private void createValidateDialog() {
        validateDialog = ValidateCodeDialogFragment.newInstance(validateBitmap);
        FragmentUtil.showDialog(this, validateDialog, "FragmentValidateCode");
        validateDialog.setValidateCodeListener(new ValidateCodeDialogFragment.ValidateCodeListener() {
            @Override
            public void onRefresh() {
                // Refresh asks for a new image with refresh=true; decodeValidateImage then pushes
                // it into this dialog through updateImage.
                refreshValidateCode = true;
                fetchValidateImage();
            }

            @Override
            public void onSubmit(String validateCode) {
                // Submit stores the code and repeats the same kind of request that loadDetail
                // chose, now carrying validate_code.
                refreshValidateCode = false;
                DrugDetailActivity.this.validateCode = validateCode;
                if (fromNetwork) {
                    requestDrugDetail();
                } else {
                    requestDrugDetailBasic();
                }
            }
        });
    }

    /**
     * Runs three asynchronous steps: loadDbKey gives a key, loadDrugFieldValues gives the field
     * result for drugId, and loadDrugItems gives items for the ids joined from it; any error or
     * empty result shows the empty view.
     */
    private void loadOfflineDetail() {
        DataService.getInstance().loadDbKey(new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                showDetailHtml("");
            }

            @Override
            public void onNext(Object o) {
                onPwdReceived((String) o);
            }

            public void onPwdReceived(String dbKey) {
                if (!TextUtils.isEmpty(dbKey)) {
                    // Prefers the password stored in config for this key and falls back to the
                    // native key; if both are empty, the empty view is shown.
                    String dbPwd = MyApplication.config.getDbPwd(dbKey);
                    String nativeKey = Encryption.getNativeDBPwd(context);
                    if (TextUtils.isEmpty(dbPwd)) {
                        dbPwd = nativeKey;
                    }
                    if (TextUtils.isEmpty(dbPwd)) {
                        showDetailHtml("");
                        return;
                    }
                    loadDrugFields(dbPwd);
                } else {
                    showDetailHtml("");
                }
            }
        });
    }

    /**
     * dbPwd is final so the nested callbacks can read it.
     */
    private void loadDrugFields(final String dbPwd) {
        DataService.getInstance().loadDrugFieldValues(drugId, new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                showDetailHtml("");
            }

            @Override
            public void onNext(Object o) {
                onFieldIdsLoaded((android.support.v4.h.l<String>) o);
            }

            public void onFieldIdsLoaded(final android.support.v4.h.l<String> fieldIds) {
                // Joins e(i) for each i below b() with commas, so three entries x, y, z become the
                // string x,y,z passed to loadDrugItems.
                if (fieldIds != null && fieldIds.b() > 0) {
                    final int size = fieldIds.b();
                    StringBuilder builder = new StringBuilder();
                    boolean first = true;
                    for (int i = 0; i < size; i++) {
                        if (first) {
                            first = false;
                        } else {
                            builder.append(",");
                        }
                        builder.append(fieldIds.e(i));
                    }
                    DataService.getInstance().loadDrugItems(builder.toString(), new Subscriber() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            showDetailHtml("");
                        }

                        @Override
                        public void onNext(Object o) {
                            onItemsLoaded((ArrayList<DrugDetailItem>) o);
                        }

                        public void onItemsLoaded(ArrayList<DrugDetailItem> drugDetailItems) {
                            if (drugDetailItems != null && !drugDetailItems.isEmpty()) {
                                ArrayList<DrugDetailItem> list = new ArrayList<DrugDetailItem>();
                                for (DrugDetailItem item : drugDetailItems) {
                                    // Each item's value is read from fieldIds by item.id and
                                    // decrypted; items with an empty cnName, engName or value are
                                    // dropped, and if all are dropped, buildHtml still makes the
                                    // merged name section.
                                    item.value = (String) fieldIds.a(item.id);
                                    item.value = decryptField(item.value, dbPwd);
                                    if (TextUtils.isEmpty(item.cnName)
                                            || TextUtils.isEmpty(item.engName)
                                            || TextUtils.isEmpty(item.value)) {
                                        continue;
                                    } else {
                                        list.add(item);
                                    }
                                }
                                String html = buildHtml(list);
                                showDetailHtml(html);
                            } else {
                                showDetailHtml("");
                            }
                        }
                    });
                } else {
                    showDetailHtml("");
                }
            }
        });
    }

    /**
     * Example: a value of spaces, abc and a literal backslash followed by r is trimmed, loses that
     * two-character suffix, is trimmed again to abc, then decrypted; null or empty input returns
     * an empty string without decrypting.
     */
    private String decryptField(String value, String dbPwd) {
        String result = "";
        if (!TextUtils.isEmpty(value)) {
            String temp = value.trim();
            if (temp.endsWith("\\r")) {
                int end = temp.lastIndexOf("\\r");
                temp = temp.substring(0, end);
            }
            temp = temp.trim();
            result = Encryption.decrypt(temp, dbPwd);
        }
        return result;
    }

    /**
     * Mutates the given list: name fields are removed and a merged name entry is inserted at index
     * 0.
     */
    private String buildHtml(ArrayList<DrugDetailItem> list) {
        if (list == null) {
            return "";
        }
        String html = "";
        DrugDetailItem nameItem = new DrugDetailItem();
        nameItem.cnName = "名称";
        nameItem.engName = "name";
        nameItem.value = "";
        int size = list.size();
        // 前三项中的名称字段合并为一个"名称"条目
        if (size > 2) {
            // Walks indices 2, 1, 0 backwards so a removal does not shift the entries still to
            // visit; with [cnName, commonName, engName, usage], the value lists the engName line,
            // then commonName, then cnName, and the list becomes [名称, usage]. Only the first three
            // positions are checked.
            for (int i = 2; i >= 0; i--) {
                DrugDetailItem item = list.get(i);
                if (item.engName.equals("cnName")
                        || item.engName.equals("commonName")
                        || item.engName.equals("engName")) {
                    nameItem.value += item.cnName + ": " + item.value + "<br>";
                    list.remove(i);
                }
            }
        }
        // The name entry is added even when nothing was merged, giving a section with an empty
        // body.
        list.add(0, nameItem);
        for (DrugDetailItem item : list) {
            String engName = item.engName;
            String name = DateUtil2.format(item.cnName);
            String value = item.value;
            Resources res = getResources();
            switch (engName) {
                // Only the first character of the FDA value is read; A, B, C, D or X is replaced
                // by the matching string resource, and any other letter keeps the raw value.
                case "FDA":
                    if (!TextUtils.isEmpty(value)) {
                        String tmp = String.valueOf(value.charAt(0));
                        switch (tmp) {
                            case "A":
                                value = res.getString(R.string.A);
                                break;
                            case "B":
                                value = res.getString(R.string.B);
                                break;
                            case "C":
                                value = res.getString(R.string.C);
                                break;
                            case "D":
                                value = res.getString(R.string.D);
                                break;
                            case "X":
                                value = res.getString(R.string.X);
                                break;
                        }
                    }
                    html += buildSection(name, value, engName);
                    break;
                case "picPath":
                    // The image path is wrapped in an img tag and shown under the drug_image
                    // heading instead of the field's own label.
                    value = "<img src=\"" + value + "\" />";
                    html += buildSection(getString(R.string.drug_image), value, engName);
                    break;
                default:
                    html += buildSection(name, value, engName);
                    break;
            }
        }
        return html;
    }

    private String buildSection(String name, String value, String engName) {
        // Each section gets the id _ plus engName, e.g. _FDA, with the label as an h2 heading and
        // the value inside a content div.
        return String.format("<div class=\"items\" id=\"_" + engName + "\"><h2>%s</h2>" +
                        "<div class=\"content\">%s</div></div>",
                name, value);
    }

    @Subscribe
    public void onEvent(FavoriteChangedEvent event) {
        // Only events of type 1, the category used for drug favorites in this class, refresh the
        // icon from the stored state.
        if (event.type == 1) {
            boolean isFav = FavoriteUtil.isFavorite(this, 1, String.valueOf(drugId));
            if (isFav) {
                ((ImageView) toolbarView.findViewById(R.id.iv_favor)).setImageResource(R.drawable.top_collect_sel);
            }else {
                ((ImageView) toolbarView.findViewById(R.id.iv_favor)).setImageResource(R.drawable.top_collect);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Refills the list the adapter already holds and notifies it, so the spinner shows the new
     * catalog.
     */
    private void updateNavItems(ArrayList<Spanned> catalog) {
        if (navItems == null) {
            navItems = new ArrayList<>();
        } else {
            navItems.clear();
        }
        navItems.addAll(catalog);
        navAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs a page view on every resume, labelled with drugId.
        Analytics.logPage(this, "show_drug-detail", "",  String.valueOf(drugId), "");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Called with category 1 and false each time the activity stops.
        FavoriteUtil.markChanged(this, 1, false);
    }
}
