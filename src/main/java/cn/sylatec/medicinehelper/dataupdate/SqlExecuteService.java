/*
 * Runs the SQL files unzipped from update packages against the base or extra database, then clears
 * the update directory, advances the stored start times and reports per-package results to the
 * server. parseDownloadIntent maps each package id to its expected "base-" and "extra-" SQL file
 * names. executeSqlFiles matches the files in the update directory against that map, reads them,
 * and executes them through DataRepository on a blocking RxJava chain. The stored download state
 * is 10 during execution and returns to 0 on finish or cancel. The static state field lets
 * DataUpdateService ask whether execution is running. baseJson, extraJson and resultIds collect
 * the results, which collectResults and reportSqlResult read after the last file.
 */
package cn.sylatec.medicinehelper.dataupdate;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.JobIntentService;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.PackageToUpdate;
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi;
import cn.sylatec.medicinehelper.common.network.callback.ErrorConsumer;
import cn.sylatec.medicinehelper.common.network.callback.NextConsumer;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.util.FileUtils;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function3;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SqlExecuteService extends JobIntentService {
    /**
     * Static counters, reset at the start of each execution before any item is counted.
     */
    private static int totalCount;
    private static int doneCount;
    /**
     * Key is the package id; the value holds the base SQL file name at index 0 and the extra one
     * at index 1, and either may be null.
     */
    private SparseArrayCompat<String[]> packageSqlNames;
    private JSONObject baseJson = new JSONObject();
    private JSONObject extraJson = new JSONObject();
    private ArrayList<String> resultIds = new ArrayList<>();
    /**
     * 10 while executing, 11 once finishUpdate has run, 0 after a cancel; in a new process it
     * starts at 0.
     */
    private static int state;
    private Context context;

    public static void start(Context context, Intent work) {
        ComponentName componentName = work.getComponent();
        if (componentName != null) {
            try {
                enqueueWork(context, SqlExecuteService.class, 57054, work);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        parseDownloadIntent(intent);
    }

    private void parseDownloadIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        ArrayList<PackageToUpdate> packageList
            = intent.getParcelableArrayListExtra("package_to_download");
        if (packageList == null || packageList.isEmpty()) {
            return;
        }
        packageSqlNames = new SparseArrayCompat<>();
        for (PackageToUpdate asset : packageList) {
            String[] sqls = new String[2];
            if (!TextUtils.isEmpty(asset.basePkgPath)) {
                // The zip URL's last segment gets ".zip" replaced by ".sql" and a prefix added.
                // This matches the name UnzipFileService writes for a zip saved by
                // DataUpdateService, e.g. ".../p1.zip" gives "base-p1.sql".
                String baseSqlFileName =
                    "base-" + Uri.parse(asset.basePkgPath).getLastPathSegment().replace(".zip",
                        ".sql");
                sqls[0] = baseSqlFileName;
            }
            if (!TextUtils.isEmpty(asset.extraPkgPath)) {
                String extraSqlFileName =
                    "extra-" + Uri.parse(asset.extraPkgPath).getLastPathSegment().replace(".zip",
                        ".sql");
                sqls[1] = extraSqlFileName;
            }
            int packageId = asset.id;
            // A repeated package id replaces the earlier name pair.
            packageSqlNames.put(packageId, sqls);
        }
        executeSqlFiles();
    }

    private void executeSqlFiles() {
        // The stored state and the static flag are both set before scanning, so isExecuting is
        // true for the whole run.
        CommonApplication.configStore.setDataDownloadState(10);
        state = 10;
        String path = FilePaths.getUpdateDir();
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            File[] children = file.listFiles();
            // A missing, empty or unlistable directory cancels the run, which sets the stored
            // state to 0 so the next run starts again from download.
            if (children == null || children.length <= 0) {
                cancelUpdate();
                return;
            }
            List<String> sqlList = new ArrayList<>();
            List<Integer> packageIds = new ArrayList<>();
            List<Integer> dbTypes = new ArrayList<>();

            for (File child : children) {
                String name = child.getName();
                if (child.isFile() && name.endsWith(".sql")) {
                    int currId = -1;
                    // Each file is looked up against every name pair; files not named by any
                    // package are skipped.
                    for (int i = 0, len = packageSqlNames.size(); i < len; i++) {
                        String[] namePair = packageSqlNames.get(packageSqlNames.keyAt(i));
                        if (namePair == null) {
                            continue;
                        }
                        if (TextUtils.equals(namePair[0], name)
                            || TextUtils.equals(namePair[1], name)) {
                            currId = packageSqlNames.keyAt(i);
                            break;
                        }
                    }
                    if (currId == -1) {
                        continue;
                    }
                    // 1 => base.db  other => extra.db
                    int dbType = name.contains("base-") ? 1 : 2;
                    // A file that cannot be read is skipped, so it counts in neither totalCount
                    // nor the three lists.
                    try {
                        String sql = FileUtils.readTextFileConcatenated(child.getAbsolutePath());
                        sqlList.add(sql);
                        packageIds.add(currId);
                        dbTypes.add(dbType);
                    } catch (IOException e) {
                    }
                }
            }
            totalCount = sqlList.size();
            doneCount = 0;
            if (totalCount == 0) {
                cancelUpdate();
                return;
            }

            // The three lists have the same length and order, so zipping them lines up each SQL
            // string with its package id and database type. dbTypeFlow is subscribed twice, and
            // each subscription replays the list from the start.
            Observable<Integer> packageIdFlow = Observable.fromIterable(packageIds);
            Observable<Integer> dbTypeFlow = Observable.fromIterable(dbTypes);
            Observable<JSONObject> resultJSONFlow = Observable.zip(Observable.fromIterable(sqlList), dbTypeFlow,
                new BiFunction<String, Integer, JSONObject>() {
                    // SQL with type 1 runs against database 1 and every other type against
                    // database 2; the returned JSON holds that batch's result.
                    @Override public JSONObject apply(String sql, Integer dbType) {
                        return DataRepository.getInstance()
                            .executeSqlBatch(dbType != 1 ? 2 : 1, sql);
                    }
                });
            // Execution runs on the io scheduler. blockingSubscribe keeps onHandleWork waiting
            // until every item or an error is handled, so the job does not end early.
            Observable.zip(packageIdFlow, dbTypeFlow, resultJSONFlow,
                new Function3<Integer, Integer, JSONObject, String>() {
                    @Override public String apply(Integer packageId, Integer dbType,
                        JSONObject result) {
                        // Only non-empty results are kept, stored under the package id in baseJson
                        // or extraJson. A package with both files appears in both objects and
                        // twice in resultIds.
                        if (result != null && result.length() > 0) {
                            try {
                                resultIds.add(String.valueOf(packageId));
                                if (dbType == 1) {
                                    baseJson.put(String.valueOf(packageId), result);
                                } else {
                                    extraJson.put(String.valueOf(packageId), result);
                                }
                            } catch (JSONException e) {
                            }
                        }
                        return "";
                    }
                }).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).blockingSubscribe(
                new NextConsumer<String>() {
                    @Override public void accept(String message) {
                        // Each handled file counts once; reaching totalCount finishes the update
                        // and reports. Example: with 3 files, finish runs after the third.
                        doneCount++;
                        if (doneCount >= totalCount) {
                            finishUpdate();
                            collectResults();
                        }
                    }
                }, new ErrorConsumer<Throwable>() {
                    @Override public void accept(Throwable throwable) {
                        // An error forces the count to the total, so finish and report run at once
                        // with whatever results were collected so far.
                        doneCount = totalCount;
                        if (doneCount >= totalCount) {
                            finishUpdate();
                            collectResults();
                        }
                    }
                });
        } else {
            cancelUpdate();
        }
    }

    private void cancelUpdate() {
        state = 0;
        CommonApplication.configStore.setDataDownloadState(0);
    }

    private void collectResults() {
        JSONObject reportJSON = new JSONObject();
        try {
            reportJSON.put("base", baseJson);
            reportJSON.put("extra", extraJson);
        } catch (JSONException e) {
        }
        // The report is sent only if at least one result was collected.
        if (baseJson.length() > 0 || extraJson.length() > 0) {
            reportSqlResult(reportJSON);
        }
    }

    private void finishUpdate() {
        // The stored state is 11 during cleanup and ends at 0, while the static state stays 11. A
        // later DataUpdateService run therefore starts from download, and isExecuting returns
        // false.
        state = 11;
        CommonApplication.configStore.setDataDownloadState(11);

        // file operation
        String path = FilePaths.getUpdateDir();
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            File[] children = file.listFiles();
            // Deletes every entry in the update directory, including files that matched no
            // package.
            for (File child : children) {
                child.delete();
            }
        }

        // update data version & package modify date
        String mainDbVersion = CommonApplication.configStore.getMainDbPackageUpdateEndTime();
        // The end times become the new start times, so the next fetchPackageList asks only for
        // later packages. The extra start time changes only when an extra end time is stored.
        String extraDbVersion = CommonApplication.configStore.getExtraDbPackageUpdateEndTime();
        CommonApplication.configStore.setMainDbPackageUpdateStartTime(mainDbVersion);
        if (!TextUtils.isEmpty(extraDbVersion)) {
            CommonApplication.configStore.setExtraDbPackageUpdateStartTime(CommonApplication.versionName, extraDbVersion);
        }

        // change config
        CommonApplication.configStore.setDataDownloadState(0);
    }

    public static boolean isExecuting() {
        return state == 10;
    }

    private void reportSqlResult(JSONObject jsonObject) {
        // Package ids are joined with commas; if there are none, the literal "null" is sent, and
        // likewise for a null JSON.
        String packageIds = TextUtils.join(",", resultIds);
        if (TextUtils.isEmpty(packageIds)) {
            packageIds = "null";
        }
        String jsonStr = jsonObject != null ? jsonObject.toString() : "null";
        // The server response is not used.
        ProDrugApi.getInstance()
            .fetchPackageByIds("0", packageIds, jsonStr, new ResultCallback<CommonResults<PackageToUpdate>>() {
                @Override
                public void onSuccess(CommonResults<PackageToUpdate> response) {
                }

                @Override
                public void onError(Throwable e) {
                    // do nothing
                }
            });
    }
}
