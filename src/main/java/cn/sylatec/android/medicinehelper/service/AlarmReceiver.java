/*
 * Keeps the device awake while a broadcast hands work to NotificationService. onReceive takes a
 * process-wide partial wake lock and then starts the service, and releaseWakeLock gives back one
 * hold. Both lock methods synchronize on the class, so the lock object is created once and then
 * reused.
 */
package cn.sylatec.android.medicinehelper.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Medicine Helper alarm receiver
 */
public class AlarmReceiver extends BroadcastReceiver {

	private static PowerManager.WakeLock wakeLock = null;

	public synchronized static void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
		}
	}

	public synchronized static void acquireWakeLock(Context context) {
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cn.sylatec.medicinehelper");
			context.getSystemService(Context.POWER_SERVICE);
			powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cn.sylatec.medicinehelper");
			// With reference counting on, every acquire needs its own matching release before the
			// CPU may sleep.
			wakeLock.setReferenceCounted(true);
		}
		wakeLock.acquire();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		acquireWakeLock(context);
		Intent service = new Intent(context, NotificationService.class);
		context.startService(service);
	}
}
