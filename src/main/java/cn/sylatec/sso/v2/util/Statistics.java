/*
 * Turns a sign-in event into a broadcast. sendStatistics builds an intent with the shared action,
 * addresses it to the calling app's own package, and carries the event id and page id as extras.
 * The page and event constants are the id values callers pass in. TrackUtil maps its register
 * category and submit event onto two of them.
 */
package cn.sylatec.sso.v2.util;

import android.content.Context;
import android.content.Intent;

/**
 * Sign-in statistics: each event goes out as the broadcast that the host app's statistics receiver
 * listens for (action DXY_STATICS_ACTION, extras event id and page id).
 */
public class Statistics {

    public static final String ACTION = "cn.sylatec.intent.action.DXY_STATICS_ACTION";
    public static final String EXTRA_EVENT_ID = "dxy_statics_event_id";
    public static final String EXTRA_PAGE_ID = "dxy_statics_page_id";

    public static final String pageUserLogin = "app_p_user_login";
    public static final String pageMobileRegistered = "app_p_mobile_registered";

    public static final String clickLoginSuccess = "app_e_login_success";
    public static final String clickLoginCancel = "app_e_login_cancel";
    public static final String clickRegistered = "app_e_registered";
    public static final String clickWechatLogin = "app_e_wechat_login";
    public static final String clickMobileCode = "app_e_mobile_code";
    public static final String clickMobileNoCode = "app_e_mobile_no_code";
    public static final String clickMobileSubmit = "app_e_mobile_submit";
    public static final String clickVerificationCodeFail = "app_e_verification_code_fail";
    public static final String clickAgree = "app_e_privacy_agree";
    public static final String clickDisagree = "app_e_privacy_disagree";

    public static void sendStatistics(Context context, String eventId, String pageId) {
        // A null context sends nothing rather than failing.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(ACTION);
        // setPackage limits delivery to receivers inside the caller's own package, so only a
        // receiver in this app registered for ACTION gets the event.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_EVENT_ID, eventId);
        intent.putExtra(EXTRA_PAGE_ID, pageId);
        context.sendBroadcast(intent);
    }
}
