/*
 * Shared WeChat logic: subclasses fix a platform in the constructor and dispatch by type to
 * shareText, shareImage or shareURL. Each builds a WXMediaMessage and sends it with a scene taken
 * from that platform. The platform and listener are stored on the ShareAPI singleton, so getScene
 * and error reports read the value from the most recently built instance. A network image is
 * fetched on a worker thread and the main-looper UIHandler then builds and sends the message,
 * while local files are decoded and sent at once. Each listener call in this class is onError.
 */
package cn.sylatec.library.share.api.wx;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.sylatec.library.share.SharePlatform;
import cn.sylatec.library.share.R;
import cn.sylatec.library.share.api.DxyShareListener;
import cn.sylatec.library.share.api.IShare;
import cn.sylatec.library.share.api.ShareAPI;
import cn.sylatec.library.share.api.ShareParams;
import cn.sylatec.library.share.callback.DefaultDxyShareLintener;
import cn.sylatec.library.share.entity.Error;
import cn.sylatec.library.share.utils.ByteUtil;
import cn.sylatec.library.share.utils.CommentUtils;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 微信分享基类
 */
public abstract class BaseShare implements IShare {

    IWXAPI mApi;

    /**
     * Bound to the main looper, so download results are handled on the UI thread whichever thread
     * called share.
     */
    UIHandler mHandler;

    protected ShareParams mParams;

    /**
     * Held per instance; setDxyShareListener also copies it to ShareAPI.
     */
    protected DxyShareListener mListener = new DefaultDxyShareLintener();

    /**
     * Keeps its previous value when neither image source is set, because createBitmap assigns it
     * only in its two branches.
     */
    private boolean isUrlImage = false;//判断分享的图片是否为网络路径

    BaseShare(SharePlatform platform) {
        mApi = ShareAPI.newInstance().getWXAPi();
        mHandler = new UIHandler(Looper.getMainLooper());
        // Writes the shared platform and replaces whatever an earlier instance set; getScene and
        // error reports depend on it.
        ShareAPI.newInstance().mPlatform = platform;
    }

    /**
     * 单纯分享文字
     */
    protected void shareText() {
        // Title, URL and text are joined into the body while description carries the text alone;
        // error code 3 is raised only if the joined result is empty.
        String text = CommentUtils.composite(mParams.getTitle(), mParams.getUrl(), mParams.getText());
        if (TextUtils.isEmpty(text)) {
            Error e = new Error(3,
                    ShareAPI.newInstance().getContext().getString(R.string.missing_parameters), "");
            mListener.onError(ShareAPI.newInstance().mPlatform, e);
        } else {
            WXTextObject textObject = new WXTextObject(text);
            WXMediaMessage message = new WXMediaMessage(textObject);
            message.description = mParams.getText();
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction id comes from ShareAPI, not from the clock.
            req.transaction = ShareAPI.newInstance().getTransaction();
            req.message = message;
            req.scene = getScene();
            mApi.sendReq(req);
        }
    }

    private int getScene() {
        // Session is the result for any platform other than the three handled below.
        int scene = SendMessageToWX.Req.WXSceneSession;
        switch (ShareAPI.newInstance().mPlatform) {
            case WECHAT:
                scene = SendMessageToWX.Req.WXSceneSession;
                break;
            case WECHATMOMENT:
                scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
            case WECHAT_FAVORITE:
                scene = SendMessageToWX.Req.WXSceneFavorite;
                break;
        }
        return scene;
    }

    /**
     * 分享图片
     */
    protected void shareImage() {
        // Error code 1 when both image sources are missing.
        if (mParams.getImageUrl() == null && mParams.getImagePath() == null) {
            Error e = new Error(1, "缺少图片路径", "");
            mListener.onError(ShareAPI.newInstance().mPlatform, e);
        } else {
            //创建bitmap
            Bitmap bitmap = createBitmap();
            if (!isUrlImage) {//不是网络图片则直接分享
                // For a QR-code image on the WECHAT platform, the file goes through an ACTION_SEND
                // chooser to a fixed component in the WeChat package instead of the SDK, and the
                // decoded bitmap is recycled because it is not used. Reaching here means imageUrl
                // was null, so imagePath is non-null.
                if (mParams.isQRCode() && ShareAPI.newInstance().mPlatform == SharePlatform.WECHAT) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    try {
                        Uri uri = Uri.fromFile(new File(mParams.getImagePath()));
                        Intent intent = new Intent();
                        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                        intent.setComponent(comp);
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.setType("image/jpeg");
                        ShareAPI.newInstance().getContext().startActivity(Intent.createChooser(intent, "分享图片"));
                    } catch (Exception e) {
                        //没有可处理分享的activity时忽略
                    }
                } else if (bitmap == null) {
                    // A null bitmap means the file was missing or could not be decoded; code 1 is
                    // reported.
                    Error e = new Error(1, "图片无法读取", "");
                    mListener.onError(ShareAPI.newInstance().mPlatform, e);
                } else {
                    WXImageObject imageObject = new WXImageObject();
                    // The full image data and the thumbnail are both made from the same bitmap,
                    // with different ByteUtil arguments.
                    imageObject.imageData = ByteUtil.bmpToByteArray(bitmap, false);
                    WXMediaMessage message = new WXMediaMessage(imageObject);
                    if (bitmap != null) {
                        Bitmap thumb = bitmap;
                        message.thumbData = ByteUtil.bmpToByteArray(thumb, true, 32);
                    }
                    sendMessage(message);
                }
            }
        }
    }

    /**
     * 分享网页
     */
    protected void shareURL() {

        // A missing URL gives code 1. The thumbnail is optional and is skipped when no bitmap was
        // decoded.
        if (mParams.getUrl() == null) {
            Error e = new Error(1, "缺少URL", "");
            mListener.onError(ShareAPI.newInstance().mPlatform, e);
        } else {
            //创建bitmap
            Bitmap bitmap = createBitmap();
            if (!isUrlImage) {//直接分享
                WXWebpageObject object = new WXWebpageObject(mParams.getUrl());
                WXMediaMessage message = new WXMediaMessage(object);
                message.description = mParams.getText();
                message.title = mParams.getTitle();
                if (bitmap != null) {
                    message.thumbData = ByteUtil.bmpToByteArray(bitmap, true, 32);
                }
                sendMessage(message);
            }
        }
    }

    /**
     * 分享音乐, 该功能并不对外开放
     */
    protected void shareMusic() {

    }

    /**
     * 分享视频, 该功能并不对外开放
     */
    protected void shareVideo() {

    }

    private void sendMessage(WXMediaMessage message) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = ShareAPI.newInstance().getTransaction();
        req.message = message;
        req.scene = getScene();
        mApi.sendReq(req);
    }

    /**
     * 创建分享用的图片, 网络图片在子线程中加载后通过handler分享
     */
    private Bitmap createBitmap() {
        Bitmap bitmap = null;
        // A URL takes precedence over a path. For a download the method returns null now, and
        // UIHandler sends the message later.
        if (mParams.getImageUrl() != null) {//网络图片
            isUrlImage = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = Message.obtain();
                    try {
                        // The stream is closed in finally; an undecodable stream gives a null
                        // bitmap, which is still sent as 198.
                        InputStream in = new URL(mParams.getImageUrl()).openStream();
                        try {
                            Bitmap bitmap = BitmapFactory
                                    .decodeStream(in);
                            msg.what = 198;
                            msg.obj = bitmap;
                        } finally {
                            in.close();
                        }
                    } catch (IOException e) {
                        // An IOException gives 199, which UIHandler reports as code 1.
                        msg.what = 199;
                        e.printStackTrace();
                    }
                    mHandler.sendMessage(msg);
                }
            }).start();
        } else if (mParams.getImagePath() != null) {
            isUrlImage = false;
            File file = new File(mParams.getImagePath());
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(mParams.getImagePath());
            }
        }
        return bitmap;
    }

    @Override
    public void setDxyShareListener(DxyShareListener listener) {
        // Null is ignored; otherwise the listener is stored here and on the shared ShareAPI.
        if (listener != null) {
            mListener = listener;
            ShareAPI.newInstance().mListener = listener;
        }
    }

    /**
     * An inner class, not static, so it uses the enclosing instance's params, listener and
     * sendMessage.
     */
    protected class UIHandler extends Handler {

        public UIHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 198:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    // Only types 2 and 3 use a downloaded image; for other types the message is
                    // ignored.
                    switch (mParams.getType()) {
                        case 2:
                            WXImageObject imageObj = new WXImageObject();
                            // A downloaded image is sent with image data and description but no
                            // thumbnail, unlike the local-file path.
                            imageObj.imageData = ByteUtil.bmpToByteArray(bitmap, true);
                            WXMediaMessage mediaMessage = new WXMediaMessage(imageObj);
                            mediaMessage.description = mParams.getText();
                            BaseShare.this.sendMessage(mediaMessage);
                            break;
                        case 3:
                            WXWebpageObject webpageObj = new WXWebpageObject(mParams.getUrl());
                            WXMediaMessage message = new WXMediaMessage(webpageObj);
                            message.description = mParams.getText();
                            message.title = mParams.getTitle();
                            message.thumbData = ByteUtil.bmpToByteArray(bitmap, true,  32);
                            BaseShare.this.sendMessage(message);
                            break;
                    }
                    break;
                case 199:
                    // A download failure reports code 1 under the shared platform.
                    Error e = new Error(1, "图片下载失败", "");
                    mListener.onError(ShareAPI.newInstance().mPlatform, e);
                    break;
            }
        }
    }
}
