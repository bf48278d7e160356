/*
 * Stand-in for Umeng analytics (com.umeng.analytics.MobclickAgent), which Maven Central does not serve. An
 * analytics service that is not rebuilt here: it keeps the session (app key, channel, the page that is in front)
 * and writes each page visit and event to the log (tag "MobclickAgent") instead of sending it.
 */
package com.umeng.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    private static String appKey;
    private static String channel;
    private static boolean catchUncaughtExceptions = true;
    private static String currentPage;
    private static long pageStart;

    private MobclickAgent() {
    }

    public static void startWithConfigure(UMAnalyticsConfig config) {
        appKey = config.appKey;
        channel = config.channel;
        record("start", "appKey=" + appKey + " channel=" + channel);
    }

    /** Whether crashes would be reported with the session. */
    public static void setCatchUncaughtExceptions(boolean enabled) {
        catchUncaughtExceptions = enabled;
    }

    public static void onResume(Context context) {
        currentPage = context.getClass().getName();
        pageStart = SystemClock.elapsedRealtime();
        record("resume", currentPage);
    }

    public static void onPause(Context context) {
        String page = context.getClass().getName();
        long duration = page.equals(currentPage) ? SystemClock.elapsedRealtime() - pageStart : 0;
        record("pause", page + " " + duration + "ms");
        currentPage = null;
    }

    public static void onEvent(Context context, String eventId) {
        record("event", eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
        record("event", eventId + " " + attributes);
    }

    private static void record(String kind, String what) {
        if (AnalyticsConfig.enable) {
            Log.i(TAG, kind + ": " + what);
        }
    }

    /** The app key and channel a session starts with. */
    public static class UMAnalyticsConfig {
        final String appKey;
        final String channel;

        public UMAnalyticsConfig(Context context, String appKey, String channelId) {
            this.appKey = appKey;
            this.channel = channelId;
        }
    }
}
