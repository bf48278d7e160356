/*
 * Shrinks image files. Each source is read fully into memory, decoded with a power-of-two sample
 * size derived from maxWidth, re-encoded into a cache directory, and then the bitmap is recycled.
 * Separate helpers delete the first file reached by descending through first entries, delete a
 * zero-length file, and copy one file to another. compressImages drives the decode and save steps;
 * the other helpers stand alone.
 */
package cn.sylatec.medicinehelper.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.sylatec.library.gpush.log.GPushLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 处理压缩图片
 */
public class ImageUtils {

    /**
     * Downsamples each image and re-encodes it into cachePath under the same file name. The result
     * array is parallel to paths, and entries stay null for inputs that throw or cannot be decoded. Files with a png
     * extension are written as PNG, ignoring quality. All others are written as JPEG.
     */
    public static String[] compressImages(String[] paths, String cachePath,
                                          int maxWidth, int maxHeight, int quality) {
        // Every slot starts as null and gets a path only when decoding produced a bitmap and
        // nothing threw.
        String[] resultPaths = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
            InputStream is = null;
            // Any exception, including a missing source file, leaves this slot null and moves on
            // to the next path.
            try {
                is = new FileInputStream(new File(path));
                // decodeSampledBitmap also closes this stream itself, before the finally block
                // below closes it again.
                Bitmap bitmap = decodeSampledBitmap(is, maxWidth, maxHeight);
                // The name is everything after the last '/'; a path without '/' is used whole.
                String fileName = path.substring(path.lastIndexOf('/') + 1);
                // The extension is taken after the last dot, so "a.b.png" gives "png" and is
                // written as PNG.
                String fileType = fileName.substring(fileName.lastIndexOf('.') + 1);
                // A name without a dot yields the whole name as its type and is written as JPEG.
                String type = fileType.toLowerCase().trim();
                if (type.equals("png")) {
                    saveBitmap(bitmap, cachePath + "/" + fileName, quality, Bitmap.CompressFormat.PNG);
                } else {
                    saveBitmap(bitmap, cachePath + "/" + fileName, quality, Bitmap.CompressFormat.JPEG);
                }
                String pathZipped = cachePath + "/" + fileName;
                // saveBitmap writes nothing for a null bitmap, so the output path is recorded only
                // when decoding produced a bitmap.
                if (bitmap != null) {
                    resultPaths[i] = pathZipped;
                }
            } catch (Exception e) {
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }

        }

        return resultPaths;
    }


    public static Bitmap decodeSampledBitmap(InputStream is, int maxWidth, int maxHeight) {
        if (is == null) {
            return null;
        }
        try {
            // The whole stream is buffered because the same bytes are decoded twice: once for the
            // bounds and once for the pixels.
            byte[] buf = new byte[1024];
            int ch;
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            while ((ch = is.read(buf)) != -1) {
                outStream.write(buf, 0, ch);
            }
            byte[] data = outStream.toByteArray();
            outStream.close();
            // This closes the caller's stream, which must not be used afterwards.
            is.close();
            if (data != null) {
                BitmapFactory.Options options = calculateOptions(data, maxWidth, maxHeight);
                return BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static BitmapFactory.Options calculateOptions(byte[] data, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sampleSize = 1;
        // inJustDecodeBounds makes this first decode fill in outWidth and outHeight without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Sampling applies only when the width exceeds maxWidth; maxHeight is not read. The
        // exponent is the log base 1/2 of maxWidth over the larger side, rounded. For a 4000x3000
        // image, maxWidth 1000 gives exponent 2, sample size 4 and about 1000x750 pixels. maxWidth
        // 1500 gives 1.415, rounded to 1, so sample size 2 and 2000x1500 pixels.
        if (options.outWidth > maxWidth) {
            sampleSize = (int) Math.pow(2, (int) Math.round(Math.log(maxWidth
                    / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
        }
        // The flag is reset so the second decode produces real pixels at the chosen sample size.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return options;
    }

    /**
     * Returns the written file's length when compress succeeds, and 0 otherwise. A null bitmap or
     * an empty path writes nothing.
     */
    private static Long saveBitmap(final Bitmap bmp, String path, final int quality, Bitmap.CompressFormat format) {
        FileOutputStream fos;
        try {
            if (bmp != null && !TextUtils.isEmpty(path)) {
                File file = new File(path);
                fos = new FileOutputStream(file);
                boolean saved = bmp.compress(format, quality, fos);
                if (saved) {
                    fos.flush();
                }
                fos.close();
                // The bitmap is recycled after writing, so it must not be drawn again;
                // compressImages afterwards only checks it for null.
                if (!bmp.isRecycled()) {
                    bmp.recycle();
                }
                return saved ? file.length() : 0L;
            }
        } catch (IOException ex) {
            // An IOException while writing also gives 0.
            return 0L;
        }
        return 0L;
    }

    /**
     * 删除目录下的第一个文件；第一项是目录时递归进入该目录
     *
     * @param path 指定的目录
     */
    public static boolean deleteFirstEntry(String path) {
        // listFiles has no defined order, so "first" means whichever entry the file system lists
        // first. A missing path, a plain file or an empty directory returns false.
        File file = new File(path);
        File[] files = file.listFiles();
        if (files != null && files.length != 0) {
            File firstEntry = files[0];
            if (firstEntry.isDirectory()) {
                // Descends through first entries until it reaches a plain file. An empty directory
                // met on the way returns false with nothing deleted, and directories themselves
                // are never deleted.
                return deleteFirstEntryOf(firstEntry);
            } else {
                return firstEntry.delete();
            }
        }
        return false;
    }

    private static boolean deleteFirstEntryOf(File file) {
        File[] files = file.listFiles();
        if (files != null && files.length != 0) {
            File firstEntry = files[0];
            if (firstEntry.isDirectory()) {
                return deleteFirstEntryOf(firstEntry);
            } else {
                return firstEntry.delete();
            }
        }
        return false;
    }

    /**
     * 文件为空时删除并返回 false，存在且非空时返回 true。
     */
    public static boolean deleteIfEmpty(String path) {
        File file = new File(path);
        // A missing file also returns false, so false means the file is absent, or it was empty
        // and deleted; a failed delete is only logged.
        if (file.exists()) {
            if (file.length() == 0) {
                if (!file.delete()) {
                    GPushLogger.log("文件删除失败");
                }
                return false;
            }
            return true;
        }
        return false;
    }

    public static void copyFileContent(File input, File output) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            // Exceptions are printed rather than thrown. Opening the output truncates an existing
            // file.
            fis = new FileInputStream(input);
            fos = new FileOutputStream(output);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the stream, so the > 0 test ends the loop there.
            while ((length = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
