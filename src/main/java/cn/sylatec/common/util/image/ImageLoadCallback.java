package cn.sylatec.common.util.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

/**
 * Puts a loaded bitmap on its SmartImageView on the main thread (rounded when the view asks for it);
 * when nothing loaded, the view shows the given resource instead.
 */
public class ImageLoadCallback {
    private final SmartImageView view;
    private final Integer fallbackImageId;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoadCallback(SmartImageView view, Integer fallbackImageId) {
        this.view = view;
        this.fallbackImageId = fallbackImageId;
    }

    void deliver(final Bitmap bitmap) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {
                    Bitmap shown = view.roundRadius > 0 ? view.toRoundBitmap(bitmap, view.roundRadius) : bitmap;
                    view.setImageBitmap(shown);
                    view.currentBitmap = shown;
                } else if (fallbackImageId != null) {
                    view.setImageResource(fallbackImageId);
                }
            }
        });
    }
}
