/*
 * Hosts a web page in a JsWebView and lets that page ask the app to pick and upload images over a
 * JS bridge. When the page calls "imgSelectUpload", ImageSelectJsHandler stores the request and
 * its parsed parameters, and for type 1 opens ImageSelectActivity with request code 1002.
 * onActivityResult takes the chosen paths, compresses them if the stored bean gives a size, shows
 * a progress dialog and starts ImageUploadTask. uploadCallback dismisses the dialog, clears the
 * image cache and, on success, answers the stored JS request with code 200 and a list of id and
 * url pairs. The stored request and bean are the shared state that ties the bridge call to the
 * picker result and the upload.
 */
package cn.sylatec.medicinehelper.biz.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.activity.ImageSelectActivity;
import cn.sylatec.medicinehelper.task.ImageUploadTask;
import cn.sylatec.medicinehelper.model.JSBrgImgBean;
import cn.sylatec.medicinehelper.util.DensityUtil;
import cn.sylatec.medicinehelper.util.ImageUtils;
import cn.sylatec.medicinehelper.webtool.js.JsBridgeHandler;
import cn.sylatec.medicinehelper.webtool.js.JsChromeClient;
import cn.sylatec.medicinehelper.webtool.js.JsInvokeRequest;
import cn.sylatec.medicinehelper.webtool.js.JsWebView;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhysicianAuthActivity extends BaseActivity2 {
	private JsWebView webView;
	private String url;
	private JSBrgImgBean imageBean;
	private JsInvokeRequest jsRequest;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		pageName = "doc_auth";
		DensityUtil.adjustDensity(context);
		webView = (JsWebView) findViewById(R.id.web_view);
		// Must run before setupWebView, because setupWebView loads the url read here.
		readIntentExtras();
		setupToolbar();
		setupWebView();
	}

	private void readIntentExtras() {
		if (getIntent() != null) {
			Intent intent = getIntent();
			url = intent.getStringExtra("url");
			// The status bar colour changes only when the caller passes "chg_stt_clr" as true; a
			// missing extra counts as false.
			if (intent.getBooleanExtra("chg_stt_clr", false)) {
				changeStatusBarColor();
			}
		}
	}

	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		ToolbarHelper toolbarHelper = new ToolbarHelper(this, 10) {
			@Override
			protected void onNavigationClick() {
				finish();
			}
		};
		toolbarHelper.setTitle(0, getString(R.string.doc_auth));
		super.initToolbar(toolbar, toolbarHelper);
	}

	/**
	 * The bridge handler is added before loadUrl, so it is already in place when the page starts
	 * running.
	 */
	private void setupWebView() {
		webView.initialize();
		webView.getSettings().setDomStorageEnabled(true);
		webView.setJsChromeClient(new JsChromeClient());
		webView.setWebViewClient(new UrlLoadingClient());
		webView.addJsHandler(new ImageSelectJsHandler(webView));
		webView.loadUrl(url);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1002 is the request code used in startImageSelect; cancelled picks and empty results are
		// ignored.
		if (requestCode == 1002 && resultCode ==
				RESULT_OK && data != null) {
			String[] sources = data.getStringArrayExtra("data");
			// imageBean comes from the JS handler and holds the size and quality, so nothing is
			// uploaded without a prior bridge call.
			if (imageBean != null && sources != null && sources.length > 0) {
				int width, height, quality;
				height = imageBean.height;
				width = imageBean.width;
				// Quality arrives as a fraction and is scaled to a percentage, e.g. 0.8 gives 80;
				// the cast truncates any remainder.
				quality = (int) (imageBean.quality * 100);
				// Compression runs only when both width and height are nonzero; otherwise the
				// original paths are uploaded.
				if (height != 0 && width != 0) {
					sources = ImageUtils.compressImages
							(sources, MyApplication.getInstance(), height, width,
									quality);
				}
				// Kept in a field so uploadCallback can dismiss it when the upload ends.
				progressDialog = new ProgressDialog(this);
				progressDialog.setTitle("上传执照");
				progressDialog.setMessage("上传图片中，请稍后");
				progressDialog.setIndeterminate(true);
				progressDialog.show();
				new ImageUploadTask(Arrays.asList(sources), uploadCallback)
						.execute();
			}
		}
	}

	private void startImageSelect(Context context, int maxNum, boolean
			isCheckDelete) {
		Intent intent = ImageSelectActivity.createIntent(context, maxNum,
				isCheckDelete);
		startActivityForResult(intent, 1002);
	}

	/**
	 * The server response is either one JSON image object or several joined by "::".
	 */
	private ImageUploadTask.UploadCallback uploadCallback = new ImageUploadTask
			.UploadCallback() {
		@Override
		public void onSuccess(String response) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// The image cache is cleared after every upload, whether it succeeds or fails.
			ImageUtils.clearCache(MyApplication.getInstance());
			JSONObject jsonObject = new JSONObject();
			// For example, "{id:a}::{id:b}" splits into two parts and yields two entries in
			// "images".
			if (response.contains("::")) {
				String[] ids = response.split("::");
				try {
					jsonObject.put("code", 200);
					JSBrgImgBean jsBrgImgBean;
					JSONArray jsonArray = new JSONArray();
					JSONObject jo;
					for (String id : ids) {
						jsBrgImgBean = new Gson().fromJson
								(id, JSBrgImgBean.class);
						// The download URL joins the returned id with the app's current access
						// token.
						String url = "https://images.example/download/" + jsBrgImgBean
								.id + "?ac=" + MyApplication.accessToken;
						jo = new JSONObject();
						jo.put("url", url);
						jo.put("id", jsBrgImgBean.id);
						jsonArray.put(jo);
					}
					jsonObject.put("images", jsonArray);
					// Answers the JS request stored by ImageSelectJsHandler, so the page receives
					// the uploaded images.
					jsRequest.callback(jsonObject);
				} catch (Exception e) {
				}
			} else {
				try {
					jsonObject.put("code", 200);
					JSBrgImgBean jsBrgImgBean = new Gson().fromJson
							(response, JSBrgImgBean.class);
					String url = "https://images.example/download/" + jsBrgImgBean
							.id + "?ac=" + MyApplication.accessToken;
					JSONObject jo = new JSONObject();
					jo.put("url", url);
					jo.put("id", jsBrgImgBean.id);
					JSONArray jsonArray = new JSONArray();
					jsonArray.put(jo);
					jsonObject.put("images", jsonArray);
					jsRequest.callback(jsonObject);
				} catch (Exception e) {
				}
			}
		}

		@Override
		public void onError(String cause) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			ImageUtils.clearCache(MyApplication.getInstance());
		}
	};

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
		// Nulled after destroy so the WebView is not used again.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
	}

	/**
	 * Returning true after loading the url in the same view keeps every navigation inside this
	 * WebView.
	 */
	private class UrlLoadingClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	public class ImageSelectJsHandler extends JsBridgeHandler {

		ImageSelectJsHandler(WebView webView) {
			super(webView);
		}

		@Override
		public void invoke(JsInvokeRequest request) {
			String requestArgs = request.getParams();
			String method = request.getMethodName();
			// Only "imgSelectUpload" is handled; any other method name is ignored.
			if (TextUtils.equals("imgSelectUpload", method)) {
				// Both fields are replaced on each call, so a later call overrides an earlier one
				// whose upload has not yet finished.
				jsRequest = request;
				imageBean = new Gson().fromJson
						(requestArgs, JSBrgImgBean.class);
				// Only type 1 opens the picker; maxNumber limits how many images can be chosen.
				if (imageBean.type == 1) {
					startImageSelect(PhysicianAuthActivity.this, imageBean
							.maxNumber, true);
				}
			}
		}
	}
}
