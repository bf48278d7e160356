/*
 * Detects when the app moves between foreground and background by counting started activities that
 * have not yet stopped. The first start triggers an upload of stored log files. The last stop
 * flushes EventTracker and then triggers another upload. The remaining lifecycle callbacks do
 * nothing.
 */
package cn.sylatec.library.log;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.sylatec.library.log.upload.LogUploader;
import cn.sylatec.library.log.util.LogUtils;

public class ForegroundCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Example: A starts (0 to 1, upload), B starts (2), A stops (1), B stops (0, flush and
     * upload).
     */
    private int activityCount = 0;

    @Override
    public void onActivityStarted(Activity activity) {
        if (activityCount == 0) {
            LogUtils.logInfo("AppLifecycle app into foreground ");
            LogUploader.uploadLocalFile(activity);
        }
        activityCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activityCount--;
        if (activityCount == 0) {
            LogUtils.logInfo("AppLifecycle app into background ");
            EventTracker.flush(activity);
            LogUploader.uploadLocalFile(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
