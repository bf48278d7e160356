/*
 * Starts OkDownload tasks for category database files, then turns their callbacks into Handler
 * messages and stored download statuses. Callers pick a mode: single or batch downloads, a full
 * update that swaps a downloaded file over the category database, or a grouped update. In a
 * grouped update each group's finished tasks are counted, and once every task of the group
 * completes, the zip files in its update directory are decrypted and run as SQL. The start methods
 * build the tasks and enqueue them with a DownloadListener2 or CountingListener. They record group
 * ids in static maps that the listener reads when tasks end. Messages reach downloadHandler or
 * updateHandler depending on the mode, and only once setDownloadHandler or setUpdateHandler has
 * supplied one.
 */
package cn.sylatec.medicinehelper.common.download;

import android.content.Context;
import android.os.Handler;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;
import android.util.SparseIntArray;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.database.EncryptedDbCache;
import cn.sylatec.medicinehelper.common.download.DownloadHelper.DownloadListener2.DownloadMode;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DownloadStatus;
import cn.sylatec.medicinehelper.common.provider.exdrugdb.data.DrugCatDatabase;
import cn.sylatec.medicinehelper.common.provider.exdrugdb.data.ExDrugCategory;
import cn.sylatec.medicinehelper.common.util.Encryption;
import cn.sylatec.medicinehelper.common.util.RequestUtils;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.dispatcher.DownloadDispatcher;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;

import okio.BufferedSource;
import okio.Okio;
import io.reactivex.functions.Consumer;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class DownloadHelper {

  // Handler 消息类型
  private static final int DOWNLOAD_PROGRESS = 2;
  private static final int DOWNLOAD_PAUSE = 3;
  private static final int DOWNLOAD_FINISH = 4;
  private static final int DOWNLOAD_ERROR = 5;
  private static final int PRE_ALLOCATE_FAILED = 6;
  /**
   * Each update code is its download counterpart plus 100; notifyHandler maps between them with an
   * explicit switch rather than arithmetic.
   */
  private static final int UPDATE_PROGRESS = 102;
  private static final int UPDATE_PAUSE = 103;
  private static final int UPDATE_FINISH = 104;
  private static final int UPDATE_ERROR = 105;
  private static final int PRE_ALLOCATE_UPDATE_FAILED = 106;

  private static Handler downloadHandler;//下载模式的消息接收者
  private static Handler updateHandler;//更新模式的消息接收者，下载完成时也会收到通知
  /**
   * Maps a group id to the tasks startBatchDownloadTasks started for it, and hasRunningTask reads
   * it. Entries are only ever replaced, so a finished group still answers from its last task list.
   */
  private static SparseArrayCompat<List<DownloadTask>> taskGroups = new SparseArrayCompat<>();

  /**
   * Headers come from RequestUtils for the bare url. updateFully true selects UPDATE_FULLY mode,
   * whose finished file handleCompleted swaps into the category database path. Returns the
   * OkDownload task id, which cancel and cancelAndRemove accept.
   */
  public static int startDownload(Context context, String url, String savePath, Object tag,
      int downloadId, boolean updateFully) {
    Map<String, String> headers = RequestUtils.getRequestHeaders(url);
    return startDownloadTask(context, url, headers, savePath, tag, downloadId, updateFully);
  }

  public static int startDownload(Context context, String url, String savePath, Object tag,
      int downloadId) {
    Map<String, String> headers = RequestUtils.getRequestHeaders(url);
    return startDownloadTask(context, url, headers, savePath, tag, downloadId, false);
  }

  private static int startDownloadTask(Context context, String url,
      Map<String, String> headers, String savePath, Object tag, int downloadId,
      boolean updateFully) {
    String queryString = RequestUtils.getQueryString(context);
    // The query string is joined with '&', so url is expected to carry its own query part already;
    // the headers are still derived from the url without it.
    String fullUrlString = url + "&" + queryString;
    DownloadTask task = new DownloadTask.Builder(fullUrlString, new File(savePath))
        .setHeaderMapFields(buildHeaders(headers)).build();

    task.setTag(tag);
    // Maps the task id to the caller's group id so handleResult can find the group for status
    // saves. The tag must be an Integer, because handleResult and notifyHandler cast it.
    DownloadListener2.recordGroupIndex(task.getId(), downloadId);

    // The parallel limit is a global dispatcher setting and is reapplied on every start.
    DownloadDispatcher.setMaxParallelRunningCount(4);

    DownloadMode mode = updateFully ? DownloadMode.UPDATE_FULLY : DownloadMode.DOWNLOAD;
    DownloadListener2 listener = new DownloadListener2(mode);

    task.enqueue(listener);
    return task.getId();
  }

  /**
   * The taskGroups parameter maps TaskInfo.id to a group id and shadows the static field of the
   * same name; an id missing from it records group 0. Returns OkDownload task id to TaskInfo, so a
   * handler message's arg1 can be traced back to its TaskInfo.
   */
  public static SparseArrayCompat<TaskInfo> startBatchDownload(Context context, List<TaskInfo> tasks,
      SparseIntArray taskGroups) {
    SparseArrayCompat<TaskInfo> taskInfos = new SparseArrayCompat<>();
    DownloadTask[] taskArray = new DownloadTask[tasks.size()];

    int index = 0;
    String queryString = RequestUtils.getQueryString(context);

    for (TaskInfo info : tasks) {
      String fullUrlString = info.url + "&" + queryString;
      DownloadTask task = new DownloadTask.Builder(fullUrlString, new File(info.savePath))
          .setHeaderMapFields(buildHeaders(RequestUtils.getRequestHeaders(info.url))).build();

      task.setTag(Integer.valueOf(info.id));
      taskInfos.put(task.getId(), info);

      DownloadListener2.recordGroupIndex(task.getId(), taskGroups.get(info.id));
      taskArray[index++] = task;
    }

    DownloadDispatcher.setMaxParallelRunningCount(4);

  /*
  * taskArray 为同时执行的多个任务，
  * DownloadListener2 为这些任务的统一监听器
  * */
    DownloadTask.enqueue(taskArray, new DownloadListener2(DownloadMode.DOWNLOAD));
    return taskInfos;
  }

  public interface GroupCallback {

    void onAllTasksEnd();
  }

  /**
   * Tasks are grouped under the fixed key 1001, the same key isDownloading checks, so a second
   * call replaces the tracked task list. Unlike the other starts, these urls get no query string
   * and the tasks get no tag. The callback fires after every task has ended, whatever the cause.
   */
  public static void startBatchDownload(List<TaskInfo> tasks, GroupCallback callback) {
    final int downloadId = 1001;
    startBatchDownloadTasks(tasks, callback, downloadId);
  }

  private static void startBatchDownloadTasks(List<TaskInfo> tasks, GroupCallback callback,
      int downloadId) {
    List<DownloadTask> taskList = new ArrayList<>();
    DownloadTask[] taskArray = new DownloadTask[tasks.size()];
    int index = 0;
    for (TaskInfo info : tasks) {
      DownloadTask task = new DownloadTask.Builder(info.url, new File(info.savePath))
          .setHeaderMapFields(buildHeaders(RequestUtils.getRequestHeaders(info.url))).build();
      taskArray[index++] = task;
      taskList.add(task);
    }
    DownloadDispatcher.setMaxParallelRunningCount(4);
    // index equals tasks.size() here, so the listener waits for one taskEnd per task.
    DownloadTask.enqueue(taskArray, new CountingListener(index, callback));
    taskGroups.put(downloadId, taskList);
  }

  /**
   * Every end cause counts, so failures and cancellations advance the count just as completions
   * do. With totalCount 3, the callback runs on the third taskEnd.
   */
  private static class CountingListener extends com.liulishuo.okdownload.core.listener.DownloadListener2 {

    private int totalCount;
    private int completedCount = 0;
    private DownloadHelper.GroupCallback callback;

    private CountingListener(int count, DownloadHelper.GroupCallback callback) {
      this.totalCount = count;
      this.callback = callback;
    }

    @Override
    public void taskStart(DownloadTask task) {

    }

    @Override
    public void taskEnd(DownloadTask task, EndCause cause, Exception e) {
      if (++completedCount >= totalCount) {
        callback.onAllTasksEnd();
      }
    }
  }


  /**
   * Takes group id to TaskInfo list and starts every task of every group under one UPDATE-mode
   * listener. Each group gets a state list with one false per task, which isGroupComplete flips as
   * tasks complete. The group id travels in tag slot 0 and TaskInfo.id in the main tag. Returns
   * task id to TaskInfo; no headers or query string are added here.
   */
  public static SparseArrayCompat<TaskInfo> startUpdate(SparseArrayCompat<List<TaskInfo>> groups) {
    SparseArrayCompat<List<Boolean>> groupStates = new SparseArrayCompat<>();
    SparseArrayCompat<TaskInfo> taskInfos = new SparseArrayCompat<>();
    List<TaskInfo> tasks = new ArrayList<>();
    SparseIntArray taskGroups = new SparseIntArray();
    for (int i = 0; i < groups.size(); i++) {
      int downloadId = groups.keyAt(i);
      List<TaskInfo> groupInfos = groups.get(downloadId);
      List<Boolean> states = new ArrayList<>();
      for (TaskInfo info : groupInfos) {
        // If the same TaskInfo.id appears in two groups, the later group wins and both tasks are
        // tagged with it.
        taskGroups.put(info.id, downloadId);
        states.add(false);
      }
      tasks.addAll(groupInfos);
      groupStates.put(downloadId, states);
    }
    DownloadTask[] taskArray = new DownloadTask[tasks.size()];
    int index = 0;
    for (TaskInfo info : tasks) {
      String url = info.url;
      DownloadTask task = new DownloadTask.Builder(url, new File(info.savePath)).build();
      task.setTag(Integer.valueOf(info.id));
      int downloadId = taskGroups.get(info.id);
      task.addTag(0, Integer.valueOf(downloadId));
      taskInfos.put(task.getId(), info);
      // Keeps the group's TaskInfo list so recoverFromError can restart the whole group; it is
      // stored once per task, with the same list each time.
      DownloadListener2.recordGroupTasks(downloadId, groups.get(downloadId));
      taskArray[index++] = task;
    }

    DownloadDispatcher.setMaxParallelRunningCount(4);
    DownloadTask.enqueue(taskArray, new DownloadListener2(DownloadMode.UPDATE, groupStates));
    return taskInfos;
  }

  /**
   * True only while some task of the batch under key 1001 has StatusUtil status RUNNING; any other
   * status counts as not downloading.
   */
  public static boolean isDownloading() {
    final int downloadId = 1001;
    return hasRunningTask(downloadId);
  }

  private static boolean hasRunningTask(int downloadId) {
    List<DownloadTask> tasks = taskGroups.get(downloadId);
    if (tasks == null) {
      return false;
    }
    for (DownloadTask task : tasks) {
      StatusUtil.Status status = StatusUtil.getStatus(task);
      if (status == StatusUtil.Status.RUNNING) {
        return true;
      }
    }
    return false;
  }

  /**
   * Converts to OkDownload's multi-value header map: each value is URL-encoded by RequestUtils and
   * wrapped in a one-element list. An empty input gives an empty map.
   */
  private static synchronized Map<String, List<String>> buildHeaders(
      Map<String, String> httpHeaders) {
    Map<String, List<String>> headers = new HashMap<>();
    for (Map.Entry<String, String> entry : httpHeaders.entrySet()) {
      String key = entry.getKey();
      String value = RequestUtils.urlEncode(entry.getValue());
      List<String> list = new ArrayList<>();
      list.add(value);
      headers.put(key, list);
    }
    return headers;
  }

  public static void cancel(int taskId) {
    cancelTask(taskId);
  }

  /**
   * Cancels through the global dispatcher but keeps the saved breakpoint info, unlike
   * cancelAndRemove.
   */
  public static void cancelTask(int taskId) {
    OkDownload.with().downloadDispatcher().cancel(taskId);
  }

  /**
   * Also drops the task's breakpoint record from OkDownload's store, so a restarted task begins
   * from zero instead of resuming.
   */
  public static void cancelAndRemove(int taskId) {
    OkDownload.with().downloadDispatcher().cancel(taskId);
    OkDownload.with().breakpointStore().remove(taskId);
  }

  /**
   * No-op base for DownloadListener1, so subclasses override only the callbacks they use.
   */
  public static class EmptyDownloadListener extends DownloadListener1 {

    @Override
    public void connected(DownloadTask task, int blockIndex, long currentOffset, long totalLength) {

    }

    @Override
    public void taskStart(DownloadTask task, Listener1Assist.Listener1Model info) {

    }

    @Override
    public void progress(DownloadTask task, long offset, long totalLength) {

    }

    @Override
    public void retry(DownloadTask task, ResumeFailedCause info) {

    }

    @Override
    public void taskEnd(DownloadTask task,
        EndCause cause, Exception realCause,
        Listener1Assist.Listener1Model model) {

    }
  }

  /**
   * Translates task callbacks into Handler messages and status saves. The mode picks the handler,
   * the message codes and how an end is handled. UPDATE uses per-group state lists; the other two
   * modes go through handleResult.
   */
  public static class DownloadListener2 extends EmptyDownloadListener {

    /**
     * Task id to group id for tasks started by startDownloadTask and startBatchDownload. Shared by
     * all instances and never cleared.
     */
    private static SparseIntArray groupIndexes = new SparseIntArray();
    /**
     * Group id to TaskInfo list, kept for the restart in recoverFromError.
     */
    private static SparseArrayCompat<List<TaskInfo>> groupTasks = new SparseArrayCompat<>();
    private final int retryLimit = 2;
    /**
     * Per instance: each retry gets a new listener carrying only that task's count, so a task
     * missing here reads 0.
     */
    private SparseIntArray retryCounts = new SparseIntArray();
    private DownloadMode mode;
    /**
     * Only the UPDATE constructor fills this. isGroupComplete mutates the list objects startUpdate
     * built.
     */
    private SparseArrayCompat<List<Boolean>> groupStates = new SparseArrayCompat<>();

    public enum DownloadMode {
      DOWNLOAD, UPDATE, UPDATE_FULLY
    }

    DownloadListener2(DownloadMode mode) {
      this.mode = mode;
    }

    /**
     * Used by retryTask, so the count for this one task travels with the new listener.
     */
    DownloadListener2(DownloadMode mode, int taskId, int retryCount) {
      this.mode = mode;
      this.retryCounts.put(taskId, retryCount);
    }

    DownloadListener2(DownloadMode mode, SparseArrayCompat<List<Boolean>> groupStates) {
      this.mode = mode;
      this.groupStates = groupStates;
    }

    private static void recordGroupIndex(int taskId, int downloadId) {
      groupIndexes.put(taskId, downloadId);
    }

    private static void recordGroupTasks(int downloadId, List<TaskInfo> tasks) {
      groupTasks.put(downloadId, tasks);
    }

    /**
     * Reports whole percent; for example, offset 512 of 2048 gives 25. The multiply runs in long,
     * so large files don't overflow before the divide. An unknown or zero total length counts as
     * an error: the task is cancelled, its breakpoint removed and its file deleted.
     */
    @Override
    public void progress(DownloadTask task, long offset, long totalLength) {
      int progress = 0;
      if (totalLength > 0) {
        progress = (int) (100 * offset / totalLength);
      } else {
        notifyHandler(DOWNLOAD_ERROR, task, 0);
        finishTask(task);
      }
      if (totalLength > 0) {
        if (mode != DownloadMode.UPDATE) {
          notifyHandler(DOWNLOAD_PROGRESS, task, progress);
        } else {
          // In UPDATE mode updateProgress scales the per-file percent into the group's share; a
          // group without states sends nothing.
          int downloadId = (Integer) task.getTag(0);
          List<Boolean> states = groupStates.get(downloadId);
          if (states == null || states.isEmpty()) {
          } else {
            updateProgress(task, downloadId, progress);
          }
        }
      }
    }

    /**
     * Removing the breakpoint and the file together makes any restart download from scratch.
     */
    private void finishTask(DownloadTask task) {
      DownloadHelper.cancelAndRemove(task.getId());
      deleteFile(task);
    }

    @Override
    public void taskEnd(DownloadTask task, EndCause cause,
        Exception realCause, Listener1Assist.Listener1Model model) {
      // UPDATE_FULLY shares handleResult with DOWNLOAD rather than using the group logic.
      if (mode != DownloadMode.UPDATE) {
        handleResult(task, cause);
      } else {
        handleUpdateResult(task, cause);
      }
    }

    private void handleResult(DownloadTask task, EndCause cause) {

      // A task never passed to recordGroupIndex reads group 0. The cast requires task.getTag() to hold
      // a non-null Integer.
      int downloadId = groupIndexes.get(task.getId());
      int catId = (Integer) task.getTag();

      // Any other end cause sends nothing and saves no status.
      switch (cause) {
        case COMPLETED:
          handleCompleted(task, downloadId, catId);
          break;
        case CANCELED:
          notifyPaused(task, downloadId, catId);
          break;
        case ERROR:
          handleError(task, downloadId, catId);
          break;
        case PRE_ALLOCATE_FAILED:
          notifyPreAllocateFailed(task, downloadId);
          break;
        default:
          break;
      }
    }

    private void notifyPaused(DownloadTask task, int downloadId, int catId) {
      notifyPausedState(task, downloadId, catId, false);
    }

    /**
     * The error flag picks the ERROR code over PAUSE. The message carries the value of task.getId()
     * and catId.
     */
    private void notifyPausedState(DownloadTask task, int downloadId, int catId, boolean error) {
      int msgId;
      DownloadStatus downloadStatus;
      DownloadStatus updateStatus;
      Handler inHandler;
      // DOWNLOAD saves the download status as PAUSE and the update status as FINISH; other modes
      // do the reverse.
      if (mode == DownloadMode.DOWNLOAD) {
        msgId = error ? DOWNLOAD_ERROR : DOWNLOAD_PAUSE;
        downloadStatus = DownloadStatus.PAUSE;
        updateStatus = DownloadStatus.FINISH;
        inHandler = downloadHandler;
      } else {
        msgId = error ? UPDATE_ERROR : UPDATE_PAUSE;
        downloadStatus = DownloadStatus.FINISH;
        updateStatus = DownloadStatus.PAUSE;
        inHandler = updateHandler;
      }

      if (inHandler != null) {
        inHandler
            .sendMessage(inHandler.obtainMessage(msgId, task.getId(), catId));
      }
      // The status save runs whether or not a handler is set, and its completion action does
      // nothing.
      DrugCatRepository.updateDownloadStatusAndSave(downloadId, downloadStatus, updateStatus,
          new io.reactivex.functions.Action() {
            @Override
            public void run() {

            }
          });
    }

    /**
     * Unlike notifyPausedState, arg2 here is the group id. DOWNLOAD resets the download status to
     * DEFAULT; other modes keep the download at FINISH and set the update status to NEED_UPDATE.
     */
    private void notifyPreAllocateFailed(DownloadTask task, int downloadId) {
      int msgId;
      DownloadStatus downloadStatus;
      DownloadStatus updateStatus;
      Handler inHandler;
      if (mode == DownloadMode.DOWNLOAD) {
        msgId = PRE_ALLOCATE_FAILED;
        downloadStatus = DownloadStatus.DEFAULT;
        updateStatus = DownloadStatus.FINISH;
        inHandler = downloadHandler;
      } else {
        msgId = PRE_ALLOCATE_UPDATE_FAILED;
        downloadStatus = DownloadStatus.FINISH;
        updateStatus = DownloadStatus.NEED_UPDATE;
        inHandler = updateHandler;
      }

      if (inHandler != null) {
        inHandler
            .sendMessage(inHandler.obtainMessage(msgId, task.getId(), downloadId));
      }

      DrugCatRepository.updateDownloadStatusAndSave(downloadId, downloadStatus, updateStatus,
          new io.reactivex.functions.Action() {
            @Override
            public void run() {

            }
          });
    }

    /**
     * Only reached from handleResult, so the mode is DOWNLOAD or UPDATE_FULLY. A missing file ends
     * quietly, with no message and no status save.
     */
    private void handleCompleted(DownloadTask task, final int downloadId, final int catid) {
      File file = task.getFile();
      if (file == null || !file.exists()) {
        return;
      }
      final String head = FilePaths.getCategoryDbPath(catid);
      final String head_temp = FilePaths.getCategoryDbReplacePath(catid);
      String path = task.getFile().getAbsolutePath();

      // DOWNLOAD always takes this branch; UPDATE_FULLY takes it only when the file was saved
      // straight to the category database path. The finish message is sent from the save's
      // completion action, so it follows the stored status.
      if ((mode == DownloadMode.DOWNLOAD) || TextUtils.equals(path, head)) {
        DownloadStatus downloadStatus = DownloadStatus.FINISH;
        DownloadStatus updateStatus = DownloadStatus.FINISH;
        DrugCatRepository.updateDownloadStatusAndSave(downloadId, downloadStatus, updateStatus,
            new io.reactivex.functions.Action() {
              @Override
              public void run() {
                notifyHandler(DOWNLOAD_FINISH, task, 0);
              }
            });
      } else if ((mode == DownloadMode.UPDATE_FULLY) || TextUtils.equals(path, head_temp)) {
        DownloadStatus downloadStatus = DownloadStatus.FINISH;
        DownloadStatus updateStatus = DownloadStatus.FINISH;
        DrugCatRepository.updateDownloadStatus(downloadId, downloadStatus, updateStatus,
            new io.reactivex.functions.Action() {
              @Override
              public void run() {
                replaceFile(head, head_temp);
                notifyHandler(UPDATE_FINISH, task, 0);
              }
            });
      }
    }

    /**
     * Deletes srcPath and renames newPath onto it. If srcPath is missing or cannot be deleted,
     * nothing is renamed and the new file stays where it is.
     */
    private void replaceFile(String srcPath, String newPath) {
      File srcFile = new File(srcPath);
      File newFile = new File(newPath);
      if (srcFile.exists() && srcFile.delete()) {
        if (newFile.exists()) {
          newFile.renameTo(new File(srcPath));
        }
      }
    }

    /**
     * The first listener has no count, so it reads 0. Retries run while the count is 0, 1 or 2,
     * which allows up to three re-enqueues before notifyPausedState reports the error.
     */
    private void handleError(DownloadTask task, int downloadId, int catId) {
      int count = retryCounts.get(task.getId());
      if (count <= retryLimit) {
        retryTask(task);
      } else {
        notifyPausedState(task, downloadId, catId, true);
      }
    }

    private void deleteFile(DownloadTask task) {
      File file = task.getFile();
      if (file == null) {
        return;
      }
      if (file.exists()) {
        file.delete();
      }
    }

    /**
     * The new listener keeps the mode but starts with empty group data, which handleResult does
     * not need.
     */
    private void retryTask(DownloadTask task) {
      int retryCount = retryCounts.get(task.getId()) + 1;
      task.enqueue(new DownloadListener2(mode, task.getId(), retryCount));
    }

    /**
     * UPDATE tasks carry their group id in tag slot 0. A cancel only sends UPDATE_PAUSE; it saves
     * no status and leaves the state list as it is.
     */
    private void handleUpdateResult(DownloadTask task, EndCause cause) {
      int downloadId = (Integer) task.getTag(0);
      switch (cause) {
        case COMPLETED:
          markUpdateCompleted(task, downloadId);
          break;
        case ERROR:
          recoverFromError(task);
          break;
        case CANCELED:
          notifyHandler(UPDATE_PAUSE, task, 0);
          break;
        case PRE_ALLOCATE_FAILED:
          notifyPreAllocateFailed(task, downloadId);
          break;
        default:
          break;
      }
    }

    /**
     * isGroupComplete runs first so the progress updateProgress sends already counts this task's
     * share. Once the whole group is done, its downloaded files are imported, the status is reset
     * to FINISH, and UPDATE_FINISH goes out with 100.
     */
    private void markUpdateCompleted(final DownloadTask task, final int downloadId) {
      boolean isAllCompleted = isGroupComplete(downloadId);
      updateProgress(task, downloadId, 0);
      if (isAllCompleted) {
        queryDownloadRecord(task, downloadId, new io.reactivex.functions.Action() {
          @Override
          public void run() {
            DrugCatRepository.resetDownloadStatus(downloadId, DownloadStatus.FINISH,
                DownloadStatus.FINISH,
                new io.reactivex.functions.Action() {
                  @Override
                  public void run() {
                    notifyHandler(UPDATE_FINISH, task, 100);
                  }
                });
          }
        });
      }
    }


    /**
     * One failed file restarts its whole group. The update directory is emptied on an io thread,
     * then the stored TaskInfo list goes through startUpdate again, which builds fresh all-false
     * states and a new listener. This listener's state list for the group is left unchanged.
     */
    private void recoverFromError(DownloadTask task) {
      notifyHandler(UPDATE_ERROR, task, 0);
      final int downloadId = (Integer) task.getTag(0);
      io.reactivex.Completable
          .fromAction(new io.reactivex.functions.Action() {
            @Override
            public void run() {
              clearGroupFiles(downloadId);
            }
          })
          .subscribeOn(io.reactivex.schedulers.Schedulers.io())
          .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
          .observeOn(io.reactivex.schedulers.Schedulers.io())
          .subscribe(new io.reactivex.functions.Action() {
            @Override
            public void run() {
              // startUpdate recorded this list, so every group it started has an entry here.
              List<TaskInfo> oldTasks = groupTasks.get(downloadId);
              SparseArrayCompat<List<TaskInfo>> newGroup = new SparseArrayCompat<>();
              newGroup.put(downloadId, oldTasks);
              startUpdate(newGroup);
            }
          });
    }

    /**
     * On a lookup or import error the action is not run: UPDATE_ERROR is sent for that group
     * instead of UPDATE_FINISH.
     */
    void queryDownloadRecord(final DownloadTask task, final int downloadId,
        final io.reactivex.functions.Action action) {
      // The record is looked up by group id, but the files are then read from the directory for
      // record.getCategoryId(). The stored secret is decrypted with Encryption before the import,
      // and all of this runs on io threads.
      DrugCatDatabase.getInstance(CommonApplication.getInstance()).drugCatDao()
          .queryByCatId(downloadId)
          .subscribeOn(io.reactivex.schedulers.Schedulers.io())
          .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
          .observeOn(io.reactivex.schedulers.Schedulers.io())
          .subscribe(new Consumer<ExDrugCategory>() {
            @Override
            public void accept(ExDrugCategory record) throws Exception {
              final Integer categoryId = record.getCategoryId();
              final String secret = Encryption.decryptCateValue(record.getEncryptSec());
              processGroupFiles(categoryId, secret);
              action.run();
            }
          }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
              notifyHandler(UPDATE_ERROR, task, 0);
            }
          });
    }

    /**
     * Every entry directly inside the group's update directory goes through processZipFile, and a
     * missing or non-directory path is skipped. The first file that fails stops the loop with a
     * RuntimeException.
     */
    private void processGroupFiles(Integer downloadId, String secret) {
      String zipDirPath = FilePaths.getCategoryUpdateDir(downloadId);
      File zipDir = new File(zipDirPath);
      if (!zipDir.exists() || !zipDir.isDirectory()) {
        return;
      }
      File[] zipFiles = zipDir.listFiles();
      for (File file : zipFiles) {
        processZipFile(downloadId, file, secret);
      }
    }

    /**
     * A .zip file's entries are read as one text, decrypted with the group secret and run as SQL
     * on the encrypted database, waiting for the last emission. Anything else is deleted. The
     * finally block deletes the file in every case, so each file is consumed once, imported or
     * not.
     */
    private void processZipFile(Integer downloadId, File file, String secret) {
      try {
        if (file.getName().endsWith(".zip") && !file.isDirectory()) {
          String sql = readZipContents(file);
          String plain = Encryption.decryptAes(sql, secret);
          EncryptedDbCache.getInstance()
              .executeExtraSql(downloadId, plain)
              .blockingLast();
        } else {
          file.delete();
        }
      } catch (Exception e) {
        if (file.exists()) {
          file.delete();
        }
        throw new RuntimeException(e);
      } finally {
        if (file.exists()) {
          file.delete();
        }
      }
    }

    /**
     * Entries are found through the ZipInputStream, while their bytes are read through ZipFile for
     * the same entry. Each entry is read whole as UTF-8 and appended in stream order; entries
     * holding "A" and "B" give "AB". All three handles are closed in the finally block.
     */
    private String readZipContents(File file) throws IOException {
      StringBuilder sb = new StringBuilder();
      ZipFile zipFile = new ZipFile(file);
      InputStream is = null;
      ZipInputStream zis = null;
      try {
        is = new FileInputStream(file);
        zis = new ZipInputStream(is);
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
          BufferedInputStream bis = new BufferedInputStream(
              zipFile.getInputStream(entry));
          BufferedSource source = Okio.buffer(Okio.source(bis));
          String unzipped;
          try {
            unzipped = source.readUtf8();
          } finally {
            source.close();
          }
          sb.append(unzipped);
        }
      } finally {
        if (is != null) {
          is.close();
        }
        if (zis != null) {
          zis.close();
        }
        zipFile.close();
      }
      return sb.toString();
    }

    /**
     * Marks one task of the group as done by removing the first false and putting a true at the
     * front, so the list keeps its length. For example, [true, false, false] becomes [true, true,
     * false], not yet complete, and the next call makes it all true. Needs a state list for the
     * group, and synchronized keeps two ends from taking the same slot.
     */
    private synchronized boolean isGroupComplete(int downloadId) {
      List<Boolean> states = groupStates.get(downloadId);
      boolean needUpdate = false;
      Iterator<Boolean> it = states.iterator();
      while (it.hasNext()) {
        if (!it.next()) {
          it.remove();
          needUpdate = true;
          break;
        }
      }
      if (needUpdate) {
        states.add(0, true);
      }
      boolean isAllCompleted = true;
      for (boolean state : states) {
        if (!state) {
          isAllCompleted = false;
          break;
        }
      }
      return isAllCompleted;
    }

    /**
     * Scales a task percent into the group's 0 to 90 range: each completed state adds 90 /
     * capacity, plus the current task's share. With 3 tasks, one done and progress 50, the base is
     * 30, plus (90 * 50 / 3) / 100 = 15, giving 45. Integer division drops remainders, and
     * UPDATE_FINISH later carries 100. An empty state list counts as an error.
     */
    private void updateProgress(DownloadTask task, int downloadId, int progress) {
      List<Boolean> states = groupStates.get(downloadId);
      int capacity = states.size();
      if (capacity <= 0) {
        finishTask(task);
        notifyHandler(DOWNLOAD_ERROR, task, 0);
        return;
      }
      int base = 0;
      for (boolean state : states) {
        if (state) {
          base += 90 / capacity;
        }
      }
      progress = base + (90 * progress / capacity) / 100;
      notifyHandler(UPDATE_PROGRESS, task, progress);
    }

    /**
     * Deletes each direct entry of the group's update directory. A subdirectory that still has
     * content stays, since File.delete does not remove non-empty directories.
     */
    private void clearGroupFiles(int downloadId) {
      String zipDirPath = FilePaths.getCategoryUpdateDir(downloadId);
      File zipDir = new File(zipDirPath);
      if (!zipDir.exists() || !zipDir.isDirectory()) {
        return;
      }
      File[] zipFiles = zipDir.listFiles();
      for (File file : zipFiles) {
        file.delete();
      }
    }

    /**
     * In modes other than DOWNLOAD the progress, pause and error codes become their update
     * counterparts, while finish codes pass unchanged. The message carries the value of task.getId()
     * as arg1, the group id as arg2 and progress as obj.
     */
    private void notifyHandler(int msgId, DownloadTask task, int progress) {
      Handler inHandler;
      if (mode == DownloadMode.DOWNLOAD) {
        inHandler = downloadHandler;
      } else {
        inHandler = updateHandler;
      }
      if (inHandler == null) {
        return;
      }
      int taskId = task.getId();
      int downloadId;
      // UPDATE tasks carry their group id in tag slot 0, set in startUpdate. Other modes cast
      // task.getTag(), which must be a non-null Integer or this throws.
      if (mode == DownloadMode.UPDATE) {
        downloadId = (Integer) task.getTag(0);
      } else {
        downloadId = (Integer) task.getTag();
      }
      if (mode != DownloadMode.DOWNLOAD) {
        switch (msgId) {
          case DOWNLOAD_PROGRESS:
            msgId = UPDATE_PROGRESS;
            break;
          case DOWNLOAD_PAUSE:
            msgId = UPDATE_PAUSE;
            break;
          case DOWNLOAD_ERROR:
            msgId = UPDATE_ERROR;
            break;
          default:

            break;
        }
      }
      inHandler.sendMessage(inHandler.obtainMessage(msgId, taskId, downloadId, progress));

      // A finished download is also announced to updateHandler with the same code, task id and
      // group id, but without a progress object.
      if ((mode == DownloadMode.DOWNLOAD) && (msgId == DownloadHelper.DOWNLOAD_FINISH)) {
        if (updateHandler != null) {
          updateHandler.sendMessage(
              updateHandler.obtainMessage(DownloadHelper.DOWNLOAD_FINISH, taskId, downloadId));
        }
      }
    }
  }


  /**
   * The handlers are static and shared by every listener. Until one is set, messages for its mode
   * are dropped, while status saves still happen.
   */
  public static void setDownloadHandler(Handler downloadHandler) {
    DownloadHelper.downloadHandler = downloadHandler;
  }

  public static void setUpdateHandler(Handler updateHandler) {
    DownloadHelper.updateHandler = updateHandler;
  }

  /**
   * id becomes the tag of batch and update tasks and the key for group lookups. savePath is
   * package-private, so callers outside the package build instances through createTaskInfo.
   */
  public static final class TaskInfo {

    public int id;
    public String url;
    String savePath;

    TaskInfo(int id, String url, String path) {
      this.id = id;
      this.url = url;
      this.savePath = path;
    }
  }

  public static TaskInfo createTaskInfo(int id, String url, String path) {
    return new TaskInfo(id, url, path);
  }
}
