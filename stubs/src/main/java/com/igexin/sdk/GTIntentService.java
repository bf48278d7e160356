/*
 * Stand-in for the Getui push SDK's com.igexin.sdk.GTIntentService (not served by Maven Central). The intent
 * service that receives the SDK's callbacks: the stand-in PushManager starts it with the client id and the online
 * state; messages reach it only when a test hands one to its callbacks.
 */
package com.igexin.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends IntentService {

    static final String EXTRA_ACTION = "com.igexin.sdk.action";
    static final String EXTRA_VALUE = "com.igexin.sdk.value";
    static final int ACTION_CLIENT_ID = 1;
    static final int ACTION_ONLINE_STATE = 2;

    public GTIntentService() {
        super("GTIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        switch (intent.getIntExtra(EXTRA_ACTION, 0)) {
            case ACTION_CLIENT_ID:
                onReceiveServicePid(this, android.os.Process.myPid());
                onReceiveClientId(this, intent.getStringExtra(EXTRA_VALUE));
                onReceiveOnlineState(this, true);
                break;
            case ACTION_ONLINE_STATE:
                onReceiveOnlineState(this, intent.getBooleanExtra(EXTRA_VALUE, false));
                break;
            default:
                break;
        }
    }

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveClientId(Context context, String clientid);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);

    public abstract void onNotificationMessageArrived(Context context, GTNotificationMessage msg);

    public abstract void onNotificationMessageClicked(Context context, GTNotificationMessage msg);
}
