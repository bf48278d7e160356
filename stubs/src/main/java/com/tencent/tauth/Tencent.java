// Stand-in for QQ connect (Tencent open SDK) com.tencent.tauth.Tencent: the QQ app is a host app that
// is not rebuilt here, so every share answers as the SDK does when QQ is not installed.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Tencent {

    /** The SDK's code for "QQ is not installed" (ERROR_QQ_NOT_INSTALLED-like). */
    static final int ERROR_NOT_INSTALLED = -6;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        send(activity, "com.tencent.mobileqq", listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        send(activity, "com.qzone", listener);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        send(activity, "com.qzone", listener);
    }

    /** No QQ activity ever answers here, so there is never a result to hand over. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    private void send(Activity activity, String hostPackage, IUiListener listener) {
        if (listener == null) {
            return;
        }
        if (appId == null || appId.length() == 0) {
            listener.onError(new UiError(-1, "appId为空", null));
            return;
        }
        if (!isInstalled(activity, hostPackage)) {
            listener.onError(new UiError(ERROR_NOT_INSTALLED, "未安装QQ", hostPackage));
            return;
        }
        // The host app is installed but cannot be driven from here: the user never comes back.
        listener.onCancel();
    }

    private static boolean isInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
