/*
 * Maps a push payload to an in-app deep link and starts an activity with it. dispatchPushJson
 * flattens the top-level JSON fields into a string map and passes it, with the title, to
 * openPushTarget. openPushTarget picks DrugLaunchActivity or MainActivity from the request source,
 * turns MESSAGE_TYPE and ID into a URL through UrlUtil, and starts that activity in a new task.
 */
package cn.sylatec.medicinehelper.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.sylatec.medicinehelper.activity.DrugLaunchActivity;
import cn.sylatec.medicinehelper.activity.MainActivity;
import cn.sylatec.medicinehelper.common.util.UrlUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRouter {

    public static void dispatchPushJson(Context context, String data, int requestSource) {
        try {
            HashMap<String, String> params = new HashMap<>();
            JSONObject jsonObject = new JSONObject(data);
            Iterator<String> iterator = jsonObject.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                // Every value is stored as its toString text, so nested objects arrive as JSON
                // text and numbers as decimal strings.
                params.put(key, jsonObject.get(key).toString());
            }
            // The title is null when the payload has no "title" key; only the news route uses it.
            String title = params.get("title");
            openPushTarget(context, title, params, requestSource);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void openPushTarget(Context context, String title, HashMap<String, String> params, int requestSource) {
        Intent intent;
        // 100001 opens the launch screen; any other value opens the main screen.
        if (requestSource == 100001) {
            intent = new Intent(context, DrugLaunchActivity.class);
        } else {
            intent = new Intent(context, MainActivity.class);
        }
        // A null or empty map starts no activity at all.
        if (params != null && !params.isEmpty()) {
            int messageType = 0;
            int objectId = 0;
            // MESSAGE_TYPE and ID are read as decimal integers; if missing, empty or not a number
            // (a JSON null arrives as "null") they stay 0.
            try {
                if (params.containsKey("MESSAGE_TYPE") && !params.get("MESSAGE_TYPE").isEmpty()) {
                    messageType = Integer.parseInt(params.get("MESSAGE_TYPE"));
                }
                if (params.containsKey("ID") && !params.get("ID").isEmpty()) {
                    objectId = Integer.parseInt(params.get("ID"));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            String url = "";

            // The numeric type picks the URL path, and most cases also rewrite MESSAGE_TYPE in the
            // caller's map to a name. For example, MESSAGE_TYPE "3" with ID "42" builds the
            // "drugs" URI for "42" and sets MESSAGE_TYPE to "drug".
            switch (messageType) {
                case 4:
                    url = UrlUtil.buildUri("guides", String.valueOf(objectId), "");
                    params.put("MESSAGE_TYPE", "guide");
                    break;
                case 3:
                    url = UrlUtil.buildUri("drugs", String.valueOf(objectId), "");
                    params.put("MESSAGE_TYPE", "drug");
                    break;
                // Types 10 and 1 share the news route, which is the only one that passes the title
                // through.
                case 10:
                case 1:
                    url = UrlUtil.buildUri("news", String.valueOf(objectId), title);
                    break;
                case 5:
                    url = UrlUtil.buildUri("path", String.valueOf(objectId), "");
                    params.put("MESSAGE_TYPE", "path");
                    break;
                case 13:
                    // Types 13 and 14 build the same URL and differ only in the label written back
                    // to the map.
                    url = UrlUtil.buildUri("active_manager");
                    params.put("MESSAGE_TYPE", "member_purchase");
                    break;
                case 14:
                    url = UrlUtil.buildUri("active_manager");
                    params.put("MESSAGE_TYPE", "member_expire");
                    break;
                case 11:
                    url = UrlUtil.buildUri("topic", String.valueOf(objectId), "");
                    params.put("MESSAGE_TYPE", "topic");
                    break;
                case 2:
                    url = UrlUtil.buildUri("text");
                    params.put("MESSAGE_TYPE", "text");
                    break;
                // Unknown types, and the 0 left by a failed parse, leave the URL empty.
                default:
                    break;
            }

            // An empty URL, whether from an unmatched type or from UrlUtil, falls back to the
            // index deep link.
            if (TextUtils.isEmpty(url)) {
                url = "dxy-drugs://index";
            }

            // The context here can be a receiver's rather than an activity's, and starting an
            // activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            // Marks the launch as coming from a push, so the receiving activity can tell it apart
            // from a normal start.
            intent.putExtra("jump_from_type", "jump_from_push");
            context.startActivity(intent);
        }
    }
}
