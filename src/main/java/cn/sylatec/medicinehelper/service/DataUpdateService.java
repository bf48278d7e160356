/*
 * Checks the server for incremental data updates and, on Wi-Fi, pulls them and applies them to the
 * local databases as a chain of requests. A positive update count from the check is stored in
 * preferences, then read back by prepareSync. A background thread then creates an executor, picks
 * the since timestamp and issues the first fetch. Each response becomes a DataSyncTask that runs
 * the SQL, saves the new update time and count, and fetches again while the server reports
 * remaining rows. The counters, syncSince and syncRunning are fields shared by the callbacks, the
 * tasks and the service.
 */
package cn.sylatec.medicinehelper.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.model.Update;
import cn.sylatec.medicinehelper.util.ApiClient;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.ApiService;
import cn.sylatec.medicinehelper.util.NetworkUtil;
import cn.sylatec.medicinehelper.util.RequestParams;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DataUpdateService extends IntentService {

    private Context context;
    /**
     * Availability of the extra database at creation; it decides the extra and extra_version
     * request params and how the since value is chosen.
     */
    private boolean hasLocalDb = false;
    /**
     * Version of the extra database, or the bundled db_version string when reading it throws.
     */
    private String localDbVersion = "";
    /**
     * totalCount is the count announced by the server, targetCount is the num of the last applied
     * batch and syncedCount counts applied batches; together they gate further fetches.
     */
    private int totalCount = 0;
    private int targetCount = -1;
    private int syncedCount = 0;
    /**
     * Sent as the since param; each applied batch overwrites it with its last_update_time, so the
     * next fetch continues from there.
     */
    private String syncSince;

    private ExecutorService executor;
    /**
     * Prevents a second sync thread; it is cleared when a batch reports no remaining rows or its
     * SQL fails, which stops the fetch chain.
     */
    private boolean syncRunning = false;

    public DataUpdateService() {
        super("notificationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.context = this;

        hasLocalDb = MyApplication.getInstance().getExtraDb().isAvailable();

        if (hasLocalDb) {
            try {
                localDbVersion = MyApplication.getInstance().getExtraDb().getVersion();
            } catch (SQLiteException e) {
                localDbVersion = getString(R.string.db_version);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (!NetworkUtil.isNetworkAvailable(context)) {
            return;
        }

        if (MyApplication.prefs.getInt(MyApplication.KEY_DATA_UPDATE) != 1) {
            return;
        }

        // checkForUpdate only enqueues the request, so onHandleIntent ends before the response;
        // the rest of the chain runs from Retrofit callbacks.
        checkForUpdate();
    }

    private void checkForUpdate() {
        ApiService apiService = ApiClient.getRetrofit(ApiConfig.getBaseUrl())
                .create(ApiService.class);

        MyApplication.getInstance().setRequestParams(RequestParams.getCommonParams());

        Map<String, String> tempMap = RequestParams.getCommonParams();
        Call<Update> call_update = apiService.checkUpdate(tempMap);
        call_update.enqueue(new Callback<Update>() {
            @Override
            public void onResponse(Call<Update> call, Response<Update> response) {
                if (response != null) {
                    Update update = response.body();
                    if (update != null && update.have_update) {
                        totalCount = update.num;
                        targetCount = totalCount;

                        // Persisted because prepareSync reads the count back from preferences
                        // rather than from this response.
                        MyApplication.prefs.setUpdateCount(totalCount);

                        onUpdateAvailable(update);
                    }
                }
            }

            @Override
            public void onFailure(Call<Update> call, Throwable t) {

            }
        });

    }

    /**
     * The preference is checked again at response time, not only when the intent arrived.
     */
    private void onUpdateAvailable(Update update) {
        if (update == null
                || (update != null && update.num <= 0)
                || (MyApplication.prefs.getInt(MyApplication.KEY_DATA_UPDATE) != 1)) {
            return;
        }

        refreshIfConnected();
    }

    private void refreshIfConnected() {
        // Syncing proceeds only on Wi-Fi; otherwise the count just stays saved in preferences.
        if (NetworkUtil.isWifiConnected(context)) {
            refreshLocalState();
        }
    }

    private void refreshLocalState() {

        recordSyncTime();

        prepareSync();
    }

    private void recordSyncTime() {
        long curTime = System.currentTimeMillis();
        String syncTimeStr = String.valueOf(curTime);
        // The check time is stored as a string of epoch milliseconds.
        MyApplication.prefs.setLastCheckTime(syncTimeStr);
    }

    private void prepareSync() {
        totalCount = MyApplication.prefs.getUpdateCount();
        targetCount = totalCount;

        // Resetting syncedCount lets the first batch pass the totalCount > syncedCount gate.
        syncedCount = 0;

        if (totalCount > 0) {
            startSyncThread();
        }
    }

    private void startSyncThread() {
        if (!syncRunning) {
            syncRunning = true;
            // The executor and syncSince are set up on this thread before fetchData, so the first
            // request already carries the chosen since.
            Thread syncThread = new Thread() {
                @Override
                public void run() {
                    // A new cached pool is created for each sync; DataSyncTask instances run on it
                    // and call maybeFetchData from there.
                    executor = Executors.newCachedThreadPool();

                    computeSinceTimestamp();

                    maybeFetchData();
                }
            };

            syncThread.start();
        }
    }

    /**
     * With a local db, the earlier of the last applied update time and the stored db version wins.
     * Example: lastSync=500 and version=300 give 300, and lastSync=200 gives 200. Without a local
     * db, lastSync is always used. Any unparsable value makes it "0".
     */
    private void computeSinceTimestamp() {
        String lastSyncStr = MyApplication.prefs.getLastUpdateTime();
        String lastModifyStr = MyApplication.prefs.getDbVersion();

        try {
            long lastSync = Long.parseLong(lastSyncStr);
            long lastModify = Long.parseLong(lastModifyStr);

            if (hasLocalDb && lastSync > lastModify) {
                syncSince = lastModifyStr;
            } else {
                syncSince = lastSyncStr;
            }
        } catch (NumberFormatException e) {
            syncSince = "0";
        }
    }

    private void maybeFetchData() {
        // A fetch needs the last batch to have had rows, no stop signal and fewer applied batches
        // than totalCount.
        if (targetCount > 0 && syncRunning && (totalCount > syncedCount)) {
            fetchData();
        }
    }

    private void fetchData() {
        ApiService apiService = ApiClient.getRetrofit(ApiConfig.getBaseUrl())
                .create(ApiService.class);

        Map<String, String> paramsMap = RequestParams.getCommonParams();
        addSyncParams(paramsMap);

        Call<Update> call_data = apiService.getUpdateData(paramsMap);
        call_data.enqueue(new Callback<Update>() {
            @Override
            public void onResponse(Call<Update> call, Response<Update> response) {
                if (response != null) {
                    Update update = response.body();
                    if (update != null) {
                        try {
                            // The SQL runs on the executor instead of the callback thread; a
                            // rejected submit drops the batch, so no further fetch is issued.
                            executor.submit(new DataSyncTask(update.data, update.last_update_time, update.num, DataUpdateService.this));
                        } catch (RejectedExecutionException e) {
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Update> call, Throwable t) {

            }
        });
    }

    /**
     * extra=1 is sent when there is no local extra db; extra=2 is sent with its version. since
     * falls back to "0" when it is null or empty.
     */
    private void addSyncParams(Map<String, String> paramsMap) {
        if (!hasLocalDb) {
            paramsMap.put("extra", "1");
        } else {
            paramsMap.put("extra", "2");
            paramsMap.put("extra_version", localDbVersion);
        }

        if (!TextUtils.isEmpty(syncSince)) {
            paramsMap.put("since", syncSince);
        } else {
            paramsMap.put("since", "0");
        }

    }

    /**
     * 用于将在更新本地数据库时，将执行的操作记录到远程日志系统
     */
    private void reportError(String error) {
        ApiService apiService = ApiClient.getRetrofit(ApiConfig.getBaseUrl())
                .create(ApiService.class);

        // Sends the given text under the error key along with the common params; neither the reply
        // nor a failure is acted on.
        Map<String, String> paramsMap = RequestParams.getCommonParams();
        paramsMap.put("error", error);
        Call<Object> call_error = apiService.uploadUpdateLog(paramsMap);
        call_error.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
            }
        });
    }

    /**
     * Applies one server batch. data holds SQL statements separated by ;; plus a line break, and
     * they are routed to the extra database or the disease DAO. Progress is then recorded and the
     * next fetch chained.
     */
    class DataSyncTask implements Runnable {
        private String data;
        private String last_update_time;
        // 用于记录要更新的本地数据库操作记录所受影响的行数
        private int num;
        private DataUpdateService service;

        public DataSyncTask(String data, String last_update_time, int num, DataUpdateService service) {
            // Null or empty values become "", so run can call contains and store the time without
            // null checks.
            if (!TextUtils.isEmpty(data)) {
                this.data = data;
            } else {
                this.data = "";
            }
            if (!TextUtils.isEmpty(last_update_time)) {
                this.last_update_time = last_update_time;
            } else {
                this.last_update_time = "";
            }

            this.num = num;
            this.service = service;
        }

        @Override
        public void run() {
            // The next request's since is taken from this batch before it is applied.
            syncSince = last_update_time;

            // 记录最新的记录更新时间和被更新的记录数
            MyApplication.prefs.setUpdateCount(num);
            // Kept so that a SQLiteException can roll the stored update time back.
            String prevUpdateTime = MyApplication.prefs.getLastUpdateTime();
            MyApplication.prefs.setLastUpdateTime(last_update_time);

            // Example: with targetCount=120, a batch with num=80 is applied and another fetch is
            // made. A following num=0 is applied and then ends the sync. A batch whose num equals
            // targetCount is skipped entirely and ends the chain.
            if ((targetCount != num) && (totalCount > syncedCount)) {
                try {

                    String result = "false";

                    if (data.contains("drug_prop_")) { // 判断是否属于drug更新内容
                        // When the extra database is unavailable, result stays "false" and no SQL
                        // runs, but progress below is still recorded.
                        if (MyApplication.getInstance().getExtraDb().isAvailable()) {
                            // CRLF terminators are normalised first, so "A;;\r\nB;;\n" splits into
                            // ["A", "B"].
                            String[] ops = data.replace(";;\r\n", ";;\n").split(";;\n");
                            StringBuilder drug_ops = new StringBuilder();
                            StringBuilder other_ops = new StringBuilder();
                            // Statements mentioning drug_prop_ go to the extra database and the
                            // rest go to the disease DAO, each re-terminated with ;; and a
                            // newline.
                            for (String op : ops) {
                                if (op.contains("drug_prop_")) {
                                    drug_ops.append(op).append(";;\n");
                                } else {
                                    other_ops.append(op).append(";;\n");
                                }
                            }
                            result = MyApplication.getInstance().getExtraDb().execute(drug_ops.toString());

                            if (other_ops.length() > 0) {
                                reportError(result);
                                result = MyApplication.getInstance().getDiseaseDao().executeBatch(other_ops.toString());
                            }
                        }
                    } else {    // 若没有，则更新本地的除药品属性表之外的数据库
                        result = MyApplication.getInstance().getDiseaseDao().executeBatch(data);
                    }
                    // 向远程日志系统提交本次更新的执行结果
                    reportError(result);
                } catch (SQLiteException e) {
                    // A SQL failure rolls the stored update time back and clears syncRunning, so
                    // maybeFetchData below issues nothing.
                    MyApplication.prefs.setLastUpdateTime(prevUpdateTime);
                    syncRunning = false;
                }

                // num is the server's remaining row count: below 1 it ends the sync; otherwise the
                // next batch is requested before this one is counted.
                if (num < 1) {
                    syncRunning = false;
                } else {
                    service.maybeFetchData();
                }

                syncedCount++;

                // The next batch is compared with this num, so a repeated num makes that batch be
                // skipped.
                service.targetCount = num;
            }
        }
    }

}
