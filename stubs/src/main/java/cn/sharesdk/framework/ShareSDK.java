/*
 * Stand-in for ShareSDK (cn.sharesdk.framework.ShareSDK): hands out the share platforms by name (Wechat.NAME).
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {

    private static boolean stopped;

    /** The platform of this name, or null for a name there is none of. */
    public static Platform getPlatform(Context context, String name) {
        stopped = false;
        if (Wechat.NAME.equals(name)) {
            return new Wechat(context);
        }
        return null;
    }

    /** Ends the SDK's session (shares fail until getPlatform starts a new one). */
    public static void stopSDK(Context context) {
        stopped = true;
    }

    static boolean isStopped() {
        return stopped;
    }
}
