/*
 * Writes a share image to a local cache file, either a drawable decoded and saved as PNG or a
 * URL's bytes copied as they are. Both choose the external cache when it exists and the internal
 * cache otherwise. File names come from the resource id or the URL's hash, so the same source
 * overwrites the same file.
 */
package cn.sylatec.library.share.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Images as local files for the QQ SDK, which takes paths: a drawable resource or a downloaded URL,
 * written to the cache. Called off the main thread.
 */
public class ImageLoader {

    public static File toFile(Context context, int resId) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        // Returns null, with nothing written, when the resource cannot be decoded into a bitmap.
        if (bitmap == null) {
            return null;
        }
        File file = new File(cacheDir(context), "share_temp_" + resId + ".png");
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }

    public static File toFile(Context context, String url) throws IOException {
        // Example: a URL whose hashCode is 255 becomes share_temp_ff.img, and different URLs with
        // equal hashes share one file.
        File file = new File(cacheDir(context), "share_temp_" + Integer.toHexString(url.hashCode()) + ".img");
        InputStream in = new URL(url).openStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }

    private static File cacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable.
        if (dir == null) {
            dir = context.getCacheDir();
        }
        dir.mkdirs();
        return dir;
    }
}
