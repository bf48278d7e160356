/*
 * Builds WeChat share messages for text, local image files, web pages and mini programs and sends
 * them through an SDK API registered with the app id from ShareState.listener. Text, image and web
 * page shares check that WeChat is installed and that their inputs are present before sending.
 * Failures go to the static ShareState callback, tagged with ShareState.platform, which also
 * selects the target scene. Thumbnails are scaled to a fixed size, the source bitmap is recycled
 * when a new one was made, and the result is compressed to bytes by ImageCompressor.
 */
package cn.sylatec.library.share.api.wechat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.sylatec.library.share.ShareResources.StringResources;
import cn.sylatec.library.share.ShareState;
import cn.sylatec.library.share.api.BitmapCallback;
import cn.sylatec.library.share.api.ImageLoader;
import cn.sylatec.library.share.image.ImageCompressor;
import cn.sylatec.library.share.model.ShareError;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

public class WeChatShare {
  private IWXAPI api;
  private Context context;

  public WeChatShare(Context context) {
    this.context = context;
    // ShareState.init or setListener must have run first. Each WeChatShare creates and registers
    // its own API object.
    String appId = ShareState.listener.getAppId();
    api = WXAPIFactory.createWXAPI(context, appId);
    api.registerApp(appId);
  }

  public void shareText(String text) {
    if (!api.isWXAppInstalled()) {
      // The install check comes first, so a missing WeChat is reported even when the text is
      // empty.
      showError(context.getString(StringResources.wechat_not_install));
      return;
    }
    if (TextUtils.isEmpty(text)) {
      showError(context.getString(StringResources.missing_parameters));
      return;
    }
    WXTextObject textObj = new WXTextObject();
    textObj.text = text;
    WXMediaMessage msg = new WXMediaMessage();
    msg.mediaObject = textObj;
    msg.description = text;
    sendMessage(msg);
  }

  /**
   * When no callback is set, errors are dropped without notice.
   */
  private void showError(String errorMsg) {
    if (ShareState.callback != null) {
      ShareState.callback.onError(ShareState.platform, new ShareError(errorMsg));
    }
  }

  public void shareImage(String imageUrl) {
    if (!api.isWXAppInstalled()) {
      showError(context.getString(StringResources.wechat_not_install));
      return;
    }
    if (TextUtils.isEmpty(imageUrl)) {
      showError("缺少图片路径");
      return;
    }
    // imageUrl must be a local file path, because it is checked on disk and decoded with
    // decodeFile.
    if (!new File(imageUrl).exists()) {
      showError("文件路径不存在");
      return;
    }
    WXImageObject imgObj = new WXImageObject();
    imgObj.setImagePath(imageUrl);

    WXMediaMessage msg = new WXMediaMessage();
    msg.mediaObject = imgObj;

    // The bitmap is decoded only to build the thumbnail; the SDK gets the file path. An
    // undecodable file ends in a failure error.
    Bitmap bmp = BitmapFactory.decodeFile(imageUrl);
    if (bmp == null) {
      showError("分享失败");
      return;
    }
    // For example, a 1080x720 image becomes 120x120, so the aspect ratio is not kept.
    // createScaledBitmap can return the same object, so it is recycled only when a new bitmap was
    // made.
    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
    if (bmp != thumbBmp) {
      bmp.recycle();
    }
    msg.thumbData = ImageCompressor.compress(thumbBmp, true, 32);
    sendMessage(msg);
  }

  public void shareWebpage(final String title, final String description,
                           final String url, String imageUrl) {
    // The thumbnail is downloaded before the install and URL checks, so those errors appear only
    // after the download. A failed download reports an error and sends nothing.
    ImageLoader.loadBitmap(imageUrl, new BitmapCallback() {
      @Override
      public void onLoaded(Bitmap thumb) {
        sendWebpage(title, description, url, thumb);
      }

      @Override
      public void onFailed() {
        showError("分享失败");
      }
    });
  }

  private void sendWebpage(String title, String description, String url, Bitmap bitmap) {
    if (!api.isWXAppInstalled()) {
      showError(context.getString(StringResources.wechat_not_install));
      return;
    }
    if (TextUtils.isEmpty(url)) {
      showError("缺少URL");
      return;
    }
    WXWebpageObject webpage = new WXWebpageObject(url);
    WXMediaMessage msg = new WXMediaMessage(webpage);
    msg.description = description;
    msg.title = title;
    // A null bitmap sends the page without thumbData.
    if (bitmap != null) {
      Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
      if (thumbBmp != bitmap) {
        bitmap.recycle();
      }
      msg.thumbData = ImageCompressor.compress(thumbBmp, true, 32);
    }

    sendMessage(msg);
  }

  /**
   * 微信小程序分享
   *
   * @param webpageUrl      网页链接
   * @param miniProgramId   目标小程序的id
   * @param miniProgramPath 目标小程序的带参路径
   * @param title           分享标题
   * @param description     分享描述
   * @param thumb           分享的小程序缩略图
   */
  public void shareMiniProgram(String webpageUrl, String miniProgramId, String miniProgramPath,
                               String title, String description, Bitmap thumb) {
    WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
    miniProgramObj.webpageUrl = webpageUrl;
    //小程序原始id
    miniProgramObj.userName = miniProgramId;
    miniProgramObj.withShareTicket = true;
    //小程序页面路径
    miniProgramObj.path = miniProgramPath;
    WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
    //小程序消息title
    msg.title = title;
    //小程序消息desc
    msg.description = description;
    if (thumb != null) {
      // A recycled thumbnail ends the call without sending a request or calling the callback.
      if (thumb.isRecycled()) {
        return;
      }
      // Mini-program cards use a larger 645x504 thumbnail, compressed with 128 instead of the 32
      // used elsewhere.
      int imageWidth = 645;
      int imageHeight = 504;
      Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, imageWidth, imageHeight, true);
      if (thumbBmp != thumb) {
        thumb.recycle();
      }
      msg.thumbData = ImageCompressor.compress(thumbBmp, true, 128);
    }

    SendMessageToWX.Req req = new SendMessageToWX.Req();
    req.transaction = createTransaction();
    req.message = msg;
    // The scene is fixed to chat here, whatever ShareState.platform holds.
    req.scene = SendMessageToWX.Req.WXSceneSession;
    api.sendReq(req);
  }

  private void sendMessage(WXMediaMessage msg) {
    SendMessageToWX.Req req = new SendMessageToWX.Req();
    req.transaction = createTransaction();
    req.message = msg;
    req.scene = getScene();
    api.sendReq(req);
  }

  private String createTransaction() {
    // The transaction is the current millisecond time as a decimal string.
    return String.valueOf(System.currentTimeMillis());
  }

  private int getScene() {
    // Only reached through sendMessage from the WeChat cases. Any other platform falls through to
    // 0.
    switch (ShareState.platform) {
      case WECHATMOMENT:
        return SendMessageToWX.Req.WXSceneTimeline;
      case WECHAT:
        return SendMessageToWX.Req.WXSceneSession;
      case WECHAT_FAVORITE:
        return SendMessageToWX.Req.WXSceneFavorite;
    }
    return 0;
  }
}
