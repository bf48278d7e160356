/*
 * Stacks two bitmaps top to bottom in a new ARGB_8888 bitmap. If biggest is true, the output width
 * is the larger of the two widths; otherwise it is the smaller. The bitmap whose width differs is
 * first scaled to that width, keeping its aspect ratio. If either input is null or recycled, the
 * method returns null.
 */
package cn.sylatec.medicinehelper.common.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class BitmapMerger {

    public static Bitmap combineVertical(Bitmap bitmap1, Bitmap bitmap2, boolean biggest) {
        if(bitmap1 == null || bitmap1.isRecycled() || bitmap2 == null || bitmap2.isRecycled()){
            return null;
        }
        // mWidth always equals one of the two input widths, so at most one bitmap needs scaling,
        // and an if/else-if is enough.
        int mWidth;
        if (biggest) {
            mWidth = bitmap1.getWidth() > bitmap2.getWidth() ? bitmap1.getWidth() : bitmap2
                    .getWidth();
        } else {
            mWidth = bitmap1.getWidth() < bitmap2.getWidth() ? bitmap1.getWidth() : bitmap2
                    .getWidth();
        }
        if(bitmap1.getWidth() != mWidth) {
            // 宽度不一致时按比例缩放
            int mHeight = (int) (bitmap1.getHeight() * 1.0F / bitmap1.getWidth() * mWidth);
            // The aspect ratio is kept and the height is truncated: a 400x300 bitmap scaled to
            // width 200 gets height 300 / 400 * 200 = 150.
            bitmap1 = Bitmap.createScaledBitmap(bitmap1, mWidth, mHeight, false);
        } else if(bitmap2.getWidth() != mWidth) {
            int mHeight = (int) (bitmap2.getHeight() * 1.0F / bitmap2.getWidth() * mWidth);
            bitmap2 = Bitmap.createScaledBitmap(bitmap2, mWidth, mHeight, false);
        }
        // The canvas is as tall as both images together, and bitmap2 starts at y equal to
        // bitmap1's height.
        int height = bitmap1.getHeight() + bitmap2.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(mWidth, height, Bitmap.Config.ARGB_8888);
        Canvas canvasTemp = new Canvas(bitmap);
        // rec is both source and destination, so bitmap1 is copied unscaled at the origin; top
        // keeps its default of 0.
        Rect rec = new Rect();
        rec.left = 0;
        rec.right = bitmap1.getWidth();
        rec.bottom = bitmap1.getHeight();
        Rect srcRect = new Rect(0, 0, bitmap2.getWidth(), bitmap2.getHeight());
        Rect dstRect = new Rect(0, bitmap1.getHeight(), mWidth, height);
        canvasTemp.drawBitmap(bitmap1, rec, rec, null);
        canvasTemp.drawBitmap(bitmap2, srcRect, dstRect, null);
        return bitmap;
    }
}
