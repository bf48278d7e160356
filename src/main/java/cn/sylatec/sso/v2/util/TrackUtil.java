package cn.sylatec.sso.v2.util;

import android.content.Context;

/**
 * Events of the registration screens, sent like {@link Statistics}.
 */
public class TrackUtil {

    public static final String CATEGORY_REGISTER = Statistics.pageMobileRegistered;
    public static final String EVENT_REGISTER_SUBMIT = Statistics.clickMobileSubmit;

    public static void onEvent(Context context, String category, String event) {
        Statistics.sendStatistics(context, event, category);
    }
}
