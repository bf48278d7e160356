/*
 * Handles broadcasts from the push service, and only a tapped notification leads to any action.
 * For a signed-in user the tap opens the main tabs, otherwise the startup screen, and the push
 * extras are passed along. Registration, message, received-notification and rich-push callbacks
 * are accepted without doing anything, and any other action is only logged.
 */
package cn.sylatec.android.medicinehelper.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.medicinehelper.activity.MainTabs;
import cn.sylatec.medicinehelper.activity.Startup;
import cn.jpush.android.api.JPushInterface;

/**
 * 消息推送接受端
 */
public class JPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {

		} else if (JPushInterface.ACTION_UNREGISTER.equals(intent.getAction())) {

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			
			Intent clickIntent = null;
			if (UserSession.getInstance(context).isLoggedIn())
				clickIntent = new Intent(context, MainTabs.class);
			else
				clickIntent = new Intent(context, Startup.class);
			
			// The whole broadcast extras bundle travels under the "jpush" key to whichever screen
			// opens, so that screen can read the pushed payload.
			clickIntent.putExtra("jpush", bundle);
			clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		// 必须有，因为是从广播跳转过去，而不是Activity
			context.startActivity(clickIntent);
			
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {

		} else {
			Log.d("JPushReceiver", "Unhandled intent - " + intent.getAction());
		}
	}
}
