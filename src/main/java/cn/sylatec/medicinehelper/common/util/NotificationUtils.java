/*
 * Posts system notifications on one channel and shows two-button alert dialogs whose clicks go to
 * an AlertCallback. On Android O and later, showNotification creates the channel the first time it
 * is missing, before building and posting, because a notification sent to an unknown channel is
 * not shown there. showAlertDialog only forwards to showDialog. Neither method keeps state between
 * calls.
 */
package cn.sylatec.medicinehelper.common.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;

import cn.sylatec.medicinehelper.common.R;

/**
 * System notifications and two-button alerts.
 */
public class NotificationUtils {

    /**
     * Every notification posted here uses this channel, so on O and later the user's settings for
     * the channel apply to all of them.
     */
    static final String CHANNEL_ID = "app_messages";

    private NotificationUtils() {
    }

    public interface AlertCallback {
        void onConfirm();

        void onCancel();
    }

    /**
     * Posts a notification under id that opens pendingIntent when tapped and then goes away.
     */
    public static void showNotification(Context context, PendingIntent pendingIntent, String title,
                                        String content, int id) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the notification service nothing is posted and no error is raised.
        if (manager == null) {
            return;
        }
        // The lookup makes creation happen once; later calls find the channel and skip it. The app
        // name is the label shown in system settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_120)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // Posting again with the same id replaces the earlier notification instead of adding a
        // second one.
        manager.notify(id, builder.build());
    }

    /**
     * A dialog with a confirm and a cancel button; the callback, if any, hears which was chosen.
     */
    public static AlertDialog showDialog(Context context, String title, String message, String confirmText,
                                         String cancelText, final AlertCallback callback) {
        // The dialog is already showing when it is returned, so the caller can dismiss it or keep
        // a reference.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // With a null callback both buttons still work and simply close the
                        // dialog.
                        if (callback != null) {
                            callback.onConfirm();
                        }
                    }
                })
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                })
                .show();
    }

    public static AlertDialog showAlertDialog(Context context, String title, String message, String confirmText,
                                              String cancelText, AlertCallback callback) {
        return showDialog(context, title, message, confirmText, cancelText, callback);
    }
}
