/*
 * Writes a bitmap as a PNG into the app's external cache directory and returns its path, or null
 * when writing fails.
 */
package cn.sylatec.medicinehelper.common.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareImageUtils {

    /**
     * Every call uses the same file name, so each save replaces the last one; the finally block
     * closes the stream again, which also covers the early return when compress fails.
     */
    public static String saveBitmapToCache(Context context, Bitmap bitmap) {
        File dir = context.getExternalCacheDir();
        File file = new File(dir, "share_temp_3.png");
        FileOutputStream outputStream = null;
        try {
            try {
                outputStream = new FileOutputStream(file);
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 60, outputStream)) {
                    return null;
                }
                outputStream.flush();
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file.getPath();
    }

}
