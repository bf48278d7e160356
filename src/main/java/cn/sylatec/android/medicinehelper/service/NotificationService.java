/*
 * Runs a new NotificationTask each time the service is started and cancels the latest one when the
 * service is destroyed; binding is not offered.
 */
package cn.sylatec.android.medicinehelper.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Notification service, runs the notification task when started
 */
public class NotificationService extends Service {

	Context appContext;
	private NotificationTask task;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		this.appContext = this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (task != null)
			task.cancel(false);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start overwrites this field, so onDestroy can cancel only the most recently started
		// task.
		task = new NotificationTask(this);
		task.execute();
		// START_NOT_STICKY asks the system not to recreate the service after it is killed.
		return START_NOT_STICKY;
	}
}
