/*
 * Relays statistics broadcasts to two analytics sinks. For the DXY_STATICS_ACTION action, it
 * reports the event id unchanged to MobclickAgent. It then strips "app_e_" from the id and reports
 * it again through AnalyticsUtils under "user_login"; other actions are ignored.
 */
package cn.sylatec.medicinehelper.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;

import com.umeng.analytics.MobclickAgent;

public class DxyStaticsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("cn.sylatec.intent.action.DXY_STATICS_ACTION".equals(intent.getAction())) {
            String eventId = intent.getStringExtra("dxy_statics_event_id");

            MobclickAgent.onEvent(context, eventId);

            if (!TextUtils.isEmpty(eventId) && eventId.startsWith("app_e_")) {
                // String.replace removes every occurrence, not just the prefix: "app_e_x_app_e_"
                // becomes "x_".
                eventId = eventId.replace("app_e_", "");
            }

            AnalyticsUtils.trackEvent(context, "user_login", eventId);
        }
    }
}
