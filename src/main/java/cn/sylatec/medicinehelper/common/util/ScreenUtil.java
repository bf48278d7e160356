/*
 * Reads screen size from display metrics and renders views into ARGB_8888 bitmaps, which can also
 * be written out as PNG files. captureScreen and captureViewToPath both go through captureView.
 * captureView draws the view onto a Canvas backed by a bitmap of the view's current size, so the
 * view must already be laid out. captureViewToPath writes to the external cache directory, or to
 * the internal one when that is unavailable, and recycles the bitmap afterwards.
 */
package cn.sylatec.medicinehelper.common.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screen size and screenshots.
 */
public class ScreenUtil {

    private ScreenUtil() {
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * Delegates to StatusBarUtil, which returns 0 when the platform dimen cannot be found.
     */
    public static int getStatusBarHeight(Context context) {
        return StatusBarUtil.getStatusBarHeight(context);
    }

    /**
     * The activity's window content as a bitmap, or null when it has no size yet.
     */
    public static Bitmap captureScreen(Activity activity) {
        return captureView(activity.getWindow().getDecorView());
    }

    private static Bitmap captureView(View view) {
        // Before layout the width and height are 0, and createBitmap rejects such sizes, so null
        // is returned instead.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        // Four bytes per pixel: a 1080x1920 view takes 8,294,400 bytes, about 8.3 MB.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Draws the view into a PNG in the app's cache and returns its path, or null on failure.
     */
    public static String captureViewToPath(Context context, View view) {
        Bitmap bitmap = captureView(view);
        if (bitmap == null) {
            return null;
        }
        // The millisecond timestamp keeps file names apart between captures; nothing here deletes
        // old files.
        File file = new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir()
                : context.getCacheDir(), "screenshot_" + System.currentTimeMillis() + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        } finally {
            // Runs after the return value is computed as well, so the bitmap is recycled on every
            // path and must not be used once this method returns.
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static String saveScreenshot(Context context, View view) {
        return captureViewToPath(context, view);
    }
}
