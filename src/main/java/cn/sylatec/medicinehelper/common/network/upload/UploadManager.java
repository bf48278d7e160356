/*
 * Uploads several files in parallel and reports each result. Each constructor sets the upload mode
 * and calls startUploads, which builds one FileUploadTask per path and hands the tasks to the
 * inherited thread pool. Tasks report back through onMessage on OkHttp threads; onMessage forwards
 * to the UploadCallback and counts successes. Uploads start inside the constructor, so events that
 * arrive before setListener is called go unreported.
 */
package cn.sylatec.medicinehelper.common.network.upload;

import android.util.SparseArray;

import cn.sylatec.medicinehelper.common.network.ApiUrls;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadManager extends TaskExecutor<MultipartUploadTask> implements MessageListener {

    /**
     * Stays "uploadFile" for any uploadType outside 161 to 164.
     */
    private String fieldName = "uploadFile";
    private int uploadType;
    private UploadCallback listener;
    private String customUrl;
    /**
     * Copied into each task's params for type 164, so it must be non-null then, because
     * HashMap.putAll throws on null.
     */
    private Map extraParams;
    private int publicAccess;

    public UploadManager(String[] filePaths, int uploadType, int publicAccess) {
        this.publicAccess = publicAccess;
        this.uploadType = uploadType;
        urlCache = new SparseArray<>();
        startUploads(filePaths);
    }

    /**
     * Holds returned upload bodies through soft references, so the strings can be dropped under
     * memory pressure.
     */
    private SparseArray<SoftReference<String>> urlCache;

    private String realName;

    public UploadManager(String[] filePaths, int uploadType, String realName) {
        this.realName = realName;
        this.uploadType = uploadType;
        urlCache = new SparseArray<>();
        startUploads(filePaths);
    }

    /**
     * Fixes uploadType at 164, so every file goes to customUrl with extraParams as form fields.
     */
    public UploadManager(String[] filePaths, String customUrl, Map extraParams) {
        uploadType = 164;
        this.customUrl = customUrl;
        this.extraParams = extraParams;
        urlCache = new SparseArray<>();
        startUploads(filePaths);
    }


    public void setListener(UploadCallback listener) {
        this.listener = listener;
    }

    /**
     * filePaths must be non-null. A null entry (an image ImageUtils.compressImages could not read
     * or decode) is sent as a missing file, so its upload fails. Each file gets its own params
     * map, but fieldName is a shared field rewritten per file.
     */
    private void startUploads(String[] filePaths) {
        MultipartUploadTask[] tasks = new MultipartUploadTask[filePaths.length];
        for (int i = 0; i < filePaths.length; i++) {
            MultipartUploadTask task;
            // A null entry becomes an empty path here, so taking its hash does not throw.
            String filePath = filePaths[i] != null ? filePaths[i] : "";

            // On a hit the file is not uploaded: its cached text is reported as a success and the
            // task array loses its last slot.
            if (urlCache.get(filePath.hashCode()) != null) {
                if (listener != null) {
                    listener.onItemSuccess(i, urlCache.get(filePath.hashCode()).get());
                }
                tasks = dropLastTask(tasks);
                continue;
            }
            Map<String, String> params = new HashMap<>();
            String url = UPLOAD_URL;
            // 161: public image, 162: private image, 163: file info, 164: custom url
            if (uploadType == 161) {
                fieldName = "uploadFile";
                params.put("publicAccess", String.valueOf(publicAccess));
            } else if (uploadType == 162) {
                fieldName = "uploadFile";
                url = PRIVATE_UPLOAD_URL;
            } else if (uploadType == 163) {
                fieldName = "file";
                url = FILE_INFO_URL;
                params.put("source", String.valueOf(1));
                params.put("realName", realName);
            } else if (uploadType == 164) {
                url = customUrl;
                fieldName = "uploadFile";
                params.putAll(extraParams);
            }
            task = new FileUploadTask(i, fieldName, filePath, url, params);
            task.setListener(this);
            tasks[i] = task;
        }
        // Arrays.asList keeps any null slots, and executeAll skips them.
        executeAll(Arrays.asList(tasks));
    }

    private FileUploadTask[] dropLastTask(MultipartUploadTask[] tasks) {
        // Copies all but the final element; for example, a length-3 array becomes length 2 holding
        // the first two entries.
        FileUploadTask[] shorter = new FileUploadTask[tasks.length - 1];
        System.arraycopy(tasks, 0, shorter, 0, shorter.length);
        return shorter;
    }


    /**
     * Incremented only on success, from concurrent OkHttp threads, so it is atomic.
     */
    private AtomicInteger finishedCount = new AtomicInteger(0);

    @Override
    public void onMessage(Message2 message) {
        // 243: success, 244: failure, 242: progress
        if (message.what == 243) {
            int done = finishedCount.incrementAndGet();
            if (listener != null) {
                listener.onItemSuccess(message.index, message.message);
                synchronized (urlCache) {
                    // Keyed by task index and locked on the map itself, because several callbacks
                    // can arrive at once.
                    urlCache.put(message.index, new SoftReference<>(message.message));
                }
                // With three files, the third success makes done 3, which equals the three tasks
                // scheduled, so onAllSuccess fires; a single failure keeps done below the count,
                // so it never fires.
                if (done == (int) getTaskCount()) {
                    listener.onAllSuccess();
                }
            }
        } else if (message.what == 244) {
            if (listener != null) {
                listener.onItemFailure(message.index, message.message);
            }
        } else if (message.what == 242) {
            if (listener != null) {
                listener.onProgress(message.index, message.arg);
            }
        }
        // Recycled after dispatch, so nothing may hold message past this point.
        Message2.recycle(message);
    }


    /**
     * Built once when the class loads, from the URLs ApiUrls gives at that moment.
     */
    private static final String UPLOAD_URL = ApiUrls.getIDxyUrl() + "snsapi/home/images/upload";
    private static final String PRIVATE_UPLOAD_URL =
            ApiUrls.getIDxyUrl() + "snsapi/home/images/private/upload?source=1";
    private static final String FILE_INFO_URL = ApiUrls.getAuthUrl() + "/api/fileinfo/upload";

}
