/*
 * Builds the flat string map sent when a push device token is registered with the backend;
 * PushStatusUploader passes it straight to the upload call.
 */
package cn.sylatec.library.gpush.upload;

import android.content.Context;
import android.text.TextUtils;

import cn.sylatec.sso.v2.util.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

class PushParams {
  /**
   * 设置推送提交到后端的参数列表
   *
   * @param context 上下文
   * @param deviceToken 推送token
   */
  static Map<String, String> buildParams(Context context, String deviceToken, boolean hasLogin) {
    Map<String, String> params = new HashMap<>();
    params.put("appCode", DeviceInfo.getDeviceId(context));
    params.put("appVersion", DeviceInfo.getDeviceName(context));
    params.put("deviceType", DeviceInfo.getUuid());
    params.put("androidDeviceType", DeviceInfo.getDeviceModel());
    params.put("deviceMc", DeviceInfo.getDeviceIdOrEmpty(context));
    params.put("deviceToken", deviceToken);
    params.put("deviceTokenType", "GETUI");
    // The user id is added only when the caller passes hasLogin and DeviceInfo also reports a
    // logged-in state with a non-empty session id; otherwise the key is absent rather than empty.
    if (hasLogin) {
      String sessionId = DeviceInfo.getSessionId(context);
      if (DeviceInfo.isLoggedIn(context) && !TextUtils.isEmpty(sessionId)) {
        params.put("userId", sessionId);
      }
    }
    params.put("osVersion", DeviceInfo.getHashedDeviceType());
    return params;
  }
}
