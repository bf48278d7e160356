/*
 * Downloads an APK in a background job and hands it to the system installer. Callers enqueue an
 * Intent carrying is_aspirin, channel_url and default_url. onHandleWork picks one URL from these.
 * downloadApk streams that URL into the download directory while posting percent progress through
 * DownloadNotifier. FileInstaller.install is called only after the stream ends without an
 * exception.
 */
package cn.sylatec.library.update;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import cn.sylatec.library.util.AppInfo;
import cn.sylatec.library.update.util.DownloadNotifier;
import cn.sylatec.library.update.util.FileInstaller;
import cn.sylatec.library.update.util.Logger;
import cn.sylatec.library.update.util.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载服务
 */

public class DownloadService extends JobIntentService {


    public static void start(Context context, Intent intent) {
        // JobIntentService expects the same job id on every call for this class, so the 53457
        // constant must stay the same across calls.
        JobIntentService.enqueueWork(context, DownloadService.class, 53457, intent);
    }

    /**
     * 检查地址是否可达
     */
    @SuppressWarnings({"TryFinallyCanBeTryWithResources"})
    private static boolean isReachable(String location) {
        // Only a 200 reply to the HEAD request counts as reachable. Any exception, from a
        // malformed URL to a network error, leaves the result false.
        boolean result = false;
        try {
            // This flag is static and applies to every HttpURLConnection in the process, not only
            // to this one.
            HttpURLConnection.setFollowRedirects(true);
            HttpURLConnection con = (HttpURLConnection) new URL(location).openConnection();
            con.setRequestMethod("HEAD");
            result = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
        } catch (Exception ignored) {
        }
        return result;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        handleIntent(intent);
    }

    @SuppressWarnings("all")
    private void handleIntent(Intent intent) {
        // When is_aspirin is set, the channel URL is used as it is, with no reachability probe and
        // no fallback.
        final boolean isAspirin = intent.getBooleanExtra("is_aspirin", false);
        final String channelUrl = intent.getStringExtra("channel_url");

        // 阿司匹林更新
        if (isAspirin) {
            downloadApk(this, channelUrl);
        }
        // 普通更新，检查下载地址是否可达，可达则使用，否则使用默认地址
        else {
            // The HEAD probe costs one extra request. Any reply other than 200, such as 404 or
            // 405, switches the download to default_url.
            if (isReachable(channelUrl)) {
                downloadApk(this, channelUrl);
            } else {
                String defaultUrl = intent.getStringExtra("default_url");
                downloadApk(this, defaultUrl);
            }
        }
    }

    @SuppressWarnings("all")
    private void downloadApk(Context context, String apkUrl) {
        DownloadNotifier mDownloadNotifier = new DownloadNotifier(context);
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            final URL url = new URL(apkUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            // 不使用压缩，按原始字节下载
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.connect();

            // getContentLength returns -1 when the size is unknown, which keeps progress at 0 in
            // the loop below.
            final long length = conn.getContentLength();
            is = conn.getInputStream();
            final File file = StorageUtils.getDownloadDir(this);
            int lastLinePos = apkUrl.lastIndexOf("/");
            // Takes everything after the last slash. For ".../files/app-v2.apk" this is
            // "app-v2.apk". For ".../get?id=7" it is "get?id=7", which lacks ".apk", so it becomes
            // the app name plus ".apk", or "get?id=7.apk" if the app name is empty.
            String fileName = apkUrl.substring(lastLinePos + 1, apkUrl.length());
            if (!fileName.contains(".apk")) {
                String appName = AppInfo.getAppName(context);
                if (!TextUtils.isEmpty(appName)) {
                    fileName = appName + ".apk";
                } else {
                    fileName += ".apk";
                }
            }
            File apkFile = new File(file, fileName);
            // An existing file with the same name is overwritten.
            fos = new FileOutputStream(apkFile);

            int byteRead;
            byte[] buffer = new byte[10240];
            long total = 0;
            int progress = 0;
            while ((byteRead = is.read(buffer)) != -1) {
                total += byteRead;
                fos.write(buffer, 0, byteRead);
                // total is a long, so total * 100 does not overflow. For example, 20,000 of
                // 2,000,000 bytes gives 1. The notifier is called only when the whole percent
                // changes, so at most about once per percent.
                final int newProgress = length > 0 ? (int) (total * 100 / length) : progress;
                if (newProgress != progress) {
                    progress = newProgress;
                    mDownloadNotifier.notifyProgress(progress, apkFile);
                }
            }
            // Reached only when the read loop finishes. Any exception skips the install and is
            // logged only in debug mode.
            FileInstaller.install(context, apkFile);
        } catch (Exception e) {
            Logger.logError("download apk file error：" + e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

}
