/*
 * Encodes a Bitmap as JPEG bytes that stay close to a size limit given in kilobytes. It first
 * encodes at quality 85. If that is over the limit, it scales the image down once in proportion to
 * the overshoot and re-encodes at quality 100. It then keeps shrinking each side by a further 10
 * percent until the bytes fit.
 */
package cn.sylatec.library.share.image;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

public class ImageCompressor {

    /**
     * 按照字节大小进压缩
     * 
     * @param bitmap 需要进行压缩的Bitmap
     * @param originBitmapCanBeRecycled 原始Bitmap是否可以被回收 ，true - 如果已经生成了新的Bitmap，立即将原始Bitmap回收
     * @param maxLength 最大字节长度，单位KB
     */
    public static byte[] compress(Bitmap bitmap, boolean originBitmapCanBeRecycled, int maxLength) {
        // If the bitmap is null, all the work is skipped and an empty array is returned.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
            int bitmapByteCount = baos.toByteArray().length;
            // 如果长度大于指定长度则进行进一步的缩放
            if (maxLength * 1024 < bitmapByteCount) {
                // 计算初次压缩的缩放级别
                float scale = 1.0f * maxLength * 1024 / bitmapByteCount;
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                Bitmap finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(),
                        matrix, true);
                baos.reset(); // 重置baos即清空baos
                // 判断是否需要回收
                if (originBitmapCanBeRecycled) {
                    // The source can be recycled here because only finalBitmap is read from this
                    // point on.
                    bitmap.recycle();
                }
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                while (true) {
                    // The loop stops once the output is at most maxLength * 1023 bytes, for
                    // example 102,300 bytes for a limit of 100.
                    if (baos.toByteArray().length > maxLength * 1023) {
                        matrix = new Matrix();
                        matrix.setScale(0.9f, 0.9f);
                        finalBitmap = Bitmap.createBitmap(finalBitmap, 0, 0, finalBitmap.getWidth(),
                                finalBitmap
                                        .getHeight(), matrix, true);
                        baos.reset();
                        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    } else {
                        break;
                    }
                }
                finalBitmap.recycle();
            }
        }
        byte[] bytes = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

}
