/*
 * Starts the app-wide services once per process when the application is created, in a fixed order:
 * crash reporting, analytics tagged with the install channel, the JS bridge, social sharing, the
 * SQLCipher native libraries, push, and finally the default layouts used by status pages. Each
 * step is a one-time global setup that later screens depend on.
 */
package cn.sylatec.medicinehelper;

import android.util.Log;

import cn.sylatec.library.gpush.GsInitializer;
import cn.sylatec.library.gpush.PushHelper;
import cn.sylatec.library.jsbridge.JsBridgeConfig;
import cn.sylatec.library.share.ShareState;
import cn.sylatec.library.share.config.ShareListener;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;

import com.bugtags.library.Bugtags;
import com.meituan.android.walle.WalleChannelReader;
import com.umeng.analytics.MobclickAgent;

import net.sqlcipher.database.SQLiteDatabase;

public class MyApplication extends CommonApplication {

    public static boolean initialized = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Any exception from starting Bugtags is caught and only logged, so a failing crash
        // reporter does not stop the rest of onCreate.
        try {
            Bugtags.start("YOUR_BUGTAGS_APP_KEY", this, 0);
        } catch (Exception e) {
            Log.e("TAG", "background start service " + e.getMessage());
        }

        // The channel comes from the Walle channel info in the installed package, or "General"
        // when none is present.
        MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(this, "YOUR_UMENG_APP_KEY", WalleChannelReader.getChannel(getApplicationContext(), "General")));

        // The hybrid_version string resource must hold a plain integer, because Integer.valueOf
        // throws NumberFormatException and would abort onCreate.
        JsBridgeConfig.init(this, false, Integer.valueOf(this.getString(R.string.hybrid_version)));

        initShare();

        // sqlcipher
        SQLiteDatabase.loadLibs(this);

        initPush();

        //初始化错误页码文件
        StatusController.setDefaultLayouts(R.layout.pager_no_network, R.layout.pager_empty, R.layout.pager_no_serach_result, R.layout.pager_loading, R.layout.pager_error);
    }

    /**
     * 初始化推送
     */
    private void initPush() {
        // 初始化推送服务
        PushHelper.init(getApplicationContext(), false);
        // The channel is read again with the same "General" default, so push and analytics report
        // the same channel.
        String channel = WalleChannelReader.getChannel(getApplicationContext(), "General");
        GsInitializer.initGs(getApplicationContext(), channel);
    }

    /**
     * Registers the app ids and keys for the social share platforms through the ShareListener
     * builder.
     */
    private void initShare() {

        ShareState.init(ShareListener.builder()
                .qqAppId("YOUR_QQ_APP_ID")
                .weChatAppId("YOUR_WECHAT_APP_ID")
                .sinaAppKey("YOUR_SINA_APP_KEY")
                .sinaRedirectUrl("http://sns.whalecloud.com/sina2/callback"));
    }
}
