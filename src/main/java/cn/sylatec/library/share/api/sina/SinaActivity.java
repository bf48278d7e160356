/*
 * Hosts a Weibo share as a short-lived activity. onCreate reads ShareParams from the "WB_PARAMS"
 * extra and picks a builder by type. Each builder assembles a WeiboMultiMessage, and sendMessage
 * hands it to the Weibo SDK with a stored or newly obtained token. Network images are downloaded
 * on a background thread and the message is built later in UIHandle, so the local-file and
 * download paths split after createBitmap sets isUrlImage. Replies come back through onNewIntent
 * or a restored intent into onResponse, which reports the result to the static listener and
 * finishes. Params and listener are static so the static handler and SinaWBShare can reach them.
 */
package cn.sylatec.library.share.api.sina;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.sylatec.library.share.SharePlatform;
import cn.sylatec.library.share.R;
import cn.sylatec.library.share.api.DxyShareListener;
import cn.sylatec.library.share.api.ShareAPI;
import cn.sylatec.library.share.api.ShareParams;
import cn.sylatec.library.share.callback.DefaultDxyShareLintener;
import cn.sylatec.library.share.entity.Error;
import cn.sylatec.library.share.utils.ByteUtil;
import cn.sylatec.library.share.utils.CommentUtils;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.MusicObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoObject;
import com.sina.weibo.sdk.api.VoiceObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * 新浪微博分享
 */
public class SinaActivity extends Activity implements IWeiboHandler.Response {

    /**
     * Obtained from ShareAPI and registered in onCreate before any reply is handled or request
     * sent.
     */
    private IWeiboShareAPI mWeiboShareAPI;

    /**
     * Static so the static UIHandle can read the current share's params when a download finishes;
     * each onCreate overwrites it with the params of the latest intent.
     */
    private static ShareParams mParams;

    /**
     * Created in onCreate on the UI thread, so a Handler built with no looper argument handles the
     * download messages there.
     */
    private UIHandle mHandler;

    /**
     * Set by createBitmap; when true, the calling builder sends nothing and UIHandle sends once
     * the download ends.
     */
    private boolean isUrlImage = false;//判断分享的图片是否为网络路径

    /**
     * Static so SinaWBShare can replace it through setListener without holding an instance; the
     * default listener is used if none was given.
     */
    private static DxyShareListener mListener = new DefaultDxyShareLintener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWeiboShareAPI = ShareAPI.newInstance().getWeiboShareAPI();

        // Registration has to come before handleWeiboResponse and sendRequest below.
        mWeiboShareAPI.registerApp();

        mHandler = new UIHandle(this);

        // On recreation the current intent is passed to the SDK, so any Weibo reply it carries
        // reaches onResponse.
        if (savedInstanceState != null) {
            mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
        }

        mParams = (ShareParams) getIntent().getSerializableExtra("WB_PARAMS");

        // Without params there is nothing to share, so the activity closes without calling the
        // listener.
        if (mParams == null) {
            finish();
        } else {
            startShare();
        }
    }

    /**
     * 根据分享类型分享内容
     */
    private void startShare() {
        // Type codes are 1 text, 2 image, 3 webpage, 4 music and 5 video. Codes 4 and 5 do
        // nothing, and any other value sends nothing and does not finish the activity.
        switch (mParams.getType()) {
            case 1:
                shareText();
                break;
            case 5:
                shareVideo();
                break;
            case 4:
                shareMusic();
                break;
            case 3:
                shareURL();
                break;
            case 2:
                shareImage();
                break;
        }
    }

    /**
     * 单纯分享文字
     */
    private void shareText() {
        String text = mParams.getText();
        // Null or empty text reports error code 3 with the missing-parameters string and closes;
        // otherwise a text-only message is sent.
        if (TextUtils.isEmpty(text)) {
            Error e = new Error(3, getString(R.string.missing_parameters), "");
            mListener.onError(SharePlatform.SINAWEIBO, e);
            finish();
        } else {
            WeiboMultiMessage message = new WeiboMultiMessage();
            TextObject textObj = getTextObj(text);
            message.textObject = textObj;
            sendMessage(message);
        }
    }

    /**
     * 分享图片
     */
    private void shareImage() {
        // Only the case where both sources are missing is an error (code 1); if both are given,
        // createBitmap prefers imageUrl.
        if (mParams.getImageUrl() == null && mParams.getImagePath() == null) {
            Error e = new Error(1, "缺少图片地址", "");
            SharePlatform platform = SharePlatform.SINAWEIBO;
            mListener.onError(platform, e);
            finish();
        } else {
            //创建bitmap
            Bitmap bitmap = createBitmap();
            // On this path imageUrl was null, so bitmap came from imagePath and is null if that
            // file is missing or cannot be decoded.
            if (!isUrlImage) {//不是网络图片则直接分享
                String text = mParams.getText();
                WeiboMultiMessage message = new WeiboMultiMessage();
                ImageObject obj = getImageObj(bitmap);
                message.imageObject = obj;
                TextObject textObj = getTextObj(text);
                message.textObject = textObj;
                sendMessage(message);
            }
        }
    }

    /**
     * 分享网页
     */
    private void shareURL() {
        // A missing URL reports code 1 and finishes; the image is optional for this type.
        if (mParams.getUrl() == null) {
            Error e = new Error(1, "缺少URL", "");
            SharePlatform platform = SharePlatform.SINAWEIBO;
            mListener.onError(platform, e);
            finish();
            return;
        }
        //创建bitmap
        Bitmap bitmap = createBitmap();
        // The post text joins title and text through CommentUtils.composite, while the webpage
        // object carries title, text and URL separately.
        if (!isUrlImage) {
            String content = CommentUtils.composite(
                    mParams.getTitle(),
                    mParams.getText());
            WeiboMultiMessage message = new WeiboMultiMessage();
            WebpageObject webpageObject = getWebpageObj(bitmap);
            message.mediaObject = webpageObject;
            TextObject textObj = getTextObj(content);
            message.textObject = textObj;
            sendMessage(message);
        }

    }

    /**
     * 分享音乐, 该功能并不对外开放
     */
    private void shareMusic() {

    }

    /**
     * 分享视频, 该功能并不对外开放
     */
    private void shareVideo() {

    }

    /**
     * 发送微博分享请求, 授权成功后保存token
     *
     * @param message:分享信息
     */
    private void sendMessage(WeiboMultiMessage message) {
        // Each request gets the current time in milliseconds, as a string, for its transaction id.
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = message;
        AuthInfo authInfo = new AuthInfo(this, ShareAPI.newInstance().getWeibo().getAppKey(), ShareAPI.newInstance().getWeibo().getRedirectUrl(),
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        // A previously saved token is reused; with none, an empty string is passed to sendRequest
        // instead.
        Oauth2AccessToken token = AccessTokenKeeper.readAccessToken(this);
        String tokenStr = "";
        if (token != null) {
            tokenStr = token.getToken();
        }
        mWeiboShareAPI.sendRequest(this, request, authInfo, tokenStr, new WeiboAuthListener() {
            @Override
            public void onWeiboException(WeiboException exception) {

            }

            @Override
            public void onComplete(Bundle bundle) {
                // When authorization completes, the token parsed from the bundle is saved so that
                // later shares pass it above.
                Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
                AccessTokenKeeper.writeAccessToken(SinaActivity.this, newToken);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * 创建文字对象
     *
     * @param txt:分享内容
     */
    private TextObject getTextObj(String txt) {
        TextObject textObject = new TextObject();
        textObject.text = txt;
        return textObject;
    }

    /**
     * 创建图片对象
     *
     * @param bitmap:分享内容
     */
    private ImageObject getImageObj(Bitmap bitmap) {
        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(bitmap);
        return imageObject;
    }

    /**
     * 创建网页对象
     *
     * @param bitmap:图片
     */
    private WebpageObject getWebpageObj(Bitmap bitmap) {
        WebpageObject object = new WebpageObject();
        // identify gets a fresh GUID for each message; description holds the same text that
        // shareURL also puts in the text object.
        object.identify = Utility.generateGUID();
        object.title = mParams.getTitle();
        object.description = mParams.getText();
        // The thumbnail bytes are made by ByteUtil from the given bitmap, with the same arguments
        // used for thumbnails elsewhere.
        object.thumbData = ByteUtil.bmpToByteArray(bitmap, true, 32);
        object.actionUrl = mParams.getUrl();
        object.defaultText = "丁香园";
        return object;
    }

    /**
     * 创建音乐对象
     */
    private MusicObject getMusicObj() {
        return new MusicObject();
    }


    /**
     * 创建视频对象
     */
    private VideoObject getVideoObj() {
        return new VideoObject();
    }

    /**
     * 创建音频对象
     */
    private VoiceObject getVoiceObj() {
        return new VoiceObject();
    }

    /**
     * 创建分享用的图片, 网络图片在子线程中加载后通过handler分享
     */
    private Bitmap createBitmap() {
        Bitmap bitmap = null;
        // A URL takes precedence over a file path. For a URL the method starts a download and
        // returns null at once; the bitmap arrives later through mHandler.
        if (mParams.getImageUrl() != null) {//网络图片
            isUrlImage = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = Message.obtain();
                    try {
                        // The stream is closed in finally even if decoding throws. decodeStream
                        // yields null for undecodable data, which UIHandle still receives under
                        // code 196.
                        InputStream in = new URL(mParams.getImageUrl()).openStream();
                        try {
                            Bitmap bitmap = BitmapFactory
                                    .decodeStream(in);
                            msg.what = 196;
                            msg.obj = bitmap;
                        } finally {
                            in.close();
                        }
                    } catch (IOException e) {
                        // Any IOException, from opening or from reading, is reported as 197 with
                        // no bitmap.
                        msg.what = 197;
                        e.printStackTrace();
                    }
                    // Posted from the worker thread to the handler, which runs on the UI thread.
                    mHandler.sendMessage(msg);
                }
            }).start();
        } else if (mParams.getImagePath() != null) {
            isUrlImage = false;
            File file = new File(mParams.getImagePath());
            // A missing file leaves bitmap null without raising an error here.
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(mParams.getImagePath());
            }
        }
        return bitmap;
    }

    /**
     * Runs when this activity comes back after being stopped; the share is reported as cancelled
     * and the activity finishes.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        mListener.onCancel(SharePlatform.SINAWEIBO);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        SharePlatform platform = SharePlatform.SINAWEIBO;
        // Code 0 completes and 1 cancels; 2 builds an Error from the response's code, message and
        // package. Any other code notifies nobody, but the activity still finishes.
        switch (baseResponse.errCode) {
            case 0://分享成功
                mListener.onComplete(platform);
                break;
            case 1://取消分享
                mListener.onCancel(platform);
                break;
            case 2://分享失败
                Error e = new Error(baseResponse.errCode, baseResponse.errMsg, baseResponse.reqPackageName);
                mListener.onError(platform, e);
                break;
        }
        finish();
    }

    /**
     * Static, with a weak reference, so a pending download does not keep a finished activity
     * alive; if the activity is already gone, the message is dropped.
     */
    private static class UIHandle extends Handler {
        private final WeakReference<SinaActivity> mActivity;

        public UIHandle(SinaActivity mActivity) {
            this.mActivity = new WeakReference<SinaActivity>(mActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            SinaActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case 196:
                        // The params are read from the static field, not from the activity.
                        switch (mParams.getType()) {
                            case 2:
                                // Unlike the local-file image path, the post text for a downloaded
                                // image joins title, URL and text.
                                String content = CommentUtils.composite(mParams.getTitle(), mParams.getUrl(), mParams.getText());
                                WeiboMultiMessage message = new WeiboMultiMessage();
                                ImageObject obj = activity.getImageObj((Bitmap) msg.obj);
                                message.imageObject = obj;
                                TextObject textObj = activity.getTextObj(content);
                                message.textObject = textObj;
                                activity.sendMessage(message);
                                break;
                            case 3:
                                String text = CommentUtils.composite(mParams.getTitle(), mParams.getText());
                                WeiboMultiMessage in_message = new WeiboMultiMessage();
                                WebpageObject webpageObject = activity.getWebpageObj((Bitmap) msg.obj);
                                in_message.mediaObject = webpageObject;
                                TextObject text_obj = activity.getTextObj(text);
                                in_message.textObject = text_obj;
                                activity.sendMessage(in_message);
                                break;
                        }
                        break;
                    case 197:
                        // A download failure reports code 2 and closes the activity.
                        mListener.onError(SharePlatform.SINAWEIBO, new Error(2, "图片下载失败", ""));
                        activity.finish();
                        break;
                }
            }
        }
    }

    /**
     * A null listener is ignored, so the previous or default listener stays.
     */
    public static void setListener(DxyShareListener listener) {
        if (listener != null) {
            mListener = listener;
        }
    }
}
