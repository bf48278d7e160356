/*
 * Stand-in for ShareSDK (cn.sharesdk.framework.Platform), a share service that Maven Central does not serve. A
 * share target here accepts the request it is handed: a request that holds what its share type needs completes
 * (onComplete, as when the target app returns after sharing), one that does not fails (onError). The listener
 * hears it on the main thread.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;

public abstract class Platform {

    public static final int ACTION_SHARE = 9;

    public static final int SHARE_TEXT = 1;
    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_WEBPAGE = 4;
    public static final int SHARE_MUSIC = 5;
    public static final int SHARE_VIDEO = 6;
    public static final int SHARE_APPS = 7;

    private final Context context;
    private PlatformActionListener listener;

    protected Platform(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract String getName();

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void share(final ShareParams params) {
        final String problem = ShareSDK.isStopped() ? "ShareSDK stopped" : check(params);
        final PlatformActionListener l = listener;
        if (l == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (problem != null) {
                    l.onError(Platform.this, ACTION_SHARE, new IllegalArgumentException(problem));
                } else {
                    HashMap<String, Object> result = new HashMap<>();
                    result.put("shareType", params.shareType);
                    l.onComplete(Platform.this, ACTION_SHARE, result);
                }
            }
        });
    }

    /** What is missing for the share type, or null. */
    private static String check(ShareParams params) {
        if (params == null) {
            return "no share params";
        }
        switch (params.shareType) {
            case SHARE_TEXT:
                return TextUtils.isEmpty(params.text) ? "text share without text" : null;
            case SHARE_IMAGE:
                return params.imageData == null && TextUtils.isEmpty(params.imagePath) ? "image share without image"
                        : null;
            case SHARE_WEBPAGE:
            case SHARE_MUSIC:
            case SHARE_VIDEO:
                return TextUtils.isEmpty(params.url) ? "share without url" : null;
            case SHARE_APPS:
                return TextUtils.isEmpty(params.title) ? "app share without title" : null;
            default:
                return "unknown share type " + params.shareType;
        }
    }

    /** What to share. */
    public static class ShareParams {
        public String title;
        public String text;
        public int shareType;
        public String url;
        public String imagePath;
        public android.graphics.Bitmap imageData;
        public String extInfo;
    }
}
