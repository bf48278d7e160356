/*
 * Returns the folder for downloaded installer files, creating it if missing. It prefers the
 * app-specific external Downloads folder and falls back to a "download" subfolder of the internal
 * cache when the external call gives null.
 */
package cn.sylatec.library.update.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 安装包下载目录
 */
public class StorageUtils {

    /**
     * 应用外部存储的 Download 目录，外部存储不可用时为缓存目录下的 download
     */
    public static File getDownloadDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getCacheDir(), "download");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
