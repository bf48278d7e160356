/*
 * Sets the install channel on the GS SDK config, then initializes GsManager with the context, so
 * the channel is in place before init runs.
 */
package cn.sylatec.library.gpush;

import android.content.Context;

import com.getui.gs.ias.core.GsConfig;
import com.getui.gs.sdk.GsManager;

public class GsInitializer {

    public static void initGs(Context context, String channel) {
        // 初始化个守系统
        GsConfig.setInstallChannel(channel);
        GsManager.getInstance().init(context);
    }
}
