/*
 * Handles Xiaomi push events. Pass-through messages become local notifications, clicked
 * notification messages open the app directly, and a successful registration uploads the push
 * registration id. Both message paths read MESSAGE_TYPE and ID from the extras and rewrite the
 * numeric type code into a word such as news or drug. The kept keys are copied into a Bundle under
 * mipush_extra, targeting MainTabs when it exists or Startup before the first run. Pass-through
 * messages are only shown when push is enabled in preferences.
 */
package cn.sylatec.medicinehelper.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.MainTabs;
import cn.sylatec.medicinehelper.activity.Startup;
import cn.sylatec.medicinehelper.util.EventLogger;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;
import java.util.Map;

/**
 * 推送监听器类，用于接收各种推送事件。
 */
public class MedHelpMessageReceiver extends PushMessageReceiver {

    /**
     * Numeric MESSAGE_TYPE codes carried in push extras; each is replaced by a word before the
     * extras reach the activity.
     */
    private static final int MSG_TYPE_INFO = 1;
    private static final int MSG_TYPE_TEXT = 2;
    private static final int MSG_TYPE_DRUG = 3;
    private static final int MSG_TYPE_GUIDE = 4;
    private static final int MSG_TYPE_PATHWAY = 5;
    private static final int MSG_TYPE_MESSAGE = 10;
    private static final int MSG_TYPE_TOPIC_LIST = 11;

    /**
     * Last registration id from onReceiveRegisterResult, null when the command had no arguments;
     * it is static, so the newest result overwrites it.
     */
    public static String mRegId;

    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        super.onReceiveMessage(context, message);
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        super.onReceivePassThroughMessage(context, message);

        if (MyApplication.prefs.isPushEnabled()) {
            boolean hasFirstRun = MyApplication.getInstance().mainTabs != null;
            // The title falls back to the app name and the text to empty; the text prefers
            // getContent over getDescription.
            String title = context.getString(R.string.app_name);
            String content = "";
            if (!TextUtils.isEmpty(message.getTitle())) {
                title = message.getTitle();
            }
            if (!TextUtils.isEmpty(message.getContent())) {
                content = message.getContent();
            } else if (!TextUtils.isEmpty(message.getDescription())) {
                content = message.getDescription();
            }
            Map<String, String> params = message.getExtra();
            Bundle bundle = null;
            int messageType = 0;
            int id = 0;

            if (params != null && !params.isEmpty()) {
                // MESSAGE_TYPE must hold a decimal integer here; a code outside the known set
                // leaves the value unchanged in the extras.
                if (params.containsKey("MESSAGE_TYPE") && !params.get("MESSAGE_TYPE").isEmpty()) {
                    messageType = Integer.parseInt(params.get("MESSAGE_TYPE"));
                }
                // ID is kept only if it is all digits and positive: "42" gives 42, while "0" or
                // "-3" leave 0. The value becomes the notification id and the PendingIntent
                // request code.
                if (params.containsKey("ID") && !TextUtils.isEmpty(params.get("ID")) && TextUtils.isDigitsOnly(params.get("ID"))) {
                    if (Integer.valueOf(params.get("ID")) > 0) {
                        id = Integer.parseInt(params.get("ID"));
                    }
                }

                // Rewrites the message's own extras map in place: "3" becomes "drug", and "1" also
                // adds news_title from the chosen title.
                switch (messageType) {
                    case MSG_TYPE_INFO:
                        // 代表资讯类消息
                        params.put("MESSAGE_TYPE", "news");
                        params.put("news_title", title);
                        break;
                    case MSG_TYPE_TEXT:
                        params.put("MESSAGE_TYPE", "text");
                        break;
                    case MSG_TYPE_DRUG:
                        // 代表药品
                        params.put("MESSAGE_TYPE", "drug");
                        break;
                    case MSG_TYPE_GUIDE:
                        // 代表指南
                        params.put("MESSAGE_TYPE", "guide");
                        break;
                    case MSG_TYPE_PATHWAY:
                        // 代表路径
                        params.put("MESSAGE_TYPE", "path");
                        break;
                    case MSG_TYPE_MESSAGE:
                        // 代表消息
                        params.put("MESSAGE_TYPE", "msg");
                        break;
                    case MSG_TYPE_TOPIC_LIST:
                        // 代表专题
                        params.put("MESSAGE_TYPE", "topic");
                        break;
                    default:
                        break;
                }

                // Only MESSAGE_TYPE, ID and news_title reach the bundle; other extras are dropped.
                bundle = getBundleFromMap(params);
            }

            Bitmap nIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.mipush_notification);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(title)
                    .setContentText(content)
                    .setLargeIcon(nIcon)
                    .setSmallIcon(R.drawable.mipush_small_notification)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND)
                    .setAutoCancel(true);

            Intent intent;
            if (hasFirstRun) {
                intent = new Intent(context, MainTabs.class);
            } else {
                intent = new Intent(context, Startup.class);
            }
            intent.putExtra("mipush_extra", bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The request code is the id, combined with FLAG_UPDATE_CURRENT. Messages with
            // different ids keep separate intents. A repeated id, including the default 0,
            // replaces the earlier notification and its extras.
            PendingIntent startPI = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(startPI);
            notificationManager.notify(id, builder.build());
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        super.onNotificationMessageClicked(context, message);
        // 解析推送消息，提取出messageType参数
        Map<String, String> mParams = message.getExtra();
        Intent intent;
        boolean hasFirstRun = MyApplication.getInstance().mainTabs != null;
        if (hasFirstRun) {
            intent = new Intent(context, MainTabs.class);
        } else {
            intent = new Intent(context, Startup.class);
        }

        // When the message has no extras, no activity is started here.
        if (mParams != null && !mParams.isEmpty()) {
            int messageType = 0;
            if (mParams.containsKey("MESSAGE_TYPE") && !mParams.get("MESSAGE_TYPE").isEmpty()) {
                messageType = Integer.parseInt(mParams.get("MESSAGE_TYPE"));
            }

            switch (messageType) {
                case MSG_TYPE_INFO:
                    // 代表资讯类消息
                    mParams.put("MESSAGE_TYPE", "news");
                    // Unlike pass-through handling, news_title is added only when the message has
                    // a non-empty title.
                    if (!TextUtils.isEmpty(message.getTitle())) {
                        mParams.put("news_title", message.getTitle());
                    }
                    break;
                case MSG_TYPE_TEXT:
                    mParams.put("MESSAGE_TYPE", "text");
                    break;
                case MSG_TYPE_DRUG:
                    // 代表药品
                    mParams.put("MESSAGE_TYPE", "drug");
                    break;
                case MSG_TYPE_GUIDE:
                    // 代表指南
                    mParams.put("MESSAGE_TYPE", "guide");
                    break;
                case MSG_TYPE_PATHWAY:
                    // 代表路径
                    mParams.put("MESSAGE_TYPE", "path");
                    break;
                case MSG_TYPE_MESSAGE:
                    // 代表消息
                    mParams.put("MESSAGE_TYPE", "msg");
                    break;
                case MSG_TYPE_TOPIC_LIST:
                    // 代表专题
                    mParams.put("MESSAGE_TYPE", "topic");
                    break;
                default:
                    break;
            }

            Bundle bundle = getBundleFromMap(mParams);
            intent.putExtra("mipush_extra", bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The receiver's Context is not an activity, hence the NEW_TASK flag set above.
            context.startActivity(intent);
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        super.onNotificationMessageArrived(context, message);
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        super.onCommandResult(context, message);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        super.onReceiveRegisterResult(context, message);

        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The first command argument is taken as the id whatever the command or result code; only
        // a register command with result code 0 uploads it.
        mRegId = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);

        if ("register".equals(command)) {
            if (0 == message.getResultCode()) {
                EventLogger logger = new EventLogger();
                logger.uploadRegId(mRegId, "");
            }
        }
    }

    /**
     * Returns null for a null or empty map, which leaves mipush_extra null; otherwise it copies
     * just the three known keys as strings.
     */
    private Bundle getBundleFromMap(Map<String, String> mParams) {
        Bundle bundle = null;
        if (mParams != null && !mParams.isEmpty()) {
            bundle = new Bundle();
            if (mParams.containsKey("MESSAGE_TYPE")) {
                bundle.putString("MESSAGE_TYPE", mParams.get("MESSAGE_TYPE"));
            }
            if (mParams.containsKey("ID")) {
                bundle.putString("ID", mParams.get("ID"));
            }
            if (mParams.containsKey("news_title")) {
                bundle.putString("news_title", mParams.get("news_title"));
            }
        }
        return bundle;
    }
}
