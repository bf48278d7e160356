/*
 * Handles the callbacks of the push SDK's intent service, which PushHelper.init registers. Most
 * callbacks only log what arrived. The client id callback keeps the id in PushHelper.clientId and
 * reports it as bound through PushStatusUploader, and a pass-through message has its payload
 * forwarded to the app as a broadcast through GPushReceiver.sendBroadcastMessage. Every callback
 * is final, so a subclass cannot change this routing.
 */
package cn.sylatec.library.gpush;

import android.content.Context;

import cn.sylatec.library.gpush.log.GPushLogger;
import cn.sylatec.library.gpush.upload.PushStatusUploader;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

/**
 * 个推服务
 */
public class DXYGPushUniformService extends GTIntentService {

    @Override
    public final void onReceiveServicePid(Context context, int pid) {
        GPushLogger.log("onReceiveServicePid -> " + pid);
    }

    @Override
    public final void onReceiveClientId(Context context, String cid) {
        // The id is kept so bindClient and unbindClient can report it later; a null id is logged
        // but neither stored nor reported.
        GPushLogger.log("onReceiveClientId -> " + cid);
        if (cid != null) {
            PushHelper.clientId = cid;
            PushStatusUploader.updatePushClientId(context, cid, true);
        }
    }

    @Override
    public final void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        if (msg != null) {
            String appid = msg.getAppid();
            String taskid = msg.getTaskId();
            String messageid = msg.getMessageId();
            // The payload bytes are turned into text with new String, which uses the platform
            // default charset.
            byte[] payload = msg.getPayload();
            String pkg = msg.getPkgName();
            String cid = msg.getClientId();
            GPushLogger.log("onReceiveMessageData -> " + "appid = " + appid + "\ntaskid = "
                    + taskid + "\nmessageid = " + messageid + "\npkg = " + pkg + "\ncid = " + cid
                    + "\nplayload = " + (payload == null ? "null" : new String(payload)));
            //此方法在内部转发
            if (payload == null) {
                // A null payload is only logged as an error and reaches no receiver.
                GPushLogger.logError("receiver payload = null");
            } else {
                GPushReceiver.sendBroadcastMessage(context, new String(payload));
            }
        }
    }

    @Override
    public final void onReceiveOnlineState(Context context, boolean online) {
        GPushLogger.log("onReceiveOnlineState -> " + (online ? "online" : "offline"));
    }

    @Override
    public final void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        GPushLogger.log("onReceiveCommandResult -> " + cmdMessage);
    }

    @Override
    public final void onNotificationMessageArrived(Context context, GTNotificationMessage msg) {
        // Notification arrival and click are only logged; no broadcast is sent and no trace is
        // reported for them.
        String appid = msg.getAppid();
        String taskid = msg.getTaskId();
        String messageid = msg.getMessageId();
        String pkg = msg.getPkgName();
        String cid = msg.getClientId();

        GPushLogger.log("onNotificationMessageArrived -> " + "appid = " + appid + "\ntaskid = "
                + taskid + "\nmessageid = " + messageid + "\npkg = " + pkg + "\ncid = "
                + cid + "\ntitle = " + msg.getTitle() + "\ncontent = " + msg.getContent());
    }

    @Override
    public final void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {
        String appid = msg.getAppid();
        String taskid = msg.getTaskId();
        String messageid = msg.getMessageId();
        String pkg = msg.getPkgName();
        String cid = msg.getClientId();

        GPushLogger.log("onNotificationMessageClicked -> " + "appid = " + appid + "\ntaskid = "
                + taskid + "\nmessageid = " + messageid + "\npkg = " + pkg + "\ncid = "
                + cid + "\ntitle = " + msg.getTitle() + "\ncontent = " + msg.getContent());
    }
}
