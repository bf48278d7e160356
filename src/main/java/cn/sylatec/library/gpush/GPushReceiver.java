/*
 * Turns push payloads into app callbacks. The service calls sendBroadcastMessage, which sends a
 * broadcast limited to this package carrying the payload under "gpush"; the app's subclass gets it
 * in onReceive, which calls onReceiveMessage with a ready click intent and reports the receipt. A
 * broadcast carrying the click action calls onClickMessage and reports the click instead. Both
 * paths first call registerActions, which prefixes the static action names with the package name
 * once per process, so sender and receiver always compare the same names.
 */
package cn.sylatec.library.gpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.sylatec.library.gpush.log.GPushLogger;
import cn.sylatec.library.gpush.upload.PushStatusUploader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类的主要作用是用于接收通知内容及解析payload
 */
public abstract class GPushReceiver extends BroadcastReceiver {

    //广播接收
    public static String receiveAction = "GPUSH_RECEIVE_MESSAGE";
    //点击消息
    public static String clickAction = "GPUSH_CLICK_MESSAGE";

    /**
     * 发送消息给广播接收器。
     *
     * @param context 上下文
     * @param content 内容
     */
    public static void sendBroadcastMessage(Context context, String content) {
        // On the first send or receive the action names get the package name as a prefix, for
        // example "com.example.app.GPUSH_RECEIVE_MESSAGE".
        if (context != null) {
            registerActions(context);
            GPushLogger.log("ACTION_DXY_GPUSH_RECEIVE: " + receiveAction);
            GPushLogger.log("ACTION_DXY_GPUSH_CLICK: " + clickAction);

            Intent intent = new Intent(receiveAction);
            intent.putExtra("gpush", content);
            // Limits delivery to receivers inside this app.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Gives the action names the package name as a prefix, once per process.
     */
    public static void registerActions(Context context) {
        // The guard keeps the prefix from being added twice, which would produce
        // "pkg.pkg.GPUSH_RECEIVE_MESSAGE".
        if (!registered) {
            registered = true;
            String packageName = context.getPackageName();
            receiveAction = packageName + "." + receiveAction;
            clickAction = packageName + "." + clickAction;
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A click can start a new process, which has not sent anything yet.
        registerActions(context);
        String payload = intent.getStringExtra("gpush");
        GPushLogger.log("DXYGPushUniformReceiver#onReceive data-> " + payload);
        // A missing or empty payload is dropped before any callback or report.
        if (payload == null || payload.isEmpty()) {
            return;
        }

        if (receiveAction.equals(intent.getAction())) {
            GPushLogger.log("DXYGPushUniformReceiver#onReceive -> RECEIVE_MESSAGE");

            // The click intent carries the same payload under the prefixed click action; when it
            // is broadcast, onReceive takes the click branch below.
            Intent click = new Intent(clickAction);
            click.putExtra("gpush", payload);
            click.setPackage(context.getPackageName());

            onReceiveMessage(context, payload, click);
            reportTrace(context, payload, true);
        } else if (clickAction.equals(intent.getAction())) {
            GPushLogger.log("DXYGPushUniformReceiver#onReceive -> CLICK_MESSAGE");
            onClickMessage(context, payload);

            reportTrace(context, payload, false);
        }
    }

    /**
     * 上传trace，received 区分收到与点击
     */
    public void reportTrace(Context context, String payload, boolean received) {
        try {
            JSONObject jsonObject = new JSONObject(payload);
            // get throws JSONException when "traceId" is absent and the constructor throws on text
            // that is not a JSON object; both are caught below, so such payloads only log an
            // error.
            String traceId = jsonObject.get("traceId").toString();
            // The client id is read from the SDK here, not from the cached PushHelper.clientId.
            String clientId = PushHelper.getClientId(context);
            if (traceId != null && clientId != null) {
                PushStatusUploader.reportPushClick(context, traceId, received, clientId);
            }
        } catch (JSONException e) {
            GPushLogger.logError(e.getMessage());
        }
    }

    /**
     * Set by the first registerActions call in the process.
     */
    private static boolean registered;


    /**
     * App自己实现，处理收到的消息
     */
    public abstract void onReceiveMessage(Context context, String payload, Intent clickIntent);

    /**
     * App自己实现，处理点击
     */
    public abstract void onClickMessage(Context context, String payload);

}
