/*
 * Screen that keeps the app's drug data current in two ways: downloading and unpacking a whole
 * offline database package, and fetching incremental SQL chunks from the server. Download and
 * unzip progress is kept in MyApplication.prefs and checked against the files on disk in
 * checkDownloadState, while UnzipFileService reports back through local broadcasts caught by
 * UnzipResultReceiver. Incremental updating is a chain: startUpdateThread calls fetchUpdateData,
 * whose callback submits a DbChunkInstallTask to executorService, and each task calls
 * continueUpdateIfNeeded to request the next chunk. Background threads report by posting integer
 * status codes to UpdateHandler, which changes the views and saves progress on the main thread.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.dialog.BindWeChatDialogs;
import cn.sylatec.medicinehelper.social.wechat.WeChatHelper;
import cn.sylatec.medicinehelper.model.Update;
import cn.sylatec.medicinehelper.model.Version;
import cn.sylatec.medicinehelper.service.DataUpdateService;
import cn.sylatec.medicinehelper.service.UnzipFileService;
import cn.sylatec.medicinehelper.util.ApiClient;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.ApiService;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.DateUtil;
import cn.sylatec.medicinehelper.util.DownloadHelper;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.util.LoadingDialogUtil;
import cn.sylatec.medicinehelper.util.NetworkUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity that hosts both update paths; the integer status codes sent through sendStatus are the
 * only way its worker threads and network callbacks change the UI.
 */
public class DataUpdateActivity extends BaseBackActivity {

    /**
     * 每次请求的更新数量
     */
    private int updateCount = 0;
    /**
     * 上次请求时的更新数量
     */
    private int lastUpdateCount = -1;
    /**
     * 已完成的更新数
     */
    private int completedCount = 0;
    /**
     * 上次更新的时间
     */
    private String sinceTime;
    /**
     * 是否正在更新标志
     */
    private boolean isUpdating = false;
    /**
     * 上一数据包信息
     */
    private String lastData = "";
    /**
     * 继续上次的更新标志
     */
    private boolean resumeFlag = false;
    /**
     * Created by a field initializer while the activity is built on the main thread, so the
     * handler is bound to the main looper and every status code posted from worker threads is
     * handled on the UI thread.
     */
    private UpdateHandler updateHandler = new UpdateHandler(this);
    /**
     * Path of the package while it is being downloaded; it is the final package path with ".tmp"
     * added, so a rename moves a finished download into place.
     */
    public static final String TMP_PACKAGE_PATH = MyApplication.getDataPackagePath() + ".tmp";
    /**
     * Event tag passed to AnalyticsUtil for every event and page start/end recorded here.
     */
    private String statTag;
    /**
     * Whether the offline database file exists; it decides the "extra" request value, how
     * since-times are chosen and whether offline SQL is run at all.
     */
    private boolean hasLocalDb = false;
    /**
     * Version read from the offline database, compared as a number with the downloaded package
     * version in refreshInstallHint; it stays empty when reading fails in onCreate.
     */
    private String localDbVersion = "";
    private boolean isDownloading = false;
    private boolean isDownloadFinished = false;
    private boolean isExtracting = false;
    private boolean isExtracted = false;
    /**
     * Static so the id survives a new instance; it is reloaded from prefs in checkDownloadState,
     * and startDownload treats a returned value of -5 as a failed enqueue.
     */
    public static long downloadId = -1;
    /**
     * Pool that runs DbChunkInstallTask instances; startUpdateThread shuts the old pool down and
     * replaces it on every run, and onDestroy shuts it down.
     */
    private ExecutorService executorService;

    private LinearLayout manualUpdateLayout;
    private TextView wifiTipsView;
    private TextView currDbVersionView;
    private TextView canUpdateToView;
    private ProgressBar progressBar;
    private Button manualUpdateButton;
    private Button downloadButton;
    private LinearLayout downloadLayout;
    /**
     * Created in onCreate but only registered between onResume and onPause, so unzip results that
     * arrive while the screen is paused are not handled here.
     */
    private UnzipResultReceiver unzipReceiver;
    /**
     * One listener shared by the update button, the download button and the official-account row,
     * dispatching on the clicked view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.data_update_manualUpdate_btn:
                    onManualUpdateClick();
                    break;
                case R.id.data_update_download_btn:
                    onDownloadClick();
                    break;
                case R.id.data_update_wx:  //关注微信
                    WeChatHelper.openOfficialAccount(context);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Plain explicit intent for this screen; callers may add an "intent_from" extra, which
     * showDownloadStatus reads.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, DataUpdateActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The setup order matters: the view fields must be bound by initViews before the refresh
        // methods and checkDownloadState write to them, and hasLocalDb and localDbVersion must be
        // read first because refreshInstallHint depends on them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_update);
        context = this;
        statTag = "update_data";
        hasLocalDb = MyApplication.getInstance().getExtraDbHelper().isDbExists();
        if (hasLocalDb) {
            try {
                // A SQLiteException here leaves localDbVersion empty, which makes
                // refreshInstallHint skip the installed hint.
                localDbVersion = MyApplication.getInstance().getExtraDbHelper().getDbVersion();
            } catch (SQLiteException e) {
                //do nothing.
            }
        }
        showDownloadStatus();
        initToolbar();
        initViews();
        initBaseViews();
        refreshDbVersion();
        refreshInstallHint();
        checkDownloadState();
        refreshUpdateButton();
        unzipReceiver = new UnzipResultReceiver();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so showDownloadStatus reads the extras of the newest launch
        // and not those of the first one.
        setIntent(intent);
        showDownloadStatus();
    }

    /**
     * Only reacts when the screen was opened with intent_from equal to "download_complete", and
     * then shows one of three toasts from the stored extracting and extracted flags; extracting
     * takes priority over the extracted check.
     */
    private void showDownloadStatus() {
        String from = getIntent().getStringExtra("intent_from");
        if ("download_complete".equals(from)) {
            isExtracting = MyApplication.prefs.isExtracting();
            isExtracted = MyApplication.prefs.isExtracted();
            if (isExtracting) {
                ToastUtil.show(this, getString(R.string.extracting_wait));
            } else if (!isExtracted) {
                ToastUtil.show(this, getString(R.string.downloaded_extract));
            } else {
                ToastUtil.show(this, getString(R.string.downloaded_extracted));
            }
        }
    }

    //初始化toolbar
    private void initToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The overridden back action closes this screen; the numeric arguments are passed through
        // to ToolbarHelper as they stand.
        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 10) {
            @Override
            protected void onBackClick() {
                finish();
            }
        };
        toolbarHelper.setTitle(0, "数据更新"); //设置标题
        toolbarHelper.setUnderLineVisibility(0);  // 显示标题下划线
        super.setupToolbar(toolbar, toolbarHelper);
    }

    private void initViews() {
        manualUpdateButton = (Button) findViewById(R.id.data_update_manualUpdate_btn);  //更新
        manualUpdateButton.setText(getString(R.string.manual_update));
        canUpdateToView = (TextView) findViewById(R.id.tv_can_update_to);
        progressBar = (ProgressBar) findViewById(R.id.update_progress);
        downloadButton = (Button) findViewById(R.id.data_update_download_btn);
        downloadLayout = (LinearLayout) findViewById(R.id.ll_download);
        currDbVersionView = (TextView) findViewById(R.id.tv_curr_db_ver);
        SwitchCompat wifiSwitch = (SwitchCompat) findViewById(R.id.data_update_wifi_switch);
        manualUpdateLayout = (LinearLayout) findViewById(R.id.data_update_manualUpdate);
        wifiTipsView = (TextView) findViewById(R.id.data_update_wifi_tips);
        RelativeLayout wxLayout = (RelativeLayout) findViewById(R.id.data_update_wx); //关注微信

        // The stored switch value decides the starting layout: with automatic Wi-Fi updating on
        // (1), the manual update block is hidden.
        if (MyApplication.prefs.getInt(MyApplication.WIFI_UPDATE_KEY) == 1) {
            wifiSwitch.setChecked(true);
            manualUpdateLayout.setVisibility(View.GONE);
        } else {
            wifiSwitch.setChecked(false);
            manualUpdateLayout.setVisibility(View.VISIBLE);
        }
        wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    wifiTipsView.setText(R.string.wifi_auto_update);
                    // Switching to automatic mode first ends any manual run in progress through
                    // code 0xFFF0, which saves lastUpdateCount and sinceTime, so the service can
                    // pick up from the same point.
                    if (isUpdating || completedCount > 0) {
                        sendStatus(updateHandler, 0xFFF0); //结束当前更新
                    }
                    manualUpdateLayout.setVisibility(View.GONE);
                    // The background service is started or stopped together with the stored flag,
                    // so the preference and the running service stay in step with the switch.
                    startService(new Intent(context, DataUpdateService.class)); //打开服务
                    MyApplication.prefs.putInt(MyApplication.WIFI_UPDATE_KEY, 1);
                    AnalyticsUtil.onEvent(context, statTag, "wifi_auto_update_on");
                } else {
                    wifiTipsView.setText(R.string.turn_on_wifi_update);
                    manualUpdateLayout.setVisibility(View.VISIBLE);
                    stopService(new Intent(context, DataUpdateService.class)); //关闭服务
                    MyApplication.prefs.putInt(MyApplication.WIFI_UPDATE_KEY, 0);
                    AnalyticsUtil.onEvent(context, statTag, "wifi_auto_update_off");
                }
            }
        });

        manualUpdateButton.setOnClickListener(clickListener);  //点击更新
        downloadButton.setOnClickListener(clickListener);
        wxLayout.setOnClickListener(clickListener);
    }

    /**
     * Shows the last update time if one is stored, otherwise the database version bundled in
     * resources formatted as a date.
     */
    private void refreshDbVersion() {
        // The stored update time is epoch milliseconds held as a string; it is parsed with no
        // fallback, so a non-numeric value throws here.
        long currDbVer = Long.parseLong(MyApplication.prefs.getUpdateTime());
        if (currDbVer > 0) {
            SimpleDateFormat viewTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            currDbVersionView.setText(viewTimeFormat.format(currDbVer));
        } else {
            String strBuiltVersion = getString(R.string.db_version);
            // An 8-character resource such as "12345678" is shown as "1234-56-78"; any other
            // length shows an empty text.
            String builtDate = strBuiltVersion.length() == 8
                    ? strBuiltVersion.substring(0, 4) + "-" + strBuiltVersion.substring(4, 6) + "-" + strBuiltVersion.substring(6) : "";
            currDbVersionView.setText(builtDate);
        }
    }

    /**
     * Shows the download block when there is no offline database, and replaces it with the
     * installed hint once the local database is at least as new as the downloaded package.
     */
    private void refreshInstallHint() {
        String downloadedVersion = MyApplication.prefs.getPackageVersion();
        try {
            if (!hasLocalDb) {
                downloadLayout.setVisibility(View.VISIBLE);
            }
        } catch (SQLiteException e) {
            downloadLayout.setVisibility(View.VISIBLE);
        }
        // Both versions are compared as numbers: local 7 with downloaded 9 returns early and keeps
        // the download block, while local 9 with downloaded 9 or 7 hides it; an empty version on
        // either side also returns early.
        if (TextUtils.isEmpty(downloadedVersion)
                || TextUtils.isEmpty(localDbVersion)
                || Long.parseLong(localDbVersion) < Long.parseLong(downloadedVersion)) {
            return;
        }
        downloadLayout.setVisibility(View.GONE);
        TextView installHint = (TextView) findViewById(R.id.tv_install_hint);
        installHint.setText(R.string.had_installed);
    }

    /**
     * Reads the pending update count from prefs; any positive count enables the blue button and
     * labels the update target with today's date, while zero or a negative count greys it out.
     */
    private void refreshUpdateButton() {
        updateCount = MyApplication.prefs.getUpdateCount();
        if (updateCount > 0) {  //可以更新
            long now = System.currentTimeMillis();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            String updateToDate = format.format(now);
            canUpdateToView.setText(String.format(getString(R.string.updating), updateToDate));
            manualUpdateButton.setBackgroundResource(R.drawable.btn_blue);
            manualUpdateButton.setEnabled(true);
        } else { //不可更新
            canUpdateToView.setText(getString(R.string.update_newest));
            manualUpdateButton.setBackgroundResource(R.drawable.btn_gray);
            manualUpdateButton.setEnabled(false);
        }
    }

    /**
     * The button text is the state of manual updating: it cycles through "manual update", "pause
     * updating" and "continue updating", and each text selects a different action.
     */
    private void onManualUpdateClick() {
        if (manualUpdateButton.getText().equals(getString(R.string.manual_update))) { // 手动更新
            if (!isUpdating) {
                AnalyticsUtil.onEvent(context, statTag, "click_data_update"); //点击更新数据
                // 免费用户在三个月内再次更新时，提示绑定微信
                if (!MyApplication.user.isVip() && !MyApplication.prefs.isUpdateUnlocked() && !MyApplication.prefs.isWeChatBound()
                        && (System.currentTimeMillis() - Long.parseLong(MyApplication.prefs.getUpdateTime())) <= 7776000000L) {
                    if (WeChatHelper.isWeChatInstalled(getApplicationContext())) {
                        FragmentUtil.showDialog(this, BindWeChatDialogs.newInstance(), "BindWeChatDialog");
                    } else {
                        ToastUtil.show(context, R.string.update_date_free_user);
                    }
                } else {
                    // A fresh start clears resumeFlag so that startUpdateThread sends 0x000F,
                    // which resets the progress bar and switches the button to pause.
                    resumeFlag = false;
                    long currTime = System.currentTimeMillis();
                    MyApplication.prefs.setUpdateTime(String.valueOf(currTime));
                    startUpdate(false);
                }
            }
        } else if (manualUpdateButton.getText().equals(getString(R.string.pause_updating))) { // 暂停更新
            // Pausing only posts 0x00FF; the handler clears isUpdating, and continueUpdateIfNeeded
            // then stops the chunk chain after the chunk that is running.
            sendStatus(updateHandler, 0x00FF);
        } else if (manualUpdateButton.getText().equals(getString(R.string.continue_updating))) { // 继续更新
            // Resuming keeps the counters (startUpdate(true) skips the reset) and sets resumeFlag,
            // so the thread does not send 0x000F and the progress bar keeps its value; 0x0FFF then
            // restores the button and the bar.
            resumeFlag = true;
            long currTime = System.currentTimeMillis();
            MyApplication.prefs.setUpdateTime(String.valueOf(currTime));
            startUpdate(true);
            sendStatus(updateHandler, 0x0FFF);
        }
    }

    /**
     * Makes the stored download flags agree with the files on disk before reading them: with no
     * temp file, no package and no database, all flags are cleared; with a package but no
     * database, the same false/true pair that a completed rename writes is stored and extracted is
     * cleared.
     */
    public void checkDownloadState() {
        File tmpFile = new File(TMP_PACKAGE_PATH);
        File packageFile = new File(MyApplication.getDataPackagePath());
        File dbFile = new File(MyApplication.getExtraDbPath());
        downloadId = MyApplication.prefs.getDownloadId();
        if (!tmpFile.exists() && !packageFile.exists() && !dbFile.exists()) {
            MyApplication.prefs.setDownloadState(downloadId, false, false);
            MyApplication.prefs.setExtracted(false);
        } else if (packageFile.exists() && !dbFile.exists()) {
            MyApplication.prefs.setDownloadState(downloadId, false, true);
            MyApplication.prefs.setExtracted(false);
        }
        isDownloadFinished = MyApplication.prefs.isDownloadFinished();
        isDownloading = MyApplication.prefs.isDownloading();
        isExtracting = MyApplication.prefs.isExtracting();
        isExtracted = MyApplication.prefs.isExtracted();
        // The button is made unclickable only while downloading or extracting; it shows "download
        // finished" only when the package is finished and neither downloading, extracting nor
        // extracted.
        if (!isDownloadFinished || isDownloading || isExtracted || isExtracting) {
            if (isDownloading) {
                downloadButton.setClickable(false);
                downloadButton.setText(getString(R.string.downloading));
            } else if (isExtracting) {
                downloadButton.setClickable(false);
                downloadButton.setText(R.string.package_extracting);
            }
        } else {
            downloadButton.setText(getString(R.string.download_finished));
        }
    }

    /**
     * A finished, unextracted package is unpacked; a running download only repeats its notice; in
     * every other state the user is asked to confirm a new download.
     */
    private void onDownloadClick() {
        try {
            isDownloadFinished = MyApplication.prefs.isDownloadFinished();
            isExtracted = MyApplication.prefs.isExtracted();
            if (isDownloadFinished && !isDownloading && !isExtracted) {
                downloadButton.setClickable(false);
                downloadButton.setText(R.string.package_extracting);
                ToastUtil.show(context, getString(R.string.extracting_wait));
                unzipPackage();
            } else if (isDownloading) {
                downloadButton.setClickable(false);
                downloadButton.setText(getString(R.string.downloading));
                ToastUtil.show(context, getString(R.string.download_ing));
            } else {
                AnalyticsUtil.onEvent(context, statTag, "click_package_download");
                showDownloadConfirm();
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Checks the package before starting the unzip service: a missing file posts -1 and an empty
     * file posts -2. The outcome of the service arrives later as a broadcast that
     * UnzipResultReceiver turns into status 0 or -3.
     */
    private void unzipPackage() {
        File packageFile = new File(MyApplication.getDataPackagePath());
        if (!packageFile.exists()) {
            sendStatus(updateHandler, -1);
        } else if (packageFile.length() == 0) {
            sendStatus(updateHandler, -2);
        } else {
            startService(new Intent(context, UnzipFileService.class));
        }
    }

    private void showDownloadConfirm() {
        // Downloading requires Wi-Fi; with 200 MB or less of free space an extra warning dialog is
        // shown, but both dialogs lead to the same startDownload on confirm.
        if (!NetworkUtil.isWifiConnected(context)) {
            ToastUtil.show(this, R.string.please_open_wifi);
        } else if (DateUtil.getAvailableSpaceMb() <= 200) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle("下载最新数据包")
                    .setMessage("您的SD卡容量已不足200M，若继续下载则有可能安装失败，是否继续？");
            dialogBuilder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startDownload();
                }
            });
            dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ToastUtil.show(context, "您已取消下载！");
                }
            });
            dialogBuilder.show();
        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle("下载离线数据包")
                    .setMessage("即将开始下载，确认继续？");
            dialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startDownload();
                }
            });
            dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ToastUtil.show(context, "您已取消下载！");
                }
            });
            dialogBuilder.show();
        }
    }

    /**
     * Chooses which package version to request: the larger of the version bundled in resources and
     * the last package version stored in prefs. Bundled 5 with stored 7 requests version 7,
     * bundled 8 with stored 7 requests 8, and with nothing stored the stored value counts as 0.
     */
    private void startDownload() {
        File downloadDir = new File(MyApplication.getDownloadDir());
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
        long version_code = Long.parseLong(getString(R.string.db_version));
        long last_version_code;
        if (!TextUtils.isEmpty(MyApplication.prefs.getPackageVersion())) {
            last_version_code = Long.parseLong(MyApplication.prefs.getPackageVersion());
        } else {
            last_version_code = 0L;
        }
        String dbVersion;
        String url;
        if (version_code > last_version_code) {
            dbVersion = getString(R.string.db_version);
            url = ApiConfig.getPackageDownloadUrl() + "?version="
                + version_code + "&type=1&"
                + RequestParams.getCommonQuery();
        } else {
            dbVersion = MyApplication.prefs.getPackageVersion();
            url = ApiConfig.getPackageDownloadUrl() + "?version="
                + last_version_code
                + "&type=1&"
                + RequestParams.getCommonQuery();
        }
        try {
            // Reported asynchronously before the download is enqueued, so the stored package
            // version and key may be updated after the download has already started.
            reportDbVersion(dbVersion);
            File downloadedFile = new File(TMP_PACKAGE_PATH);
            // An existing temp file is not overwritten; status -4 lets the user choose between
            // deleting it and taking it as the finished package.
            if (downloadedFile.exists()) {
                sendStatus(updateHandler, -4);
            } else {
                downloadId = DownloadHelper.getInstance().download(this, Uri.parse(url), TMP_PACKAGE_PATH);
                // -5 is the value from DownloadHelper that this code treats as a failed enqueue,
                // so no download state is stored in that case.
                if (downloadId == -5) {
                    ToastUtil.show(this, getString(R.string.dwnld_retry));
                } else {
                    ToastUtil.show(this, getString(R.string.dwnld_bkgrd));
                    // The download state is stored before the button changes, so a later
                    // checkDownloadState or a new instance sees the running download.
                    MyApplication.prefs.setDownloadState(downloadId, true, false);
                    MyApplication.prefs.setExtracted(false);
                    downloadButton.setClickable(false);
                    downloadButton.setText(getString(R.string.downloading));
                }
            }
        } catch (Exception e) {
            ToastUtil.showError(this, R.string.download_errors);
            MyApplication.prefs.setDownloadState(downloadId, false, false);
            downloadButton.setText(getString(R.string.download_data_pact));
            if (new File(TMP_PACKAGE_PATH).exists()) {
                new File(TMP_PACKAGE_PATH).delete();
            }
            if (new File(MyApplication.getDataPackagePath()).exists()) {
                new File(MyApplication.getDataPackagePath()).delete();
            }
        }
    }

    /**
     * Sends the chosen version with the common parameters; a successful reply overwrites the
     * stored package version and saves the key for that version, and failures are ignored.
     */
    private void reportDbVersion(String dbVersion) {
        ApiService apiService = ApiClient.getRetrofit(ApiConfig.getBaseUrl())
                .create(ApiService.class);
        Map<String, String> params = RequestParams.getCommonParams();
        if (!TextUtils.isEmpty(dbVersion)) {
            params.put("version", dbVersion);
        }
        apiService.getDbVersion(params).enqueue(new Callback<Version>() {
            @Override
            public void onResponse(Call<Version> call, Response<Version> response) {
                if (response != null) {
                    Version versionObj = response.body();
                    if (versionObj != null && versionObj.isSuccess()) {
                        MyApplication.prefs.setPackageVersion(versionObj.db_version);
                        MyApplication.prefs.setDbKey(versionObj.db_version, versionObj.db_key);
                    }
                }
            }

            @Override
            public void onFailure(Call<Version> call, Throwable t) {
            }
        });
    }


    /**
     * A fresh start reloads the pending count and resets progress; a resume keeps updateCount,
     * lastUpdateCount and completedCount. Zero means nothing to do, a positive count starts the
     * chunk chain, and a negative count (lastUpdateCount starts at -1) asks the server first.
     */
    private void startUpdate(boolean isResumed) {
        if (!isResumed) {
            updateCount = MyApplication.prefs.getUpdateCount(); // 可以更新的数目
            lastUpdateCount = updateCount;
            completedCount = 0;
            progressBar.setMax(updateCount);
        }
        if (updateCount == 0) { // 暂时没有更新，提示用户
            ToastUtil.show(this, R.string.already_newest); // 已经是最新的
        } else if (updateCount > 0) {
            // 启动一个线程从服务器端获取新数据并在本地生成数据库
            startUpdateThread();
        } else {
            checkUpdate();  // 检查是否有更新
        }
    }

    /**
     * Asks the server whether updates exist; on have_update the count is stored in memory and in
     * prefs and the chunk chain starts, otherwise the user is told the data is current. A network
     * failure only closes the loading dialog.
     */
    private void checkUpdate() {
        loadingDialog = LoadingDialogUtil.show(context);
        ApiService apiService = ApiClient.getRetrofit(ApiConfig.getBaseUrl())
                .create(ApiService.class);
        MyApplication.getInstance().setCommonParams(RequestParams.getCommonParams());
        apiService.checkUpdate(RequestParams.getCommonParams()).enqueue(new Callback<Update>() {
            @Override
            public void onResponse(Call<Update> call, Response<Update> response) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response != null) {
                    Update updateObj = response.body();
                    if (updateObj != null && updateObj.have_update) {
                        updateCount = updateObj.num;
                        lastUpdateCount = updateCount;
                        MyApplication.prefs.setUpdateCount(updateCount);
                        startUpdateThread();
                    } else { // 最新的数据不需要做任何更新
                        ToastUtil.show(context, R.string.already_newest);
                    }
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
     * The isUpdating guard prevents a second chain; the flag is set inside the new thread, so two
     * calls in quick succession can both pass it before it is set.
     */
    private void startUpdateThread() {
        if (!isUpdating) {
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    isUpdating = true;
                    // 将按钮切换为暂停更新
                    if (!resumeFlag) {
                        sendStatus(updateHandler, 0x000F);
                    }
                    // Shutting down the old pool lets running tasks finish but refuses new
                    // submissions, which fetchUpdateData catches as RejectedExecutionException, so
                    // callbacks from an earlier run do not add work to the new one.
                    if (executorService != null) {
                        executorService.shutdown(); // 关闭上次更新的线程池
                    }
                    executorService = Executors.newCachedThreadPool();
                    // 需要指定lastUpdateTime是从extra中还是since中
                    resolveSinceTime();
                    // 如果数据库更新未完成，则接着更新
                    continueUpdateIfNeeded();
                    // 此线程只发起首次请求，不处理消息；先退出消息循环，线程随即结束
                    Looper.myLooper().quit();
                    Looper.loop();
                }
            }.start();
        }
    }

    /**
     * Picks the time the server should send changes after. With since 200 and extra 100 and an
     * offline database present, "100" is used; with no offline database or since not later than
     * extra, since is used; if either value is not a number, "0" is used.
     */
    private void resolveSinceTime() {
        String sinceStr = MyApplication.prefs.getSinceTime();
        String extraStr = MyApplication.prefs.getExtraSinceTime();
        try {
            long since = Long.parseLong(sinceStr);
            long extra = Long.parseLong(extraStr);
            if (hasLocalDb && since > extra) { // 有离线数据库且since晚于extra时，以extra为更新基础，否则以since为更新基础
                sinceTime = extraStr;
            } else {
                sinceTime = sinceStr;
            }
        } catch (NumberFormatException e) {
            sinceTime = "0";
        }
    }

    /**
     * Each chunk request is issued only while a count is known, the run has not been paused or
     * ended, and fewer chunks have been installed than updateCount; this is the check that stops
     * the chain.
     */
    private void continueUpdateIfNeeded() {
        if (lastUpdateCount > 0 && isUpdating && updateCount > completedCount) {
            fetchUpdateData();
        }
    }

    /**
     * All UI changes from worker threads go through here; the codes are handled in
     * UpdateHandler.handleMessage.
     */
    private void sendStatus(Handler handler, int status) {
        Message message = new Message();
        message.what = status;
        handler.sendMessage(message);
    }

    /**
     * 从服务器取出更新部分，并且安装更新包
     */
    private void fetchUpdateData() {
        ApiService apiService = ApiClient.getRetrofit(ApiConfig.getBaseUrl())
                .create(ApiService.class);
        Map<String,String> params = RequestParams.getCommonParams();
        putSinceParams(params);
        apiService.getUpdateData(params).enqueue(new Callback<Update>() {
            @Override
            public void onResponse(Call<Update> call, Response<Update> response) {
                if (response != null) {
                    Update updateObj = response.body();
                    if (updateObj != null) {
                        try {
                            // The chunk's data, its end time and the server's remaining count go
                            // together into one task; if the pool was shut down the chunk is
                            // dropped.
                            executorService.submit(new DbChunkInstallTask(updateObj.data,
                                    updateObj.last_update_time,
                                    updateObj.num,
                                    DataUpdateActivity.this));
                        } catch (RejectedExecutionException ignored) {}
                    }
                }
            }

            @Override
            public void onFailure(Call<Update> call, Throwable t) {
            }
        });
    }

    /**
     * extra is "1" without an offline database, otherwise "2" with that database's version; since
     * falls back to "0" when no time was resolved.
     */
    private void putSinceParams(Map<String, String> params) {
        if (!hasLocalDb) {
            params.put("extra", "1");
        } else {
            params.put("extra", "2");
            params.put("extra_version", localDbVersion);
        }
        if (!TextUtils.isEmpty(sinceTime)) {
            params.put("since", sinceTime);
        } else {
            params.put("since", "0");
        }
    }

    /**
     * 向服务器反馈更新错误信息
     */
    private void reportError(String errorJson) {
        ApiService apiService = ApiClient.getRetrofit(ApiConfig.getBaseUrl())
                .create(ApiService.class);
        Map<String,String> params = RequestParams.getCommonParams();
        params.put("error", errorJson);
        apiService.reportError(params).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
            }
        });
    }

    /**
     * Static with a weak reference to the activity, so queued status messages do not keep a
     * finished activity alive; messages that arrive after it is collected are dropped.
     */
    private static class UpdateHandler extends Handler {
        private final WeakReference<DataUpdateActivity> activityRef;

        UpdateHandler(DataUpdateActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final DataUpdateActivity activity = activityRef.get();
            // Read once per message so the dialog buttons below reset the state under the download
            // id stored at that moment.
            final long currentId = MyApplication.prefs.getDownloadId();
            if (activity != null) {
                switch (msg.what) {
                    // -1, from unzipPackage when the package file is missing: both dialog buttons
                    // reset the download and extraction flags so the user can download again.
                    case -1:
                        new AlertDialog.Builder(activity).setTitle("解压出错")
                                .setMessage("压缩文件未找到，或安装出错")
                                .setPositiveButton("重新下载", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.downloadButton.setText(activity.getString(R.string.download_install));
                                        MyApplication.prefs.setDownloadState(currentId, false, false);
                                        MyApplication.prefs.setExtracting(false);
                                        MyApplication.prefs.setExtracted(false);
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.downloadButton.setText(activity.getString(R.string.download_install));
                                        MyApplication.prefs.setDownloadState(currentId, false, false);
                                        MyApplication.prefs.setExtracting(false);
                                        MyApplication.prefs.setExtracted(false);
                                    }
                                })
                                .create().show();
                        break;
                    // -2, an empty package file: flags are reset and the package is deleted so
                    // checkDownloadState will not report a finished download.
                    case -2:
                        ToastUtil.show(activity, "文件已损坏，请重新下载");
                        activity.downloadButton.setText(activity.getString(R.string.download_install));
                        MyApplication.prefs.setDownloadState(currentId, false, false);
                        MyApplication.prefs.setExtracting(false);
                        MyApplication.prefs.setExtracted(false);
                        new File(MyApplication.getDataPackagePath()).delete();
                        break;
                    // -3, the unzip service reported an IO or SQLite failure: the partly written
                    // offline database is deleted along with the flags.
                    case -3:
                        ToastUtil.show(activity, R.string.install_failed);
                        activity.downloadButton.setText(activity.getString(R.string.download_install));
                        MyApplication.prefs.setDownloadState(currentId, false, false);
                        MyApplication.prefs.setExtracting(false);
                        MyApplication.prefs.setExtracted(false);
                        File dbFile = new File(MyApplication.getExtraDbPath());
                        if (dbFile.exists()) {
                            dbFile.delete();
                        }
                        break;
                    // -4, the temp file already exists when a download is started: "re-download"
                    // deletes it, "cancel" renames it to the package path and marks the download
                    // finished so the next click extracts it.
                    case -4:
                        ToastUtil.show(activity, "文件已存在");
                        new AlertDialog.Builder(activity).setTitle("文件已存在")
                                .setMessage("文件已存在，是否重新下载？")
                                .setPositiveButton("重新下载", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        new File(TMP_PACKAGE_PATH).delete();
                                        activity.downloadButton.setText(activity.getString(R.string.download_install));
                                        MyApplication.prefs.setDownloadState(currentId, false, false);
                                        MyApplication.prefs.setExtracting(false);
                                        MyApplication.prefs.setExtracted(false);
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        new File(TMP_PACKAGE_PATH).renameTo(new File(MyApplication.getDataPackagePath()));
                                        activity.downloadButton.setText(activity.getString(R.string.download_finished));
                                        MyApplication.prefs.setDownloadState(currentId, false, true);
                                        MyApplication.prefs.setExtracting(false);
                                        MyApplication.prefs.setExtracted(false);
                                    }
                                })
                                .create().show();
                        break;
                    // 0, unzipping finished: hasLocalDb and localDbVersion are read again so later
                    // chunk requests and the install hint use the new database; if the version
                    // cannot be read, the bundled resource version is used.
                    case 0:
                        ToastUtil.show(activity, R.string.packet_install_complete);
                        activity.hasLocalDb = MyApplication.getInstance().getExtraDbHelper().isDbExists();
                        if (activity.hasLocalDb) {
                            try {
                                activity.localDbVersion = MyApplication.getInstance().getExtraDbHelper().getDbVersion();
                            } catch (SQLiteException e) {
                                activity.localDbVersion = activity.getString(R.string.db_version);
                            }
                        }
                        activity.downloadButton.setText(activity.getString(R.string.download_install));
                        activity.refreshInstallHint();
                        break;
                    // 0x000F, a fresh run started: the bar restarts from 0 and the button switches
                    // to pause.
                    case 0x000F: // 正在更新
                        activity.isUpdating = true;
                        activity.progressBar.setProgress(0);
                        activity.manualUpdateButton.setText(activity.getString(R.string.pause_updating));
                        break;
                    // 0x00FF, paused: the remaining count and the current since-time are saved so
                    // a later run continues from the last installed chunk.
                    case 0x00FF: // 暂停更新，保存进度以便继续
                        activity.isUpdating = false;
                        activity.progressBar.setProgress(activity.completedCount);
                        activity.manualUpdateButton.setText(activity.getString(R.string.continue_updating));
                        MyApplication.prefs.setUpdateCount(activity.lastUpdateCount);
                        MyApplication.prefs.setSinceTime(activity.sinceTime);
                        break;
                    case 0x0FFF:  //继续更新
                        activity.isUpdating = true;
                        activity.progressBar.setProgress(activity.completedCount);
                        activity.manualUpdateButton.setText(activity.getString(R.string.pause_updating));
                        break;
                    // 0xFF00, a chunk's SQL threw: the run stops, and the since-time, which the
                    // task has set back to the failed chunk's start, is saved so a retry fetches
                    // that chunk again.
                    case 0xFF00: // 插入数据库错误
                        ToastUtil.show(activity, "数据库发生错误, 请稍后重试！");
                        activity.isUpdating = false;
                        activity.manualUpdateButton.setText(activity.getString(R.string.manual_update));
                        activity.refreshDbVersion();
                        activity.refreshUpdateButton();
                        MyApplication.prefs.setUpdateCount(activity.lastUpdateCount);
                        MyApplication.prefs.setSinceTime(activity.sinceTime);
                        break;
                    // 0xFFF0, the run ended (last chunk, switch to automatic mode, or onStop):
                    // progress is saved and the button returns to manual update; for non-VIP users
                    // polling is also turned off.
                    case 0xFFF0: // 结束更新
                        activity.isUpdating = false;
                        if (!MyApplication.user.isVip()) {
                            MyApplication.prefs.setPollingEnabled(false); // 取消轮询
                        }
                        MyApplication.prefs.setUpdateCount(activity.lastUpdateCount);
                        MyApplication.prefs.setSinceTime(activity.sinceTime);
                        activity.progressBar.setProgress(0);
                        activity.manualUpdateButton.setText(activity.getString(R.string.manual_update));
                        activity.refreshDbVersion();
                        activity.refreshUpdateButton();
                        break;
                    // 0xFFFF, one chunk installed: only the bar is moved to completedCount.
                    case 0xFFFF:
                        activity.progressBar.setProgress(activity.completedCount);
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Turns the unzip service's broadcasts into handler codes: the finished action becomes 0, and
     * both the IO and SQLite exception actions become -3.
     */
    private class UnzipResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "cn.sylatec.MedicineHelper.ACTION.ACTION_UNZIP_EXTRA_DB_FILE_FINISHED":
                    sendStatus(updateHandler, 0);
                    break;
                case "cn.sylatec.MedicineHelper.ACTION.ACTION_UNZIP_IO_EXCEPTION":
                case "cn.sylatec.MedicineHelper.ACTION.ACTION_UNZIP_SQLITE_EXCEPTION":
                    sendStatus(updateHandler, -3);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Installs one chunk of SQL on a pool thread and then starts the request for the next chunk,
     * so installation and fetching alternate one chunk at a time.
     */
    class DbChunkInstallTask implements Runnable {

        private String data;
        private String lastUpdateTime;
        /**
         * The server's remaining count sent with this chunk; a value below 1 marks the last chunk.
         */
        private int updateNum;
        private DataUpdateActivity activity;

        DbChunkInstallTask(String data, String lastUpdateTime, int updateNum, DataUpdateActivity activity) {
            this.data = data;
            this.lastUpdateTime = lastUpdateTime;
            this.updateNum = updateNum;
            this.activity = activity;
        }

        @Override
        public void run() {
            // 统计此轮更新的SQL的执行结果并向服务器反馈结果
            String chunkSinceTime = sinceTime;
            // The shared since-time moves to this chunk's end before the checks below, so even a
            // skipped chunk advances it; chunkSinceTime keeps the old value for the error path.
            sinceTime = lastUpdateTime;
            // A chunk is skipped when it is empty, identical to the last installed chunk, or when
            // the run already has updateCount chunks. If it still reports remaining updates equal
            // to lastUpdateCount, the next request is sent anyway so the chain is not left
            // waiting.
            if (TextUtils.isEmpty(data)
                    || TextUtils.equals(lastData, data)
                    || activity.updateCount <= activity.completedCount) { // 判断数据是否重复
                if (updateNum > 0 && activity.lastUpdateCount == updateNum) {
                    continueUpdateIfNeeded();
                }
                return;
            }

            String errorJson;
            try {
                // Chunks that mention offline-data tables are split by statement: statements
                // containing "drug_prop_" run on the offline database, the rest on the main
                // database. Without an offline database nothing runs and "false" is reported as
                // the result.
                if (data.contains("drug_prop_")) { // 更新离线数据相关sql
                    if (hasLocalDb) {
                        StringBuilder drugPropListBuilder = new StringBuilder();
                        StringBuilder drugSQLBuilder = new StringBuilder();
                        // Statements are separated by ";;" and a newline; CRLF endings are turned
                        // into LF first, so both line styles split the same way, and each part
                        // gets the separator back when it is rebuilt.
                        String[] lines = data.replace(";;\r\n", ";;\n").split(";;\n");
                        for (String line : lines) {
                            if (line.contains("drug_prop_")) {
                                drugPropListBuilder.append(line).append(";;\n");
                            } else {
                                drugSQLBuilder.append(line).append(";;\n");
                            }
                        }
                        errorJson = MyApplication.getInstance().getExtraDbHelper().execSql(drugPropListBuilder.toString());
                        // When main-database statements are present, the offline result is
                        // reported first and then replaced by the main result, which the report
                        // after the branch sends.
                        if (drugSQLBuilder.length() > 0) {
                            reportError(errorJson);
                            errorJson = MyApplication.getInstance().getDbHelper().execSql(drugSQLBuilder.toString());
                        }
                    } else {
                        errorJson = "false";
                    }
                } else { // 更新普通sql
                    errorJson = MyApplication.getInstance().getDbHelper().execSql(data);
                }
                reportError(errorJson);
            } catch (SQLiteException e) {
                sinceTime = chunkSinceTime; // 退回此块之前的时间，重试时重新获取此块
                sendStatus(activity.updateHandler, 0xFF00);
                return;
            }
            // Progress is recorded only after a successful execution; lastData then makes a
            // repeated delivery of the same chunk be skipped.
            activity.completedCount++;
            activity.lastUpdateCount = updateNum;
            lastData = data;
            // A remaining count below 1 ends the run with 0xFFF0; otherwise the bar is advanced
            // and the next chunk is requested.
            if (updateNum < 1) {
                sendStatus(activity.updateHandler, 0xFFF0); //完成更新
            } else {
                sendStatus(activity.updateHandler, 0xFFFF);
                continueUpdateIfNeeded();
            }
        }
    }

    /**
     * The receiver is registered for exactly the three unzip actions for as long as the screen is
     * in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.sylatec.MedicineHelper.ACTION.ACTION_UNZIP_EXTRA_DB_FILE_FINISHED");
        intentFilter.addAction("cn.sylatec.MedicineHelper.ACTION.ACTION_UNZIP_IO_EXCEPTION");
        intentFilter.addAction("cn.sylatec.MedicineHelper.ACTION.ACTION_UNZIP_SQLITE_EXCEPTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(unzipReceiver, intentFilter);
        AnalyticsUtil.onPageStart(this, statTag);
    }

    @Override
    protected void onUpdateData() {
        long currTime = System.currentTimeMillis();
        MyApplication.prefs.setUpdateTime(String.valueOf(currTime));
        startUpdate(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unzipReceiver);
    }

    /**
     * Leaving the screen ends any run in progress through 0xFFF0, so counts and since-time are
     * saved and the chain stops at the next continueUpdateIfNeeded check.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (isUpdating || completedCount > 0) {
            sendStatus(updateHandler, 0xFFF0);
        }
        refreshDbVersion();
        refreshUpdateButton();
        AnalyticsUtil.onPageEnd(this, statTag);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (executorService != null) {
            executorService.shutdown();
        }
    }

}
