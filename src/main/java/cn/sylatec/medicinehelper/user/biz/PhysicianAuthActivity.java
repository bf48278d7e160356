/*
 * Shows the web page named by the intent extra "url" in a JsWebView, and links it to the app
 * through a JS bridge so the page can ask for images to be picked and uploaded. When the page
 * calls "imgSelectUpload", handleCall stores the call in jsCallback and its JSON parameters in
 * uploadConfig, and for type 1 it launches the image picker with request code 1002.
 * onActivityResult takes the chosen paths, may compress them, shows a progress dialog and starts
 * an UploadTask. uploadCallback then answers the stored call with the image URLs and ids. A
 * StatusController wraps the web view: main-frame connection errors show a no-network state, and
 * refreshing reloads url.
 */
package cn.sylatec.medicinehelper.user.biz;

import com.alibaba.android.arouter.facade.annotation.Route;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.model.JSBrgImgBean;
import cn.sylatec.medicinehelper.common.network.ApiUrls;
import cn.sylatec.medicinehelper.common.network.UploadTask;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.takeimage.TakeImageActivity;
import cn.sylatec.medicinehelper.common.util.ImageUtils;
import cn.sylatec.medicinehelper.common.util.RequestUtils;
import cn.sylatec.medicinehelper.common.webtool.js.JsBridge;
import cn.sylatec.medicinehelper.common.webtool.js.JsBridgeChromeClient;
import cn.sylatec.medicinehelper.common.webtool.js.JsCallback;
import cn.sylatec.medicinehelper.common.webtool.js.JsWebView;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.user.R2;

import com.google.gson.Gson;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

@Route(path = "/user/physicianAuth")
public class PhysicianAuthActivity extends BaseSwipeBackActivity {

    private JsWebView mWebView;
    private StatusController mStateHelper;
    /**
     * The page's most recent imgSelectUpload call; each new call replaces it, and it is answered
     * only when an upload succeeds.
     */
    private JsCallback jsCallback;
    private ProgressDialog mProgressDialog;
    /**
     * Parameters of the latest upload request: type, maxNumber, target width and height, and
     * quality.
     */
    private JSBrgImgBean uploadConfig;
    /**
     * Stays null when the intent has no "url" extra.
     */
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R2.layout.activity_web_view);
        pageName = "doc_auth";
        // Runs before the first loadUrl, so whatever it sets up is in place for the first request.
        RequestUtils.syncCookies(mContext);
        mWebView = findViewById(R2.id.web_view);
        parseIntentUrl();
        setupToolbar();
        initWebView();
        // Must be assigned before AuthWebViewClient can report errors, because onReceivedError
        // calls mStateHelper.
        mStateHelper = StatusController.wrap(mWebView, new StatusProvider() {
            @Override
            public boolean isRefreshable() {
                return true;
            }

            @Override
            public void onNetworkRefresh(View view) {
                super.onNetworkRefresh(view);
                // loadUrl returns at once, so the content state is shown again right away and not
                // when the page has finished loading.
                mStateHelper.showLoading();
                mWebView.loadUrl(url);
                mStateHelper.showContent();
            }
        });
        mWebView.loadUrl(url);
    }

    private void parseIntentUrl() {
        if (getIntent() != null) {
            url = getIntent().getStringExtra("url");
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R2.id.toolbar);
        DrugsToolbarView toolbarView = new DrugsToolbarView(this);
        toolbarView.setTitle(getString(R2.string.doc_auth));
        initToolbar(toolbar, toolbarView);
    }

    private void initWebView() {
        mWebView.initWebSettings();
        WebSettings settings = mWebView.getSettings();
        settings.setDomStorageEnabled(true);
        // Appends the app's own agent suffix to the web view's default user agent and keeps the
        // default part.
        settings.setUserAgentString(settings.getUserAgentString() + RequestUtils.getUserAgent());
        mWebView.setJsChromeClient(new JsBridgeChromeClient());
        mWebView.setWebViewClient(new AuthWebViewClient());
        mWebView.addJsBridge(new PhysicianJsBridge(mWebView));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1002 is the request code handleCall passes to TakeImageActivity; the picked paths arrive
        // as the "data" string array.
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK && data != null) {
            String[] imagePaths = data.getStringArrayExtra("data");
            if (uploadConfig != null && imagePaths != null && imagePaths.length > 0) {
                int height = uploadConfig.height;
                int width = uploadConfig.width;
                // Converts a fractional quality to a percentage, for example 0.8 gives 80; the
                // cast drops any remainder.
                int quality = (int) (uploadConfig.quality * 100);
                // Images are compressed into the cache directory only when both target dimensions
                // are set; otherwise the original files are uploaded.
                if (height != 0 && width != 0) {
                    imagePaths = ImageUtils.compressImages(imagePaths, FilePaths.getCacheDir(), height, width,
                            quality);
                }
                mProgressDialog = new ProgressDialog(PhysicianAuthActivity.this);
                mProgressDialog.setTitle("上传执照");
                mProgressDialog.setMessage("上传图片中，请稍后");
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.show();
                // The upload runs asynchronously, and uploadCallback later dismisses the dialog
                // that was just shown.
                new UploadTask(Arrays.asList(imagePaths), uploadCallback).execute();
            }
        }
    }

    /**
     * Both outcomes dismiss the dialog and call deleteFirstEntry on the cache directory; only a
     * success answers the page.
     */
    private UploadTask.UploadCallback uploadCallback = new UploadTask.UploadCallback() {
        @Override
        public void onSuccess(String result) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            ImageUtils.deleteFirstEntry(FilePaths.getCacheDir());
            JSONObject outResult;
            // several uploaded images come back separated by "::"
            if (result.contains("::")) {
                // Each piece is parsed as its own image bean. For example, "a::b" gives a
                // two-element images array, each element holding a download URL built from the id
                // and its id.
                String[] imageJsons = result.split("::");
                try {
                    outResult = new JSONObject();
                    outResult.put("code", 200);
                    JSONArray array = new JSONArray();
                    for (String imageJson : imageJsons) {
                        JSBrgImgBean imgBean = new Gson().fromJson(imageJson, JSBrgImgBean.class);
                        String jsonImageUrl = ApiUrls.getIDxyUrl() + "download/" + imgBean.id
                                + "?ac=" + CommonApplication.encryptionKey;
                        JSONObject object = new JSONObject();
                        object.put("url", jsonImageUrl);
                        object.put("id", imgBean.id);
                        array.put(object);
                    }
                    outResult.put("images", array);
                    jsCallback.respond(outResult);
                } catch (Exception e) {
                    // an unparsable result is not reported back to the page
                }
            } else {
                // A single result is sent in the same shape,
                // {"code":200,"images":[{"url":...,"id":...}]}, with a one-element array.
                try {
                    outResult = new JSONObject();
                    outResult.put("code", 200);
                    JSBrgImgBean imgBean = new Gson().fromJson(result, JSBrgImgBean.class);
                    String jsonImageUrl = ApiUrls.getIDxyUrl() + "download/" + imgBean.id + "?ac="
                            + CommonApplication.encryptionKey;
                    JSONObject object = new JSONObject();
                    object.put("url", jsonImageUrl);
                    object.put("id", imgBean.id);
                    JSONArray array = new JSONArray();
                    array.put(object);
                    outResult.put("images", array);
                    jsCallback.respond(outResult);
                } catch (Exception e) {
                    // an unparsable result is not reported back to the page
                }
            }
        }

        @Override
        public void onError(String msg) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // On failure the page gets no response, and jsCallback keeps the unanswered call.
            ImageUtils.deleteFirstEntry(FilePaths.getCacheDir());
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the activity's lifecycle so the web view pauses and resumes along with it.
        mWebView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroyed and then set to null; the null check keeps a second destroy from running.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
    }

    private class AuthWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            webView.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Error codes are read only on API 23 and later, and only for the main frame; only
            // host lookup, connect and timeout errors switch to the no-network state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame()) {
                int errorCode = error.getErrorCode();
                if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
                    mStateHelper.showNoNetwork();
                }
            }
        }
    }

    public class PhysicianJsBridge extends JsBridge {

        PhysicianJsBridge(WebView webView) {
            super(webView);
        }

        @Override
        public void handleCall(JsCallback call) {
            String paramStr = call.getStrParams();
            // Calls are dispatched by method name; "closeView" and unknown names cause no action.
            if (TextUtils.equals("imgSelectUpload", call.getMethod())) {
                jsCallback = call;
                // The callback and configuration are stored on every call, but only type 1
                // launches the picker, limited to maxNumber images.
                uploadConfig = new Gson().fromJson(paramStr, JSBrgImgBean.class);
                if (uploadConfig.type == 1) {
                    TakeImageActivity.launch(PhysicianAuthActivity.this, 1002, uploadConfig.maxNumber);
                }
            } else if (TextUtils.equals("closeView", call.getMethod())) {
                // nothing to do for closeView
            }
        }
    }
}
