/*
 * Preference screen loaded from R.xml.main_preference that reacts to two keys. Changing
 * "news_switch" resumes or stops JPush according to MyApplication.settings. Changing
 * "push_interval" re-arms a repeating alarm that broadcasts to AlarmReceiver. The change listener
 * is registered on the default SharedPreferences in onCreate and unregistered in onDestroy.
 */
package cn.sylatec.medicinehelper.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import cn.sylatec.android.medicinehelper.service.AlarmReceiver;
import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.jpush.android.api.JPushInterface;

public class MainPreference extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.main_preference);
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if ("news_switch".equals(key)) {
			// The new state is read through MyApplication.settings, not through the
			// sharedPreferences argument.
			if (MyApplication.settings.isNewsPushEnabled()) {
				JPushInterface.resumePush(this);
			} else {
				JPushInterface.stopPush(this);
			}
		}
		if ("push_interval".equals(key)) {
			AlarmManager am=(AlarmManager) MyApplication.appContext.getSystemService(ALARM_SERVICE);
			Intent i=new Intent(MyApplication.appContext,AlarmReceiver.class);
			// The same request code 0 and FLAG_UPDATE_CURRENT give an equal PendingIntent each
			// time, so setting the alarm again replaces the earlier schedule instead of adding a
			// second one.
			PendingIntent pi=PendingIntent.getBroadcast(MyApplication.appContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			// The first trigger is now, then the alarm repeats every getPushInterval milliseconds.
			// Inexact repeating lets the system batch deliveries, and RTC_WAKEUP wakes the device.
			am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), MyApplication.settings.getPushInterval(), pi);
		}
	}

}
