/*
 * Turns a push click into an in-app broadcast. Every extra entry is copied into one JSON object,
 * and the title is added under "title". Because the title is put last, it overwrites any extra
 * that uses the key "title". The JSON text goes out as the "gpush" string extra of an intent whose
 * action is GPushReceiver.clickAction, limited to this app's package. If building the JSON throws
 * JSONException, the method returns and nothing is sent.
 */
package cn.sylatec.library.upush;

import android.content.Context;
import android.content.Intent;

import cn.sylatec.library.gpush.GPushReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * 把小米推送的点击交给应用：标题与扩展参数合成一条 payload，按个推的点击广播发给应用的 GPushReceiver
 */
public class PushDispatcher {

    public static void sendPush(Context context, String title, Map<String, String> extra) {
        JSONObject payload = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : extra.entrySet()) {
                payload.put(entry.getKey(), entry.getValue());
            }
            payload.put("title", title);
        } catch (JSONException e) {
            return;
        }
        // Runs before clickAction is read on the next line, so the intent picks up whatever action
        // value this call leaves in place.
        GPushReceiver.registerActions(context);
        Intent intent = new Intent(GPushReceiver.clickAction);
        intent.putExtra("gpush", payload.toString());
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
