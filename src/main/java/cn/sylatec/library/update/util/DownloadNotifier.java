/*
 * Posts the update notifications under one fixed id, so the progress notice and the reminder
 * replace each other instead of stacking. notifyProgress shows an ongoing progress bar below 100,
 * and at 100 or more it switches to a tap-to-install notice that uses FileInstaller's intent.
 * remind posts a notice whose tap starts DownloadService with the two download URLs. On Android O
 * and later, the constructor first creates the channel that these notices are posted to.
 */
package cn.sylatec.library.update.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import cn.sylatec.library.update.DownloadService;
import cn.sylatec.library.update.R;

import java.io.File;

/**
 * 更新相关通知：下载进度（完成后点击安装）与“稍后更新”提醒（点击开始下载）
 */
public class DownloadNotifier {

    /**
     * This id is also the PendingIntent request code for both notices.
     */
    static final int NOTIFY_ID = 53457;
    static final String CHANNEL_ID = "dxy_update";

    private final Context context;
    private final NotificationManager manager;

    public DownloadNotifier(Context context) {
        // The application context is kept so the notifier does not hold on to a caller's activity.
        this.context = context.getApplicationContext();
        this.manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. IMPORTANCE_LOW shows the notice without
        // sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    this.context.getString(R.string.dxy_app_update_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * @param progress 0-100
     * @param apkFile  正在下载的安装包；到 100 时通知点击即安装
     */
    public void notifyProgress(int progress, File apkFile) {
        NotificationCompat.Builder builder = builder()
                .setContentTitle(context.getString(R.string.dxy_app_update_downloading))
                .setContentText(progress + "%");
        // Example: 42 shows an ongoing bar at 42%, while 100 shows a dismissable install notice
        // with no bar.
        if (progress >= 100) {
            Intent install = FileInstaller.createInstallIntent(context, apkFile);
            builder.setContentTitle(context.getString(R.string.dxy_app_update_download_done))
                    .setContentText(context.getString(R.string.dxy_app_update_click_install))
                    .setContentIntent(PendingIntent.getActivity(context, NOTIFY_ID, install,
                            PendingIntent.FLAG_UPDATE_CURRENT))
                    .setAutoCancel(true);
        } else {
            // The bar has a fixed maximum of 100, and setOngoing stops the user from swiping the
            // notice away during the download.
            builder.setProgress(100, progress, false).setOngoing(true);
        }
        notify(builder);
    }

    /**
     * 稍后提醒：通知点击后开始下载
     */
    public void remind(boolean isAspirin, String channelUrl, String defaultUrl) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("is_aspirin", isAspirin);
        intent.putExtra("channel_url", channelUrl);
        intent.putExtra("default_url", defaultUrl);
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with the same
        // request code, so a tap uses the latest URLs.
        NotificationCompat.Builder builder = builder()
                .setContentTitle(context.getString(R.string.dxy_app_update_remind))
                .setContentText(context.getString(R.string.dxy_app_update_btn_download))
                .setContentIntent(PendingIntent.getService(context, NOTIFY_ID, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true);
        notify(builder);
    }

    private NotificationCompat.Builder builder() {
        // Falls back to the system download icon when the app has no icon.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon != 0
                        ? context.getApplicationInfo().icon : android.R.drawable.stat_sys_download);
    }

    private void notify(NotificationCompat.Builder builder) {
        // Without a NotificationManager, nothing is shown and no error is raised.
        if (manager != null) {
            manager.notify(NOTIFY_ID, builder.build());
        }
    }
}
