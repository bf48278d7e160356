/*
 * Keeps the local drug database current in two ways: update data fetched from the server in a
 * polling loop and handed to UpdateDataTask, and a full offline package that is downloaded to a
 * temp path and then unpacked into the data directory. onCreate binds the views, wires the update
 * button, package button, auto-update switch and WeChat button, and restores the download state
 * from flags persisted in MyApplication.prefs. Network work goes through Retrofit callbacks.
 * Polling and unpacking run on background threads and report back by posting numbered messages to
 * updateHandler. The progress dialog and package button are static fields, shared between the
 * instance methods and dismissProgressDialog.
 */
package cn.sylatec.medicinehelper.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.database.DrugDatabase;
import cn.sylatec.medicinehelper.dialog.BindWechatDialog;
import cn.sylatec.medicinehelper.share.wechat.WechatUtil;
import cn.sylatec.medicinehelper.util.AnalyticsHelper;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.ApiService;
import cn.sylatec.medicinehelper.util.CommonParams;
import cn.sylatec.medicinehelper.util.ProgressDialogHelper;
import cn.sylatec.medicinehelper.util.RetrofitHelper;
import cn.sylatec.medicinehelper.util.SdCardUtil;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.model.Update;
import cn.sylatec.medicinehelper.model.Version;
import cn.sylatec.medicinehelper.service.DownloadHelper;
import cn.sylatec.medicinehelper.service.NotificationService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Persisted preferences are the source of truth for download and unzip state. The boolean fields
 * below are copies, reloaded in initState and again in the package button's click handler.
 */
public class UpdateActivity extends BaseActivity2 {

    private TextView updateTimeText;
    private TextView dateText;
    private TextView versionText;

    private SwitchCompat autoUpdateSwitch;
    ScrollView scrollView;

    ProgressBar progressBar;
    TextView updateButton;
    /**
     * Static so that startDownload and the package click handler work on whichever button the
     * latest bindViews call assigned.
     */
    static TextView packageButton;

    /**
     * Created by showProgressDialog on the UI thread and then updated by importSql and
     * unzipPackage from the unzip thread; a null check guards every use.
     */
    static ProgressDialog progressDialog;

    LinearLayout autoUpdateContainer;

    LinearLayout packageLayout;

    /**
     * Updates still to apply. It starts at -1 and is set either from the stored count in
     * startUpdate or from the server reply in fetchUpdateInfo. The polling loop runs only while it
     * is above zero.
     */
    int remainingNum = -1;

    /**
     * Count of processed updates, reset to 0 by startUpdate. Polling stops once updateNum is no
     * longer greater than it.
     */
    int progressCount = 0;

    /**
     * Lets only one polling thread start at a time. The update button also ignores its normal
     * click path while this is true.
     */
    boolean isChecking = false;

    /**
     * Gate for fetchUpdateData. refreshParams clears it before each request, and the failure
     * callback sets it back to true so the next poll tick retries.
     */
    boolean needFetch = true;

    /**
     * Filled by showLocalVersion. It stays empty when no database exists, and the package click
     * handler then treats a download as needed.
     */
    String localVersion = "";

    /**
     * Receives every what-code message that sendWhat, the zip and SQL progress code and
     * DownloadHelper send from worker threads and callbacks.
     */
    UpdateHandler updateHandler = new UpdateHandler(this);

    /**
     * The download is written to the package path plus ".tmp". startDownload's failure path
     * deletes both this file and the package file.
     */
    public final static String TEMP_PATH = MyApplication.getPackagePath() + ".tmp";
    /**
     * Static, so it is shared across instances; initState reloads it from prefs. startDownload
     * treats a result of -5 as not enough space and -4 as nothing to record.
     */
    public static long downloadId = -1;
    boolean downloadQueued = false;
    boolean packageReady = false;
    private boolean downloading = false;
    boolean updateFailed = false;

    String pageName;

    /**
     * Pending update count read from prefs. startUpdate branches on its sign: 0 means already
     * current, a positive value starts polling, and a negative value asks the server first.
     */
    int updateNum = 0;

    private DataUpdateReceiver receiver;

    /**
     * Builds a message that carries only a what code. Background threads use it because
     * Handler.sendMessage may be called from any thread.
     */
    private void sendWhat(Handler handler, int
            what) {
        Message message = new Message();
        message.what = what;
        handler.sendMessage(message);
    }

    /**
     * Reads the whole SQL script into memory first, so the line count is known before the first
     * statement runs. The dialog maximum and every progress message use that count. Each non-blank
     * line is executed as one trimmed statement on the drug database.
     */
    private void importSql(InputStream inputStream) {
        try {

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line = "";
            DrugDatabase drugDatabase = MyApplication.getDrugDatabase();
            List<String> list = new ArrayList<>();
            while ((line = bufferedReader.readLine()) != null) {
                list.add(line);
            }
            bufferedReader.close();
            // The dialog is measured in lines here, replacing the byte-based maximum that
            // unzipPackage set for the current entry.
            if (progressDialog != null) {
                progressDialog.setMax(list.size());
                progressDialog.setProgress(0);
            }
            // Message what 2 announces the start: arg1 holds the total line count and obj holds a
            // 0% label.
            Message message = new Message();
            message.obj = getString(R.string.updating_data) + "0%…";
            message.arg1 = list.size();
            message.what = 2;
            updateHandler.sendMessage(message);
            for (int i = 0; i < list.size(); i++) {
                line = list.get(i);
                // Blank lines send no message and run no SQL, so with blank lines present the
                // percentage can skip values.
                if (line.trim().length() > 0) {
                    message = new Message();
                    message.arg1 = list.size();
                    message.arg2 = (i + 1);
                    // arg2 is the 1-based line number. For example, line index 49 of 200 gives
                    // arg2 = 50, and 50 / 200 * 100 formats as "25%".
                    String progress = String.format("%.0f", (double) message.arg2 / message.arg1 * 100) + "%";
                    message.obj = getString(R.string.updating_data) + progress + "…";
                    message.what = 3;
                    updateHandler.sendMessage(message);
                    // A failing statement is dropped and the import moves on to the next line, so
                    // one bad statement does not abort the script.
                    try {
                        drugDatabase.execSql(line.trim());
                    } catch (SQLiteException sqle) {
                        continue;
                    }
                }
            }

            // Runs only after the loop has finished; an IOException while reading skips it.
            drugDatabase.finishImport();

        } catch (IOException e) {
            // On a read failure, clears the downloading field and the persisted unzipping flag.
            downloading = false;
            MyApplication.prefs.setUnzipping(false);
        }

    }

    /**
     * Joins destDirectory and entryName and then compares canonical paths, so ".." segments and
     * symbolic links are resolved before the check. The target must equal the base directory or
     * lie beneath it. For example, with base /data/app, the entry "../x" resolves to /data/x and
     * throws, while "db/a" resolves to /data/app/db/a and passes. The appended separator stops a
     * sibling such as /data/app2 from matching the prefix.
     */
    private static File resolveZipEntry(String destDirectory, String entryName) throws IOException {
        File target = new File(destDirectory + File.separator + entryName);
        String basePath = new File(destDirectory).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
        return target;
    }

    /**
     * Reads entries one after another from a single ZipInputStream and resets the dialog maximum
     * to each entry's declared size. The finally block closes the zip stream, and that also closes
     * the stream passed in, including the FileInputStream that each recursive call opens.
     */
    private void unzipPackage(InputStream inputStream, String destDirectory) throws Exception {
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        try {
        ZipEntry nextZipEntry = zipInputStream.getNextEntry();
        while (nextZipEntry != null) {

            long zipSize = nextZipEntry.getSize();

            if (progressDialog != null) {
                progressDialog.setMax((int) zipSize);
                progressDialog.setProgress(0);
            }

            // mkdir creates only the last directory level. unzipDownloadedPackage passes the data
            // directory, which startDownload creates with mkdirs.
            File f = new File(destDirectory);
            if (!f.exists()) {
                f.mkdir();
            }
            if (nextZipEntry.getName().endsWith(".zip")) {
                // 如果是zip文件，递归解压缩
                File tmpFile = resolveZipEntry(destDirectory, nextZipEntry.getName());
                tmpFile.createNewFile();
                FileOutputStream tmpFos = new FileOutputStream(tmpFile);
                try {
                int len = 0;
                byte[] buffer = new byte[1024 * 100];
                // Counts buffer reads so that progress is reported in batches rather than on every
                // read.
                int progressMonitor = 0;
                while ((len = zipInputStream.read(buffer)) != -1) {
                    tmpFos.write(buffer, 0, len);
                    // Fires on the 102nd read and then every 101 reads after that. With the 100 KB
                    // buffer that is at most about 10 MB between what 1 messages. arg1 is the
                    // number of bytes written so far, cast to int.
                    if (progressMonitor > 100) {
                        Message progressMessage = new Message();
                        progressMessage.what = 1;
                        progressMessage.arg1 = (int) tmpFile.length();
                        updateHandler.sendMessage(progressMessage);
                        progressMonitor = 0;
                    }
                    progressMonitor++;
                }
                tmpFos.flush();
                } finally {
                tmpFos.close();
                }
                // Recurses only after the temp stream is flushed and closed, so the nested archive
                // is complete on disk before it is read back.
                unzipPackage(new FileInputStream(tmpFile), destDirectory);
            } else {
                if (nextZipEntry.isDirectory()) {
                    // 文件夹
                    String nameStr = nextZipEntry.getName();
                    // Drops the trailing separator from a directory entry name; for example,
                    // "images/" becomes "images" before it is resolved.
                    nameStr = nameStr.substring(0, nameStr.length() - 1);
                    File folder = resolveZipEntry(destDirectory, nameStr);
                    folder.mkdir();
                } else {
                    // 文件
                    File f1 = resolveZipEntry(destDirectory, nextZipEntry.getName());
                    f1.createNewFile();
                    FileOutputStream fos = new FileOutputStream(f1);
                    // The same batched copy loop as the nested-archive branch, with f1.length()
                    // reported as progress.
                    try {
                    int len = 0;
                    byte[] buffer = new byte[1024 * 100];
                    int progressMonitor = 0;
                    while ((len = zipInputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        if (progressMonitor > 100) {
                            Message progressMessage = new Message();
                            progressMessage.what = 1;
                            progressMessage.arg1 = (int) f1.length();
                            updateHandler.sendMessage(progressMessage);
                            progressMonitor = 0;
                        }
                        progressMonitor++;
                    }
                    fos.flush();
                    } finally {
                    fos.close();
                    }
                    // Only an entry named exactly "drug.db" at the archive root triggers the
                    // import. The bundled firstrun.sql asset is run against the new file after
                    // that file has been fully written and closed.
                    if (nextZipEntry.getName().equals("drug.db")) {
                        importSql(getAssets().open("firstrun.sql"));
                    }
                }

            }
            nextZipEntry = zipInputStream.getNextEntry();
        }
        } finally {
        zipInputStream.close();
        }
    }

    /**
     * Asks the server for the database version, adding the given version only when it is
     * non-empty. Only a non-null body that reports success writes the remote version and its key
     * into prefs. A null response, an unsuccessful body or a network failure leaves prefs
     * unchanged. The call is asynchronous, so startDownload does not wait for it.
     */
    private void requestDbVersion(String version) {
        ApiService apiService = RetrofitHelper.getRetrofit(ApiConfig.getBaseUrl()).create(ApiService.class);

        Map<String, String> commonParams = CommonParams.getParamMap();
        if (!TextUtils.isEmpty(version)) {
            commonParams.put("version", version);
        }
        apiService.getDbVersion(commonParams).enqueue(new Callback<Version>() {
            @Override
            public void onResponse(Call<Version> call, Response<Version> response) {
                if (null == response) {
                    return;
                }
                Version versionResponse = response.body();
                if (versionResponse != null && versionResponse.isSuccess()) {

                    MyApplication.prefs.setRemoteVersion(versionResponse.db_version);
                    MyApplication.prefs.setDbKey(versionResponse.db_version, versionResponse.db_key);
                }
            }

            @Override
            public void onFailure(Call<Version> call, Throwable t) {

            }
        });
    }

    /**
     * Fire-and-forget upload of an error string together with the common parameters; both
     * callbacks ignore the outcome.
     */
    private void reportError(String error) {
        ApiService apiService = RetrofitHelper.getRetrofit(ApiConfig.getBaseUrl()).create(ApiService.class);
        Map<String, String> map = CommonParams.getParamMap();
        map.put("error", error);
        apiService.reportError(map).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {

            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {

            }
        });
    }

    /**
     * Persists the choice as 1 for on and 2 for off. bindViews treats only 1 as on.
     */
    private void setupAutoUpdateSwitch() {
        autoUpdateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Posted to the scroll view so that the smooth scroll and the hiding happen
                    // after the current touch event finishes. Turning the switch on also starts
                    // NotificationService.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollTo(0, packageLayout.getTop());
                            autoUpdateContainer.setVisibility(View.GONE);
                            MyApplication.prefs.putInt(MyApplication.autoUpdateKey, 1);
                            Intent intent = new Intent(UpdateActivity.this, NotificationService.class);
                            startService(intent);
                        }
                    });
                    AnalyticsHelper.onEvent(UpdateActivity.this, pageName, "wifi_auto_update_on");
                } else {
                    // Jumps to the package section before showing the hidden container, then
                    // smooth-scrolls back to the top on the next frame. This way the reappearing
                    // container does not shift the visible content first.
                    scrollView.scrollTo(0, packageLayout.getTop());
                    autoUpdateContainer.setVisibility(View.VISIBLE);
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollTo(0, 0);
                            MyApplication.prefs.putInt(MyApplication.autoUpdateKey, 2);
                        }
                    });
                    AnalyticsHelper.onEvent(UpdateActivity.this, pageName, "wifi_auto_update_off");
                }
            }
        });
    }

    /**
     * Chooses what a click does by comparing the button's current text. There are three cases: the
     * hard-coded in-progress label, the normal update label, and the has-update label. Text set by
     * other code therefore changes the click behavior.
     */
    private void setupUpdateButton() {
        if (MyApplication.prefs.isAutoUpdating()) {
            updateButton.setText("正在更新");
        }
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a background auto-update runs, the button is made unclickable and only a
                // toast is shown.
                if (MyApplication.prefs.isAutoUpdating() && updateButton.getText().equals("正在更新")) {
                    updateButton.setClickable(false);
                    ToastUtil.showText(UpdateActivity.this, "后台自动更新，请稍后");
                } else if (updateButton.getText().equals(getString(R.string.button_text_update))) {
                    if (!isChecking) {
                        AnalyticsHelper.onEvent(UpdateActivity.this, pageName, "click_data_update");

                        // Updating is allowed without WeChat binding for a verified account, a
                        // bound WeChat, an unlocked flag, or a last recorded update more than
                        // 7776000000 ms (90 days) ago. recordUpdateTime runs first, so the 90-day
                        // window restarts from this click.
                        if (MyApplication.account.isVerified() || MyApplication.prefs.isWechatBound()
                                || MyApplication.prefs.isUpdateUnlocked()
                                || (System.currentTimeMillis() - Long.parseLong(MyApplication.prefs.getLastUpdateTime()) > 7776000000L)) {
                            recordUpdateTime();
                            startUpdate();
                        } else if (WechatUtil.isWechatInstalled(getApplicationContext())) {
                            BindWechatDialog.newInstance().show(getSupportFragmentManager(), "bindWechatDialog");
                        } else {
                            ToastUtil.showMessage(UpdateActivity.this, R.string.no_wechat_installed);
                        }
                    }
                } else if (updateButton.getText().equals(getString(R.string.has_update))) {
                    // Posts what 255 from a fresh thread instead of handling the click inline.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendWhat(updateHandler, 255);
                        }
                    }).start();
                }
            }
        });
    }

    private void setupWechatButton() {
        findViewById(R.id.obtain_code_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.onEvent(UpdateActivity.this, pageName, "click_wechat_follow");
                WechatUtil.followOfficialAccount(UpdateActivity.this);
            }
        });
    }

    private void bindViews() {
        updateTimeText = (TextView) findViewById(R.id.update_time_text);
        dateText = (TextView) findViewById(R.id.date_text);
        versionText = (TextView) findViewById(R.id.version_text);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        updateButton = (TextView) findViewById(R.id.button_text);
        packageButton = (TextView) findViewById(R.id.package_text);

        autoUpdateContainer = (LinearLayout) findViewById(R.id.autoupdate_container);

        packageLayout = (LinearLayout) findViewById(R.id.package_container);

        autoUpdateSwitch = (SwitchCompat) findViewById(R.id.auto_update_switch);

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        if (MyApplication.prefs.getInt(MyApplication.autoUpdateKey) == 1) {
            autoUpdateSwitch.setChecked(true);
            autoUpdateContainer.setVisibility(View.GONE);
        } else {
            autoUpdateSwitch.setChecked(false);
            autoUpdateContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reacts only when the launching intent carries "download_complete" as intent_from. The flags
     * are re-read from prefs because the download finished outside this activity. If unzipping is
     * still running, an existing dialog that is not showing is shown again.
     */
    private void handleDownloadIntent() {
        if ("download_complete".equals(getIntent().getStringExtra("intent_from"))) {
            downloading = MyApplication.prefs.isDownloading();
            updateFailed = MyApplication.prefs.isUpdateFailed();
            if (downloading) {
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
                ToastUtil.showText(UpdateActivity.this, getString(R.string.unzipping_in_progress));
            } else if (!updateFailed) {
                ToastUtil.showText(UpdateActivity.this, getString(R.string.downloading_finish));
            } else {
                ToastUtil.showText(UpdateActivity.this, getString(R.string.downloading_failed));
            }
        }
    }

    /**
     * Must run on the UI thread before the unzip thread starts, because importSql and unzipPackage
     * only update the dialog when this static field is non-null.
     */
    final void showProgressDialog() {
        progressDialog = new ProgressDialog(UpdateActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(getString(R.string.unzip_dialog_title));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Stored as a millisecond string. showLastUpdateTime and the 90-day check in the update button
     * parse it back with Long.parseLong.
     */
    final void recordUpdateTime() {
        long unixTime = System.currentTimeMillis();
        MyApplication.prefs.setLastUpdateTime(String.valueOf(unixTime));
    }

    /**
     * Both confirmation dialogs lead to startDownload. The first one only adds a warning when 200
     * MB or less is free.
     */
    final void showDownloadConfirm() {
        if (!MyApplication.getInstance().isSdCardMounted()) {
            ToastUtil.showMessage(this, R.string.update_no_sdcard);
        } else {
            if (SdCardUtil.getAvailableSizeMb() <= 200) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("下载最新数据包").setMessage("您的SD卡容量已不足200M，若继续下载则有可能安装失败，是否继续？");
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDownload();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ToastUtil.showText(UpdateActivity.this, "您已取消下载！");
                    }
                });
                builder.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(UpdateActivity.this);
                builder.setTitle("下载离线数据包").setMessage("即将开始下载，确认继续？");
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDownload();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ToastUtil.showText(UpdateActivity.this, "您已取消下载！");
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Chooses the newer of the bundled resource version and the stored remote version, requests
     * version info for it, and queues the download to TEMP_PATH.
     */
    final void startDownload() {
        File dataDir = new File(MyApplication.getDataDir());
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        // An empty remote version counts as 0, so the bundled resource always wins in that case.
        long lastUpdateTime = Long.parseLong(UpdateActivity.this.getString(R.string.latest_update_time));
        long currentUpdateTime = 0;
        if (!TextUtils.isEmpty(MyApplication.prefs.getRemoteVersion())) {
            currentUpdateTime = Long.parseLong(MyApplication.prefs.getRemoteVersion());
        }
        String version;
        String url;
        // For example, bundled 20190101 against remote 20200315 picks the remote version. On a tie
        // the remote string is used, with the same number in the URL.
        if (lastUpdateTime > currentUpdateTime) {
            version = UpdateActivity.this.getString(R.string.latest_update_time);
            url = ApiConfig.getPackageUrl() + "?version=" + lastUpdateTime + "&type=0&" + CommonParams.getQueryString();
        } else {
            version = MyApplication.prefs.getRemoteVersion();
            url = ApiConfig.getPackageUrl() + "?version=" + currentUpdateTime + "&type=0&" + CommonParams.getQueryString();
        }
        try {
            requestDbVersion(version);
            downloadId = DownloadHelper.getInstance().startDownload(UpdateActivity.this, updateHandler, Uri.parse(url), TEMP_PATH);
            // A result of -4 shows nothing and records nothing. -5 only shows the no-space toast.
            // Any other id is persisted, the package is marked not installed, and the button is
            // locked until the download completes.
            if (downloadId != -4L) {
                if (downloadId == -5L) {
                    ToastUtil.showText(UpdateActivity.this, UpdateActivity.this.getString(R.string.update_not_enough_space));
                } else {
                    ToastUtil.showText(UpdateActivity.this, UpdateActivity.this.getString(R.string.downloading_start));
                    MyApplication.prefs.setDownloadState(downloadId, true, false);
                    MyApplication.prefs.setPackageInstalled(false);
                    packageButton.setClickable(false);
                    packageButton.setText(UpdateActivity.this.getString(R.string.downloading));
                }

            }
        } catch (Exception e) {
            // When the download cannot be started, the persisted state is cleared and the temp and
            // package files are deleted, so the next initState sees no download in progress.
            ToastUtil.showTextRes(this, R.string.cannot_get_download_manager);
            MyApplication.prefs.setDownloadState(downloadId, false, false);
            packageButton.setText(getString(R.string.package_text));
            File tmp = new File(TEMP_PATH);
            if (tmp.exists()) {
                tmp.delete();
            }
            File mdb = new File(MyApplication.getPackagePath());
            if (mdb.exists()) {
                mdb.delete();
            }
        }
    }

    /**
     * Clears the static reference only when the dialog is showing. A dialog that was created but
     * is hidden stays referenced.
     */
    static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * A stored timestamp above zero is shown with minutes. Otherwise the bundled version string is
     * hyphenated when it has exactly 8 characters, so "20200315" becomes "2020-03-15", and any
     * other length shows blank.
     */
    final void showLastUpdateTime() {
        long timestamp = Long.parseLong(MyApplication.prefs.getLastUpdateTime());
        if (timestamp > 0) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            updateTimeText.setText(simpleDateFormat.format(timestamp));
        } else {
            String lastRemindUpdateTime = getString(R.string.latest_update_time);
            if (lastRemindUpdateTime.length() == 8) {
                lastRemindUpdateTime = lastRemindUpdateTime.substring(0, 4) + "-" + lastRemindUpdateTime.substring(4, 6) + "-" + lastRemindUpdateTime.substring(6);
            } else {
                lastRemindUpdateTime = "";
            }
            updateTimeText.setText(lastRemindUpdateTime);
        }
    }

    /**
     * The finally block sets the label whether the lookup succeeded or raised an SQLiteException.
     */
    final void showLocalVersion() {
        String versionString = "";
        try {
            // localVersion is refreshed only when a database exists. Otherwise it keeps its
            // previous value, which is initially empty.
            if (MyApplication.hasDatabase()) {
                localVersion = MyApplication.getDbInfo().getVersion();
            }
            if (!MyApplication.getDbInfo().isDatabaseReady()) {
                versionString = getString(R.string.no_database);
            } else {
                String formattedVersion;
                // Uses the same 8-character hyphenation as showLastUpdateTime. Other lengths
                // produce an empty date inside the formatted version text.
                if (localVersion.length() == 8) {
                    formattedVersion = localVersion.substring(0, 4) + "-" + localVersion.substring(4, 6) + "-" + localVersion.substring(6);
                } else {
                    formattedVersion = "";
                }
                versionString = String.format(getString(R.string.update_version_text), formattedVersion);
            }
        } catch (SQLiteException sqlException) {
            versionString = getString(R.string.no_database);
        } finally {
            versionText.setText(versionString);
        }
    }

    /**
     * A positive stored count enables the button, styles it red and shows today's date. A zero or
     * negative count disables it and shows the no-update text.
     */
    final void showUpdateStatus() {
        updateNum = MyApplication.prefs.getUpdateNum();

        if (updateNum > 0) {
            long systemTime = System.currentTimeMillis();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            dateText.setText(String.format(getString(R.string.system_time_text), simpleDateFormat.format(systemTime)));
            updateButton.setBackgroundResource(R.drawable.red_button);
            ColorStateList colorStateList = ContextCompat.getColorStateList(this, R.color.colorPrimary);
            updateButton.setTextColor(colorStateList);
            updateButton.setEnabled(true);
        } else {
            dateText.setText(getString(R.string.no_update));
            updateButton.setBackgroundResource(R.drawable.bt_background);
            updateButton.setTextColor(0xFFCCCCCC);
            updateButton.setEnabled(false);
        }
    }

    /**
     * Re-reads the count from prefs and resets the counters and the progress bar maximum before
     * branching.
     */
    final void startUpdate() {
        updateNum = MyApplication.prefs.getUpdateNum();
        remainingNum = updateNum;
        progressCount = 0;
        progressBar.setMax(updateNum);
        if (updateNum == 0) {
            ToastUtil.showMessage(this, R.string.data_is_update_already);
        } else if (updateNum > 0) {
            startPolling();
        } else {
            fetchUpdateInfo();
        }
    }

    /**
     * Shows a loading dialog, asks the server whether updates exist, and dismisses the dialog in
     * both callbacks. A positive answer stores the count in the fields and prefs, then starts
     * polling.
     */
    private void fetchUpdateInfo() {
        loadingDialog = ProgressDialogHelper.show(this);
        ApiService apiService = RetrofitHelper.getRetrofit(ApiConfig.getBaseUrl()).create(ApiService.class);
        Map<String, String> map = CommonParams.getParamMap();
        MyApplication.addUpdateParams(map);
        apiService.checkUpdate(map).enqueue(new Callback<Update>() {
            @Override
            public void onResponse(Call<Update> call, Response<Update> response) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // Returns after the dialog has already been dismissed, so a null response only
                // stops silently.
                if (null == response) {
                    return;
                }
                Update update = response.body();

                if (update != null && update.have_update) {
                    updateNum = update.num;
                    remainingNum = updateNum;
                    MyApplication.prefs.setUpdateNum(updateNum);
                    startPolling();
                } else {
                    ToastUtil.showMessage(UpdateActivity.this, R.string.data_is_update_already);
                }
            }

            @Override
            public void onFailure(Call<Update> call, Throwable t) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * The isChecking check on the caller's thread blocks a second thread. The worker sends what 15
     * at the start and what 65535 when it exits.
     */
    final void startPolling() {
        if (!isChecking) {
            isChecking = true;
            new Thread() {
                public void run() {
                    // The thread gets its own Looper. It is quit before Looper.loop() at the end,
                    // so the thread finishes once polling stops.
                    Looper.prepare();
                    isChecking = true;
                    sendWhat(updateHandler, 15);
                    // Ticks once a second and stops as soon as remainingNum reaches 0, isChecking
                    // is cleared, or progressCount catches up with updateNum. Each tick asks
                    // refreshParams for data, which starts at most one request.
                    while ((remainingNum > 0) && isChecking && (updateNum > progressCount)) {
                        refreshParams();
                        try {
                            sleep(1000);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    sendWhat(updateHandler, 65535);
                    Looper.myLooper().quit();
                    Looper.loop();
                }
            }.start();
        }
    }

    /**
     * Clears needFetch before calling fetchUpdateData, so ticks that arrive while a request is
     * pending do nothing.
     */
    final void refreshParams() {
        if (needFetch) {
            needFetch = false;
            fetchUpdateData();
        }
    }

    /**
     * Requests update data with the same parameters as fetchUpdateInfo. A non-null body is applied
     * on a new thread by UpdateDataTask, which receives the activity twice together with the data,
     * the last update time and the count.
     */
    private void fetchUpdateData() {
        ApiService apiService = RetrofitHelper.getRetrofit(ApiConfig.getBaseUrl()).create(ApiService.class);
        Map<String, String> map = CommonParams.getParamMap();
        MyApplication.addUpdateParams(map);
        apiService.getUpdateData(map).enqueue(new Callback<Update>() {
            @Override
            public void onResponse(Call<Update> call, Response<Update> response) {
                if (null == response) {
                    return;
                }
                Update update = response.body();
                if (update != null) {
                    new Thread(new UpdateDataTask(UpdateActivity.this, update.data, update.last_update_time, update.num, UpdateActivity.this)).start();
                }
            }

            @Override
            public void onFailure(Call<Update> call, Throwable t) {
                // Re-opens the gate so that the next polling tick sends the request again.
                needFetch = true;
            }
        });
    }

    /**
     * Runs on a worker thread. It reports what -1 when the package file is missing, what -2 when
     * it is empty, what -3 when unpacking fails, and what 0 on success.
     */
    final void unzipDownloadedPackage() {
        File mdb = new File(MyApplication.getPackagePath());
        if (!mdb.exists()) {
            this.sendWhat(this.updateHandler, -1);
            return;
        } else if (mdb.length() == 0) {
            this.sendWhat(this.updateHandler, -2);
            return;
        }
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(mdb);
            // Releases the open database before the archive overwrites its files, and marks
            // unzipping in prefs so that initState and handleDownloadIntent show the unzipping
            // state.
            MyApplication.releaseDatabase();
            MyApplication.prefs.setUnzipping(true);
            unzipPackage(fileInputStream, MyApplication.getDataDir());
        } catch (Exception e) {
            // Closed here only on failure, because on success the stream is already closed by
            // unzipPackage's finally block.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ignored) {
                }
            }
            this.sendWhat(this.updateHandler, -3);
            return;
        }
        // The package file is deleted only after a full unpack.
        mdb.delete();
        long lastVersion = Long.parseLong(getString(R.string.latest_update_time));
        long currentVersion = 0;
        if (!TextUtils.isEmpty(MyApplication.prefs.getRemoteVersion())) {
            currentVersion = Long.parseLong(MyApplication.prefs.getRemoteVersion());
        }

        // Stores the newer of the bundled and stored versions, matching the rule startDownload
        // used to choose the URL.
        MyApplication.prefs.setRemoteVersion(String.valueOf(lastVersion > currentVersion ? lastVersion : currentVersion));
        long currentDownloadId = MyApplication.prefs.getDownloadId();
        // Marks the download finished for the stored id, clears unzipping and marks the package
        // installed before signalling what 0.
        MyApplication.prefs.setDownloadState(currentDownloadId, false, true);
        MyApplication.prefs.setUnzipping(false);

        MyApplication.prefs.setPackageInstalled(true);
        this.sendWhat(this.updateHandler, 0);
    }

    /**
     * Rebuilds the package button from the persisted flags and the files on disk.
     */
    public void initState() {
        File tmp = new File(TEMP_PATH);
        File mdb = new File(MyApplication.getPackagePath());
        //check temp file, download file exist or not
        File db = new File(MyApplication.getDbFilePath());
        downloadId = MyApplication.prefs.getDownloadId();
        // If neither the temp file, the package nor the database file exists, any stored download
        // state is stale and is reset.
        if (!tmp.exists() && !mdb.exists() && !db.exists()) {
            MyApplication.prefs.setDownloadState(downloadId, false, false);
            MyApplication.prefs.setPackageInstalled(false);
        }
        packageReady = MyApplication.prefs.isPackageReady();
        downloadQueued = MyApplication.prefs.isDownloadQueued();
        downloading = MyApplication.prefs.isDownloading();
        updateFailed = MyApplication.prefs.isUpdateFailed();
        // While unzipping is recorded, the button is locked and no click listener is attached.
        if (downloading) {
            packageButton.setText(R.string.unzipping);
            packageButton.setClickable(false);
        } else {
            if (packageReady && !downloadQueued && !updateFailed) {
                packageButton.setText(getString(R.string.click_button_to_decompress));
            } else if (downloadQueued) {
                packageButton.setClickable(false);
                packageButton.setText(getString(R.string.downloading));
            }
            // Captured once here, so clicks compare against the remote version as it was when
            // initState ran.
            final String remoteVersion = MyApplication.prefs.getRemoteVersion();
            packageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The ready and failed flags are re-read on each click because a download
                        // can finish while the screen is open. downloadQueued keeps the value set
                        // by initState.
                        packageReady = MyApplication.prefs.isPackageReady();
                        updateFailed = MyApplication.prefs.isUpdateFailed();
                        // A ready package is unpacked on a new thread after the dialog is shown,
                        // which keeps file I/O and SQL off the UI thread.
                        if (packageReady && !downloadQueued && !updateFailed) {
                            packageButton.setText(R.string.unzipping);
                            packageButton.setClickable(false);
                            showProgressDialog();
                            new Thread() {
                                public void run() {
                                    unzipDownloadedPackage();
                                }
                            }.start();

                        } else {
                            if (downloadQueued) {
                                packageButton.setClickable(false);
                                packageButton.setText(getString(R.string.downloading));
                                ToastUtil.showText(UpdateActivity.this, getString(R.string.downloading_already));
                            } else {
                                // Offers the download when either version is unknown or the local
                                // version is older. For example, local 20200101 against remote
                                // 20200315 asks for confirmation, and equal values show the
                                // up-to-date toast. Non-numeric versions throw
                                // NumberFormatException, which is caught, so the click does
                                // nothing.
                                if (TextUtils.isEmpty(remoteVersion) || TextUtils.isEmpty(localVersion) || Long.parseLong(localVersion) < Long.parseLong(remoteVersion)) {
                                    AnalyticsHelper.onEvent(UpdateActivity.this, pageName, "click_package_download");
                                    showDownloadConfirm();
                                } else {
                                    ToastUtil.showMessage(UpdateActivity.this, R.string.update_version_equal);
                                }
                            }
                        }
                    } catch (NumberFormatException e) {
                        // ignore
                    }
                }
            });
        }
    }

    /**
     * Runs the same record-then-update steps as the unlocked path of the update button.
     */
    @Override
    protected void onBindSuccess() {
        recordUpdateTime();
        startUpdate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        pageName = "update_data";
        setTitle(R.string.update_data_toolbar);

        // Views must be bound first, because every later step reads or writes them.
        bindViews();
        setupUpdateButton();

        // Runs before initState, so the intent's toast and dialog reflect the flags before the
        // button is rebuilt.
        handleDownloadIntent();

        initState();
        showLastUpdateTime();
        // Sets localVersion, which the package click handler reads later.
        showLocalVersion();
        showUpdateStatus();

        setupWechatButton();

        setupAutoUpdateSwitch();

        // Created here but registered only between onResume and onPause, so update-finished
        // broadcasts are received only while the screen is in the foreground.
        receiver = new DataUpdateReceiver(this);
    }

    @Override
    protected void onDestroy() {
        // The dialog is static, so it is dismissed here to avoid holding a dialog from a destroyed
        // activity.
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent runs first so that handleDownloadIntent reads the new intent's extras through
        // getIntent.
        setIntent(intent);
        handleDownloadIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(UpdateActivity.this).unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("cn.sylatec.MedicineHelper.ACTION.ACTION_DATA_UPDATE_FINISHED"));
        AnalyticsHelper.onPageStart(UpdateActivity.this, pageName);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsHelper.onPageEnd(this, pageName);
    }
}
