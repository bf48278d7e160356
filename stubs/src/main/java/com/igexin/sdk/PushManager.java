/*
 * Stand-in for the Getui push SDK's com.igexin.sdk.PushManager (not served by Maven Central; its push host is a
 * vendor service). A plain push host on this machine: it hands the app a client id of its own once the SDK is
 * initialized with an intent service and push is on, and it never delivers a message by itself. A test hands a
 * message to the app's GTIntentService subclass.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

    private static final String PREFS = "getui_stand_in";
    private static final PushManager INSTANCE = new PushManager();

    private Class<?> pushServiceClass;
    private Class<? extends GTIntentService> intentServiceClass;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /** Starts the push service of the app; the client id follows once an intent service is registered. */
    public void initialize(Context context, Class<?> userPushService) {
        pushServiceClass = userPushService;
        prefs(context).edit().putBoolean("initialized", true).apply();
        if (userPushService != null) {
            context.startService(new Intent(context, userPushService));
        }
        deliverClientId(context);
    }

    public <T extends GTIntentService> void registerPushIntentService(Context context, Class<T> service) {
        intentServiceClass = service;
        deliverClientId(context);
    }

    public void turnOnPush(Context context) {
        prefs(context).edit().putBoolean("push_on", true).apply();
        deliverClientId(context);
    }

    public void turnOffPush(Context context) {
        prefs(context).edit().putBoolean("push_on", false).apply();
        if (intentServiceClass != null) {
            context.startService(new Intent(context, intentServiceClass)
                    .putExtra(GTIntentService.EXTRA_ACTION, GTIntentService.ACTION_ONLINE_STATE)
                    .putExtra(GTIntentService.EXTRA_VALUE, false));
        }
    }

    /** The client id, or null while the SDK has not been initialized. */
    public String getClientid(Context context) {
        SharedPreferences sp = prefs(context);
        if (!sp.getBoolean("initialized", false)) {
            return null;
        }
        String cid = sp.getString("cid", null);
        if (cid == null) {
            cid = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("cid", cid).apply();
        }
        return cid;
    }

    boolean isPushOn(Context context) {
        return prefs(context).getBoolean("push_on", true);
    }

    private void deliverClientId(Context context) {
        if (pushServiceClass == null || intentServiceClass == null || !isPushOn(context)) {
            return;
        }
        context.startService(new Intent(context, intentServiceClass)
                .putExtra(GTIntentService.EXTRA_ACTION, GTIntentService.ACTION_CLIENT_ID)
                .putExtra(GTIntentService.EXTRA_VALUE, getClientid(context)));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
