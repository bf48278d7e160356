/*
 * Static entry points for the push feature. init starts the SDK with DXYGPushService, registers
 * DXYGPushUniformService for callbacks and stores enablePushNoop. clientId is filled by that
 * service when the SDK delivers an id; bindClient and unbindClient report it as bound or unbound
 * through PushStatusUploader and do nothing until it is set. enablePush and disablePush turn
 * delivery on and off in the SDK.
 */
package cn.sylatec.library.gpush;

import android.content.Context;

import cn.sylatec.library.gpush.upload.PushStatusUploader;

import com.igexin.sdk.PushManager;

/**
 * 提供给外部的接口使用，init()，enable/disablePush()等接口。
 */
public class PushHelper {
    /**
     * sdk初始化
     */
    public static void init(Context context, Boolean enablePushNoop) {
        // 初始化推送sdk
        initSdk(context);

        // 注册sdk内部的service
        PushManager.getInstance().registerPushIntentService(context,
                DXYGPushUniformService.class);

        PushHelper.enablePushNoop = enablePushNoop;
    }

    /**
     * 用于绑定客户端
     */
    public static void bindClient(Context context) {
        // Does nothing until DXYGPushUniformService has received a client id.
        if (clientId != null) {
            PushStatusUploader.updatePushClientId(context, clientId, true);
        }
    }

    /**
     * 用于解绑定客户端
     * @param context
     */
    public static void unbindClient(Context context) {
        if (clientId != null) {
            PushStatusUploader.updatePushClientId(context, clientId, false);
        }
    }

    public static void enablePush(Context context) {
        PushManager.getInstance().turnOnPush(context);
    }

    public static void disablePush(Context context) {
        PushManager.getInstance().turnOffPush(context);
    }

    public static void initSdk(Context context) {
        PushManager.getInstance().initialize(context,
                DXYGPushService.class);
    }

    /**
     * Asks the SDK on every call instead of using the clientId field, which is only set by the
     * callback.
     */
    public static String getClientId(Context context) {
        return PushManager.getInstance().getClientid(context);
    }

    /**
     * Null until onReceiveClientId stores the SDK's id; bindClient and unbindClient read it.
     */
    public static String clientId;

    public static boolean enablePushNoop;
}
