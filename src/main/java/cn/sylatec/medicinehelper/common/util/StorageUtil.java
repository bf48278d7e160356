package cn.sylatec.medicinehelper.common.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtil {

    private StorageUtil() {
    }

    /**
     * Free space, in MB, of the storage the app's data files go to: external storage when it is
     * mounted, else the data partition.
     */
    public static long getAvailableSizeMb() {
        File root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
        StatFs stat = new StatFs(root.getPath());
        return stat.getAvailableBytes() / (1024L * 1024L);
    }
}
