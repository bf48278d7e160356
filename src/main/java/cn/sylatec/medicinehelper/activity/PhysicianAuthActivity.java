/*
 * Hosts a physician-verification web page whose script can ask the app to pick and upload images.
 * The page calls "imgSelectUpload" through the JS bridge. The handler stores that invocation and
 * the parsed options, then opens the image selector. Picked paths return in onActivityResult,
 * where they may be compressed and are then passed to ImageUploadTask while a progress dialog is
 * shown. The upload listener turns the server reply into a JSON object of image ids and download
 * URLs and sends it back through the stored invocation. imageConfig and jsCallback link these
 * steps, so a new bridge call replaces both.
 */
package cn.sylatec.medicinehelper.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.model.JSBrgImgBean;
import cn.sylatec.medicinehelper.task.ImageUploadTask;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.ImageUtil;
import cn.sylatec.medicinehelper.webtool.js.JsChromeClient;
import cn.sylatec.medicinehelper.webtool.js.JsInvocation;
import cn.sylatec.medicinehelper.webtool.js.JsInvokeHandler;
import cn.sylatec.medicinehelper.webtool.js.JsWebView;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import com.google.gson.Gson;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhysicianAuthActivity extends BaseActivity2 {
    private JsWebView webView;
    private String url;
    /**
     * Created for each upload and dismissed by either upload callback.
     */
    private ProgressDialog progressDialog;
    /**
     * Options parsed from the last bridge call (size, quality, count, type), read again when the
     * picker returns.
     */
    private JSBrgImgBean imageConfig;
    /**
     * The bridge invocation that the upload result is sent back through; set only by the
     * "imgSelectUpload" call.
     */
    private JsInvocation jsCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        context = this;
        webView = (JsWebView) findViewById(R.id.web_view);

        // readIntent must run before initWebView, which loads the url it sets.
        readIntent();
        setupToolbar();
        initWebView();
    }

    private void readIntent() {
        if (getIntent() != null) {
            Intent intent = getIntent();
            url = ApiConfig.formatUrl(intent.getStringExtra("url"));
            // The optional "chg_stt_clr" extra defaults to false, so the status colour changes
            // only when a caller asks for it.
            if (intent.getBooleanExtra("chg_stt_clr", false)) {
                changeStatusColor();
            }
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper helper = new ToolbarHelper(this, 10) {
            @Override
            protected void onBackClick() {
                PhysicianAuthActivity.this.finish();
            }
        };
        helper.init(0, getString(R.string.doc_auth));
        super.bindToolbar(toolbar, helper);
    }

    private void initWebView() {
        webView.initWebSettings();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setJsChromeClient(new JsChromeClient());
        webView.setWebViewClient(new OverrideUrlClient());
        webView.setJsBridge(new JsImageSelectHandler(webView));
        webView.loadUrl(url);
    }

    private class OverrideUrlClient extends WebViewClient {

        /**
         * Loads every navigated URL in this same WebView; returning true tells WebView the app has
         * handled the navigation itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1002 must match the request code used in openImageSelector, or the picked images are
        // never handled.
        if (requestCode == 1002 && resultCode == RESULT_OK && data != null) {
            String[] imagePaths = data.getStringArrayExtra("data");
            if (imageConfig != null && imagePaths != null
                    && imagePaths.length > 0) {
                int height = imageConfig.height;
                int weight = imageConfig.width;
                // The page sends quality as a fraction and the int cast truncates it to a percent,
                // e.g. 0.855 gives 85.
                int quality = (int) (imageConfig.quality * 100);
                // images are only scaled when the page asked for a target size
                if (height != 0 && weight != 0) {
                    imagePaths = ImageUtil.compressImages(imagePaths,
                            MyApplication.getImageCachePath(), height, weight, quality);
                }
                progressDialog = new ProgressDialog(this);
                progressDialog.setTitle("上传执照");
                progressDialog.setMessage("上传图片中，请稍后");
                progressDialog.setIndeterminate(true);
                progressDialog.show();

                // The upload runs asynchronously, and its outcome arrives through uploadListener
                // below.
                new ImageUploadTask(Arrays.asList(imagePaths), uploadListener).execute();
            }
        }
    }

    private ImageUploadTask.UploadListener uploadListener = new ImageUploadTask.UploadListener() {

        @Override
        public void onSuccess(String jsonData) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The image cache folder is cleared after both success and failure, which also removes
            // any compressed copies made before the upload.
            ImageUtil.clearCache(MyApplication.getImageCachePath());

            JSONObject config = new JSONObject();

            // several upload results are joined by "::"
            if (jsonData.contains("::")) {
                String[] rst = jsonData.split("::");
                try {
                    config.put("code", 200);
                    JSONArray images = new JSONArray();
                    for (String o : rst) {
                        JSBrgImgBean rst_o = new Gson().fromJson(o, JSBrgImgBean.class);
                        // Each download URL combines the uploaded id, the app code and the current
                        // user token.
                        String rst_url = "https://upload.example/download/" + rst_o.id + "?ac="
                                + MyApplication.appCode + "&token=" + MyApplication.getInstance().getToken();
                        JSONObject tmp = new JSONObject();
                        tmp.put("url", rst_url);
                        tmp.put("id", rst_o.id);
                        images.put(tmp);
                    }
                    config.put("images", images);
                    jsCallback.sendResult(config);
                } catch (Exception e) {
                    // ignore
                }
            } else {
                // A single reply is wrapped in a one-element images array, so the page gets the
                // same shape as for several uploads.
                try {
                    config.put("code", 200);
                    JSBrgImgBean uploadRst = new Gson().fromJson(jsonData, JSBrgImgBean.class);

                    String url = "https://upload.example/download/" + uploadRst.id + "?ac=" + MyApplication.appCode
                            + "&token=" + MyApplication.getInstance().getToken();
                    JSONObject tmp = new JSONObject();
                    tmp.put("url", url);
                    tmp.put("id", uploadRst.id);
                    JSONArray images = new JSONArray();
                    images.put(tmp);
                    config.put("images", images);
                    jsCallback.sendResult(config);
                } catch (Exception e) {
                    //ignore
                }
            }
        }

        @Override
        public void onFailure(String result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            ImageUtil.clearCache(MyApplication.getImageCachePath());
        }
    };

    private void openImageSelector(Context context, int max, boolean isAppend) {
        // The max count comes from the page's maxNumber, and the result returns to
        // onActivityResult under 1002.
        Intent intent = ImageSelectActivity.createIntent(context, max, isAppend);
        startActivityForResult(intent, 1002);
    }


    public class JsImageSelectHandler extends JsInvokeHandler {

        public JsImageSelectHandler(WebView view) {
            super(view);
        }

        @Override
        public void invoke(JsInvocation invocation) {
            String json = invocation.getParams();
            // Only this method name is handled; any other bridge call is ignored.
            if (TextUtils.equals("imgSelectUpload", invocation.getMethodName())) {
                jsCallback = invocation;
                imageConfig = new Gson().fromJson(json, JSBrgImgBean.class);
                // Other type values still replace the stored config and callback but open no
                // selector.
                if (imageConfig.type == 1) {
                    openImageSelector(PhysicianAuthActivity.this, imageConfig.maxNumber, true);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The WebView is paused and resumed together with the activity.
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check and reset keep a second destroy pass from touching a destroyed WebView.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }
}
