/*
 * Shows one medical exam's details as HTML in a web view, with a drawer listing the section
 * titles. onCreate reads the exam id and title from the intent, wires the drawer, the bottom
 * toolbar and the JS bridge, builds the section key map, wraps the content in a status layout and
 * then fetches. loadDetail decrypts each known section of the first returned JSON object, joins
 * the sections into HTML and stores it in body before loading a local page. That page then calls
 * pageInit over the bridge to pull the title, body and font scale. Drawer clicks scroll the page
 * by calling window.goto with a section title.
 */
package cn.sylatec.medicinehelper.drug.biz.exam;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sylatec.library.jsbridge.JsBridgeConfig;
import cn.sylatec.library.jsbridge.JsBridgeHandler;
import cn.sylatec.library.jsbridge.JsCallbackHelper;
import cn.sylatec.library.jsbridge.JsMethod;
import cn.sylatec.library.jsbridge.WebViewJsBridge;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.activity.ViewPictureActivity;
import cn.sylatec.medicinehelper.common.base.activity.BaseWebDetailActivity;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.JsInvokeParam;
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.Encryption;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsBottomToolbar;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsDrawerCatView;
import cn.sylatec.medicinehelper.drug.DrugResources;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicalExamDetailActivity extends BaseWebDetailActivity {

    private StatusController stateLayout;
    private long examId;
    private String title;
    /**
     * Maps JSON field names to display titles; it is a LinkedHashMap, so sections come out in
     * insertion order.
     */
    private LinkedHashMap<String, String> sectionNames;

    /**
     * Section titles in the same order as the HTML sections, handed to the drawer.
     */
    private ArrayList<String> sectionTitles = new ArrayList<>();
    /**
     * HTML that pageInit returns to the page; it stays unset until showDetail receives non-empty
     * HTML.
     */
    private String body;

    /**
     * The "id" and "title" extras are read back in initExamViews, so the keys here and there must
     * match.
     */
    public static void start(Context activity, long id, String title) {
        Intent intent = new Intent(activity, MedicalExamDetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = "medical_examination_detail";

        // initExamViews must run before loadDetail so that examId is set. initSectionNames must
        // also run before it so the loop has keys to read.
        setToolbarTitle();
        initExamViews();
        initSectionNames();

        stateLayout = StatusController.wrap(mainContent, true, new StatusProvider() {
            @Override
            public void onNetworkRefresh(View refreshView) {
                super.onNetworkRefresh(refreshView);
                stateLayout.showLoading();
                loadDetail();
            }

            @Override
            public boolean isRefreshable() {
                return true;
            }
        });


        loadDetail();
    }

    private void loadDetail() {
        // The fake progress is finished either in onError or by onPageFinished once the page
        // loads.
        progressBar.startFakeProgress();
        addDisposable(ProDrugApi.getInstance().fetchExamJson(String.valueOf(examId),
                new ResultCallback<CommonResults<JsonObject>>() {
            @Override
            public void onError(Throwable e) {
                StatusController.handleError(stateLayout, e);
                progressBar.finish();
            }

            @Override
            public void onSuccess(CommonResults<JsonObject> results) {
                if (results.resultsValid()) {
                    // Only the first item is used. Keys are taken in sectionNames order, and a
                    // section is added only when the field exists and its string is non-empty. For
                    // example, an item with significance and referenceRange yields the 参考范围
                    // section and then the 临床意义 section, whatever order the JSON uses. The drawer
                    // titles follow the same order.
                    JsonObject item = results.results.items.get(0);
                    StringBuilder sb = new StringBuilder();
                    for (String key : sectionNames.keySet()) {
                        if (item.has(key)) {
                            String details = item.get(key).getAsString();
                            if (!TextUtils.isEmpty(details)) {
                                // Each field is AES-decrypted with the key from
                                // Encryption.getDbPassword, and the result is inserted as HTML.
                                String content = Encryption.decryptAes(details,
                                        Encryption.getDbPassword(mContext));
                                String subTitle = sectionNames.get(key);
                                sectionTitles.add(sectionNames.get(key));
                                sb.append(formatSection(subTitle, content));
                            }
                        }
                    }
                    drawerCatView.setData(sectionTitles);
                    drawerCatView.setTitle(title);
                    showDetail(sb.toString());
                    stateLayout.showContent();
                } else {
                    // An invalid result is routed through onError, so it gets the same error view
                    // and the same progress finish.
                    onError(new IllegalStateException("invalid exam detail results"));
                }
            }
        }));
    }

    private void showDetail(String html) {
        // Empty HTML leaves body unchanged and skips loading the page.
        if (TextUtils.isEmpty(html)) {
            return;
        }
        body = html;
        // body is set first because the loaded page fetches it through pageInit.
        JsBridgeConfig.loadUrl(this, webView, "detail_specification.html");
    }

    /**
     * Wraps one section as a div with class items holding an h2 title and a content div; title and
     * content are inserted as they are.
     */
    private String formatSection(String title, String content) {
        return String.format("<div class=\"items\"><h2>%s</h2><div class=\"content\">%s</div></div>",
                title, content);
    }

    private void initExamViews() {
        examId = getIntent().getLongExtra("id", 0);
        title = getIntent().getStringExtra("title");

        drawerCatView.setDrugsDrawerCatViewListener(new DrugsDrawerCatView.OnClickMenuListener() {
            @Override
            public void onClickMenu(String title, int index) {
                // Calls window.goto in the page with the clicked section title, then closes the
                // drawer.
                if (!TextUtils.isEmpty(title)) {
                    webView.loadUrl("javascript:window.goto('" + title + "')");
                }
                drawerLayout.closeDrawer(Gravity.START);
            }
        });

        //目录
        bottomToolbar.setStyle(DrugsBottomToolbar.RECENT_USER);
        bottomToolbar.setDrugsBottomToolbarListener(new DrugsBottomToolbar.TabClickListener() {
            @Override
            public void onTabClick(int position) {
                // Only tab position 1 opens the section drawer and logs click_index; other
                // positions do nothing here.
                if (position == 1) {
                    drawerLayout.openDrawer(Gravity.START);
                    AnalyticsUtils.trackEvent(mContext, pageName, "click_index");
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Pairs with progressBar.startFakeProgress() in loadDetail.
                progressBar.finish();
            }
        });

        // DetailJsBridge answers the page's pageInit, getNetworkEnv and openGallery calls.
        JsBridgeConfig.setupWebView(webView, new JsBridgeHandler(), new DetailJsBridge(webView));
    }

    private void setToolbarTitle() {
        mDrugsToolbarView.setTitle("医学检验");
    }

    private void initSectionNames() {
        sectionNames = new LinkedHashMap<>();
        sectionNames.put("relatedDiseases", "相关疾病");
        sectionNames.put("referenceRange", "参考范围");
        sectionNames.put("relatedQuestion", "相关问题");
        sectionNames.put("relatedTest", "相关检查");
        sectionNames.put("factor", "影响因素");
        sectionNames.put("sampleType", "样本类型");
        sectionNames.put("introduction", "操作流程");
        sectionNames.put("significance", "临床意义");
        sectionNames.put("testName", "检查名称");
        sectionNames.put("testPrinciple", "检查原理");
        sectionNames.put("testTime", "检查时机");
        sectionNames.put("testAim", "检查目的");
    }

    /**
     * Handlers the page invokes. Each JsMethod handler replies with a JSON object through
     * callbackWithJson, using the callback id it was given.
     */
    private class DetailJsBridge extends WebViewJsBridge {

        public DetailJsBridge(WebView webView) {
            super(webView);
        }

        @JsMethod
        public void pageInit(HashMap<String, String> params, int callback) {
            JSONObject result = new JSONObject();
            try {
                result.put("title", title);
                result.put("body", body);
                // A JSONException keeps whatever fields were already put, and the reply is still
                // sent.
                result.put("fontScale", CommonApplication.CacheUtil.getFontScale());
            } catch (JSONException e) {
                // do nothing
            }
            JsCallbackHelper.callbackWithJson(mWebView, result, callback);
        }

        @JsMethod
        public void getNetworkEnv(HashMap<String, String> params, int callback) {
            JSONObject result = new JSONObject();
            try {
                // When the network is available the reply is an empty object. Offline, it carries
                // code 200 and network "offline".
                if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    result.put("code", 200);
                    result.put("network", "offline");
                }
            } catch (JSONException e) {
                // do nothing
            }
            JsCallbackHelper.callbackWithJson(mWebView, result, callback);
        }

        @Override
        @JavascriptInterface
        public void invoke(String methodName, String args, int callback) {
            // openGallery parses args into JsInvokeParam and opens the picture viewer at imgIndex
            // when imgUrls is non-empty. Without network it only shows a toast. Every other method
            // name goes to the base bridge.
            if (methodName.equals("openGallery")) {
                if (NetworkUtils.isNetworkAvailable(mContext)) {
                    Gson gson = new Gson();
                    JsInvokeParam param = gson.fromJson(args, JsInvokeParam.class);
                    ArrayList<String> images = param.imgUrls;
                    int position = param.imgIndex;
                    if (images != null && !images.isEmpty()) {
                        startActivity(ViewPictureActivity
                                .newIntent(mContext, images, position, 1));
                    }
                } else {
                    ToastUtil.showToast(mContext, getString(DrugResources.string.img_need_network));
                }
            } else {
                super.invoke(methodName, args, callback);
            }
        }
    }
}
