package cn.sylatec.library.share.api;

import android.graphics.Bitmap;

/**
 * The result of ImageLoader.loadBitmap, on the main thread.
 */
public interface BitmapCallback {
    void onLoaded(Bitmap bitmap);

    void onFailed();
}
