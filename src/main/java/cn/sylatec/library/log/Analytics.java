/*
 * Public entry point for event tracking. init registers the shared ForegroundCallbacks on the
 * application and starts an upload of stored zip logs. The event methods log and drop calls with a
 * null context or missing data, and otherwise pass them to EventReporter. onPageStart stores a
 * page's parameters and onPageEnd with the same page name records them, so the two are meant to be
 * called in pairs.
 */
package cn.sylatec.library.log;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import cn.sylatec.library.log.upload.LogUploader;
import cn.sylatec.library.log.util.LogUtils;

import java.util.Map;

public class Analytics {
    /**
     * A single static instance, so its foreground counter spans every activity of the registered
     * application.
     */
    private static ForegroundCallbacks callbacks = new ForegroundCallbacks();

    public static void init(Application application) {
        if (application != null) {
            application.registerActivityLifecycleCallbacks(callbacks);
            LogUploader.uploadZipEvent(application);
        } else {
            LogUtils.logInfo("initialize: context is Null");
        }
    }

    public static void onEventPageView(Context context, Map<String, Object> hashMap) {
        if (context == null) {
            LogUtils.logInfo("onEventPageView: context is Null");
            return;
        }
        if (hashMap == null || hashMap.isEmpty()) {
            LogUtils.logInfo("onEventPageView: hashMap is Null");
            return;
        }
        EventReporter.sendPageView(context, hashMap);
    }

    public static void onEvent(Context context, Map<String, Object> hashMap) {
        if (context == null) {
            LogUtils.logInfo("onEvent: context is Null");
            return;
        }
        if (hashMap == null || hashMap.isEmpty()) {
            LogUtils.logInfo("onEvent: hashMap is Null");
            return;
        }
        EventReporter.sendEvent(context, hashMap);
    }

    /**
     * The map may be null here; only the context and page name are required.
     */
    public static void onPageStart(Context context, String pageName, Map<String, Object> hashMap) {
        if (context == null) {
            LogUtils.logInfo("onPageStart: context is Null");
            return;
        }
        if (TextUtils.isEmpty(pageName)) {
            LogUtils.logInfo("onPageStart: pageName is Null");
            return;
        }
        EventReporter.sendPageStart(context, pageName, hashMap);
    }

    public static void onPageEnd(Context context, String pageName) {
        if (context == null) {
            LogUtils.logInfo("onPageEnd: context is Null");
            return;
        }
        if (TextUtils.isEmpty(pageName)) {
            LogUtils.logInfo("onPageEnd: pageName is Null");
            return;
        }
        EventReporter.sendPageEnd(context, pageName);
    }

    public static void setDebugMode(boolean enable) {
        LogConfig.debug = enable;
    }
}
