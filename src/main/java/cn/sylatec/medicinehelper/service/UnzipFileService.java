/*
 * Unpacks the downloaded extra-database zip into the extra database directory, then records the
 * installed version and completion in preferences. Each outcome is announced with a local
 * broadcast. extractZip walks the entries recursively, unpacks nested .zip entries into the same
 * directory and runs the bundled firstrun.sql through the disease DAO once drug.db is written. An
 * IOException while opening or extracting clears the unzipping flag, broadcasts the IO-exception
 * action and keeps the zip. Otherwise the zip is deleted and the finished action is sent.
 */
package cn.sylatec.medicinehelper.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.dao.DiseaseDao;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipFileService extends IntentService {

    public UnzipFileService() {
        super("UnzipFileService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        extractDatabase();
    }

    private void extractDatabase() {
        File localFile = new File(MyApplication.getExtraDbZipPath());
        try {
            FileInputStream fis = new FileInputStream(localFile);
            // Runs only after the zip opened, so a missing file leads straight to the IO-exception
            // broadcast.
            MyApplication.prepareUnzip();
            MyApplication.prefs.setUnzipping(true);

            String dstPath = MyApplication.getExtraDbDir();
            extractZip(fis, dstPath);
        } catch (IOException e) {
            MyApplication.prefs.setUnzipping(false);
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent().setAction("cn.sylatec.MedicineHelper.ACTION.ACTION_UNZIP_IO_EXCEPTION"));
            return;
        }
        localFile.delete();// delete the zip file

        // The stored version is the larger of the bundled db_version and the downloaded one.
        // Bundled 20 with downloaded 35 stores 35, and an empty downloaded value counts as 0.
        long appVersion = Long.parseLong(getString(R.string.db_version));
        long downloadVersion = 0;
        if (!TextUtils.isEmpty(MyApplication.prefs.getDownloadedDbVersion())) {
            downloadVersion = Long.parseLong(MyApplication.prefs.getDownloadedDbVersion()); // 下载的离线数据库的版本号
        }

        long version = appVersion >= downloadVersion ? appVersion : downloadVersion;

        MyApplication.prefs.setDbVersion(String.valueOf(version));

        // 修改用户偏好中的下载ID值
        long downloadId = MyApplication.prefs.getDownloadId();
        MyApplication.prefs.updateDownload(
                downloadId,
                false,
                true);

        // 修改用户偏好中正在解压的标志值
        MyApplication.prefs.setUnzipping(false);
        // 标志已经完成解压
        MyApplication.prefs.setUnzipFinished(true);

        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent().setAction("cn.sylatec.MedicineHelper.ACTION.ACTION_UNZIP_EXTRA_DB_FILE_FINISHED"));
    }

    /**
     * Entries are read in stream order; zin.read returns -1 at the end of the current entry, so
     * each copy loop writes exactly one entry.
     */
    private void extractZip(InputStream is_, String outPath) throws IOException {
        ZipEntry entry_;

        ZipInputStream zin = new ZipInputStream(is_);
        try {

        while ((entry_ = zin.getNextEntry()) != null) {
            // mkdir creates only the last level of outPath, so its parent must already exist.
            File file_dir = new File(outPath);
            if (!file_dir.exists()) {
                file_dir.mkdir();
            }

            // A nested archive is written into outPath under its own name, then reopened and
            // unpacked recursively into the same directory. The nested file is not deleted here.
            if (entry_.getName().endsWith(".zip")) {
                File file_temp = resolveEntryFile(outPath, entry_.getName());
                file_temp.createNewFile();
                FileOutputStream fout = new FileOutputStream(file_temp);
                try {
                byte[] buff = new byte[102400];
                int len = -1;
                while ((len = zin.read(buff)) != -1) {
                    fout.write(buff, 0, len);
                }
                fout.flush();
                } finally {
                    fout.close();
                }

                InputStream tempIs = new FileInputStream(file_temp);
                // unzip the sub zip file
                extractZip(tempIs, outPath);
            } else if (!entry_.isDirectory()) {
                File file_temp = resolveEntryFile(outPath, entry_.getName());
                file_temp.createNewFile();

                FileOutputStream fout = new FileOutputStream(file_temp);
                try {
                byte[] buff = new byte[102400];
                int len = -1;
                while ((len = zin.read(buff)) != -1) {
                    fout.write(buff, 0, len);
                }
                fout.flush();
                } finally {
                    fout.close();
                }

                // Only an entry named exactly drug.db at the archive root triggers the script,
                // after that file is fully written.
                if (entry_.getName().equals("drug.db")) {
                    InputStream is = getAssets().open("firstrun.sql");
                    runSqlScript(is);
                }
            } else {
                // Directory entry names end with a slash, which is cut before creating the
                // directory; "data/" becomes "data".
                String tempstr = entry_.getName();
                tempstr = tempstr.substring(0, tempstr.length() - 1);
                file_dir = resolveEntryFile(outPath, tempstr);
                file_dir.mkdir();
            }
        }
        } finally {
            zin.close();
        }
    }

    /**
     * Canonical paths resolve .. and links. An entry such as "../x" that lands outside outPath
     * throws IOException, which ends the whole extraction. outPath itself is accepted.
     */
    private static File resolveEntryFile(String outPath, String name) throws IOException {
        File file = new File(outPath + File.separator + name);
        String base = new File(outPath).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + name);
        }
        return file;
    }

    /**
     * firstrun.sql is executed one line at a time, so each statement must fit on a single line.
     * Blank lines are skipped, and a failing statement sends the SQLite-exception broadcast
     * without stopping the rest.
     */
    private void runSqlScript(InputStream is) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            DiseaseDao dao = MyApplication.getInstance().getDiseaseDao();

            String str;
            List<String> sqlList = new ArrayList<String>();

            while ((str = in.readLine()) != null) {
                sqlList.add(str);
            }
            in.close();

            int len = sqlList.size();
            for (int i = 0; i < len; i++) {
                String sql = sqlList.get(i);
                if (sql.trim().length() > 0) {
                    try {
                        dao.execSQL(sql.trim());
                    } catch (SQLiteException e) {
                        LocalBroadcastManager.getInstance(this)
                                .sendBroadcast(new Intent().setAction("cn.sylatec.MedicineHelper.ACTION.ACTION_UNZIP_SQLITE_EXCEPTION"));
                    }
                }
            }
            // Reached only when reading the script succeeded.
            dao.close();
        } catch (IOException e) {
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent().setAction("cn.sylatec.MedicineHelper.ACTION.ACTION_UNZIP_IO_EXCEPTION"));

            MyApplication.prefs.setUnzipping(false);
        }
    }

}
