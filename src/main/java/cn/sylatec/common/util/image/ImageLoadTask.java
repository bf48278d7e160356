package cn.sylatec.common.util.image;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Loads one ImageSource off the main thread and hands the bitmap to its callback, unless cancelled.
 */
public class ImageLoadTask implements Runnable {
    private final Context context;
    private final ImageSource source;
    private ImageLoadCallback callback;
    private volatile boolean cancelled;

    public ImageLoadTask(Context context, ImageSource source) {
        this.context = context;
        this.source = source;
    }

    public void setCallback(ImageLoadCallback callback) {
        this.callback = callback;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        Bitmap bitmap = source == null ? null : source.loadBitmap(context);
        if (!cancelled && callback != null) {
            callback.deliver(bitmap);
        }
    }
}
