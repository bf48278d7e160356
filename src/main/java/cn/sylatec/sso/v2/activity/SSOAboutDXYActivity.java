/*
 * Shows an about screen: the app icon, a version line built from the device name and network type,
 * and four link rows. The website and email rows hand a URI from string resources to whatever
 * activity handles ACTION_VIEW. The terms row opens SSODXYServiceTermsActivity. The WeChat row
 * copies an account string to the clipboard, then offers through a dialog to open the WeChat
 * launcher. Launch failures in the URL and WeChat paths are caught and do not close the screen.
 */
package cn.sylatec.sso.v2.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.util.DeviceInfo;
import cn.sylatec.sso.v2.util.ToastUtils;
import cn.sylatec.sso.v2.widget.DXYAboutItemView;

/**
 * This page is for viewing the about DXY screen.
 */
public class SSOAboutDXYActivity extends SSOBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.LayoutIds.sso_activity_about_dxy);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
        }

        TextView version = (TextView) findViewById(Res.IdRes.app_version);
        // The version string resource is formatted with two arguments: the device name first, then
        // the network type.
        version.setText(
                getString(
                        Res.StringIds.sso_about_version, DeviceInfo.getDeviceName(this), DeviceInfo.getNetworkType(this)));

        ImageView appIcon = (ImageView) findViewById(Res.IdRes.app_icon);
        // Uses the host application's own launcher icon, so the screen shows whichever app embeds
        // it.
        appIcon.setImageResource(getApplicationInfo().icon);

        DXYAboutItemView website = (DXYAboutItemView) findViewById(Res.IdRes.www);
        website.setOnLinkClickListener(new DXYAboutItemView.OnLinkClickListener() {

            @Override
            public void onLinkClick() {
                openUrl(Uri.parse(getString(Res.StringIds.sso_about_www_url)));
            }
        });
        DXYAboutItemView wechat = (DXYAboutItemView) findViewById(Res.IdRes.wechat);
        wechat.setOnLinkClickListener(new DXYAboutItemView.OnLinkClickListener() {

            @Override
            public void onLinkClick() {
                copyWechatAndOpen(SSOAboutDXYActivity.this);
            }
        });
        DXYAboutItemView email = (DXYAboutItemView) findViewById(Res.IdRes.email);
        email.setOnLinkClickListener(new DXYAboutItemView.OnLinkClickListener() {
            @Override
            public void onLinkClick() {
                openUrl(Uri.parse(getString(Res.StringIds.sso_about_email_url)));
            }
        });
        DXYAboutItemView clause = (DXYAboutItemView) findViewById(Res.IdRes.clause);
        clause.setOnLinkClickListener(new DXYAboutItemView.OnLinkClickListener() {
            @Override
            public void onLinkClick() {
                SSODXYServiceTermsActivity.start(SSOAboutDXYActivity.this);
            }
        });
    }

    /**
     * Copies first, then asks, so the text is already on the clipboard whether or not the user
     * confirms and can be pasted inside WeChat. A null clipboard service skips the copy but still
     * shows the dialog.
     */
    private void copyWechatAndOpen(final Context context) {
        String wechat = context.getString(Res.StringIds.sso_about_wechat_url);
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cmb != null) {
            cmb.setPrimaryClip(ClipData.newPlainText(null, wechat));
        }

        new AlertDialog.Builder(context, Res.StyleIds.SSOAlertTheme)
                .setMessage(Res.StringIds.sso_about_wechat_copy)
                .setPositiveButton(
                        Res.StringIds.sso_about_wechat_open_wechat_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openWechat(context);
                            }
                        })
                .setNegativeButton(
                        Res.StringIds.sso_about_wechat_open_wechat_no,
                        new DialogInterface.OnClickListener() {
                            // The negative button only needs to dismiss, which AlertDialog does by
                            // itself on any button click.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .show();
    }

    /**
     * Targets WeChat's launcher activity by explicit component, so that app is brought up in its
     * own task rather than over this screen. If WeChat is not installed, startActivity throws and
     * a toast reports it.
     */
    private void openWechat(Context context) {
        try {
            Intent intent = new Intent();
            ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cmp);
            context.startActivity(intent);
        } catch (Exception e) {
            ToastUtils.showShortToastRes(context, Res.StringIds.sso_about_wechat_not_install);
        }
    }

    /**
     * The browser application id extra carries this package name, which the stock browser uses to
     * reuse one tab per calling app. Any throwable, such as no app handling the URI, is swallowed
     * and the tap does nothing.
     */
    private void openUrl(Uri uri) {
        try {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
            viewIntent.putExtra("com.android.browser.application_id", getPackageName());
            startActivity(viewIntent);
        } catch (Throwable ignored) {
        }
    }
}
