package cn.sylatec.library.gpush;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 个推推送服务（由 PushManager.initialize 启动，推送 SDK 在其中运行）
 */
public class DXYGPushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
