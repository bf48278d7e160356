/*
 * Maps the ID save and load calls onto the file store. Internal access goes straight through.
 * External access is gated on the write-storage permission, and a mode number chooses the folder.
 */
package cn.sylatec.library.deviceid;

import android.Manifest;
import android.content.Context;
import android.os.Environment;

/**
 * @Description:设备id存储 内外存储操作
 */

public class DeviceIdStorage {

    protected static void saveIdInternal(Context context, String content) {
        FileIdStore.writeInternalFile(context, content);
    }

    protected static String loadIdInternal(Context context) {
        return FileIdStore.readInternalFile(context);
    }

    /**
     * Mode 0 targets the external root plus "/dxy/" plus the package name, and mode 1 targets the
     * external root itself. Any other mode, or a missing permission, writes nothing.
     */
    protected static void saveIdExternal(Context context, String content , int mode) {
        if (PermissionChecker.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (mode == 0){
                FileIdStore.writeExternalFile(content, Environment.getExternalStorageDirectory().getPath() + "/dxy/" + context.getPackageName());
            }else if (mode==1){
                FileIdStore.writeExternalFile(content, Environment.getExternalStorageDirectory().getPath());
            }
        }
    }

    /**
     * Loading also requires WRITE_EXTERNAL_STORAGE. Without it, or with an unknown mode, the
     * result is null.
     */
    protected static String loadIdExternal(Context context ,int mode) {
        String content = null;
        if (PermissionChecker.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (mode==0){
                content = FileIdStore.readExternalFile(context, Environment.getExternalStorageDirectory().getPath() + "/dxy/" + context.getPackageName());
            }else if (mode == 1){
                content = FileIdStore.readExternalFile(context, Environment.getExternalStorageDirectory().getPath());
            }
        }
        return content;
    }
}
