/*
 * Shows the service terms page in a WebView, in one of two modes chosen by the "show_bottom"
 * extra: a read-only page opened by start, or an agreement screen with agree and disagree buttons.
 * The agreement screen is reached only through the non-cancelable privacy dialog built by
 * showPrivacyDialog, which launches it for a result. Agreeing records consent in PrivacyPrefs and
 * returns RESULT_OK to the caller's request code, while disagreeing finishes with no result set.
 * The URL is picked once in onCreate by getTermsUrl, from whether DeviceInfo.isAspirinApp holds
 * and whether a network is connected.
 */
package cn.sylatec.sso.v2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.privacy.PrivacyPrefs;
import cn.sylatec.sso.v2.util.DeviceInfo;
import cn.sylatec.sso.v2.util.Statistics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SSODXYServiceTermsActivity extends SSOBaseActivity {

    /**
     * Both bars get the same 0–100 progress from the chrome client; the view client shows them
     * when a page starts and hides them when it finishes.
     */
    private ProgressBar progressBar;

    private ProgressBar secondProgressBar;
    /**
     * The WebView is built in code and added to webContainer, so onDestroy has to detach it from
     * the container and destroy it.
     */
    private FrameLayout webContainer;
    private WebView webView;

    /**
     * Read-only mode: show_bottom is false, so the agree and disagree buttons stay hidden, and the
     * activity is not started for a result.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SSODXYServiceTermsActivity.class);
        intent.putExtra("show_bottom", false);
        context.startActivity(intent);
    }

    /**
     * Does nothing once consent is stored, so in that case the caller gets no onActivityResult for
     * requestCode.
     */
    public static void startIfNotAgreed(final Activity activity, final int requestCode) {
        if (!PrivacyPrefs.isPrivacyAgreed(activity)) {
            showPrivacyDialog(activity, requestCode);
        }
    }

    /**
     * The dialog's only button opens the agreement mode with startActivityForResult, so the
     * outcome comes back to activity.onActivityResult under the given requestCode.
     */
    public static void showPrivacyDialog(final Activity activity, final int requestCode) {
        buildPrivacyDialog(activity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                Intent intent = new Intent(activity, SSODXYServiceTermsActivity.class);
                intent.putExtra("show_bottom", true);
                activity.startActivityForResult(intent, requestCode);
            }
        });
    }

    private static void buildPrivacyDialog(Context context,
            DialogInterface.OnClickListener onClickListener) {
        String appName = context.getString(Res.StringIds.app_name);
        String serviceName = context.getString(Res.StringIds.sso_dxy_service_name);
        // Cancelable is false and there is only a positive button, so the user can leave the
        // dialog only by opening the terms. The message gets the app name, then the service name,
        // then the app name again.
        new AlertDialog.Builder(context, Res.StyleIds.SSOAlertTheme)
                .setMessage(context.getString(Res.StringIds.sso_dxy_privacy_dialog,
                        appName,
                        serviceName,
                        appName))
                .setPositiveButton(Res.StringIds.sso_dxy_privacy_more, onClickListener)
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.LayoutIds.sso_activity_dxy_service_terms);
        progressBar = (ProgressBar) findViewById(Res.IdRes.progressBar);
        secondProgressBar = (ProgressBar) findViewById(Res.IdRes.progressBar2);
        View topLayout = findViewById(Res.IdRes.topLayout);
        TextView topTitle = (TextView) findViewById(Res.IdRes.topTitle);
        View extraView = findViewById(Res.IdRes.extra_view);
        webContainer = (FrameLayout) findViewById(Res.IdRes.web_container);
        webView = new WebView(getApplicationContext());
        webContainer.addView(webView);
        View bottomLayout = findViewById(Res.IdRes.bottomLayout);
        Button agree = (Button) findViewById(Res.IdRes.btn_agree);
        Button disagree = (Button) findViewById(Res.IdRes.btn_disagree);
        // A missing extra defaults to false, which gives the read-only mode.
        boolean showBottom = getIntent().getBooleanExtra("show_bottom", false);
        ActionBar bar = getSupportActionBar();
        String appName = getString(Res.StringIds.app_name);
        String pageTitle = getString(Res.StringIds.sso_title_service_terms_title, appName);
        // In agreement mode the action bar is hidden and the layout's own top bar carries the
        // title. The bottom buttons and the extra view are shown.
        if (showBottom) {
            //显示底部同意页面
            topTitle.setText(pageTitle);
            if (bar != null) {
                bar.hide();
            }
            topLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            extraView.setVisibility(View.VISIBLE);
        } else {
            setTitle(pageTitle);
            if (bar != null) {
                bar.show();
                bar.setDisplayShowTitleEnabled(true);
            }
            topLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            extraView.setVisibility(View.GONE);
        }
        // Consent is stored before RESULT_OK is set, so later calls to startIfNotAgreed skip the
        // dialog.
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Statistics.sendStatistics(SSODXYServiceTermsActivity.this,
                        "app_e_click_agreement_agree",
                        Statistics.pageMobileRegistered);
                PrivacyPrefs.agreePrivacy(SSODXYServiceTermsActivity.this);
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        // No setResult here, so the caller receives the default RESULT_CANCELED. The statistics
        // event uses the same page constant as the agree button.
        disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Statistics.sendStatistics(SSODXYServiceTermsActivity.this,
                        "app_e_click_agreement_disagree",
                        Statistics.pageMobileRegistered);
                finish();
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
                secondProgressBar.setProgress(newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
                secondProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                secondProgressBar.setVisibility(View.GONE);
            }
        });
        // The URL is chosen only once, so a change in connectivity after this point does not
        // switch between the remote page and the local one.
        webView.loadUrl(getTermsUrl());
    }

    /**
     * Picks one of four string resources. The app check chooses the doctor set or the general set,
     * and connectivity chooses the remote string (formatted with today's date number) or the local
     * one.
     */
    private String getTermsUrl() {
        if (DeviceInfo.isAspirinApp(this)) {
            if (isNetworkConnected(this)) {
                return getString(Res.StringIds.sso_dxy_service_terms_url_doctor, getTodayDate());
            } else {
                return getString(Res.StringIds.sso_dxy_service_terms_url_doctor_local);
            }
        }
        if (isNetworkConnected(this)) {
            return getString(Res.StringIds.sso_dxy_service_terms_url, getTodayDate());
        } else {
            return getString(Res.StringIds.sso_dxy_service_terms_url_local);
        }
    }

    /**
     * Formats the current date as yyyyMMdd in the China locale and parses it as an int. Eight
     * digits fit within int range. Any exception returns 1 instead.
     */
    private int getTodayDate() {
        try {
            Date date = new Date();
            SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
            String formatDate = sf.format(date);
            return Integer.parseInt(formatDate);
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Returns false when the connectivity service is unavailable or there is no active network. It
     * is public static, so code outside this activity can call it as well.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // The view is removed from its container before WebView.destroy is called.
        if (webContainer != null) {
            webContainer.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
    }
}
