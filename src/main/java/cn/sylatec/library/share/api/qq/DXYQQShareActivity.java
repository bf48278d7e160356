/*
 * Starts a QQ or QZone share from intent extras and reports the outcome once to
 * ShareState.callback before finishing. The static starters pack a share type and target flag into
 * an intent, and onCreate routes on those extras. Resource and URL images are first turned into
 * local files on an IO thread, then the result returns to the main thread. Every share ends in
 * sendQQ, sendQZone or sendQQMixed, which all hand the same listener to the Tencent SDK. The SDK's
 * result comes back through onActivityResult into that listener; early failures exit through
 * finishWithError.
 */
package cn.sylatec.library.share.api.qq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import cn.sylatec.library.share.ShareResources;
import cn.sylatec.library.share.SharePlatform;
import cn.sylatec.library.share.ShareState;
import cn.sylatec.library.share.model.ShareError;
import cn.sylatec.library.share.image.ImageLoader;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

public class DXYQQShareActivity extends Activity {

    /**
     * Packs share type 1 for onCreate. Only the QZone target can share plain text; with qzone
     * false, shareText reports an error at once.
     */
    public static void startShareText(Context context, boolean qzone, String text) {
        Intent intent = new Intent(context, DXYQQShareActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("isQZone", qzone);
        intent.putExtra("text", text);
        context.startActivity(intent);
    }

    /**
     * Packs share type 3, so onCreate passes the path straight to shareImage with no loading step.
     */
    public static void startShareImage(Context context, boolean qzone, String path) {
        Intent intent = new Intent(context, DXYQQShareActivity.class);
        intent.putExtra("type", 3);
        intent.putExtra("isQZone", qzone);
        intent.putExtra("imagePath", path);
        context.startActivity(intent);
    }

    /**
     * Packs share type 5 with thumb_type 2, so onCreate calls shareWebPage and iconUrl is used
     * unchanged as the image URL.
     */
    public static void startShareWebpage(Context context, boolean qzone, String title, String description, String url, String iconUrl) {
        Intent intent = new Intent(context, DXYQQShareActivity.class);
        intent.putExtra("type", 5);
        intent.putExtra("isQZone", qzone);
        intent.putExtra("title", title);
        intent.putExtra("desc", description);
        intent.putExtra("url", url);
        intent.putExtra("thumb_type", 2);
        intent.putExtra("thumb_url", iconUrl);
        context.startActivity(intent);
    }

    /**
     * One listener is shared by all three send methods and by onActivityResult. Each outcome maps
     * to exactly one callback call followed by finish. The platform comes from the qzone field
     * because the SDK callbacks carry no target.
     */
    private IUiListener listener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            SharePlatform platform = qzone ? SharePlatform.QZONE : SharePlatform.QQ;
            if (ShareState.callback != null) {
                ShareState.callback.onSuccess(platform);
            }
            finish();
        }

        @Override
        public void onError(UiError uiError) {
            SharePlatform platform = qzone ? SharePlatform.QZONE : SharePlatform.QQ;
            if (ShareState.callback != null) {
                ShareState.callback.onError(platform, new ShareError(uiError.errorMessage));
            }
            finish();
        }

        @Override
        public void onCancel() {
            SharePlatform platform = qzone ? SharePlatform.QZONE : SharePlatform.QQ;
            if (ShareState.callback != null) {
                ShareState.callback.onCancel(platform);
            }
            finish();
        }
    };

    /**
     * Set in onCreate before any share starts. The listener reads it later; the share methods use
     * their own qzone parameter instead.
     */
    private boolean qzone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no type extra the default is 1, so a bare intent is treated as a text share.
        int type = getIntent().getIntExtra("type", 1);
        qzone = getIntent().getBooleanExtra("isQZone", false);
        // type: 1 text, 2 image resource, 3 image path, 4 image url, 5 web page
        switch (type) {
            case 1: {
                String text = getIntent().getStringExtra("text");
                shareText(qzone, text);
                break;
            }
            case 2: {
                int resId = getIntent().getIntExtra("imageRes", 0);
                shareImageRes(qzone, resId);
                break;
            }
            case 3: {
                String path = getIntent().getStringExtra("imagePath");
                shareImage(qzone, path);
                break;
            }
            case 4: {
                String url = getIntent().getStringExtra("imageUrl");
                shareImageUrl(qzone, url);
                break;
            }
            case 5: {
                String title = getIntent().getStringExtra("title");
                String desc = getIntent().getStringExtra("desc");
                String url = getIntent().getStringExtra("url");
                int thumbType = getIntent().getIntExtra("thumb_type", 0);
                // thumb_type picks the thumbnail source: 0 uses the app icon, 1 a resource id, 2 a
                // URL string and 3 a file path.
                switch (thumbType) {
                    case 0:
                        shareWebDefaultThumb(qzone, title, desc, url);
                        break;
                    case 1:
                        int resId = getIntent().getIntExtra("thumb_resId", 0);
                        shareWebResThumb(qzone, title, desc, url, resId);
                        break;
                    case 2:
                        String iconUrl = getIntent().getStringExtra("thumb_url");
                        shareWebPage(qzone, title, desc, url, iconUrl);
                        break;
                    case 3:
                        String file = getIntent().getStringExtra("thumb_file");
                        shareWebFileThumb(qzone, title, desc, url, new File(file));
                        break;
                }
                break;
            }
        }
    }

    /**
     * The Tencent SDK returns its result here. Forwarding it with the listener is what fires
     * onComplete, onError or onCancel; without it no callback would fire and the activity would
     * not finish itself.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hand the QQ result over to the share listener
        Tencent.onActivityResultData(requestCode, resultCode, data, listener);
    }

    /**
     * The text goes in as summary through publishToQzone with req_type 3. The QQ branch reports an
     * error and finishes without calling the SDK.
     */
    private void shareText(boolean qzone, String text) {
        if (qzone) {
            Bundle params = new Bundle();
            params.putInt("req_type", 3);
            params.putString("summary", text);
            sendQQMixed(params);
        } else {
            finishWithError(qzone, "不支持分享到QQ");
        }
    }

    /**
     * QZone gets the path under imageUrl through publishToQzone. QQ gets it as imageLocalUrl
     * together with the app name through shareToQQ.
     */
    private void shareImage(boolean qzone, String path) {
        if (qzone) {
            Bundle params = new Bundle();
            params.putInt("req_type", 3);
            params.putString("imageUrl", path);
            sendQQMixed(params);
        } else {
            Bundle params = new Bundle();
            params.putString("imageLocalUrl", path);
            params.putString("appName", getString(ShareResources.StringResources.app_name));
            params.putInt("req_type", 5);
            sendQQ(params);
        }
    }

    /**
     * ImageLoader.toFile runs on the IO scheduler because writing the resource to a file may
     * block. The result is observed on the main thread before shareImage or finish touch the
     * activity. A null or missing file and any thrown error all end in the same failure report.
     */
    private void shareImageRes(final boolean qzone, int res) {
        Observable.just(res)
                .subscribeOn(Schedulers.io())
                .map(new Function<Integer, File>() {
                    @Override
                    public File apply(Integer integer) throws Exception {
                        return ImageLoader.toFile(DXYQQShareActivity.this, integer);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<File>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(File file) {
                        if (file == null || !file.exists()) {
                            finishWithError(qzone, "分享失败");
                        } else {
                            shareImage(qzone, file.getPath());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        finishWithError(qzone, "分享失败");
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Works like shareImageRes, except the IO step produces the file from a URL. Shares that
     * succeed still reach the SDK with a local path, never the remote URL.
     */
    private void shareImageUrl(final boolean qzone, String url) {
        Observable.just(url)
                .subscribeOn(Schedulers.io())
                .map(new Function<String, File>() {
                    @Override
                    public File apply(String url) throws Exception {
                        return ImageLoader.toFile(DXYQQShareActivity.this, url);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<File>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(File file) {
                        if (file == null || !file.exists()) {
                            finishWithError(qzone, "分享失败");
                        } else {
                            shareImage(qzone, file.getPath());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        finishWithError(qzone, "分享失败");
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * With no thumbnail given, the app's launcher icon resource id from ApplicationInfo is used,
     * then handled exactly like a caller-supplied resource.
     */
    private void shareWebDefaultThumb(boolean qzone, String title, String desc, String url) {
        ApplicationInfo applicationInfo = getApplicationInfo();
        int res = applicationInfo.icon;
        shareWebResThumb(qzone, title, desc, url, res);
    }

    /**
     * Turns the resource into a local file on the IO thread. The file's path is then passed to
     * shareWebPage as the icon, so both targets receive a path rather than a resource id.
     */
    private void shareWebResThumb(final boolean qzone, final String title, final String desc, final String url, int res) {
        Observable.just(res)
                .subscribeOn(Schedulers.io())
                .map(new Function<Integer, File>() {
                    @Override
                    public File apply(Integer integer) throws Exception {
                        return ImageLoader.toFile(DXYQQShareActivity.this, integer);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<File>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(File file) {
                        if (file == null || !file.exists()) {
                            finishWithError(qzone, "分享失败");
                        } else {
                            shareWebPage(qzone, title, desc, url, file.getPath());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        finishWithError(qzone, "分享失败");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Both targets use req_type 1 with title, summary and targetUrl. QZone takes the icon wrapped
     * in a one-element list under imageUrl. QQ takes it as a single string and also needs appName.
     */
    private void shareWebPage(boolean qzone, String title, String desc, String url, String iconUrl) {
        Bundle params = new Bundle();
        if (qzone) {
            params.putInt("req_type", 1);
            params.putString("title", title);
            params.putString("summary", desc);
            params.putString("targetUrl", url);
            ArrayList<String> images = new ArrayList<>();
            images.add(iconUrl);
            params.putStringArrayList("imageUrl", images);
            sendQZone(params);
        } else {
            params.putInt("req_type", 1);
            params.putString("title", title);
            params.putString("summary", desc);
            params.putString("targetUrl", url);
            params.putString("appName", getString(ShareResources.StringResources.app_name));
            params.putString("imageUrl", iconUrl);
            sendQQ(params);
        }
    }

    /**
     * The file's path is passed as the icon exactly as given, with no copy or loading.
     */
    private void shareWebFileThumb(boolean qzone, String title, String desc, String url, File file) {
        shareWebPage(qzone, title, desc, url, file.getPath());
    }

    /**
     * A Tencent instance is created for each send from ShareState.credentials.appId(), so
     * credentials must be set before any share reaches this point.
     */
    private void sendQQ(Bundle params) {
        Tencent tencent = Tencent.createInstance(ShareState.credentials.appId(), this);
        tencent.shareToQQ(this, params, listener);
    }

    private void sendQZone(Bundle params) {
        Tencent tencent = Tencent.createInstance(ShareState.credentials.appId(), this);
        tencent.shareToQzone(this, params, listener);
    }

    /**
     * Used for text shares and QZone image shares; both go through publishToQzone rather than
     * shareToQzone.
     */
    private void sendQQMixed(Bundle params) {
        Tencent tencent = Tencent.createInstance(ShareState.credentials.appId(), this);
        tencent.publishToQzone(this, params, listener);
    }

    /**
     * This is the exit for failures found before or instead of an SDK call. It reports through the
     * registered callback, if any, then closes the activity just as the listener does.
     */
    private void finishWithError(boolean qzone, String message) {
        if (ShareState.callback != null) {
            ShareState.callback.onError(qzone ? SharePlatform.QZONE : SharePlatform.QQ, new ShareError(message));
        }
        finish();
    }

}
