/*
 * Shows the update prompt and starts the download job. show returns early if the context is not a
 * live Activity. For automatic checks it also returns early if the offered version was ignored
 * before. Otherwise it builds a non-cancelable dialog with three buttons: download now, remind
 * later through a notification, or ignore this version. startDownload packs both URLs and the
 * is_aspirin flag into an Intent for DownloadService.
 */
package cn.sylatec.library.update.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import cn.sylatec.library.update.DownloadService;
import cn.sylatec.library.update.R;
import cn.sylatec.library.update.UpdateConfig;
import cn.sylatec.library.update.model.DXYUpdateBean;
import cn.sylatec.library.update.util.DownloadNotifier;
import cn.sylatec.library.update.util.Logger;

/**
 * 更新提示对话框
 */

public class UpdateDialog {

    @SuppressWarnings("all")
    public static void show(final Context context,
                            final boolean ispro,
                            final boolean manual,
                            final DXYUpdateBean dxyUpdateBean) {
        // Showing a dialog needs a live Activity, so a finishing Activity or a non-Activity
        // context returns silently.
        if (!isActivityAlive(context)) {
            return;
        }

        String updateLog = dxyUpdateBean.message;
        final String version = dxyUpdateBean.version;
        final String channelUrl = dxyUpdateBean.channel_url;
        final String defaultUrl = dxyUpdateBean.default_url;

        // Manual checks bypass the ignore list, so the user can still reach a version they ignored
        // earlier.
        if (!manual && UpdateConfig.isVersionIgnored(context, version)) {
            Logger.logDebug("ignore this version : " + version);
            return;
        }

        // Because of setCancelable(false), back presses and outside taps do not close the dialog,
        // so one of the three buttons must be chosen.
        new AlertDialog.Builder(context, R.style.DXYUpdateDialogTheme)
                .setTitle(context.getString(R.string.dxy_app_update_dialog_title, version))
                .setMessage(updateLog)
                .setPositiveButton(R.string.dxy_app_update_btn_download,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startDownload(context, ispro, channelUrl, defaultUrl);
                            }
                        })
                .setNeutralButton(R.string.dxy_app_update_btn_later,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 发送通知
                                new DownloadNotifier(context).remind(true, channelUrl, defaultUrl);
                                // Automatic checks through UpdateChecker.check stay off while this
                                // flag is false.
                                UpdateConfig.promptEnabled = false;
                            }
                        })
                .setNegativeButton(R.string.dxy_app_update_btn_ignore,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //忽略该版本
                                UpdateConfig.ignoreVersion(context, version);
                            }
                        })
                .setCancelable(false).show();
    }

    private static boolean isActivityAlive(Context context) {
        // The instanceof test also covers null, which returns false.
        return context instanceof Activity && !((Activity) context).isFinishing();
    }

    /**
     * 开启下载任务
     */
    public static void startDownload(Context context,
                                     boolean isAspirin,
                                     String channel_url,
                                     String default_url) {
        // Both URLs are required, even when isAspirin is true and only channel_url would be used.
        if (!TextUtils.isEmpty(channel_url) && !TextUtils.isEmpty(default_url)) {
            Intent intent = new Intent(context.getApplicationContext(), DownloadService.class);
            intent.putExtra("is_aspirin", isAspirin);
            intent.putExtra("channel_url", channel_url);
            intent.putExtra("default_url", default_url);
            DownloadService.start(context, intent);
        } else {
            Logger.logError("channel url or default url is null");
        }
    }

}
