/*
 * Launches the system package installer for a downloaded APK. install first saves the running
 * version name through VersionStore, so a later update check can send it as prev_version.
 * createInstallIntent shares the file through a FileProvider on Android N and later, and as a file
 * Uri on earlier versions.
 */
package cn.sylatec.library.update.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * Apk 安装工具类
 */
public class FileInstaller {

    public static void install(Context context, File file) {
        VersionStore.saveOldVersion(context);
        context.startActivity(createInstallIntent(context, file));
    }

    /**
     * 创建apk安装的intent
     */
    public static Intent createInstallIntent(Context context, File file) {
        final Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // This flag is needed because install may be called from a Service, which has no task of
        // its own.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Android N 以上的文件共享支持
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // The authority must match a FileProvider declared in the manifest, otherwise
            // getUriForFile throws.
            final Uri uri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".update.provider", file);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        // Android N 以下
        else {
            installIntent.setDataAndType(
                    toReadableUri(file),
                    "application/vnd.android.package-archive"
            );
        }

        return installIntent;
    }

    /**
     * file 转 uri
     */
    private static Uri toReadableUri(File file) {
        Logger.logDebug(file.toString());
        String[] command = {"chmod", "777", file.toString()};
        ProcessBuilder builder = new ProcessBuilder(command);
        try {
            builder.start();
        } catch (IOException ignored) {
        }
        // Before Android N, the installer reads the file through its path.
        Uri uri = Uri.fromFile(file);
        Logger.logDebug(uri.toString());
        return uri;
    }


}
