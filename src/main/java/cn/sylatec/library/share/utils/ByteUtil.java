package cn.sylatec.library.share.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import cn.sylatec.library.share.image.ImageCompressor;

/**
 * Bitmaps as the bytes the WeChat and Weibo SDKs take.
 */
public class ByteUtil {

    /** JPEG bytes of the bitmap, null for no bitmap; needRecycle recycles it afterwards. */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        if (bmp == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        if (needRecycle) {
            bmp.recycle();
        }
        return out.toByteArray();
    }

    /** JPEG bytes of at most maxKb kilobytes (a thumbnail), scaled down as needed. */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle, int maxKb) {
        if (bmp == null) {
            return null;
        }
        return ImageCompressor.compress(bmp, needRecycle, maxKb);
    }
}
