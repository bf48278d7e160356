/*
 * Unzips downloaded files in one of two modes, chosen by the "unzip_file_type" extra. Type 2 turns
 * every zip in the update directory into a same-named SQL file, moves the stored download state
 * from 4 to 5 and enqueues SqlExecuteService with the package list. If any package fails, state 4
 * remains so DataUpdateService retries the unzip. Type 1 extracts the extra.db entry from the
 * extra zip, updates the stored local database version and db state, and announces the outcome by
 * local broadcast. The static stage field lets DataUpdateService ask whether package unzipping is
 * in progress.
 */
package cn.sylatec.medicinehelper.dataupdate;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.data.DataManagerHolder;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.model.PackageToUpdate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipInputStream;

import org.zeroturnaround.zip.ZipUtil;

public class UnzipFileService extends JobIntentService {
    /**
     * 1 once extraction starts, 2 after finishExtraDb, -1 after an exception. It is static, so it
     * keeps its value across jobs in the same process; finishExtraDb runs only when the value is 1
     * at the end.
     */
    private static int resultState;
    private static int stage;
    private boolean unzipFailed;

    public static void start(Context context, Intent work) {
        ComponentName componentName = work.getComponent();
        if (componentName != null) {
            try {
                enqueueWork(context, UnzipFileService.class, 57297, work);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        int type = intent.getIntExtra("unzip_file_type", 0);
        if (type == 1) {
            unzipBaseDb();
        } else if (type == 2) {
            ArrayList<PackageToUpdate> packageList
                = intent.getParcelableArrayListExtra("package_to_download");
            CommonApplication.configStore.setDataDownloadState(4);
            // stage is 1 only while unzipAllPackages runs, which is when isUnzipping returns true.
            stage = 1;
            unzipFailed = false;
            unzipAllPackages();
            stage = 2;
            if (unzipFailed) {
                // state stays 4, so the next DataUpdateService run unzips the packages again
                return;
            }
            CommonApplication.configStore.setDataDownloadState(5);
            Intent sqlIntent = new Intent(this, SqlExecuteService.class);
            sqlIntent.putParcelableArrayListExtra("package_to_download", packageList);
            SqlExecuteService.start(this, sqlIntent);
        }
    }

    // extract extra.db from the downloaded zip
    private void unzipBaseDb() {
        String extraZipPath = FilePaths.getExtraZipPath();
        String extraDbPath = FilePaths.getExtraDbPath();
        File tempZipFile = null;
        try {
            if (!TextUtils.isEmpty(extraZipPath) && !TextUtils.isEmpty(extraDbPath)
                && !TextUtils.isEmpty("extra.db")) {
                tempZipFile = new File(extraZipPath);
                File extraDbFile = new File(extraDbPath);
                extractExtraDb(tempZipFile, extraDbFile, "extra.db");
            }
        } catch (Exception e) {
            resultState = -1;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent().setAction("cn.sylatec.MedicineHelper.ACTION.ACTION_UNZIP_IO_EXCEPTION"));
        } finally {
            if (tempZipFile != null && resultState == 1) {
                finishExtraDb(tempZipFile);
            }
        }
    }

    private void extractExtraDb(File zipFile, File targetFile, String entryName) {
        // The data manager is released before the database file is overwritten. A zip without the
        // entry sends the IO exception broadcast and returns without changing resultState or db
        // state.
        DataManagerHolder.create().releaseDataManager();
        if (!ZipUtil.containsEntry(zipFile, entryName)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent().setAction("cn.sylatec.MedicineHelper.ACTION.ACTION_UNZIP_IO_EXCEPTION"));
            return;
        }
        resultState = 1;
        int state = CommonApplication.configStore.getDbStateKey();
        // The db state for the current key is set to 4 before unpacking, and finishExtraDb sets it
        // to 5.
        CommonApplication.configStore.setDbState(state, 4);
        ZipUtil.unpackEntry(zipFile, entryName, targetFile);
    }

    private void finishExtraDb(File file) {
        file.delete();

        // The local version becomes the larger of the bundled db_version and the stored value,
        // with an empty stored value counted as 0. Example: bundled 20160322 against stored
        // 20150101 gives 20160322. Both strings must parse as long.
        long assetDbVersion = Long.parseLong(getString(R.string.db_version));
        long currDbVersion;
        if (!TextUtils.isEmpty(CommonApplication.configStore.getLocalDbVersion())) {
            currDbVersion = Long.parseLong(CommonApplication.configStore.getLocalDbVersion());
        } else {
            currDbVersion = 0;
        }
        currDbVersion = assetDbVersion > currDbVersion ? assetDbVersion : currDbVersion;
        CommonApplication.configStore.setLocalDbVersion(String.valueOf(currDbVersion));
        int state = CommonApplication.configStore.getDbStateKey();
        CommonApplication.configStore.setDbState(state, 5);

        resultState = 2;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent().setAction("cn.sylatec.MedicineHelper.ACTION.ACTION_UNZIP_EXTRA_DB_FILE_FINISHED"));
    }

    // Package zip unzip procedure
    private void unzipAllPackages() {
        String path = FilePaths.getUpdateDir();
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null || children.length <= 0) {
                return;
            }
            for (File child : children) {
                try {
                    String name = child.getName();
                    // Each regular ".zip" file gets a sibling with ".zip" replaced by ".sql", e.g.
                    // "base-p1.zip" gives "base-p1.sql", and the zip is deleted after it is read.
                    if (!child.isDirectory() && child.getName().endsWith(".zip")) {
                        if (name.endsWith(".zip")) {
                            name = name.replace(".zip", ".sql");
                        }
                        String sqlPath = path + File.separator + name;
                        File sqlFile = new File(sqlPath);
                        if (!sqlFile.exists()) {
                            sqlFile.createNewFile();
                        }
                        BufferedInputStream bis =
                            new BufferedInputStream(new FileInputStream(child));
                        ZipInputStream zis = new ZipInputStream(bis);
                        try {
                            // Entry data is copied one byte at a time through buffered streams,
                            // and the finally blocks close both streams even when a copy fails.
                            while (zis.getNextEntry() != null) {
                                BufferedOutputStream fos =
                                    new BufferedOutputStream(new FileOutputStream(sqlFile));
                                try {
                                    int num;
                                    while ((num = zis.read()) != -1) {
                                        fos.write(num);
                                    }
                                    fos.flush();
                                } finally {
                                    fos.close();
                                }
                            }
                        } finally {
                            zis.close();
                        }
                        child.delete();
                    }
                } catch (Exception e) {
                    // Any exception marks the whole run as failed, but the loop goes on to the
                    // remaining files.
                    unzipFailed = true;
                }
            }
        }
    }

    public static boolean isUnzipping() {
        return stage == 1;
    }
}
