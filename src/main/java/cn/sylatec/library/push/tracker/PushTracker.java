/*
 * Stores the push registration id in private preferences and uploads it, then reads that stored id
 * back to report each trace's arrival or click through PushStatusUploader. reportRegisterId must
 * have stored an id before reportTrace sends anything, because traces are dropped while no id is
 * stored.
 */
package cn.sylatec.library.push.tracker;

import android.content.Context;

import cn.sylatec.library.gpush.upload.PushStatusUploader;

/**
 * 小米推送的注册 id 及到达/点击统计，经推送后端上报
 */
public class PushTracker {

    private static final String PREFS = "dxy_push";
    private static final String KEY_REGISTER_ID = "register_id";

    /**
     * 保存注册 id 并上报
     */
    public static void reportRegisterId(Context context, String registerId) {
        // A null id is neither stored nor uploaded, and any earlier stored id stays in place.
        if (registerId == null) {
            return;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_REGISTER_ID, registerId).apply();
        PushStatusUploader.updatePushClientId(context, registerId, true);
    }

    /**
     * @param arrived true 为到达，false 为点击；还没有注册 id 时不上报
     */
    public static void reportTrace(Context context, String traceId, boolean arrived) {
        String registerId = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_REGISTER_ID, null);
        if (registerId != null) {
            PushStatusUploader.reportPushClick(context, traceId, arrived, registerId);
        }
    }
}
