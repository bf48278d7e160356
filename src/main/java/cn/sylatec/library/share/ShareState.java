package cn.sylatec.library.share;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import cn.sylatec.library.share.api.ShareCallback;
import cn.sylatec.library.share.model.ShareError;
import cn.sylatec.library.share.model.ShareListener;

public class ShareState {
  public static ShareListener listener;
  public static ShareCallback callback;
  public static SharePlatform platform;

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
