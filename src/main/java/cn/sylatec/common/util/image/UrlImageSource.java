package cn.sylatec.common.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An image at a URL, cached in memory and in the app's cache folder. On the main thread only the
 * caches answer (SmartImageView asks there first); elsewhere a miss downloads the image.
 */
public class UrlImageSource implements ImageSource {
    private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private final String url;

    public UrlImageSource(String url) {
        this.url = url;
    }

    @Override
    public Bitmap loadBitmap(Context context) {
        if (url == null) {
            return null;
        }
        Bitmap bitmap = MEMORY.get(url);
        if (bitmap != null) {
            return bitmap;
        }
        File file = new File(new File(context.getCacheDir(), "smart_images"), Integer.toHexString(url.hashCode()));
        if (file.exists()) {
            bitmap = BitmapFactory.decodeFile(file.getPath());
        } else if (Looper.myLooper() != Looper.getMainLooper()) {
            bitmap = download(file);
        }
        if (bitmap != null) {
            MEMORY.put(url, bitmap);
        }
        return bitmap;
    }

    private Bitmap download(File file) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            file.getParentFile().mkdirs();
            InputStream in = conn.getInputStream();
            OutputStream out;
            try {
                out = new FileOutputStream(file);
            } catch (IOException e) {
                in.close();
                conn.disconnect();
                throw e;
            }
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap == null) {
                file.delete();
            }
            return bitmap;
        } catch (Exception e) {
            file.delete();
            return null;
        }
    }
}
