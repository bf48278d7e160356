/*
 * Works out from the stored download state which step of the data package update to resume,
 * fetches the packages changed since the stored start time, and passes them to download, unzip or
 * SQL execution. performUpdate reads the state, skips any step whose service says it is still
 * running, and calls fetchUpdateList with an operate code. fetchUpdateList first fetches the
 * active version when no start time is stored. The network callbacks deliver the package list to
 * handleResults. The download path queues base package files through DownloadHelper; when every
 * task ends it sets state 3 and enqueues UnzipFileService. CommonApplication.configStore holds the
 * state that all the update services share.
 */
package cn.sylatec.medicinehelper.dataupdate;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.download.DownloadHelper;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.model.ActivePro;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.PackageToUpdate;
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.TextHelper;

import java.util.ArrayList;
import java.util.Date;

public class DataUpdateService extends JobIntentService {
    private Context context;
    /**
     * Read once when the class loads; save paths are built by plain string concatenation with this
     * value.
     */
    private static final String dataDir = FilePaths.getUpdateDir();

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept so the anonymous callbacks can build intents and check the network state.
        context = this;

    }

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void start(Context context, Intent work) {
        // Only intents that name a component are enqueued, and any exception from enqueueWork is
        // caught and ignored.
        ComponentName componentName = work.getComponent();
        if (componentName != null) {
            try {
                enqueueWork(context, DataUpdateService.class, 56785, work);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        performUpdate();
    }

    private void performUpdate() {
        // With no network nothing is fetched and the stored state is unchanged, so the next run
        // resumes from the same step.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
        // States map to the step to restart. 0 starts from download. 1 restarts the download only
        // if DownloadHelper reports nothing downloading. 3 and 4 rerun the unzip unless
        // UnzipFileService is unzipping. 5 and 10 rerun SQL unless SqlExecuteService is executing.
        // Any other value does nothing.
        switch (CommonApplication.configStore.getDataDownloadState()) {
            case 0:
                fetchUpdateList(0);
                break;
            case 1:
                if (!DownloadHelper.isDownloading()) {
                    fetchUpdateList(0);
                }
                break;
            case 3:
            case 4:
                if (!UnzipFileService.isUnzipping()) {
                    fetchUpdateList(1);
                }
                break;
            case 5:
            case 10:
                if (!SqlExecuteService.isExecuting()) {
                    fetchUpdateList(2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * fetch list of packages to update
     *
     * @param operateState 0: download, 1: unzip, 2: execute sql
     */
    private void fetchUpdateList(int operateState) {
        // The extra start time is stored per app version name. When it is empty for this version,
        // the latest version is fetched first to seed it.
        String lastModifyDate = CommonApplication.configStore.getExtraDbPackageUpdateStartTime(CommonApplication.versionName);
        if (TextUtils.isEmpty(lastModifyDate)) {
            fetchLatestVersion(operateState);
        } else {
            fetchPackageList(lastModifyDate, operateState);
        }
    }

    private void fetchLatestVersion(final int operateState) {
        ProDrugApi.getInstance().fetchActivePro(new ResultCallback<CommonResults<ActivePro>>() {
            @Override
            public void onSuccess(CommonResults<ActivePro> response) {
                // A token-expired response ends the flow without writing anything; onError does
                // the same, so a failed fetch leaves the state as it was.
                if (response != null && response.tokenExpire()) {
                    // token expired
                    return;
                }
                if (response != null && response.resultsValid()) {
                    // Only the first item of the results is used.
                    ActivePro activePro = response.results.items.get(0);
                    if (activePro != null && !TextUtils.isEmpty(activePro.pkgLastModifyDate)) {
                        String pkgDate = activePro.pkgLastModifyDate;
                        // update data version store
                        CommonApplication.configStore.setMainDbPackageUpdateStartTime(pkgDate);
                        CommonApplication.configStore.setExtraDbPackageUpdateStartTime(CommonApplication.versionName, pkgDate);
                        fetchPackageList(pkgDate, operateState);
                    }
                }
            }

            @Override public void onError(Throwable e) {
            }
        });
    }

    private void fetchPackageList(String lastModifyDate, final int operateState) {
        ProDrugApi.getInstance().fetchPackage(lastModifyDate, new ResultCallback<CommonResults<PackageToUpdate>>() {
            @Override
            public void onSuccess(CommonResults<PackageToUpdate> response) {
                handleResults(response, operateState);
            }

            @Override
            public void onError(Throwable e) {
            }
        });
    }

    /**
     * Null or invalid responses are dropped. Code 0 goes through the network policy in
     * dispatchDownload. Codes 1 and 2 enqueue the unzip or SQL service directly, passing the same
     * list under "package_to_download"; unzip type 2 selects the package path in UnzipFileService.
     */
    private void handleResults(CommonResults<PackageToUpdate> response, int operateState) {
        if (response != null && response.resultsValid()) {
            final ArrayList<PackageToUpdate> packages = response.results.items;
            switch (operateState) {
                case 0:
                    dispatchDownload(packages);
                    break;
                case 2:
                    Intent sqlIntent = new Intent(context, SqlExecuteService.class);
                    sqlIntent.putParcelableArrayListExtra("package_to_download", packages);
                    SqlExecuteService.start(context, sqlIntent);
                    break;
                case 1:
                    Intent intent = new Intent(context, UnzipFileService.class);
                    intent.putExtra("unzip_file_type", 2);
                    intent.putParcelableArrayListExtra("package_to_download", packages);
                    UnzipFileService.start(context, intent);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * dispatch download task according to network type & configuration
     *
     * @param packages packages to be downloaded
     */
    private void dispatchDownload(final ArrayList<PackageToUpdate> packages) {
        boolean wifiConnected = NetworkUtils.isWifiConnected(context);
        // Values 0 and 2 download only on Wi-Fi, 1 downloads on any connection, and other values
        // skip the download. The settings switch writes 1 when turned on and 2 when turned off. A
        // skipped download leaves the stored state unchanged.
        switch (CommonApplication.configStore.getAutoUpdateData(CommonApplication.versionName)) {
            case 0:
            case 2:
                if (wifiConnected) {
                    // wifi environment
                    downloadPackages(packages);
                }
                break;
            case 1:
                // mobile network
                downloadPackages(packages);
                break;
            default:
                // do nothing
                break;
        }
    }

    /**
     * start multiple package download
     *
     * @param packages packages info to be downloaded
     */
    private void downloadPackages(final ArrayList<PackageToUpdate> packages) {
        ArrayList<DownloadHelper.TaskInfo> taskInfos = buildDownloadTasks(packages);
        // The unzip intent carries the whole package list, including packages that queued no task.
        // State 1 is written after startBatchDownload returns, and onAllTasksEnd moves it to 3.
        DownloadHelper.startBatchDownload(taskInfos, new DownloadHelper.GroupCallback() {
            @Override
            public void onAllTasksEnd() {
                CommonApplication.configStore.setDataDownloadState(3);
                Intent intent = new Intent(context, UnzipFileService.class);
                intent.putExtra("unzip_file_type", 2);
                intent.putParcelableArrayListExtra("package_to_download", packages);
                UnzipFileService.start(context, intent);
            }
        });
        CommonApplication.configStore.setDataDownloadState(1);
    }

    /**
     * build download tasks parameters
     */
    private static ArrayList<DownloadHelper.TaskInfo> buildDownloadTasks(ArrayList<PackageToUpdate> packagesResponse) {
        // A base file is queued when the package start is on or after the stored main start time.
        // Once one qualifies, every later package with a base path is queued whatever its date, so
        // list order matters. Example: stored time T, starts T-1, T, T-2, all with base paths: the
        // first is skipped, the second queued by date, the third queued by the flag. If the stored
        // time cannot be parsed, no package qualifies by date and none is queued.
        Date currDate = TextHelper.parseDate(CommonApplication.configStore.getMainDbPackageUpdateStartTime());
        int updateNum = packagesResponse.size();
        boolean downloadFirstBase = false;
        ArrayList<DownloadHelper.TaskInfo> infoList = new ArrayList<>();
        for (PackageToUpdate pkg : packagesResponse) {
            Date date = TextHelper.parseDate(pkg.start);
            // once a base package is taken, every later one with a base package is taken too
            if (!TextUtils.isEmpty(pkg.basePkgPath) && downloadFirstBase
                    || currDate != null && date != null && date.compareTo(currDate) >= 0
                    && !TextUtils.isEmpty(pkg.basePkgPath)) {
                String url = pkg.basePkgPath;
                String savePath = dataDir + "base-" + Uri.parse(url).getLastPathSegment();
                DownloadHelper.TaskInfo info = DownloadHelper.createTaskInfo(pkg.id, url, savePath);
                infoList.add(info);
                downloadFirstBase = true;
            }
        }
        // Stores the end time of the last listed package as the main end time;
        // SqlExecuteService.finishUpdate later copies it into the main start time.
        String lastUpdateDate = packagesResponse.get(updateNum - 1).end;
        CommonApplication.configStore.setMainDbPackageUpdateEndTime(lastUpdateDate);
        return infoList;
    }
}
