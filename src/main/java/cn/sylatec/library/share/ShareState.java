package cn.sylatec.library.share;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import cn.sylatec.library.share.api.ShareCallback;
import cn.sylatec.library.share.model.ShareError;
import cn.sylatec.library.share.config.ShareListener;

public class ShareState {
  public static ShareListener listener;
  public static ShareCallback callback;
  public static SharePlatform platform;
  /** The platform keys: the QQ app id and the Sina Weibo key, redirect URL and scope. */
  public static ShareListener credentials;

  /** Called once at start with the app's platform keys. */
  public static void init(ShareListener config) {
    listener = config;
    credentials = config;
  }

  public static void setListener(ShareListener listener) {
    ShareState.listener = listener;
  }

  /**
   * Every response clears callback and platform, even error codes not listed here, which produce
   * no callback. Set both again before the next share.
   */
  public static void onResponse(BaseResp resp) {
    switch (resp.errCode) {
      case BaseResp.ErrCode.ERR_OK:
        if (callback != null) {
          callback.onSuccess(platform);
        }
        break;
      case BaseResp.ErrCode.ERR_AUTH_DENIED:
        if (callback != null) {
          callback.onError(platform, new ShareError(""));
        }
        break;
      case BaseResp.ErrCode.ERR_USER_CANCEL:
        if (callback != null) {
          callback.onCancel(platform);
        }
        break;
    }
    callback = null;
    if (platform != null) {
      platform = null;
    }
  }
}
