package cn.sylatec.sso.v2.util;

import android.content.Context;

/**
 * Events of the fragment-based login screen, sent like {@link Statistics}.
 */
public class EventTracker {

    public static final String PAGE_ID = Statistics.pageUserLogin;
    public static final String EVENT_CANCEL = Statistics.clickLoginCancel;

    public static void onEvent(Context context, String pageId, String eventId) {
        Statistics.sendStatistics(context, eventId, pageId);
    }
}
