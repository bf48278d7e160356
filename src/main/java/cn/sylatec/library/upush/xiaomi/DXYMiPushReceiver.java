/*
 * Handles a tap on a Xiaomi push notification by copying the message's title and extra map and
 * passing both to PushDispatcher.sendPush, so the app's shared push routing handles it.
 */
package cn.sylatec.library.upush.xiaomi;

import android.content.Context;

import cn.sylatec.library.push.DXYPushMessageReceiver;
import cn.sylatec.library.upush.PushDispatcher;

import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.HashMap;
import java.util.Map;

public class DXYMiPushReceiver extends DXYPushMessageReceiver {

    @Override
    public void onNotificationClicked(Context context, MiPushMessage miPushMessage) {
        // 接收带有扩展参数的消息
        String title = miPushMessage.getTitle();
        Map<String, String> extra = new HashMap<>();
        extra.putAll(miPushMessage.getExtra());
        PushDispatcher.sendPush(context, title, extra);
    }
}
