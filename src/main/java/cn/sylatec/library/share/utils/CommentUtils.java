package cn.sylatec.library.share.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.sylatec.library.share.api.ShareAPI;

/**
 * Share text and the network check of the ShareAPI path.
 */
public class CommentUtils {

    /** The non-empty parts, in order, one per line; "" when all are empty. */
    public static String composite(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (TextUtils.isEmpty(part)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /** Whether the device has a connected network (ShareAPI.initData must have run). */
    public static boolean isNetwork() {
        Context context = ShareAPI.newInstance().getContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
