/*
 * Builds the parameter maps for feedback requests. buildFeedbackParams collects what the user
 * entered. buildCommonParams gathers device and app fields that FeedbackRepository merges into
 * every request, and it adds a signature when signing applies. toRequestBodies turns a map into
 * multipart text parts for the picture upload.
 */
package cn.sylatec.library.feedback.params;

import android.content.Context;
import android.text.TextUtils;

import cn.sylatec.sso.v2.util.DeviceInfo;
import cn.sylatec.sso.v2.util.Md5Util;
import cn.sylatec.sso.v2.util.StringUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

public class FeedbackParams {

    /**
     * 生成意见反馈参数
     *
     * @param contact     联系方式
     * @param content     反馈内容
     * @param labelId     反馈标签
     * @param deviceToken 设备号
     * @param sessionId   会话号
     * @param type        反馈类型
     * @param pic         截图
     * @return 反馈参数
     */
    public static Map<String, Object> buildFeedbackParams(String contact, String content,
                                                          String labelId, String deviceToken,
                                                          String sessionId, int type, String pic) {
        // Values are stored as given, nulls included, and type is stored as an Integer. A null
        // value would later fail in toRequestBodies.
        Map<String, Object> params = new HashMap<>();

        params.put("contact", contact);
        params.put("content", content);
        params.put("labelIdStr", labelId);

        params.put("deviceToken", deviceToken);
        params.put("sessionId", sessionId);
        params.put("type", type);

        params.put("pic", pic);
        return params;
    }

    public static Map<String, Object> buildCommonParams(Context context) {
        Map<String, Object> params = new HashMap<>();

        params.put("ac", DeviceInfo.getAppCode(context));
        params.put("mc", DeviceInfo.getMachineCode(context));
        params.put("u", DeviceInfo.getUsername(context));
        params.put("vs", DeviceInfo.getSystemVersion());
        params.put("vc", DeviceInfo.getVersionCode(context));
        params.put("hardName", DeviceInfo.getHardwareName());
        params.put("deviceName", DeviceInfo.getDeviceName());
        params.put("sdk", "2.0.5");
        // "bv" is the current calendar year as a decimal string.
        params.put("bv", Calendar.getInstance().get(Calendar.YEAR) + "");

        // Signing fields are added only when signing is enabled, the user is logged in and appUid
        // is non-empty. If the token is empty, "appuid" is still sent but without timestamp, nonce
        // or signature.
        if (DeviceInfo.isAppSignEnabled(context)) { // 附加登录用户标识及签名
            if (DeviceInfo.isLoggedIn(context)) {
                String appUid = DeviceInfo.getAppUid(context);
                if (!TextUtils.isEmpty(appUid)) {
                    params.put("appuid", appUid);
                    String appToken = DeviceInfo.getAppToken(context);
                    if (!TextUtils.isEmpty(appToken)) {
                        // Whole seconds since the epoch: a millisecond value of 1234567 becomes
                        // "1234".
                        String time = System.currentTimeMillis() / 1000 + "";
                        String nonce = StringUtils.randomString(32);
                        params.put("timestamp", time);
                        params.put("noncestr", nonce);
                        params.put("appsign", computeSign(appToken, appUid, nonce, time));
                    }
                }
            }
        }

        return params;
    }

    /**
     * 将map转成 requestbody
     */
    public static Map<String, RequestBody> toRequestBodies(Map<String, Object> params) {
        Map<String, RequestBody> bodies = new HashMap<>();
        for (String key : params.keySet()) {
            // Each value is sent as its toString text with no media type, so a type of 2 becomes
            // "2". A null value throws a NullPointerException.
            bodies.put(key, RequestBody.create(null, params.get(key).toString()));
        }
        return bodies;
    }

    /**
     * MD5 of the four values joined by colons. For example, token "t", uid "7", nonce "n" and time
     * "100" hash the string "t:7:n:100", and the token itself is never put in the parameters.
     */
    private static String computeSign(String appToken, String appUid, String nonce, String time) {
        return Md5Util.md5(appToken + ":" + appUid + ":" + nonce + ":" + time);
    }
}
