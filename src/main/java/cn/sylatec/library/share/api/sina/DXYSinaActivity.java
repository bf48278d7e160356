/*
 * Shares text, images or web pages to Sina Weibo from intent extras and reports the outcome to
 * ShareState.callback before finishing. onCreate first installs the Weibo SDK with
 * ShareState.credentials and registers a WbShareHandler, then routes on the type and thumb_type
 * extras. Each path builds a WeiboMultiMessage and sends it through sendMessage. URL images are
 * fetched asynchronously through ImageLoader.loadBitmap, while resources and files are decoded
 * directly. The SDK result arrives through onNewIntent, which dispatches to the WbShareCallback
 * methods. Those methods, like showError for early failures, report once and finish.
 */
package cn.sylatec.library.share.api.sina;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sylatec.library.share.ShareResources;
import cn.sylatec.library.share.SharePlatform;
import cn.sylatec.library.share.ShareState;
import cn.sylatec.library.share.model.ShareError;
import cn.sylatec.library.share.api.BitmapCallback;
import cn.sylatec.library.share.api.ImageLoader;
import cn.sylatec.library.share.image.ImageCompressor;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sina.weibo.sdk.utils.Utility;

import java.io.File;

public class DXYSinaActivity extends Activity implements WbShareCallback {

    /**
     * Packs share type 1; an empty text is rejected later in shareText.
     */
    public static void startShareText(Context context, String text) {
        Intent intent = new Intent(context, DXYSinaActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("text", text);
        context.startActivity(intent);
    }

    /**
     * Packs type 3; the text is sent alongside the image as the post's text.
     */
    public static void startShareImage(Context context, String path, String text) {
        Intent intent = new Intent(context, DXYSinaActivity.class);
        intent.putExtra("type", 3);
        intent.putExtra("imagePath", path);
        intent.putExtra("text", text);
        context.startActivity(intent);
    }

    /**
     * Packs type 5 with thumb_type 2, so the thumbnail is downloaded from iconUrl before sending.
     */
    public static void startShareWebpage(Context context, String title, String description, String url, String iconUrl) {
        Intent intent = new Intent(context, DXYSinaActivity.class);
        intent.putExtra("type", 5);
        intent.putExtra("title", title);
        intent.putExtra("desc", description);
        intent.putExtra("url", url);
        intent.putExtra("thumb_type", 2);
        intent.putExtra("thumb_url", iconUrl);
        context.startActivity(intent);
    }

    /**
     * Created and registered in onCreate before any share path runs. sendMessage and onNewIntent
     * both depend on it.
     */
    private WbShareHandler shareHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // WbSdk.install must run with the app key, redirect URL and scope before the handler is
        // built and registered; otherwise the share calls below have no configured SDK.
        String appKey = ShareState.credentials.appKey();
        String redirectUrl = ShareState.credentials.redirectUrl();
        String scope = ShareState.credentials.scope();
        WbSdk.install(this, new AuthInfo(this, appKey, redirectUrl, scope));
        shareHandler = new WbShareHandler(this);
        shareHandler.registerApp();
        int type = getIntent().getIntExtra("type", 1);
        // Read for every type, but only the image shares and plain text use it. Web page shares
        // use the description as the post text instead.
        String text = getIntent().getStringExtra("text");
        // type: 1 text, 2 image resource, 3 image path, 4 image url, 5 web page
        switch (type) {
            case 1: {
                shareText(text);
                break;
            }
            case 2: {
                int res = getIntent().getIntExtra("imageRes", 0);
                shareImageRes(res, text);
                break;
            }
            case 3: {
                String path = getIntent().getStringExtra("imagePath");
                shareImagePath(path, text);
                break;
            }
            case 4: {
                String url = getIntent().getStringExtra("imageUrl");
                shareImageUrl(url, text);
                break;
            }
            case 5: {
                String title = getIntent().getStringExtra("title");
                String desc = getIntent().getStringExtra("desc");
                String url = getIntent().getStringExtra("url");
                int thumbType = getIntent().getIntExtra("thumb_type", 0);
                switch (thumbType) {
                    case 0:
                        shareWebpageDefault(title, desc, url);
                        break;
                    case 1:
                        int res = getIntent().getIntExtra("thumb_resId", 0);
                        shareWebpageRes(title, desc, url, res);
                        break;
                    case 2:
                        String thumbUrl = getIntent().getStringExtra("thumb_url");
                        shareWebpageUrl(title, desc, url, thumbUrl);
                        break;
                    case 3:
                        String thumbFile = getIntent().getStringExtra("thumb_file");
                        shareWebpageFile(title, desc, url, new File(thumbFile));
                        break;
                }
                break;
            }
        }
    }

    /**
     * An empty or null text reports the missing-parameters message and finishes without touching
     * the SDK.
     */
    private void shareText(String text) {
        if (TextUtils.isEmpty(text)) {
            showError(getString(ShareResources.StringResources.missing_parameters));
            return;
        }
        WeiboMultiMessage message = new WeiboMultiMessage();
        TextObject textObject = new TextObject();
        textObject.text = text;
        message.textObject = textObject;
        sendMessage(message);
    }

    /**
     * The path goes to the SDK as imagePath without being decoded here. An empty path ends in an
     * error before any message is built.
     */
    private void shareImagePath(String path, String text) {
        if (TextUtils.isEmpty(path)) {
            showError("缺少图片地址");
            return;
        }
        WeiboMultiMessage message = new WeiboMultiMessage();
        ImageObject imageObject = new ImageObject();
        imageObject.imagePath = path;
        message.imageObject = imageObject;
        TextObject textObject = new TextObject();
        textObject.text = text;
        message.textObject = textObject;
        sendMessage(message);
    }

    /**
     * The resource is decoded synchronously on the main thread and attached as a bitmap, not as a
     * path.
     */
    private void shareImageRes(int res, String text) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), res);
        WeiboMultiMessage message = new WeiboMultiMessage();
        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(bitmap);
        message.imageObject = imageObject;
        TextObject textObject = new TextObject();
        textObject.text = text;
        message.textObject = textObject;
        sendMessage(message);
    }

    /**
     * Unlike the web page thumbnail, a null bitmap here is treated as a failure, because the image
     * is the content being shared.
     */
    private void shareImageUrl(String url, final String text) {
        if (TextUtils.isEmpty(url)) {
            showError("缺少图片地址");
            return;
        }
        ImageLoader.loadBitmap(url, new BitmapCallback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                if (bitmap != null) {
                    ImageObject imageObject = new ImageObject();
                    imageObject.setImageObject(bitmap);
                    WeiboMultiMessage message = new WeiboMultiMessage();
                    message.imageObject = imageObject;
                    TextObject textObject = new TextObject();
                    textObject.text = text;
                    message.textObject = textObject;
                    sendMessage(message);
                } else {
                    showError("分享失败");
                }
            }

            @Override
            public void onFailed() {
                showError("分享失败");
            }
        });
    }

    /**
     * With no thumbnail given, the app's launcher icon resource id is used as the thumbnail.
     */
    private void shareWebpageDefault(String title, String desc, String url) {
        ApplicationInfo applicationInfo = getApplicationInfo();
        int res = applicationInfo.icon;
        shareWebpageRes(title, desc, url, res);
    }

    private void shareWebpageRes(final String title, final String desc, final String url, int res) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), res);
        shareWebpageBitmap(title, desc, url, bitmap);
    }

    private void shareWebpageFile(final String title, final String desc, final String url, File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        shareWebpageBitmap(title, desc, url, bitmap);
    }

    /**
     * A null bitmap from onLoaded still shares the page, just without a thumbnail, since
     * shareWebpageBitmap skips thumbData when bitmap is null. Only onFailed aborts.
     */
    private void shareWebpageUrl(final String title, final String desc, final String url, String thumbUrl) {
        ImageLoader.loadBitmap(thumbUrl, new BitmapCallback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                shareWebpageBitmap(title, desc, url, bitmap);
            }

            @Override
            public void onFailed() {
                showError("分享失败");
            }
        });
    }

    /**
     * The action URL is the one required field; if it is empty, the share stops with an error.
     * Each call gets a fresh GUID as identify. thumbData is set only when a bitmap exists,
     * compressed by ImageCompressor.
     */
    private void shareWebpageBitmap(String title, String description, String actionUrl, Bitmap bitmap) {
        if (TextUtils.isEmpty(actionUrl)) {
            showError("缺少URL");
            return;
        }
        WebpageObject webpageObject = new WebpageObject();
        webpageObject.identify = Utility.generateGUID();
        webpageObject.title = title;
        webpageObject.description = description;
        if (bitmap != null) {
            webpageObject.thumbData = ImageCompressor.compress(bitmap, true, 32);
        }
        webpageObject.actionUrl = actionUrl;
        webpageObject.defaultText = "示例应用";
        WeiboMultiMessage message = new WeiboMultiMessage();
        message.mediaObject = webpageObject;
        TextObject textObject = new TextObject();
        textObject.text = description;
        message.textObject = textObject;
        sendMessage(message);
    }

    /**
     * This is the single point where messages reach the registered handler.
     */
    private void sendMessage(WeiboMultiMessage message) {
        shareHandler.shareMessage(message, false);
    }

    /**
     * Weibo delivers its share result as a new intent to this activity. doResultIntent turns it
     * into a call to one of the three WbShareCallback methods below.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        shareHandler.doResultIntent(intent, this);
    }

    /**
     * Each SDK callback reports to the registered callback, if any, and closes the activity, so
     * one share produces one report.
     */
    @Override
    public void onWbShareSuccess() {
        if (ShareState.callback != null) {
            ShareState.callback.onSuccess(SharePlatform.SINAWEIBO);
        }
        finish();
    }

    @Override
    public void onWbShareCancel() {
        if (ShareState.callback != null) {
            ShareState.callback.onCancel(SharePlatform.SINAWEIBO);
        }
        finish();
    }

    @Override
    public void onWbShareFail() {
        if (ShareState.callback != null) {
            ShareState.callback.onError(SharePlatform.SINAWEIBO, new ShareError("分享失败"));
        }
        finish();
    }

    /**
     * This is the exit for failures found before the SDK is called, such as missing parameters, a
     * failed download or an empty URL. It reports them as Weibo errors.
     */
    private void showError(String error) {
        if (ShareState.callback != null) {
            ShareState.callback.onError(SharePlatform.SINAWEIBO, new ShareError(error));
        }
        finish();
    }

}
