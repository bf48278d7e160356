/*
 * Stand-in for Umeng analytics (com.umeng.analytics.AnalyticsConfig), which Maven Central does not serve: the
 * switch for recording at all. Nothing is sent anywhere: see MobclickAgent.
 */
package com.umeng.analytics;

public class AnalyticsConfig {

    /** false: MobclickAgent records nothing. */
    public static boolean enable = true;

    private AnalyticsConfig() {
    }
}
