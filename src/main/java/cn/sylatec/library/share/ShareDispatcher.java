/*
 * Routes a share request to the WeChat, QQ/QZone or Sina Weibo handler, or to the clipboard,
 * according to the platform set through the fluent setters. setPlatform and setCallback also store
 * their values in ShareState's static fields, which the handlers and copyToClipboard read to
 * report results. Both setters must therefore run before any share call, and only one pending
 * share can be tracked at a time. A switch on a null platform throws NullPointerException. Image
 * sharing first asks for storage read permission and dispatches only once it is granted.
 */
package cn.sylatec.library.share;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;

import cn.sylatec.library.share.api.ShareCallback;
import cn.sylatec.library.share.api.qq.DXYQQShareActivity;
import cn.sylatec.library.share.api.sina.DXYSinaActivity;
import cn.sylatec.library.share.api.wechat.WeChatShare;
import cn.sylatec.library.share.model.ShareError;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.List;

/**
 * description:分享路由
 */
public class ShareDispatcher {
  /**
   * Read by the switch in each share method; ShareState.platform holds whichever value was set
   * last on any dispatcher.
   */
  private SharePlatform platform;
  private Context context;

  public ShareDispatcher(Context context) {
    this.context = context;
  }

  public ShareDispatcher setPlatform(SharePlatform platform) {
    this.platform = platform;
    // Mirrored statically so WeChatShare's scene choice and error reports, and
    // ShareState.onResponse, see the same platform.
    ShareState.platform = platform;
    return this;
  }

  public ShareDispatcher setCallback(ShareCallback callback) {
    // Kept only in ShareState; ShareState.onResponse sets it back to null after handling a WeChat
    // response.
    ShareState.callback = callback;
    return this;
  }

  public void share(String text) {
    // The three WeChat cases share one handler, and WeChatShare later picks the scene from
    // ShareState.platform. QQ and QZone share one activity, with true selecting QZone.
    switch (platform) {
      case WECHAT:
      case WECHATMOMENT:
      case WECHAT_FAVORITE:
        new WeChatShare(context).shareText(text);
        break;
      case QQ:
        DXYQQShareActivity.startShareText(context, false, text);
        break;
      case QZONE:
        DXYQQShareActivity.startShareText(context, true,text);
        break;
      case SINAWEIBO:
        DXYSinaActivity.startShareText(context, text);
        break;
      case COPYURL:
        copyToClipboard(context, text);
        break;
    }
  }

  /**
   * Reports success only after setPrimaryClip returns. A missing clipboard service or any
   * exception is reported as an error with a null ShareError, always tagged COPYURL.
   */
  private void copyToClipboard(Context context, String text) {
    try {
      ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
      ClipData clip = ClipData.newPlainText("分享的链接", text);
      if (clipboard != null) {
        clipboard.setPrimaryClip(clip);
        ShareState.callback.onSuccess(SharePlatform.COPYURL);
      } else {
        ShareState.callback.onError(SharePlatform.COPYURL, null);
      }
    } catch (Exception e) {
      ShareState.callback.onError(SharePlatform.COPYURL, null);
    }
  }

  /**
   * 微信小程序分享
   *
   * @param webpageUrl       网页链接
   * @param miniProgramId    目标小程序的id
   * @param miniProgramPath  目标小程序的带参路径
   * @param title            分享标题
   * @param description      分享描述
   * @param miniProgramThumb 分享的小程序Bitmap缩略图
   */
  public void shareWebpage(String webpageUrl, String miniProgramId, String miniProgramPath,
                           String title, String description, Bitmap miniProgramThumb) {
    // Ignores the selected platform. shareMiniProgram always targets the WeChat chat scene and
    // does not check whether WeChat is installed.
    new WeChatShare(context).shareMiniProgram(webpageUrl, miniProgramId, miniProgramPath, title, description, miniProgramThumb);
  }

  /*
    * 分享文件
    */
  public void shareImage(String imageUrl) {
    // Passes an empty description, which only the Sina Weibo branch uses.
    shareImageFile(imageUrl, "");
  }

  public void shareImageFile(final String imageUrl, final String description) {
    // Only the granted branch is handled here, so a refusal neither dispatches nor calls the
    // callback.
    AndPermission.with(context)
        .runtime()
        .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
        .onGranted(new Action<List<String>>() {
          @Override
          public void onAction(List<String> permissions) {
            // The platform is read when permission is granted, not when shareImageFile was called.
            switch (platform) {
              case WECHAT:
              case WECHATMOMENT:
              case WECHAT_FAVORITE:
                new WeChatShare(context).shareImage(imageUrl);
                break;
              case QQ:
                DXYQQShareActivity.startShareImage(context, false, imageUrl);
                break;
              case QZONE:
                DXYQQShareActivity.startShareImage(context, true, imageUrl);
                break;
              case SINAWEIBO:
                DXYSinaActivity.startShareImage(context, imageUrl, description);
                break;
              case COPYURL:
                // Images cannot be copied, so this is reported as an error rather than silently
                // ignored.
                ShareState.callback.onError(SharePlatform.COPYURL, new ShareError("不支持复制图片"));
                break;
            }
          }
        }).start();
  }

    /*
      * 分享链接
      */
  public void shareLink(String title, String text, String url, String imgUrl) {
    switch (platform) {
      case WECHAT:
      case WECHATMOMENT:
      case WECHAT_FAVORITE:
        new WeChatShare(context).shareWebpage(title, text, url, imgUrl);
        break;
      case QQ:
        DXYQQShareActivity.startShareWebpage(context, false, title, text, url, imgUrl);
        break;
      case QZONE:
        DXYQQShareActivity.startShareWebpage(context, true, title, text, url, imgUrl);
        break;
      case SINAWEIBO:
        DXYSinaActivity.startShareWebpage(context, title, text, url, imgUrl);
        break;
      case COPYURL:
        // Only the url is copied; title, text and imgUrl are unused for this platform.
        copyToClipboard(context, url);
        break;
    }
  }
}
