// Stand-in for the Sina Weibo SDK 4.x: the Weibo client is a host app that is not rebuilt here. A share
// is answered the way the client answers, by starting the calling activity again with the result
// extras; with no client installed the result is a failure.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    static final String EXTRA_ERRCODE = "_weibo_resp_errcode";

    private final Activity activity;
    private boolean registered;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean registerApp() {
        registered = WbSdk.getAuthInfo() != null && WbSdk.getAuthInfo().getAppKey() != null;
        return registered;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        Intent answer = new Intent(activity, activity.getClass());
        answer.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int code;
        if (!registered || message == null) {
            code = 2;
        } else if (isWeiboInstalled()) {
            // the client is there but nothing drives it from here: the user comes back without posting
            code = 1;
        } else {
            code = 2;
        }
        answer.putExtra(EXTRA_ERRCODE, code);
        activity.startActivity(answer);
    }

    public void doResultIntent(Intent intent, WbShareCallback callback) {
        if (intent == null || callback == null || !intent.hasExtra(EXTRA_ERRCODE)) {
            return;
        }
        switch (intent.getIntExtra(EXTRA_ERRCODE, 2)) {
            case 0:
                callback.onWbShareSuccess();
                break;
            case 1:
                callback.onWbShareCancel();
                break;
            default:
                callback.onWbShareFail();
                break;
        }
    }

    private boolean isWeiboInstalled() {
        try {
            activity.getPackageManager().getPackageInfo("com.sina.weibo", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
