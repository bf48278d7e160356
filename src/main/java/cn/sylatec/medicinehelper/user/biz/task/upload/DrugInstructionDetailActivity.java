/*
 * Hosts the upload page drugsUpload.html in a web view behind a JS bridge, reached through the
 * ARouter path on the class. The claim id and origin read from the intent are handed to the page
 * when it sends pageInit, and they also decide whether the toolbar offers an abandon action. Page
 * requests pass through JsonHttpClient; the claim submission response is intercepted to show the
 * outcome and finish with RESULT_OK, while other responses go back to the page. Abandoning tells
 * the server "false" for the claim and finishes; back actions only show the exit dialog.
 */
package cn.sylatec.medicinehelper.user.biz.task.upload;

import com.alibaba.android.arouter.facade.annotation.Route;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.sylatec.library.jsbridge.JsBridgeConfig;
import cn.sylatec.library.jsbridge.JsBridgeHandler;
import cn.sylatec.library.jsbridge.JsCallbackHelper;
import cn.sylatec.library.jsbridge.JsMethod;
import cn.sylatec.medicinehelper.common.activity.DrugCommonHtmlActivity;
import cn.sylatec.medicinehelper.common.activity.ViewPictureActivity;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.jsbridge.JsImageUploadHandler;
import cn.sylatec.medicinehelper.common.model.JsInvokeParam;
import cn.sylatec.medicinehelper.common.network.ApiUrls;
import cn.sylatec.medicinehelper.common.network.api.DrugService;
import cn.sylatec.medicinehelper.common.network.api.JsonHttpClient;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.DialogUtils;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.webtool.DrugsWebView;
import cn.sylatec.medicinehelper.common.webtool.ErrorHandlingWebViewClient;
import cn.sylatec.medicinehelper.common.widgets.FakeProgressbar;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.user.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

@Route(path = "/user/taskUploadIntro/detail")
public class DrugInstructionDetailActivity extends BaseSwipeBackActivity {

    private String fromPage;
    /**
     * Holds -1 when the intent lacks the extra, and pageInit then leaves the id out of its answer.
     */
    private int claimId;
    private DrugsWebView webView;
    private JsImageUploadHandler jsBridge;
    private FakeProgressbar progressBar;
    /**
     * Created on first use and reused, so each putLocation overwrites the single "location" entry
     * sent with analytics.
     */
    private Map<String, Object> params;
    private StatusController pageState;
    /**
     * Built once when the activity is created, from the drugs base URL plus the page name.
     */
    private String uploadUrl = ApiUrls.getDrugsUrl() + "drugsUpload.html";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_instruction_detail);
        pageName = "upload_instructions";
        // readIntent must run before setupToolbar, because the toolbar text depends on fromPage;
        // the claim id must be read before the page asks for it in pageInit.
        readIntent();
        setupToolbar();
        initWebView();
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            claimId = intent.getIntExtra("", -1);
            fromPage = intent.getStringExtra("from");
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        DrugsToolbarView toolbarView = new DrugsToolbarView(mContext, DrugsToolbarView.ToolbarButton.TEXT);
        toolbarView.setTitle("");
        // Only the "mission" and "taskList" origins get right-hand toolbar text; the home screen
        // opens this page with "mission".
        if (TextUtils.equals(fromPage, "mission") || TextUtils.equals(fromPage, "taskList")) {
            //直接取消该任务
            toolbarView.setToolbarText("");
        }
        initToolbar(toolbar, toolbarView);
    }

    @Override
    public void onToolbarClick(DrugsToolbarView.ToolbarTarget target) {
        // The right text opens the abandon confirmation and logs location 1; the toolbar back
        // button shows the same exit dialog as the system back key.
        if (target == DrugsToolbarView.ToolbarTarget.RIGHT_TEXT_1) {
            showAbandonDialog();
            putLocation(1);
            AnalyticsUtils.trackEventWithExtra(mContext, pageName, "quit_claim", params);
        } else if (target == DrugsToolbarView.ToolbarTarget.BACK) {
            TaskDialogs.showExitEditDialog(this);
        }
    }

    @Override
    public void onBackPressed() {
        // The activity does not finish directly on back; TaskDialogs.showExitEditDialog takes
        // over.
        TaskDialogs.showExitEditDialog(this);
    }

    private void putLocation(int location) {
        if (params == null) {
            params = new HashMap<>();
        }
        params.put("location", location);
    }

    private void initWebView() {
        progressBar = ((FakeProgressbar) findViewById(R.id.progressbar));
        progressBar.startFakeProgress();
        webView = (DrugsWebView) findViewById(R.id.web_view);
        webView.initWebSettings();
        // Retry re-attaches the bridge and reloads the page before switching back to content,
        // mirroring the first load in this method.
        pageState = StatusController.wrap(webView, new StatusProvider() {
            @Override
            public void onNetworkRefresh(View retry) {
                super.onNetworkRefresh(retry);
                JsBridgeConfig.setupWebView(webView, new JsBridgeHandler(), jsBridge);
                JsBridgeConfig.loadUrl(DrugInstructionDetailActivity.this, webView, uploadUrl);
                pageState.showContent();
            }

            @Override
            public boolean isRefreshable() {
                return true;
            }
        });
        webView.setWebViewClient(new ErrorHandlingWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.finish();
            }

            // A load error replaces the page with the no-network state, whose retry is handled
            // above.
            @Override
            protected void onNetworkError() {
                super.onNetworkError();
                pageState.showNoNetwork();
            }
        });
        // The bridge must exist before setupWebView and before any activity result arrives, since
        // onActivityResult forwards to it.
        jsBridge = new DrugJsBridge(this, webView);
        JsBridgeConfig.setupWebView(webView, new JsBridgeHandler(), jsBridge);
        JsBridgeConfig.loadUrl(this, webView, uploadUrl);
    }

    private void showAbandonDialog() {
        String contents = "放弃认领后，已填写内容将丢失\n确认要放弃认领吗";
        // The positive button only logs that the user continued; abandoning happens on the
        // negative button.
        DialogUtils.showConfirmDialog(mContext, contents, "", "",
                new DialogUtils.DialogCallback() {
                    @Override
                    public void onPositive() {
                        AnalyticsUtils.trackEvent(mContext, pageName, "click_continue");
                    }

                    @Override
                    public void onNegative() {
                        // The release request is sent with "false" and its outcome is ignored; the
                        // activity finishes with RESULT_OK right away, without waiting for the
                        // answer.
                        DrugService.getInstance().claimInstruction(claimId,
                                "false", new ResultCallback<JsonObject>() {
                                    @Override
                                    public void onSuccess(JsonObject result) {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                    }
                                });
                        putLocation(2);
                        AnalyticsUtils.trackEventWithExtra(mContext, pageName, "quit_claim", params);
                        finishWithResult();
                    }
                });
    }

    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results reach the bridge; cancelled results are dropped.
        if (resultCode == RESULT_OK) {
            jsBridge.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Handles the page's own events and passes the others on to JsImageUploadHandler.invoke.
     */
    class DrugJsBridge extends JsImageUploadHandler {

        DrugJsBridge(Activity activity, WebView webView) {
            super(activity, webView);
        }

        @JsMethod
        public void redirectCommon(HashMap<String, String> result, int callbackId) {
            // Opens a common HTML screen at the "path" value sent by the page.
            DrugCommonHtmlActivity.start(DrugInstructionDetailActivity.this, result.get("path"), "");
        }

        @Override
        @JavascriptInterface
        public void invoke(String event, String data, final int callbackId) {

            // Event names here match ignoring case, while openGallery below must match exactly.
            if (event.equalsIgnoreCase("pageInit")) {
                JSONObject json = new JSONObject();
                try {
                    if (claimId != -1) {
                        json.put("", claimId);
                    }
                    // A JSONException only gets printed, and the page is still answered with
                    // whatever fields were put.
                    json.put("originMark", fromPage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JsCallbackHelper.callbackWithJson(mWebView, json, callbackId);
            } else if (event.equalsIgnoreCase("getServerData")) {
                JsonHttpClient.getInstance().send(data, new JsonHttpClient.JsonCallback() {
                    @Override
                    public void onJsonResult(Call call, final String response) {
                        super.onJsonResult(call, response);
                        // A response is intercepted only when its encoded path equals the claim
                        // endpoint, and the page then gets no callback for that request; every
                        // other response is returned with its callbackId.
                        if (call.request().url().encodedPath().equals("/app/drug/claiminstruction/claim")) {
                            // The outcome is handled on the UI thread through runOnUiThread, since
                            // it shows a dialog or a toast.
                            DrugInstructionDetailActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String contents;
                                    // A boolean "success" in the answer's data decides the outcome when present.
                                    Object flag = null;
                                    try {
                                        flag = new JSONObject(response).getJSONObject("data").opt("success");
                                    } catch (JSONException e) {
                                    }
                                    // Example: a data.success of false means failure even when the
                                    // text contains "success"; when data or the flag is missing or
                                    // not boolean, the plain substring test decides.
                                    if (flag instanceof Boolean ? (Boolean) flag : response.contains("success")) {
                                        contents = "已提交，审核通过后可获得" + "20" + "个丁当";
                                        DialogUtils.showAccentDialog(DrugInstructionDetailActivity.this, "", contents, "", new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                // Closing the success dialog finishes with
                                                // RESULT_OK, which makes the home list reload.
                                                finishWithResult();
                                            }
                                        });
                                    } else {
                                        ToastUtil.show(mContext, "提交失败 请重试");
                                    }
                                }
                            });
                        } else {
                            JsCallbackHelper.callback(mWebView, response, callbackId);
                        }
                    }
                });
            } else if (event.equals("openGallery")) {
                // Offline shows a toast and opens nothing; online, the page's JSON is parsed with
                // Gson and the viewer only opens for a non-empty list of image URLs.
                if (NetworkUtils.isNetworkAvailable(mContext)) {
                    Gson gson = new Gson();
                    JsInvokeParam param = gson.fromJson(data, JsInvokeParam.class);
                    ArrayList<String> imgUrls = param.imgUrls;
                    int imgIndex = param.imgIndex;
                    if (imgUrls != null && !imgUrls.isEmpty()) {
                        DrugInstructionDetailActivity.this.startActivity(ViewPictureActivity.newIntent(mContext, imgUrls, imgIndex, 3));
                    }
                } else {
                    ToastUtil.show(mContext, DrugInstructionDetailActivity.this.getString(R.string.img_need_network));
                }
            } else {
                super.invoke(event, data, callbackId);
            }
        }
    }

}
