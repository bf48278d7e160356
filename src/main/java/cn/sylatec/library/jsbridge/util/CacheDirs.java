package cn.sylatec.library.jsbridge.util;

import android.content.Context;

import java.io.File;

/**
 * Where images are compressed before an upload (deleted after it).
 */
public class CacheDirs {
    public static String getCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "jsbridge_upload");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
