// Stand-in for Tencent X5 (TBS) com.tencent.smtt.sdk.QbSdk: there is no X5 core to load here, so the
// pages run in the system WebView and the init callback reports that the X5 core is not in use.
package com.tencent.smtt.sdk;

import android.content.Context;

public class QbSdk {

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        }
    }
}
