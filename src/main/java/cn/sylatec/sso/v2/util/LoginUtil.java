package cn.sylatec.sso.v2.util;

import android.app.Activity;

import cn.sylatec.sso.v2.activity.SSOLoginActivity;

public class LoginUtil {

    /**
     * Opens the login screen; the outcome arrives as a sticky LoginEvent.
     */
    public static void startLogin(Activity activity) {
        SSOLoginActivity.start(activity);
    }
}
