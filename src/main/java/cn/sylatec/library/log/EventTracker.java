/*
 * Buffers analytics events in a shared static list guarded by its own lock and hands them to
 * LogUploader in batches of twenty or on flush. Separately, it keeps each page's parameters from
 * the page's start until the page's end takes them.
 */
package cn.sylatec.library.log;

import android.content.Context;

import cn.sylatec.library.log.upload.LogUploader;
import cn.sylatec.library.log.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 事件缓存：攒够一批即上传，切到后台时 flush；页面开始时的参数在页面结束时取出
 */
public class EventTracker {

    /**
     * 攒够这么多条事件就上传一次
     */
    static final int BATCH_SIZE = 20;

    private static final List<Map<String, Object>> pending = new ArrayList<>();

    private static final Map<String, Map<String, Object>> pageParams = new HashMap<>();

    public static void record(Context context, Map<String, Object> event) {
        List<Map<String, Object>> batch = null;
        synchronized (pending) {
            // A copy of the map is stored, so later changes by the caller do not alter the queued
            // event.
            pending.add(new HashMap<>(event));
            LogUtils.logInfo("record: " + event);
            // With 19 events queued, the 20th reaches the batch size, and the whole list is copied
            // out and cleared under the lock.
            if (pending.size() >= BATCH_SIZE) {
                batch = new ArrayList<>(pending);
                pending.clear();
            }
        }
        if (batch != null) {
            // Uploading happens outside the lock so that other threads can keep recording in the
            // meantime.
            LogUploader.upload(context, batch);
        }
    }

    /**
     * 上传全部未上传的事件
     */
    public static void flush(Context context) {
        List<Map<String, Object>> batch;
        synchronized (pending) {
            batch = new ArrayList<>(pending);
            pending.clear();
        }
        LogUploader.upload(context, batch);
    }

    public static void putPageParams(String pageName, Map<String, Object> params) {
        synchronized (pageParams) {
            pageParams.put(pageName, params);
        }
    }

    /**
     * 取出并移除页面开始时存下的参数，没有则为 null
     */
    public static Map<String, Object> getPageParams(String pageName) {
        synchronized (pageParams) {
            return pageParams.remove(pageName);
        }
    }
}
