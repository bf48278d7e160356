/*
 * Drives the screen that downloads, extracts and installs the offline database package, and picks
 * up at whatever stage an earlier session reached. Progress is kept in a stored download state.
 * refreshDownloadState and handleDownloadIntent read it when the screen opens, and startDownload
 * acts on it each time the install button is tapped. A confirmed dialog leads to
 * startDownloadTask, which passes the URL, the target path and UpdateHandler to DownloadUtil. When
 * a download ends, startUnzip launches UnzipFileService, and UnzipReceiver turns that service's
 * local broadcasts into further UpdateHandler messages, so button and progress changes flow
 * through one handler.
 */
package cn.sylatec.medicinehelper.biz.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.data.DataService;
import cn.sylatec.medicinehelper.model.Version;
import cn.sylatec.medicinehelper.network.ApiClient2;
import cn.sylatec.medicinehelper.service.DataUpdateService;
import cn.sylatec.medicinehelper.service.UnzipFileService;
import cn.sylatec.medicinehelper.social.wechat.BindHelper;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.DateUtil;
import cn.sylatec.medicinehelper.util.DateUtil2;
import cn.sylatec.medicinehelper.util.DialogUtil;
import cn.sylatec.medicinehelper.util.DownloadUtil;
import cn.sylatec.medicinehelper.util.NetworkUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import rx.Subscriber;

public class DataUpdateActivity extends BaseActivity2 {

    /**
     * Target path given to DownloadUtil. startUnzip and the error cases reach the same file
     * through getDownloadFilePath.
     */
    public static final String dbFilePath = MyApplication.getDownloadFilePath();
    /**
     * Partial-download file. If it exists, startDownloadTask will not start a fresh download, and
     * it is deleted before every restart.
     */
    public static final String tempFilePath = MyApplication.getDownloadFilePath() + ".temp";
    private static final String downloadUrl = ApiClient2.BASE_URL + "download-db";
    private ProgressBar progressBar;
    private TextView installButton;
    private TextView currDbVersionView;
    private String latestVersion;
    /**
     * Maximum for the progress bar in handler messages 10, 20, 30 and 40. It is public static and
     * never assigned in this class, so its value must be set elsewhere before those messages
     * arrive.
     */
    public static int maxProgress;
    /**
     * One handler shared by every download and unzip callback. It holds the activity only through
     * a weak reference.
     */
    private UpdateHandler updateHandler = new UpdateHandler(this);
    private UnzipReceiver unzipReceiver;
    /**
     * Filled by buildDownloadUrl. Every start and restart rebuilds it first.
     */
    private String requestUrl;
    private String remoteVersion = "";

    public static Intent createIntent(Context context) {
        return new Intent(context, DataUpdateActivity.class);
    }

    /**
     * Views must be bound before handleDownloadIntent and the state checks, because those
     * immediately change installButton and progressBar. The receiver is only created here;
     * onResume registers it and onPause removes it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_update);
        pageName = "update_data";
        initToolbar();
        initViews();
        handleDownloadIntent();
        initStatusBar();
        showLocalDbVersion();
        checkDbVersion();
        refreshDownloadState();
        unzipReceiver = new UnzipReceiver();
    }

    private void checkDbVersion() {
        // Without an offline database there is nothing to compare, so the install button stays
        // visible.
        if (MyApplication.hasOfflineDb()) {
            DataService.getInstance().getDbVersion(new Subscriber<Object>() {

                @Override
                public void onCompleted() {
                }

                // A failed version lookup is handled as a broken install: the extracted database
                // is deleted and the stored state returns to 0, so the next tap starts a new
                // download.
                @Override
                public void onError(Throwable e) {
                    installButton.setText(getString(R.string.download_install));
                    installButton.setVisibility(View.VISIBLE);
                    deleteIfExists(MyApplication.getExtractedDbPath());
                    int preDownloadState = MyApplication.preferences.getPreDownloadState();
                    MyApplication.preferences.saveDownloadState(preDownloadState, 0);
                }

                @Override
                public void onNext(Object obj) {
                    String localVersion = MyApplication.preferences.getDbVersion();
                    remoteVersion = (String) obj;
                    try {
                        // The package counts as installed when the returned version is at least
                        // the stored one. For example, stored 5 and returned 7 hides the button,
                        // while stored 7 and returned 5, or an empty value on either side, shows
                        // it. A non-numeric version is swallowed and leaves the button unchanged.
                        if (!TextUtils.isEmpty(localVersion) && !TextUtils.isEmpty(remoteVersion)
                                && Long.parseLong(remoteVersion) >= Long.parseLong(localVersion)) {
                            installButton.setVisibility(View.GONE);
                            TextView installHintView = (TextView) findViewById(R.id.tv_install_hint);
                            installHintView.setText(R.string.had_installed);
                        } else {
                            installButton.setVisibility(View.VISIBLE);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            });
        } else {
            installButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * setIntent must run first, because handleDownloadIntent reads getIntent and would otherwise
     * see the extras from the first launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleDownloadIntent();
    }

    /**
     * Reacts only when opened with intent_from set to download_complete. State 3 starts extraction
     * and locks the button, states 4 and 5 only show a toast, and any other state is ignored.
     */
    private void handleDownloadIntent() {
        String fromIntent = getIntent().getStringExtra("intent_from");
        if ("download_complete".equals(fromIntent)) {
            int state = MyApplication.preferences.getDownloadState();
            switch (state) {
                case 3:
                    startUnzip();
                    installButton.setText(R.string.package_extracting);
                    installButton.setClickable(false);
                    ToastUtil.show(this, getString(R.string.extracting_wait));
                    break;
                case 4:
                    ToastUtil.show(this, getString(R.string.extracting_wait));
                    break;
                case 5:
                    ToastUtil.show(this, getString(R.string.downloaded_extracted));
                    break;
                default:
                    break;
            }
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        ToolbarHelper helper = new ToolbarHelper(this, 10) {
            @Override
            protected void onBack() {
                finish();
            }
        };
        helper.setTitle(0, "数据更新");
        helper.setUnderLineVisibility(View.VISIBLE);
        super.setupToolbar(toolbar, helper);
    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.download_progress);
        progressBar.setVisibility(View.GONE);
        installButton = (TextView) findViewById(R.id.tv_install);
        currDbVersionView = (TextView) findViewById(R.id.tv_curr_db_ver);
        final SwitchCompat wifiSwitch = (SwitchCompat) findViewById(R.id.data_update_wifi_switch);
        RelativeLayout wxLayout = (RelativeLayout) findViewById(R.id.data_update_wx);
        // A stored 1 turns the switch on; any other value leaves it off.
        if (MyApplication.preferences.getInt(MyApplication.mobileUpdateKey) == 1) {
            wifiSwitch.setChecked(true);
        } else {
            wifiSwitch.setChecked(false);
        }
        wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on asks for confirmation first. Confirming starts
                // DataUpdateService and stores 1. Cancelling flips the switch back, which calls
                // this listener again with false, so 2 is stored and the off event is logged as
                // well.
                if (isChecked) {
                    DialogUtil.showConfirmDialog(context, getString(R.string.turn_on_mobile_data_update),
                            getString(R.string.mobile_data_update_alert),
                            getString(R.string.confirm),
                            getString(R.string.cancel), new DialogUtil.ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    startService(new Intent(context, DataUpdateService.class));
                                    MyApplication.preferences.putInt(MyApplication.mobileUpdateKey, 1);
                                    Analytics.onEvent(context, pageName, "mobile_auto_update_on");
                                }

                                @Override
                                public void onCancel() {
                                    wifiSwitch.setChecked(false);
                                    MyApplication.preferences.putInt(MyApplication.mobileUpdateKey, 2);
                                }
                            });
                } else {
                    MyApplication.preferences.putInt(MyApplication.mobileUpdateKey, 2);
                    Analytics.onEvent(context, pageName, "mobile_auto_update_off");
                }
            }
        });
        installButton.setOnClickListener(clickListener);
        wxLayout.setOnClickListener(clickListener);
    }

    /**
     * Prefers the stored update time, shown as year-month-day hour:minute. If that does not parse,
     * it falls back to the built-in db_version string and adds dashes only when it has exactly
     * eight characters: 12345678 shows as 1234-56-78, and any other length shows empty text.
     */
    private void showLocalDbVersion() {
        String version = MyApplication.preferences.getDbUpdateTime();
        Date packetDate = DateUtil.parse(version);
        if (packetDate != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            currDbVersionView.setText(simpleDateFormat.format(packetDate));
        } else {
            version = getString(R.string.db_version);
            String formatted = "";
            if (version.length() == 8) {
                formatted = version.substring(0, 4) + "-" + version.substring(4, 6) + "-" + version.substring(6);
            }
            currDbVersionView.setText(formatted);
        }
    }

    /**
     * Makes the button and progress bar match the stored state and the files on disk, resuming or
     * restarting work where needed.
     */
    public void refreshDownloadState() {
        File tempFile = new File(tempFilePath);
        File dbFile = new File(MyApplication.getDownloadFilePath());
        File zipFile = new File(MyApplication.getExtractedDbPath());

        int page = MyApplication.preferences.getPreDownloadState();
        // When none of the temp, download or extracted files exist, stored progress no longer
        // matches the disk. The state is reset to 0, passing back the value from
        // getPreDownloadState, before it is read below.
        if (!tempFile.exists() && !dbFile.exists() && !zipFile.exists()) {
            MyApplication.preferences.saveDownloadState(page, 0);
        }

        int downloadState = MyApplication.preferences.getDownloadState();
        int[] percent = MyApplication.preferences.getDownloadProgress();
        switch (downloadState) {
            case 5: //已下载完成解压
                installButton.setVisibility(View.GONE);
                break;
            case 3: //正在解压
                startUnzip();
                installButton.setText(getString(R.string.package_extracting));
                installButton.setClickable(false);
                break;
            case 1: //正在下载
                progressBar.setVisibility(View.VISIBLE);
                installButton.setClickable(true);
                installButton.setText(getString(R.string.downloading));
                // State 1 with no live download means the earlier task ended. Leftover files are
                // cleared and a new download starts at once, with no confirmation dialog.
                if (DownloadUtil.isDownloading()) {
                    DownloadUtil.setHandler(updateHandler);
                } else {
                    if (tempFile.exists()) tempFile.delete();
                    if (dbFile.exists()) dbFile.delete();
                    if (zipFile.exists()) zipFile.delete();
                    MyApplication.preferences.saveDownloadState(page, 0);
                    startDownloadTask();
                }
                break;
            case 2:
                // Paused case. If DownloadUtil can resume, the saved maximum and position are
                // shown and the handler is reattached so later messages reach this screen.
                // Otherwise the temp file is dropped and the download restarts from the beginning.
                if (!DownloadUtil.needsRestart()) {
                    //恢复
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setMax(percent[0]);
                    progressBar.setProgress(percent[1]);
                    installButton.setText(getString(R.string.resume_download));
                    installButton.setClickable(true);
                    DownloadUtil.setHandler(updateHandler);
                } else {
                    deleteIfExists(tempFilePath);
                    installButton.setText(getString(R.string.downloading));
                    installButton.setClickable(true);
                    buildDownloadUrl();
                    DownloadUtil.restart(context, requestUrl, dbFilePath, updateHandler);
                }
                break;
            case 4:
                // Extraction is restarted only when the unzip service is no longer running, so a
                // live extraction is never launched twice.
                boolean unzipRunning = UnzipFileService.isRunning();
                installButton.setClickable(false);
                installButton.setText(R.string.package_extracting);
                if (!unzipRunning) {
                    startUnzip();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shared by the install button and the bind row; the view id tells them apart.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_install:
                    startDownload();
                    break;
                case R.id.data_update_wx:
                    BindHelper.bind(context);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles a tap according to the stored state. States 3 to 5 ignore it, 1 pauses the running
     * download, 2 resumes it, and any other state logs the click and asks for confirmation. When
     * DownloadUtil reports that a restart is needed, the temp file is deleted and the URL rebuilt
     * before restarting.
     */
    private void startDownload() {
        int downloadState = MyApplication.preferences.getDownloadState();
        boolean needRestart = DownloadUtil.needsRestart();
        switch (downloadState) {
            case 3:
            case 4:
            case 5:
                break;
            case 1: //下载中
                installButton.setClickable(true);
                if (!needRestart) {
                    DownloadUtil.pause();
                    installButton.setText(getString(R.string.resume_download));
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    deleteIfExists(tempFilePath); //删除临时文件
                    buildDownloadUrl();
                    DownloadUtil.restart(context, requestUrl, dbFilePath, updateHandler);
                }
                break;
            case 2:
                installButton.setClickable(true);
                long downloadId;
                if (!needRestart) {
                    downloadId = DownloadUtil.resume(context, updateHandler);
                } else {
                    deleteIfExists(tempFilePath);
                    buildDownloadUrl();
                    downloadId = DownloadUtil.restart(context, requestUrl, dbFilePath, updateHandler);
                }
                // ERROR_ID means DownloadUtil did not start the work. The button text is left
                // unchanged and only a toast is shown.
                if (downloadId != DownloadUtil.ERROR_ID) {
                    installButton.setText(getString(R.string.downloading));
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    ToastUtil.show(context, "下载出错，请重试");
                }
                break;
            default:
                Analytics.onEvent(context, pageName, "click_package_download");
                showDownloadDialog();
                break;
        }
    }

    /**
     * Static so the static handler can call it. The result of delete is ignored.
     */
    private static void deleteIfExists(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Checks the downloaded file before starting UnzipFileService: a missing file posts -1 and an
     * empty one posts -2. The result of an extraction that does start comes back only as a local
     * broadcast to UnzipReceiver.
     */
    private void startUnzip() {
        File file = new File(MyApplication.getDownloadFilePath());
        if (!file.exists()) {
            sendStatus(updateHandler, -1);
        } else if (file.length() == 0) {
            sendStatus(updateHandler, -2);
        } else {
            Intent intent = new Intent(context, UnzipFileService.class);
            intent.putExtra("unzip_file_type", 1);
            startService(intent);
        }
    }

    /**
     * Refuses to start without a network connection. With 200 MB or less free it warns that
     * installation may fail; otherwise it asks for a plain confirmation. Both confirm buttons lead
     * to startDownloadTask, and both cancel buttons only show a toast.
     */
    private void showDownloadDialog() {
        if (!NetworkUtil.isConnected(context)) {
            ToastUtil.show(this, R.string.please_open_wifi);
        } else if (DateUtil2.getAvailableSpaceMb() <= 200) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("下载最新数据包").setMessage("您的SD卡容量已不足200M，若继续下载则有可能安装失败，是否继续？");
            builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startDownloadTask();
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ToastUtil.show(context, "您已取消下载！");
                }
            });
            builder.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("下载离线数据包").setMessage("即将开始下载，确认继续？");
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startDownloadTask();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ToastUtil.show(context, "您已取消下载！");
                }
            });
            builder.show();
        }
    }

    /**
     * Sends the newer of the built-in version resource and the stored version, counting an empty
     * stored version as 0. Built-in 100 and stored 120 send version=120; an empty stored value
     * sends 100. The current time in milliseconds is appended as t, so each call produces a
     * different URL.
     */
    private void buildDownloadUrl() {
        long tempBuildVersion = Long.parseLong(getString(R.string.db_version));//本地内置
        long tempLocalVersion = 0;
        if (!TextUtils.isEmpty(MyApplication.preferences.getDbVersion())) {
            tempLocalVersion = Long.parseLong(MyApplication.preferences.getDbVersion());//本地保存
        }
        if (tempBuildVersion > tempLocalVersion) {
            latestVersion = String.valueOf(tempBuildVersion);
        } else {
            latestVersion = String.valueOf(tempLocalVersion);
        }
        if (!TextUtils.isEmpty(latestVersion))
            requestUrl = downloadUrl + "?version=" + latestVersion + "&type=1&" + RequestParams.buildQuery(context) + "&t=" + System.currentTimeMillis();
    }

    /**
     * Creates the download directory if needed, fires the version request, and starts the download
     * unless a temp file is left over. The version request is asynchronous, so its result is
     * stored whether or not the download itself starts.
     */
    private void startDownloadTask() {
            File file = new File(MyApplication.getDownloadDir());
            if (!file.exists()) {//创建数据包存放目录
                file.mkdirs();
            }
            buildDownloadUrl();
            if (TextUtils.isEmpty(requestUrl)) {
                ToastUtil.show(context, "暂无最新数据包");
            } else {
                try {
                    requestVersionInfo(latestVersion);
                    // A leftover temp file is not reused here. Message -4 asks whether to delete
                    // it and start over.
                    if (new File(tempFilePath).exists()) {
                        sendStatus(updateHandler, -4);
                    } else {
                        long downloadId = DownloadUtil.start(context, requestUrl, dbFilePath, updateHandler);
                        if (downloadId != DownloadUtil.ERROR_ID) {
                            ToastUtil.show(context, "已进入后台下载，请勿关闭应用程序");
                            installButton.setClickable(false);
                            installButton.setText(getString(R.string.downloading));
                        } else {
                            ToastUtil.show(context, "下载出错，请重试");
                        }
                    }

                } catch (Exception e) {
                    ToastUtil.showLong(this, R.string.download_errors);
                    MyApplication.preferences.saveDownloadState(DownloadUtil.DEFAULT_STATE, 0);
                    installButton.setText(getString(R.string.download_install));
                    installButton.setClickable(true);
                    deleteIfExists(dbFilePath);
                    deleteIfExists(tempFilePath);
                }
            }
    }

    /**
     * Asks the server for details of the given version. A successful reply stores the returned
     * version and its key; errors are dropped without notice.
     */
    private void requestVersionInfo(final String version) {
        Map<String, String> params = RequestParams.buildParams(context);
        if (!TextUtils.isEmpty(version)) {
            params.put("version", version);
        }
        ApiClient2.getInstance().checkDbUpdate(new Subscriber<Version>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Version dataUpdate) {
                saveVersion(dataUpdate);
            }

            private void saveVersion(Version dataUpdate) {
                if (dataUpdate != null && dataUpdate.isSuccess()) {
                    MyApplication.preferences.saveDbVersion(dataUpdate.db_version);
                    MyApplication.preferences.saveDbKey(dataUpdate.db_version, dataUpdate.db_key);
                }
            }
        }, params);
    }

    /**
     * Queues the code rather than handling it here, so the reaction runs on the handler's thread
     * after the current method returns.
     */
    private void sendStatus(Handler handler, int what) {
        Message message = new Message();
        message.what = what;
        handler.sendMessage(message);
    }

    /**
     * The receiver listens only while the screen is in the foreground. Unzip results broadcast
     * while it is paused are not handled here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.sylatec.MedicineHelper.ACTION.ACTION_UNZIP_EXTRA_DB_FILE_FINISHED");
        filter.addAction("cn.sylatec.MedicineHelper.ACTION.ACTION_UNZIP_IO_EXCEPTION");
        filter.addAction("cn.sylatec.MedicineHelper.ACTION.ACTION_UNZIP_SQLITE_EXCEPTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(unzipReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unzipReceiver);
    }

    /**
     * Turns status codes into screen changes. 0 is a finished install; -1 to -4 are a missing
     * file, an empty file, a failed extraction and a leftover temp file; 10 to 40 report download
     * start, progress, completion and resumable progress. The weak reference lets the activity be
     * collected while messages are still queued, and messages arriving after that are dropped.
     */
    private static class UpdateHandler extends Handler {

        private final WeakReference<DataUpdateActivity> activityRef;

        UpdateHandler(DataUpdateActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final DataUpdateActivity activity = activityRef.get();
            // Read on each message, so every reset below passes back the current value.
            final int preDownloadState = MyApplication.preferences.getPreDownloadState();

            if (activity != null) {
                switch (msg.what) {
                    case 0:
                        ToastUtil.show(activity, R.string.packet_install_complete);
                        activity.progressBar.setVisibility(View.GONE);
                        activity.installButton.setText(activity.getString(R.string.download_install));
                        // Rechecks the version so a finished install hides the install button.
                        activity.checkDbVersion();
                        break;
                    case -1://解压包找不到或出错
                        // Both buttons make the same reset and delete no files. With the state
                        // back at 0, the next tap goes through the confirmation dialog.
                        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                                .setTitle("解压出错").setMessage("压缩文件未找到，或安装出错")
                                .setPositiveButton("重新下载", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.installButton.setText(activity.getString(R.string.download_install));
                                        MyApplication.preferences.saveDownloadState(preDownloadState, 0);
                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.installButton.setText(activity.getString(R.string.download_install));
                                        MyApplication.preferences.saveDownloadState(preDownloadState, 0);
                                    }
                                })
                                .create();
                        alertDialog.show();
                        break;
                    case -2://文件损坏
                        ToastUtil.show(activity, "文件已损坏，请重新下载");
                        activity.installButton.setText(activity.getString(R.string.download_install));
                        MyApplication.preferences.saveDownloadState(preDownloadState, 0);
                        // The empty file is deleted so the next attempt does not find it again.
                        deleteIfExists(dbFilePath);
                        break;
                    case -3://解压失败安装失败
                        ToastUtil.show(activity, R.string.install_failed);
                        activity.installButton.setText(activity.getString(R.string.download_install));
                        MyApplication.preferences.saveDownloadState(preDownloadState, 0);
                        // Both the extracted database and the downloaded package are removed, so
                        // the next attempt starts with neither on disk.
                        deleteIfExists(MyApplication.getExtractedDbPath());
                        deleteIfExists(MyApplication.getDownloadFilePath());
                        break;
                    case -4://存在临时文件
                        ToastUtil.show(activity, "文件已存在");
                        new AlertDialog.Builder(activity)
                                .setTitle("文件已存在")
                                .setMessage("文件已存在，是否重新下载？")
                                .setPositiveButton("重新下载", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Deleting the temp file first lets the next
                                        // startDownloadTask pass its leftover-file check.
                                        deleteIfExists(tempFilePath);
                                        activity.showDownloadDialog();
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        deleteIfExists(tempFilePath);
                                        activity.installButton.setText(activity.getString(R.string.download_install));
                                        MyApplication.preferences.saveDownloadState(preDownloadState, 0);
                                    }
                                })
                                .create()
                                .show();
                        break;
                    case 10://开始下载
                        activity.installButton.setText(activity.getString(R.string.downloading));
                        activity.installButton.setClickable(true);
                        activity.progressBar.setVisibility(View.VISIBLE);
                        activity.progressBar.setMax(maxProgress);
                        activity.progressBar.setProgress(0);
                        break;
                    case 20: //正在下载
                        activity.progressBar.setMax(maxProgress);
                        activity.progressBar.setProgress(msg.arg1);
                        break;
                    case 30://下载完成开始解压
                        // Fills the bar before handing over to extraction, which keeps the button
                        // locked until an unzip broadcast arrives.
                        activity.progressBar.setProgress(maxProgress);
                        activity.startUnzip();
                        activity.installButton.setText(activity.getString(R.string.package_extracting));
                        activity.installButton.setClickable(false);
                        break;
                    case 40:
                        activity.progressBar.setMax(maxProgress);
                        activity.progressBar.setProgress(msg.arg1);
                        // Also saves the maximum and position, so a later visit in the paused
                        // state can show where the download stopped.
                        MyApplication.preferences.saveDownloadProgress(preDownloadState, maxProgress, msg.arg1);//断点续传
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Maps the unzip service's broadcasts to handler codes: the finished action becomes 0, both
     * exception actions become -3, and other actions are ignored.
     */
    private class UnzipReceiver extends BroadcastReceiver {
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
            }
        }
    }
}
