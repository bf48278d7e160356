package cn.sylatec.sso.v2.privacy;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the user has agreed to the service terms and privacy policy (kept in the sign-in
 * preferences).
 */
public class PrivacyPrefs {

    private static final String KEY = "pref_sso_privacy_agreed";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("dxy_sso_v2", Context.MODE_PRIVATE);
    }

    public static boolean isPrivacyAgreed(Context context) {
        return prefs(context).getBoolean(KEY, false);
    }

    public static void agreePrivacy(Context context) {
        prefs(context).edit().putBoolean(KEY, true).apply();
    }
}
