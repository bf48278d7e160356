/*
 * Shows a web page whose title and URL come from the "title" and "url" extras, and can share an
 * invitation to WeChat through ShareSDK. Before loading, initWebView clears the view's history,
 * form data, cache and session cookies, turns off caching, enables JavaScript and installs
 * InfoWebViewClient. A progress dialog is shown when setup starts; onDestroy dismisses it if it is
 * still showing and cancels the Timer. InfoShareListener and InfoHandler are both built with this
 * activity.
 */
package cn.sylatec.medicinehelper.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sylatec.android.medicinehelper.ui.base.BaseActivity;
import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.sso.util.AppUtil;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.Timer;

public class Info extends BaseActivity {

	ProgressDialog progressDialog;
	private Timer timer = null;
	private WebViewClient webViewClient = new InfoWebViewClient(this);
	
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	private void initWebView() {
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		String url = intent.getStringExtra("url");
		
		timer = new Timer();
		this.setActionBarTitle(title);
		// The dialog is shown before the page starts loading; onDestroy dismisses it if it is
		// still up.
		progressDialog = AppUtil.showProgressDialog(context);
		
		try {
			WebView webView = (WebView) findViewById(R.id.webview);
			// If the layout has no webview, nothing loads and the progress dialog stays on screen.
			if (null != webView) {
				webView.clearHistory();
				webView.clearFormData();
				webView.clearCache(true);
				webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);// 不使用缓存:
				// createInstance must come before getInstance, because
				// CookieSyncManager.getInstance throws when no instance has been created.
				CookieSyncManager.createInstance(Info.this);
				CookieSyncManager.getInstance().startSync();
				CookieManager.getInstance().removeSessionCookie();
				webView.getSettings().setJavaScriptEnabled(true);
				webView.requestFocus();
				webView.loadUrl(url);
				webView.setWebViewClient(webViewClient);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	private PlatformActionListener platformActionListener = new InfoShareListener(this);
	
	Handler handler = new InfoHandler(this);
	
	public void shareToWechat(){
		try{
			Wechat.ShareParams sp = new Wechat.ShareParams();
			sp.title = "用药助手2015";
			sp.text = "邀请你安装用药助手。\n安装成功后，点击消息可参加免费升级专业版活动。";
			sp.shareType = 7;
			sp.imageData = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
			// The extra info joins the account's user id and push token with a comma; a null
			// account throws here, the catch below takes it, and nothing is shared.
			sp.extInfo = MyApplication.account.getUserId() + ","+MyApplication.account.getPushToken();
			Platform wecha = ShareSDK.getPlatform(appContext, Wechat.NAME);
			// The listener is set before share so that the share result is reported to
			// InfoShareListener.
			wecha.setPlatformActionListener(platformActionListener); // 设置分享事件回调
			wecha.share(sp);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			setContentView(R.layout.activity_info);
			initWebView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		// The timer is null when onCreate failed before initWebView created it.
		if (timer != null) {
			timer.cancel();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		super.onDestroy();
	}
}
