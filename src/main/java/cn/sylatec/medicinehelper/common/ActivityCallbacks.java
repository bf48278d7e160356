/*
 * Counts the activities that are currently started to tell when the whole app moves to the front
 * or the back, and reports each move to analytics under one page key.
 */
package cn.sylatec.medicinehelper.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;

/**
 * 功能：生命周期监听
 */
public class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
	/**
	 * Number of activities between onStart and onStop; it rises from 0 when the app comes forward
	 * and falls to 0 when the app goes behind.
	 */
	private int startedCount;

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedCount++;
		// True only when the count was zero before this start, e.g. 0 to 1 when returning from the
		// home screen, while 1 to 2 for a second activity does not track.
		if (startedCount - 1 == 0) {
			//only if start from 0 to N,we'll think the whole app changed to front-end
			Log.d("ActivityCallbacks","");
			AnalyticsUtils.trackPage(activity,"between_launch_exit");
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {

	}

	@Override
	public void onActivityPaused(Activity activity) {

	}

	@Override
	public void onActivityStopped(Activity activity) {
		startedCount--;
		if (startedCount == 0) {
			Log.d("ActivityCallbacks","");
			// Uses the same key as the start call, closing the span that began when the count left
			// zero.
			AnalyticsUtils.trackPageName(activity,"between_launch_exit");
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}
}
