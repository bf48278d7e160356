/*
 * Downloads one URL on a new background thread using an OkHttp client built on each start call. It
 * reports the outcome to a Handler as an empty message whose what is 1 for success or -1 for
 * failure. The whole body is read into memory, then handleResponse chooses a write strategy by
 * mode. On success it marks the guide cacheId as downloaded in DataRepository before posting 1.
 * Every failure path deletes the file at path, and cancel aborts the in-flight call.
 */
package cn.sylatec.medicinehelper.common.network.download;

import android.content.Context;
import android.os.Handler;

import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.network.ApiUrls;
import cn.sylatec.medicinehelper.common.network.client.HttpClientFactory;

import okio.BufferedSink;
import okio.Okio;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileDownloader {

    private final Context context;

    private Request request;
    /**
     * Volatile because the worker thread assigns it while cancel reads it from the caller's
     * thread.
     */
    private volatile Call call;
    private OkHttpClient client;
    private String path;
    private Handler handler;
    private int mode;
    private long cacheId;

    public FileDownloader(Context context) {
        this.context = context;
    }

    /**
     * Mode 1001 copies the body through a fixed buffer and 1002 writes it through a sink. Any
     * other mode writes nothing but still reports success and marks the guide downloaded.
     */
    public void start(int mode, ApiUrls.ServerType serverType,
            String url, long cacheId, String path, Handler handler) {
        this.mode = mode;
        this.cacheId = cacheId;
        client = HttpClientFactory.createClient(context, serverType);
        this.handler = handler;
        this.path = path;
        startRequest(url);
    }

    private void startRequest(String url) {
        request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // The blocking execute call must not run on the calling thread, so each request gets its
        // own thread.
        new Thread(requestTask).start();
    }

    private Runnable requestTask = new Runnable() {
        @Override
        public void run() {
            try {
                call = client.newCall(request);
                Response response = call.execute();
                if (response != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        // bytes() buffers the entire body, which is why OutOfMemoryError is caught
                        // alongside IOException.
                        handleResponse(response.body().bytes());
                    } else {
                        // Closes the unread body to release the connection before reporting
                        // failure.
                        if (response.body() != null) { response.body().close(); }
                        sendStatus(-1);
                        deleteFile(path);
                    }
                } else {
                    sendStatus(-1);
                    deleteFile(path);
                }
            } catch (IOException | OutOfMemoryError e) {
                sendStatus(-1);
                deleteFile(path);
            }
        }
    };

    private boolean saveBytesToFile(byte[] bytes) {
        try (OutputStream os = new FileOutputStream(path)) {
            byte[] buff = new byte[1040];
            int buffSize = buff.length;
            // Example: 2500 bytes gives len 2 full 1040-byte chunks (2080 bytes) and a rest of
            // 420, which is written from offset 2080.
            int len = bytes.length / buffSize;
            for (int i = 0; i < len; i++) {
                System.arraycopy(bytes, buffSize * i, buff, 0, buffSize);
                os.write(buff, 0, buffSize);
            }
            // bytes left over after the last full buffer
            int rest = bytes.length % buffSize;
            if (rest > 0) {
                os.write(bytes, len * buffSize, rest);
            }
            os.flush();
            os.close();
            return true;
        } catch (IOException e) {
            sendStatus(-1);
            deleteFile(path);
            return false;
        }
    }

    private void handleResponse(byte[] bytes) {
        boolean complete = false;
        try {
            if (mode == 1001) {
                // complete is true only when the save failed; that failure has already sent -1 and
                // deleted the file, so nothing more is reported.
                complete = !saveBytesToFile(bytes);
            } else if (mode == 1002) {
                complete = writeCacheFile(bytes);
            }
            if (!complete) {
                // The guide cacheId is marked downloaded before the success message, so the handler
                // sees the updated state.
                DataRepository.getInstance().setGuideDownloaded(cacheId, true);
                sendStatus(1);
            }
        } catch (IOException e) {
            deleteFile(path);
            sendStatus(-1);
        }
    }

    private boolean writeCacheFile(byte[] bytes) throws IOException {
        File f = new File(path);

        //复制文件
        try (BufferedSink sink = Okio.buffer(Okio.sink(f))) {
            sink.write(bytes);
            sink.close();
        }

        // Always false, so mode 1002 reaches the success branch unless the write throws.
        return false;
    }

    private void deleteFile(String path) {
        File file = new File(path);
        // Only an existing regular file is removed; a directory at path is left alone.
        if (file.isFile() && file.exists()) {
            file.delete();
        }
    }

    private void sendStatus(int status) {
        handler.sendEmptyMessage(status);
    }

    public void cancel() {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }
}
