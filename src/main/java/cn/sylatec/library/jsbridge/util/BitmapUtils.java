/*
 * Shrinks and re-encodes image files and deletes directory trees. compressImages opens each path
 * and passes it to decodeStream, which buffers the file and decodes it with the sample size from
 * calculateSampleOptions. saveBitmap then writes the result into the output folder under the same
 * name and recycles the bitmap. deleteDirectory empties a folder depth first before removing the
 * folder itself.
 */
package cn.sylatec.library.jsbridge.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Returns an array parallel to imagePaths; an entry stays null when its image failed to open,
     * decode or write. An existing file of the same name in outputFolder is overwritten. The
     * quality value only matters for JPEG output, since PNG compression ignores it.
     */
    public static String[] compressImages(String[] imagePaths, String outputFolder,
        int outSize,
        int sizeLimitation, int quality) {
        String[] oPaths = new String[imagePaths.length];
        for (int i = 0; i < imagePaths.length; i++) {
            String iPath = imagePaths[i];
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(new File(iPath));
                Bitmap bitmap = decodeStream(inputStream, outSize, sizeLimitation);
                String fileName = iPath.substring(iPath.lastIndexOf('/') + 1,
                    iPath.length());
                // fTag is everything after the last dot, so "a.png" and "a.b.png" are saved as
                // PNG.
                String fTag = fileName.substring(fileName.lastIndexOf('.') + 1,
                    fileName.length());
                long written;
                if (fTag.toUpperCase().trim().equals("PNG")) {
                    written = saveBitmap(bitmap, outputFolder + "/" + fileName, quality,
                        Bitmap.CompressFormat.PNG);
                } else {
                    written = saveBitmap(bitmap, outputFolder + "/" + fileName, quality,
                        Bitmap.CompressFormat.JPEG);
                }

                // Zero means there was no bitmap to save or the write failed, so the slot stays
                // null.
                if (written > 0) {
                    oPaths[i] = outputFolder + "/" + fileName;
                }
            } catch (Exception e) {
                // an image that cannot be processed leaves its output path null
            } finally {
                // decodeStream closes the stream only after a full read; this close covers a read
                // that failed partway.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {

                }
            }
        }
        return oPaths;
    }

    /**
     * Buffers the whole stream in memory, closes it, and decodes the bytes with sampling options.
     * Returns null for a null stream, undecodable data or a read error. The stream is consumed
     * either way, so callers cannot reuse it.
     */
    public static Bitmap decodeStream(InputStream stream, int outSize, int sizeLimit) {
        Bitmap bitmap = null;
        if (stream == null) {
            return bitmap;
        }
        try {
            byte[] bts = new byte[1024];
            int len = 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((len = stream.read(bts)) != -1) {
                baos.write(bts, 0, len);
            }
            byte[] tmp = baos.toByteArray();
            baos.close();
            stream.close();
            if (null != tmp) {
                bitmap = BitmapFactory.decodeByteArray(tmp, 0, tmp.length,
                    calculateSampleOptions(tmp, outSize, sizeLimit));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Decodes only the bounds first, then sets inSampleSize to the power of two nearest the long
     * side divided by outSize. Example: outSize 500 on a 4000x3000 image gives 500/4000 = 0.125,
     * which is 0.5 to the power 3, so inSampleSize is 8 and the result is about 500x375.
     */
    public static BitmapFactory.Options calculateSampleOptions(byte[] bmData, int outSize, int sizeLimit) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bmData, 0, bmData.length, options);
        options.inJustDecodeBounds = false;
        int sampleSizeOption = 1;
        // Only a width larger than outSize triggers sampling; otherwise the full image is decoded.
        if (outSize < options.outWidth) {
            double sampleSize = (double) outSize
                / (double) Math.max(options.outHeight, options.outWidth);
            sampleSizeOption = (int) Math.pow(
                2d, (int) Math.round(Math.log(sampleSize) / Math.log(0.5d)));
        }
        options.inSampleSize = sampleSizeOption;
        return options;
    }

    /**
     * Returns the written file's length in bytes, or 0 for a null bitmap, an empty path or an I/O
     * error. The bitmap is recycled after a successful write, so callers must not draw it
     * afterwards.
     */
    public static Long saveBitmap(Bitmap bitmap, String path, int quality, Bitmap.CompressFormat format) {
        try {
            if (bitmap == null || TextUtils.isEmpty(path)) {
                return 0L;
            }
            File outputFile = new File(path);
            FileOutputStream out = new FileOutputStream(outputFile);
            try {
                if (bitmap.compress(format, quality, out)) {

                    out.flush();

                }
            } finally {
                out.close();
            }
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return outputFile.length();
        } catch (FileNotFoundException e) {
            DebugLogger.debug("Sorry, the file can not be created. " + e.getMessage());
        } catch (IOException e) {
            DebugLogger.debug("IOException occurred when save upload file. " + e.getMessage());
        }
        return 0L;
    }

    /**
     * True only when the directory had entries and all of them, plus the directory itself, were
     * deleted; an empty or missing directory returns false and is left as it is.
     */
    public static boolean deleteDirectory(String dirPath) {
        boolean isSuccess = false;
        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        if (null != files && files.length > 0 && files.length > 0) {
            isSuccess = deleteDirectory(dir);
        }
        return isSuccess;
    }

    private static boolean deleteDirectory(File dir) {
        File[] files = dir.listFiles();
        boolean isSuccess = true;
        for (File file : files) {
            if (file.isDirectory()) {
                isSuccess &= deleteDirectory(file);
            } else {
                isSuccess &= file.delete();
            }
        }
        // dir.delete() is evaluated first, so removing the directory is attempted even when a
        // child failed.
        isSuccess = dir.delete() && isSuccess;
        return isSuccess;
    }
}
