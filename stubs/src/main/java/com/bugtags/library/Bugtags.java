/*
 * Stand-in for Bugtags (com.bugtags.library.Bugtags), a crash and bug report service that is not rebuilt here and
 * that Maven Central does not serve. It keeps what a report would hold (the activity in front and the user's
 * latest touches) and, on a crash, writes that report to the log (tag "Bugtags") before the app's previous
 * handler runs. Nothing is sent anywhere.
 */
package com.bugtags.library;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayDeque;
import java.util.Deque;

public final class Bugtags {

    public static final int BTGInvocationEventNone = 0;
    public static final int BTGInvocationEventShake = 1;
    public static final int BTGInvocationEventBubble = 2;

    private static final String TAG = "Bugtags";
    private static final int MAX_STEPS = 20;

    private static final Deque<String> steps = new ArrayDeque<>();
    private static String currentActivity;
    private static boolean started;

    private Bugtags() {
    }

    public static synchronized void start(String appKey, Application application, int invocationEvent) {
        if (started) {
            return;
        }
        started = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                Log.e(TAG, "crash in " + currentActivity + " after " + recentSteps(), error);
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }

    public static void onResume(Activity activity) {
        currentActivity = activity.getClass().getName();
        addStep("resume " + currentActivity);
    }

    public static void onPause(Activity activity) {
        addStep("pause " + activity.getClass().getName());
    }

    public static void onDispatchTouchEvent(Activity activity, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            addStep("tap " + activity.getClass().getSimpleName() + " (" + (int) event.getX() + ","
                    + (int) event.getY() + ")");
        }
    }

    private static synchronized void addStep(String step) {
        if (steps.size() == MAX_STEPS) {
            steps.removeFirst();
        }
        steps.addLast(step);
    }

    private static synchronized String recentSteps() {
        return steps.toString();
    }
}
