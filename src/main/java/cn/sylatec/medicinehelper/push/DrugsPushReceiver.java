/*
 * Turns incoming push payloads into system notifications and hands taps on them to PushRouter.
 * onReceiveMessage reads the title and text from the JSON data and wraps the received intent in a
 * broadcast PendingIntent. showNotification then posts the notification, first creating its
 * channel on Android O and later. onClickMessage forwards the raw data to PushRouter, with a
 * source code chosen by whether MyApplication is already initialized.
 */
package cn.sylatec.medicinehelper.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import cn.sylatec.library.gpush.GPushReceiver;
import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DrugsPushReceiver extends GPushReceiver {

    private String pushTag = "DXYGPUSH";

    @Override
    public void onReceiveMessage(Context context, String data, Intent intent) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // JSONObject.get throws JSONException for a missing key, so a payload without "title"
            // or "text" posts nothing and only prints the stack trace.
            String title = jsonObject.get("title").toString();
            String text = jsonObject.get("text").toString();
            // Seconds since the epoch, cast to int, serve both as the PendingIntent request code
            // and as the notification id. Messages in different seconds stack as separate
            // notifications; two in the same second share the id, and the later replaces the
            // earlier.
            int requestCode = (int) (System.currentTimeMillis() / 1000);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            showNotification(context, pendingIntent, title, text, requestCode, "drugs");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClickMessage(Context context, String data) {
        // 100001 opens the launch screen, 100002 the main screen of an already started app
        PushRouter.dispatchPushJson(context, data, MyApplication.initialized ? 100002 : 100001);
    }

    private void showNotification(Context context, PendingIntent pendingIntent, String title, String text, int id, String channelId) {

        // A null context posts nothing.
        if(context == null) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; creating a channel whose id is already
        // registered does not add a second one, so this runs on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "用药助手";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.mipush_notification);

        // The channel id is passed to the builder on every version and only takes effect where
        // channels exist.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.mipush_small_notification)
                .setLargeIcon(largeIcon)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true);

        if (notificationManager != null) {
            notificationManager.notify(id, builder.build());
        }
    }
}
