/*
 * Image view that shows a bitmap from an ImageSource, with optional rounded corners. For a URL
 * source it first asks the source for a bitmap directly, and if one comes back it is shown at
 * once. Otherwise a placeholder is shown and an ImageLoadTask runs on a pool shared by all
 * instances, with a callback that holds the success image id. Each new background load first
 * cancels the view's previous loader, so at most one is tracked per view.
 */
package cn.sylatec.common.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartImageView extends ImageView {
    /**
     * All instances share these four threads, so further loads wait in the queue until a thread is
     * free.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(4);
    private ImageLoadTask currentLoader;
    Bitmap currentBitmap;
    /**
     * Corner radius in pixels; zero or less means no rounding. The value stays on the view and
     * applies to later loads too.
     */
    float roundRadius;

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 生成带圆角的bitmap
     */
    Bitmap toRoundBitmap(Bitmap bitmap, float roundSize) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = roundSize;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // With SRC_IN the bitmap is kept only where the rounded rectangle was painted and takes
        // that mask's alpha. The corners therefore stay transparent, and the mask colour itself
        // never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    public void loadImage(ImageSource source, Integer successImageId) {
        // The same id serves as both the success image and the failure image.
        loadImage(source, successImageId, successImageId);
    }

    public void loadImage(ImageSource source, Integer successImageId, Integer failureImageId) {
        Bitmap round = null;
        // Only URL sources are tried synchronously; any other source always goes through the
        // background task.
        if (source instanceof UrlImageSource) {
            round = ((UrlImageSource) source).loadBitmap(getContext());
        }

        if (round != null) {
            // 判定初始化圆角弧度
            if (roundRadius > 0) round = toRoundBitmap(round, roundRadius);

            if (currentLoader != null) {
                currentLoader.cancel();
                currentLoader = null;
            }
            setImageBitmap(round);
            currentBitmap = round;
        } else {
            // With a null failure id, as passed by setImage, the view keeps showing its current
            // content until the task's callback runs.
            if (failureImageId != null) {
                setImageResource(failureImageId);
            }
            if (currentLoader != null) {
                currentLoader.cancel();
                currentLoader = null;
            }

            currentLoader = new ImageLoadTask(getContext(), source);

            ImageLoadCallback callback = new ImageLoadCallback(this, successImageId);

            currentLoader.setCallback(callback);

            executor.execute(currentLoader);
        }
    }

    public void setImageUrlWithRadius(String url, float radius) {
        this.roundRadius = radius;
        setImageUrl(url);
    }

    public void loadImageUrl(String url, Integer successImageId) {
        UrlImageSource source = new UrlImageSource(url);
        loadImage(source, successImageId);
    }

    public void setImage(ImageSource source) {
        loadImage(source, null, null);
    }

    public void setImageUrl(String url) {
        setImage(new UrlImageSource(url));
    }

    public void setRoundImageUrl(String url) {
        // A radius of 90 pixels; because it stays on the view, later setImageUrl calls are rounded
        // as well.
        roundRadius = 90;
        setImageUrl(url);
    }
}
