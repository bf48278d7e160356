package cn.sylatec.library.share.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import cn.sylatec.library.share.ShareState;
import cn.sylatec.library.share.config.ShareListener;
import cn.sylatec.library.share.entity.Share;

/**
 * The platform keys of the ShareAPI path, by platform name ("Wechat", "WechatMoments", "QQ", "QZone",
 * "SianWeibo"), taken from the keys the app gave ShareState.init. A platform without a key is absent.
 */
public class Config {
    public static Map<String, Share> mShareConfig = new HashMap<>();

    public static void initShareData(Context context) {
        Map<String, Share> config = new HashMap<>();
        ShareListener keys = ShareState.credentials;
        if (keys != null) {
            if (notEmpty(keys.getAppId())) {
                config.put("Wechat", new Share(keys.getAppId(), null));
                config.put("WechatMoments", new Share(keys.getAppId(), null));
            }
            if (notEmpty(keys.appId())) {
                config.put("QQ", new Share(keys.appId(), null));
                config.put("QZone", new Share(keys.appId(), null));
            }
            if (notEmpty(keys.appKey())) {
                config.put("SianWeibo", new Share(keys.appKey(), keys.redirectUrl()));
            }
        }
        mShareConfig = config;
    }

    private static boolean notEmpty(String s) {
        return s != null && s.length() > 0;
    }
}
