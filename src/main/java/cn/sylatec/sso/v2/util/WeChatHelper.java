package cn.sylatec.sso.v2.util;

import android.content.Context;
import android.text.TextUtils;

import cn.sylatec.sso.v2.UserSession;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat login through the WeChat OpenSDK, with the app id and scope the host gave
 * {@link UserSession} (clientId, loginSource).
 */
public class WeChatHelper {

    private static IWXAPI createApi(Context context) {
        String appId = UserSession.getInstance(context).clientId;
        return WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, true);
    }

    /**
     * WeChat login needs an app id and an installed WeChat.
     */
    public static boolean isWechatAvailable(Context context) {
        String appId = UserSession.getInstance(context).clientId;
        if (TextUtils.isEmpty(appId)) {
            return false;
        }
        return createApi(context).isWXAppInstalled();
    }

    public static void registerWechatApp(Context context) {
        String appId = UserSession.getInstance(context).clientId;
        if (!TextUtils.isEmpty(appId)) {
            createApi(context).registerApp(appId);
        }
    }

    /**
     * Asks WeChat for an auth code; the answer comes back through the WXEntryActivity as a sticky
     * SendAuth.Resp event.
     */
    public static boolean sendWechatAuth(Context context) {
        UserSession session = UserSession.getInstance(context);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = TextUtils.isEmpty(session.loginSource) ? "snsapi_userinfo" : session.loginSource;
        req.state = "sso_login";
        return createApi(context).sendReq(req);
    }
}
