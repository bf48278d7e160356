/*
 * Reacts to DownloadManager completion and notification-click broadcasts for the package download
 * tracked by DataUpdateActivity.downloadId. On an id match it marks the download in preferences
 * and moves the temporary package to the extra-database zip path. It then opens MainTabs if that
 * screen already exists, or Startup otherwise, with intent_from set to download_complete.
 */
package cn.sylatec.medicinehelper.service;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.activity.DataUpdateActivity;
import cn.sylatec.medicinehelper.activity.MainTabs;
import cn.sylatec.medicinehelper.activity.Startup;

import java.io.File;

public class DownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())
                || DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
            // The extra defaults to -1; the != -1 check keeps a missing id from matching an unset
            // downloadId.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            if (DataUpdateActivity.downloadId != -1L && (DataUpdateActivity.downloadId == downloadId)) {
                MyApplication.prefs.updateDownload(downloadId, false, true);

                Intent launchIntent;
                boolean hasFirstRun = MyApplication.getInstance().mainTabs != null;
                if (hasFirstRun) {
                    launchIntent = new Intent(context, MainTabs.class);
                } else {
                    launchIntent = new Intent(context, Startup.class);
                }

                File tmpFile = new File(DataUpdateActivity.TMP_PACKAGE_PATH);
                if (tmpFile.exists()) {
                    // Done before launching, so the package is already at the zip path when the
                    // screen starts.
                    tmpFile.renameTo(new File(MyApplication.getExtraDbZipPath()));
                }

                // A receiver's Context has no activity task, so NEW_TASK is required to start an
                // activity from it.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.putExtra("intent_from", "download_complete");
                try {
                    context.startActivity(launchIntent);
                } catch (ActivityNotFoundException e) {
                }
            }
        }
    }

}
