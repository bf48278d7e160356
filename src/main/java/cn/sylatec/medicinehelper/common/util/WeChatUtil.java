/*
 * Checks whether the WeChat package is installed and launches it, both through PackageManager
 * using WECHAT_PACKAGE; when no launch intent exists, a toast is shown instead.
 */
package cn.sylatec.medicinehelper.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WeChatUtil {

    static final String WECHAT_PACKAGE = "com.tencent.mm";

    private WeChatUtil() {
    }

    public static boolean isWeChatInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens WeChat; without it installed a toast says so.
     */
    public static void openWeChat(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(WECHAT_PACKAGE);
        if (intent == null) {
            ToastUtil.showToast(context, "请先安装微信");
            return;
        }
        // The context may not be an activity, and starting an activity from a non-activity context
        // without this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
