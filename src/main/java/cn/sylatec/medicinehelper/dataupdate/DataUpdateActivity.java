/*
 * Runs the offline drug-database package screen. It checks whether a package is installed and lets
 * the user download, pause, resume or restart it through DbDownloadManager, then hands the file to
 * UnzipFileService for extraction. Download progress and results come back as Message codes that
 * DownloadHandler turns into progress-bar and install-button updates. Extraction outcomes arrive
 * as local broadcasts, which UnzipReceiver converts into the same messages. A download state
 * stored in PrefsUtil (0 idle, 1 downloading, 2 paused, 3 downloaded and awaiting extraction, 4
 * extracting, 5 extracted) decides what a tap on the install button does and what
 * restoreDownloadState shows when the page reopens.
 */
package cn.sylatec.medicinehelper.dataupdate;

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

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.common.UserInfo;
import cn.sylatec.medicinehelper.common.UserInfo.PrefsUtil;
import cn.sylatec.medicinehelper.common.api.VersionApi;
import cn.sylatec.medicinehelper.common.base.activity.BaseActivity;
import cn.sylatec.medicinehelper.common.db.DbPaths;
import cn.sylatec.medicinehelper.common.model.Version;
import cn.sylatec.medicinehelper.common.network.ApiService;
import cn.sylatec.medicinehelper.common.util.ApiParams;
import cn.sylatec.medicinehelper.common.util.ClickUtils;
import cn.sylatec.medicinehelper.common.util.DateUtils;
import cn.sylatec.medicinehelper.common.util.DialogUtil2;
import cn.sylatec.medicinehelper.common.util.DialogUtils;
import cn.sylatec.medicinehelper.common.util.EventTracker;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.StorageUtil;
import cn.sylatec.medicinehelper.common.util.WeChatUtil;
import cn.sylatec.medicinehelper.common.widgets.TitleToolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import rx.Subscriber;

@Deprecated
public class DataUpdateActivity extends BaseActivity {

    /**
     * Base address only; buildDownloadUrl adds the version, type, common query parameters and a
     * timestamp to it.
     */
    private static final String downloadUrlBase = ApiService.BASE_URL + "download-db";
    private String downloadUrl;
    /**
     * Only buildDownloadUrl sets this, to the larger of the built-in and stored versions;
     * startDownload passes it to fetchVersionInfo.
     */
    private String latestVersion;// 用来记录检查到的最新版本号
    /**
     * Same path that extractDownloadedPackage checks, so the downloaded archive and the file to
     * extract are one file; TEMP_PATH is this path with ".temp" appended.
     */
    public static final String DB_PATH = DbPaths.getPackagePath();// 数据库下载路径
    public static final String TEMP_PATH = DbPaths.getPackagePath() + ".temp";// 数据库临时文件

    /**
     * Holds the activity through a WeakReference, so queued download messages do not keep a
     * finished activity alive.
     */
    private static class DownloadHandler extends Handler {
        private final WeakReference<DataUpdateActivity> activityRef;

        DownloadHandler(DataUpdateActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has been collected, every message is silently dropped, including
            // failures that would otherwise reset the stored state.
            final DataUpdateActivity activity = activityRef.get();
            // Download type is reread from preferences on each message, so state resets below
            // apply to whatever type is current at handling time.
            final int type = UserInfo.PrefsUtil.getDownloadType();
            if (activity != null) {
                switch (msg.what) {
                    // Asks whether to download again; both answers delete the temp file first so a
                    // partial file is not reused.
                    case FILE_EXISTS:
                        DialogUtils.showToast(activity, "文件已存在");
                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                        alert.setTitle("文件已存在")
                                .setMessage("文件已存在，是否重新下载？")
                                .setPositiveButton("重新下载", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteIfExists(TEMP_PATH);
                                        // Goes back through showDownloadDialog, so the Wi-Fi and
                                        // free-space checks run again before startDownload.
                                        activity.showDownloadDialog();
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteIfExists(TEMP_PATH);
                                        activity.installButton.setText(activity.getString(R.string.download_install));
                                        // Cancelling returns the stored state to 0, which makes
                                        // the next install tap take the default branch of
                                        // onInstallClicked.
                                        UserInfo.PrefsUtil.setDownloadState(type, 0);
                                    }
                                })
                                .create().show();
                        break;
                    // Raised by UnzipReceiver for both IO and SQLite extraction failures; it
                    // deletes the database file, the package and the temp file so that
                    // restoreDownloadState later finds none of them and keeps state 0.
                    case APP_PACKET_INSTALL_FAILED:
                        DialogUtils.showLongToast(activity, R.string.install_failed);
                        activity.installButton.setText(activity.getString(R.string.download_install));
                        activity.installButton.setClickable(true);
                        UserInfo.PrefsUtil.setDownloadState(type, 0);
                        deleteIfExists(DbPaths.getDbFilePath());
                        deleteIfExists(DbPaths.getPackagePath());
                        deleteIfExists(TEMP_PATH);
                        break;
                    // Only the package file is deleted here, because an empty archive is the sole
                    // problem reported.
                    case FILE_CORRUPTED:// 下载文件为空
                        DialogUtils.showToast(activity, "文件已损坏，请重新下载");
                        activity.installButton.setText(activity.getString(R.string.download_install));
                        UserInfo.PrefsUtil.setDownloadState(type, 0);
                        deleteIfExists(DB_PATH);
                        break;
                    // Both buttons do the same thing: they reset the label and set the state to 0,
                    // so a new download only starts when the user taps install again.
                    case EXTRACT_ERROR:
                        new AlertDialog.Builder(activity)
                                .setTitle("解压出错")
                                .setMessage("压缩文件未找到，或安装出错")
                                .setPositiveButton("重新下载", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.installButton.setText(activity.getString(R.string.download_install));
                                        UserInfo.PrefsUtil.setDownloadState(type, 0);
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.installButton.setText(activity.getString(R.string.download_install));
                                        UserInfo.PrefsUtil.setDownloadState(type, 0);
                                    }
                                }).create().show();
                        break;
                    // Hides the progress bar and the install button and shows the installed hint,
                    // matching what checkDbVersion shows for an up-to-date database.
                    case EXTRACT_SUCCESS:
                        DialogUtils.showLongToast(activity, R.string.packet_install_complete);
                        activity.downloadProgress.setVisibility(View.GONE);
                        activity.installButton.setVisibility(View.GONE);
                        ((TextView) activity.findViewById(R.id.tv_install_hint)).setText(R.string.had_installed);
                        break;
                    case PROGRESS_INIT:// 初始化下载进度条
                        activity.installButton.setText(activity.getString(R.string.downloading));
                        activity.installButton.setClickable(true);
                        activity.downloadProgress.setVisibility(View.VISIBLE);
                        // The maximum comes from the shared static maxProgress, not from the
                        // message; arg1 carries only the current progress.
                        activity.downloadProgress.setMax(maxProgress);
                        activity.downloadProgress.setProgress(0);
                        break;
                    // Updates the bar only; PROGRESS_CHANGED2 below also saves the values, so
                    // restoreDownloadState can redraw a paused download.
                    case PROGRESS_CHANGED:// 根据值，设置新的progress
                        activity.downloadProgress.setMax(maxProgress);
                        activity.downloadProgress.setProgress(msg.arg1);
                        break;
                    case DOWNLOAD_COMPLETE:
                        // 下载完成按钮灰掉
                        activity.downloadProgress.setProgress(maxProgress);
                        activity.extractDownloadedPackage();
                        activity.installButton.setText(activity.getString(R.string.package_extracting));
                        activity.installButton.setClickable(false);
                        break;
                    case PROGRESS_CHANGED2:// 根据值，设置新的progress并保存
                        activity.downloadProgress.setMax(maxProgress);
                        activity.downloadProgress.setProgress(msg.arg1);
                        // Stored as (max, progress); restoreDownloadState reads them back as
                        // info[0] and info[1].
                        UserInfo.PrefsUtil.saveDownloadProgress(type, maxProgress, msg.arg1);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Created while the activity is constructed, so its messages are handled on the main thread
     * and may touch views directly.
     */
    private DownloadHandler downloadHandler = new DownloadHandler(this);
    private ProgressBar downloadProgress;
    private TextView installButton;
    private SwitchCompat wifiSwitch;
    private TextView currentDbVersionText;
    /**
     * Starts empty and is set only from the version callback in checkDbVersion.
     */
    private String remoteDbVersion = "";
    private UnzipReceiver unzipReceiver;

    /**
     * Negative codes are failure or extraction results, zero is extraction success, and 10 to 40
     * are download progress events; sendMessageWhat and DbDownloadManager post them to
     * DownloadHandler.
     */
    private static final int FILE_EXISTS = -4;
    private static final int APP_PACKET_INSTALL_FAILED = -3;
    private static final int FILE_CORRUPTED = -2;
    private static final int EXTRACT_ERROR = -1;
    private static final int EXTRACT_SUCCESS = 0;
    private static final int PROGRESS_INIT = 10;
    private static final int PROGRESS_CHANGED = 20;
    private static final int DOWNLOAD_COMPLETE = 30;
    private static final int PROGRESS_CHANGED2 = 40;
    /**
     * Public and static so the handler can read the current total on every progress message.
     */
    public static int maxProgress = 0;

    /**
     * One listener serves both the install button and the WeChat row, so the two are told apart by
     * view id.
     */
    private View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_install:
                    // Fast repeated taps are ignored so one burst cannot start a download and
                    // immediately pause it.
                    if (!ClickUtils.isFastClick()) {
                        onInstallClicked();
                    }
                    break;
                case R.id.data_update_wx:
                    WeChatUtil.openWeChat(context);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_update);
        // pageName is used as the page label for every EventTracker call on this screen.
        pageName = "update_data";

        initToolbar();
        initViews();
        // Runs after initViews because its state-3 branch writes to installButton.
        handleDownloadIntent();

        initBaseViews();
        showDbVersion();
        checkDbVersion();
        // Runs after checkDbVersion starts its request; the version callback comes back later and
        // can still override the button visibility set here.
        restoreDownloadState();

        unzipReceiver = new UnzipReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.sylatec.MedicineHelper.ACTION.ACTION_UNZIP_EXTRA_DB_FILE_FINISHED");
        filter.addAction("cn.sylatec.MedicineHelper.ACTION.ACTION_UNZIP_IO_EXCEPTION");
        filter.addAction("cn.sylatec.MedicineHelper.ACTION.ACTION_UNZIP_SQLITE_EXCEPTION");
        // The receiver is registered from onCreate until onDestroy, so extraction results
        // broadcast while the page is paused still reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(unzipReceiver, filter);
    }

    /**
     * 获取数据库版本号，不低于内置版本号时显示已安装
     */
    private void checkDbVersion() {
        // When no database is installed, no request is made and the install button is simply
        // shown.
        if (DbPaths.isDbInstalled()) {
            VersionApi.getInstance().getDbVersion(new Subscriber<String>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // On a failed request the button is shown, so the user can still download.
                    installButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onNext(String s) {
                    onVersion(s);
                }

                public void onVersion(String ver_version) {
                    String db_version = getString(R.string.db_version);
                    remoteDbVersion = ver_version;
                    // A value that does not parse as a number leaves the button as it was.
                    // Example: a reported version of 120 against a built-in db_version of 100
                    // hides the button and shows the installed hint; a reported 90 shows the
                    // button; a reported 0 goes through resetInstallButton.
                    try {
                        // A reported version of 0 is treated as having no usable database: the
                        // extracted file is deleted and the state is reset.
                        if (Long.parseLong(remoteDbVersion) == 0) {
                            resetInstallButton();
                        } else if (!TextUtils.isEmpty(db_version)
                                && !TextUtils.isEmpty(remoteDbVersion)
                                && Long.parseLong(remoteDbVersion) >= Long.parseLong(db_version)) {
                            installButton.setVisibility(View.GONE);
                            ((TextView) findViewById(R.id.tv_install_hint)).setText(R.string.had_installed);
                        } else {
                            installButton.setVisibility(View.VISIBLE);
                        }
                    } catch (NumberFormatException e) {
                        // do nothing
                    }
                }
            });
        } else {
            installButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Deletes only the database file, not the package or temp file, and sets the state of the
     * current download type back to 0.
     */
    private void resetInstallButton() {
        installButton.setText(getString(R.string.download_install));
        installButton.setVisibility(View.VISIBLE);
        installButton.setClickable(true);
        deleteIfExists(DbPaths.getDbFilePath());

        int type = UserInfo.PrefsUtil.getDownloadType();
        UserInfo.PrefsUtil.setDownloadState(type, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent in handleDownloadIntent return this new intent instead of the
        // one that first created the activity.
        setIntent(intent);
        handleDownloadIntent();
    }

    private void handleDownloadIntent() {
        // Only an intent marked as coming from a finished download is handled; any other launch
        // leaves the state to restoreDownloadState.
        String from = getIntent().getStringExtra("intent_from");
        if ("download_complete".equals(from)) {
            int downloadState = UserInfo.PrefsUtil.getDownloadState();
            switch (downloadState) {
                // State 3 means the archive is complete but not yet extracted, so extraction
                // starts here; states 4 and 5 only show a toast.
                case 3:
                    extractDownloadedPackage();
                    installButton.setText(R.string.package_extracting);
                    installButton.setClickable(false);
                    DialogUtils.showToast(this, getString(R.string.extracting_wait));
                    break;
                case 4:
                    DialogUtils.showToast(this, getString(R.string.extracting_wait));
                    break;
                case 5:
                    DialogUtils.showToast(this, getString(R.string.downloaded_extracted));
                    break;
            }
        }
    }

    private void initToolbar() {
        final Toolbar toolbarTmp = (Toolbar) findViewById(R.id.toolbar);
        // The back action of the title bar finishes the activity without any download clean-up;
        // downloads keep their stored state.
        final TitleToolbar titleToolbar = new TitleToolbar(this, 10) {
            @Override
            protected void onBackClick() {
                finish();
            }
        };
        titleToolbar.setTitleText(0, "数据更新");
        titleToolbar.setUnderLineVisibility(0);
        super.setupToolbar(toolbarTmp, titleToolbar);
    }

    private void initViews() {
        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        downloadProgress.setVisibility(View.GONE);
        installButton = (TextView) findViewById(R.id.tv_install);
        currentDbVersionText = (TextView) findViewById(R.id.tv_curr_db_ver);
        wifiSwitch = (SwitchCompat) findViewById(R.id.data_update_wifi_switch);
        RelativeLayout wxOpenLayout = (RelativeLayout) findViewById(R.id.data_update_wx);

        //手机网络下载状态
        if (PrefsUtil.getInt(UserInfo.MOBILE_AUTO_UPDATE) == 1) {
            wifiSwitch.setChecked(true);
        } else {
            wifiSwitch.setChecked(false);
        }

        // The initial setChecked calls above run before this listener is attached, so loading the
        // page never opens the confirmation dialog.
        wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    DialogUtil2.showConfirmDialog(context, getString(R.string.turn_on_mobile_data_update), getString(R.string.mobile_data_update_alert),
                            getString(R.string.confirm), getString(R.string.cancel), new DialogUtil2.DialogCallback() {
                                @Override
                                public void onConfirm() {
                                    // Mobile-data updates are turned on only after confirmation:
                                    // the service is started and the preference is set to 1, while
                                    // 2 means off.
                                    startService(new Intent(context, DataUpdateService.class));
                                    PrefsUtil.putInt(UserInfo.MOBILE_AUTO_UPDATE, 1);
                                    //激活手机下载
                                    EventTracker.onEvent(context, pageName, "mobile_auto_update_on");
                                }

                                @Override
                                public void onCancel() {
                                    // Unchecking the switch fires this listener again with false,
                                    // so the else branch also stores 2 and logs the off event.
                                    wifiSwitch.setChecked(false);
                                    PrefsUtil.putInt(UserInfo.MOBILE_AUTO_UPDATE, 2);
                                }
                            });
                } else {
                    PrefsUtil.putInt(UserInfo.MOBILE_AUTO_UPDATE, 2);
                    EventTracker.onEvent(context, pageName, "mobile_auto_update_off");
                }
            }
        });

        installButton.setOnClickListener(installClickListener);
        wxOpenLayout.setOnClickListener(installClickListener);
    }

    private void showDbVersion() {
        // A stored update time that parses is shown as date and time; otherwise the built-in
        // version resource is shown.
        Date date = DateUtils.parseDate(PrefsUtil.getDbUpdateTime());
        if (date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            currentDbVersionText.setText(sdf.format(date));
        } else {
            String dbVer = getString(R.string.db_version);
            // Only an 8-character version is formatted, with dashes after the fourth and sixth
            // characters, for example 12345678 becomes 1234-56-78; any other length shows an empty
            // text.
            if (dbVer.length() != 8) {
                dbVer = "";
            } else {
                dbVer = dbVer.substring(0, 4) + "-" + dbVer.substring(4, 6) + "-" + dbVer.substring(6);
            }
            currentDbVersionText.setText(dbVer);
        }
    }

    /**
     * Rebuilds the UI from the stored state when the page opens. If the temp file, the package and
     * the database file are all missing, the state is first forced to 0, so a stale state with no
     * files behind it is not restored.
     */
    public void restoreDownloadState() {
        // 文件不存在情况处理
        File tempFile = new File(TEMP_PATH);
        File dbFile = new File(DbPaths.getPackagePath());
        File dbTemp = new File(DbPaths.getDbFilePath());
        int type = UserInfo.PrefsUtil.getDownloadType();
        if (!tempFile.exists() && !dbFile.exists() && !dbTemp.exists()) {
            UserInfo.PrefsUtil.setDownloadState(type, 0);
        }
        // 恢复下载进度
        int state = UserInfo.PrefsUtil.getDownloadState();
        // Read after the possible reset above; info holds the saved maximum and progress used by
        // the paused case.
        int[] info = UserInfo.PrefsUtil.getDownloadProgress();
        switch (state) {
            case 1: // 下载中
                downloadProgress.setVisibility(View.VISIBLE);
                installButton.setClickable(true);
                installButton.setText(getString(R.string.downloading));
                // Still running means the download outlived the previous page, so only the handler
                // is reattached to get its progress.
                boolean isDownloadRunning = DbDownloadManager.isRunning();
                if (isDownloadRunning) {
                    // 下载仍在进行，重新关联进度回调
                    DbDownloadManager.setHandler(downloadHandler);
                } else {
                    // 下载已不在进行，清理文件后重新下载
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                    if (dbFile.exists()) {
                        dbFile.delete();
                    }
                    if (dbTemp.exists()) {
                        dbTemp.delete();
                    }
                    UserInfo.PrefsUtil.setDownloadState(type, 0);
                    // Every leftover file is deleted and the state reset before startDownload,
                    // which begins from byte zero.
                    this.startDownload();
                }
                break;
            case 2:
                // A paused download that can continue shows the saved progress and a resume label;
                // otherwise the temp file is dropped and a new download starts.
                boolean needsRestart = DbDownloadManager.needsRestart();
                if (!needsRestart) {
                    DbDownloadManager.setHandler(downloadHandler);
                    downloadProgress.setVisibility(View.VISIBLE);
                    downloadProgress.setMax(info[0]);
                    downloadProgress.setProgress(info[1]);
                    installButton.setText(getString(R.string.resume_download));
                    installButton.setClickable(true);
                } else {
                    deleteIfExists(TEMP_PATH);
                    installButton.setText(getString(R.string.downloading));
                    installButton.setClickable(true);
                    buildDownloadUrl();
                    DbDownloadManager.restart(context, downloadUrl, DB_PATH, downloadHandler);
                }
                break;
            case 3:
                // State 3 starts extraction straight away; the button is disabled so a tap cannot
                // start another one.
                this.extractDownloadedPackage();
                installButton.setText(getString(R.string.package_extracting));
                installButton.setClickable(false);
                break;
            case 4:
                // Extraction is started again only if UnzipFileService reports that it is not
                // running.
                final boolean isExtractServiceRunning = UnzipFileService.isRunning();
                installButton.setClickable(false);
                installButton.setText(R.string.package_extracting);
                if (!isExtractServiceRunning) {
                    // 解压服务未在运行时，重新开始解压
                    extractDownloadedPackage();
                }
                break;
            case 5:
                // State 5 hides the install button only; checkDbVersion sets the installed hint.
                installButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Maps a tap to an action by stored state: pause while downloading, resume or restart while
     * paused, and the download dialog for every other state.
     */
    private void onInstallClicked() {
        int state = UserInfo.PrefsUtil.getDownloadState();
        // Asked once before the switch and used by both the downloading and the paused branch.
        boolean needsRestart = DbDownloadManager.needsRestart();
        switch (state) {
            case 1:// 当前正在下载
                installButton.setClickable(true);
                if (!needsRestart) {// 正常下载中，则暂停
                    // Pausing keeps the temp file, so a later resume in state 2 can continue from
                    // it.
                    DbDownloadManager.pause();
                    installButton.setText(getString(R.string.resume_download));
                    downloadProgress.setVisibility(View.VISIBLE);
                } else {// 清除断点下载文件，重新下载
                    deleteIfExists(TEMP_PATH);
                    buildDownloadUrl();
                    DbDownloadManager.restart(context, downloadUrl, DB_PATH, downloadHandler);
                }
                break;
            case 2:// 暂停中，重新下载
                installButton.setClickable(true);
                long flag;
                if (!needsRestart) {// 断点下载
                    // A resume continues from the temp file, while a restart deletes it and
                    // rebuilds the URL; both return DOWNLOAD_ERROR when the download could not
                    // start.
                    flag = DbDownloadManager.resume(context, downloadHandler);
                } else {// 完全重新下载
                    deleteIfExists(TEMP_PATH);
                    buildDownloadUrl();
                    flag = DbDownloadManager.restart(context, downloadUrl, DB_PATH, downloadHandler);
                }
                if (flag != DbDownloadManager.DOWNLOAD_ERROR) {
                    // 下载已开始，显示进度条
                    installButton.setText(getString(R.string.downloading));
                    downloadProgress.setVisibility(View.VISIBLE);
                } else {
                    DialogUtils.showToast(context, "下载出错，请重试");
                }
                break;
            // Once the archive is downloaded or extracted, a tap offers a full new download
            // through the same dialog.
            case 3:// 下载完成，正在等待解压
            case 4:
            case 5:
                showDownloadDialog();
                break;
            default:// 未下载状态，需重新下载
                // Only a tap from the idle state is logged as a package download click.
                EventTracker.onEvent(context, pageName, "click_package_download");
                showDownloadDialog();
                break;
        }
    }

    /**
     * 删除文件
     */
    private static void deleteIfExists(String filePath) {
        // A failed delete is ignored; callers carry on whether or not the file went away.
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 解压下载好的压缩包
     */
    private void extractDownloadedPackage() {
        // Checks the archive before handing it to the service: a missing file reports
        // EXTRACT_ERROR and an empty one FILE_CORRUPTED, both through the handler.
        final File dbFile = new File(DbPaths.getPackagePath());
        if (!dbFile.exists()) {
            sendMessageWhat(downloadHandler, EXTRACT_ERROR);
        } else if (dbFile.length() == 0) {
            sendMessageWhat(downloadHandler, FILE_CORRUPTED);
        } else {
            Intent i = new Intent(context, UnzipFileService.class);
            // Extraction runs in UnzipFileService; its result comes back only as one of the
            // broadcasts that UnzipReceiver listens for.
            i.putExtra("unzip_file_type", 1);
            startService(i);
        }
    }

    /**
     * 显示下载确认框
     */
    private void showDownloadDialog() {
        // Downloads go ahead only on Wi-Fi or when the mobile-data switch is on; otherwise the
        // user is asked to turn on Wi-Fi.
        if (NetworkUtils.isWifiConnected(context) || wifiSwitch.isChecked()) {
            long free = StorageUtil.getAvailableSizeMb();
            // At 200 MB free or less a warning dialog is shown; 201 MB or more gets the plain
            // confirmation. Both dialogs call startDownload when confirmed.
            if (free <= 200L) {
                new MaterialDialog.Builder(this)
                        .title("下载最新数据包")
                        .content("您的SD卡容量已不足200M，若继续下载则有可能安装失败，是否继续？")
                        .positiveText(R.string.confirm)
                        .negativeText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action) {
                                startDownload();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action) {
                                DialogUtils.showToast(context, "您已取消下载！");
                            }
                        })
                        .show();
            } else {
                new MaterialDialog.Builder(this)
                        .title("下载离线数据包")
                        .content("\u5373将开始下载，确认继续？")
                        .positiveText(R.string.confirm)
                        .negativeText(R.string.logout_dialog_negative)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action) {
                                startDownload();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action) {
                                DialogUtils.showToast(context, "您已取消下载！");
                            }
                        })
                        .show();
            }

        } else {
            DialogUtils.showLongToast(this, R.string.please_open_wifi);
        }

    }

    /**
     * 构建下载url
     */
    private void buildDownloadUrl() {
        // The built-in version resource must be numeric, because a NumberFormatException here is
        // not caught by this method.
        long curVer = Long.parseLong(getString(R.string.db_version));
        long updateVer = 0;
        if (!TextUtils.isEmpty(PrefsUtil.getDbVersion())) {
            updateVer = Long.parseLong(PrefsUtil.getDbVersion());
        }
        // The higher version wins. Example: built-in 100 and stored "120" gives version=120; an
        // empty stored value leaves updateVer at 0, so the built-in 100 is used.
        if (curVer > updateVer) {
            latestVersion = String.valueOf(curVer);
        } else {
            latestVersion = String.valueOf(updateVer);
        }
        // 生成下载地址
        if (!TextUtils.isEmpty(latestVersion)) {
            StringBuilder builder = new StringBuilder(downloadUrlBase);
            builder.append("?version=").append(latestVersion).append("&type=1&");
            // The timestamp makes the address different on every call; the result is kept in
            // downloadUrl for DbDownloadManager.
            builder.append(ApiParams.getQueryString(context)).append('&').append("t=").append(System.currentTimeMillis());
            downloadUrl = builder.toString();
        }
    }

    /**
     * 开始下载数据包压缩包
     */
    private void startDownload() {
        // Creates the download directory first so DbDownloadManager can write DB_PATH in it.
        final File tmpFile = new File(DbPaths.getDownloadDir());
        if (!tmpFile.exists()) {
            tmpFile.mkdirs();
        }
        buildDownloadUrl();
        // When no address was built, the user is told there is no new package and nothing is
        // deleted.
        if (TextUtils.isEmpty(downloadUrl)) {
            DialogUtils.showToast(context, "暂无最新数据包");
            return;
        }

        try {
            // The version request runs asynchronously and does not wait for its reply before the
            // download starts.
            fetchVersionInfo(latestVersion);
            // Old temp and package files are removed so the new download does not append to or
            // reuse them.
            deleteIfExists(TEMP_PATH);
            deleteIfExists(DB_PATH);

            long flag = DbDownloadManager.start(context, downloadUrl, DB_PATH, downloadHandler);
            if (flag != DbDownloadManager.DOWNLOAD_ERROR) {
                DialogUtils.showToast(context, "已进入后台下载，请勿关闭应用程序");
                installButton.setClickable(false);
                installButton.setText(getString(R.string.downloading));
                downloadProgress.setVisibility(View.VISIBLE);
                // Setting the progress to 1 shows the bar at once, before the first progress
                // message arrives.
                downloadProgress.setProgress(1);
            } else {
                DialogUtils.showToast(context, "下载出错，请重试");
            }
        } catch (Exception e) {
            // Any exception resets the state of DbDownloadManager.DOWNLOAD_TYPE and removes
            // partial files, so the next tap starts clean.
            DialogUtils.showToast(this, R.string.download_errors);
            UserInfo.PrefsUtil.setDownloadState(DbDownloadManager.DOWNLOAD_TYPE, 0);
            installButton.setText(getString(R.string.download_install));
            installButton.setClickable(true);
            deleteIfExists(DB_PATH);
            deleteIfExists(TEMP_PATH);
        }
    }

    /**
     * Sends the common API parameters plus the version, if one is given, and stores the database
     * version and key from a successful reply; errors and empty replies change nothing.
     */
    private void fetchVersionInfo(String version) {
        Map<String, String> paramMap = ApiParams.getParams(context);
        if (!TextUtils.isEmpty(version)) {
            paramMap.put("version", version);
        }
        ApiService.getInstance().getDbVersionInfo(new Subscriber<Version>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Version version) {
                handleVersion(version);
            }

            public void handleVersion(Version version) {
                // A null or unsuccessful reply keeps the previously stored version and key.
                if (version == null || !version.isSuccess()) {
                    return;
                }
                // The stored version is what buildDownloadUrl later compares with the built-in
                // version.
                UserInfo.PrefsUtil.setDbVersion(version.db_version);
                UserInfo.PrefsUtil.saveDbKey(version.db_version, version.db_key);
            }
        }, paramMap);
    }

    /**
     * Sends a message with only what set, so the handler's arg1-based progress cases would see
     * arg1 as 0.
     */
    private void sendMessageWhat(Handler handler, int what) {
        Message message = new Message();
        message.what = what;
        handler.sendMessage(message);
    }

    /**
     * IO and SQLite failures during extraction are both reported as one install failure. The
     * action strings must match the filter built in onCreate.
     */
    private class UnzipReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "cn.sylatec.MedicineHelper.ACTION.ACTION_UNZIP_EXTRA_DB_FILE_FINISHED":
                    // Results go through the handler rather than updating views here, so success
                    // and failure use the same handling as the download messages.
                    sendMessageWhat(downloadHandler, EXTRACT_SUCCESS);
                    break;
                case "cn.sylatec.MedicineHelper.ACTION.ACTION_UNZIP_IO_EXCEPTION":
                case "cn.sylatec.MedicineHelper.ACTION.ACTION_UNZIP_SQLITE_EXCEPTION":
                    sendMessageWhat(downloadHandler, APP_PACKET_INSTALL_FAILED);
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver added in onCreate; extraction results that arrive after this
        // are not delivered to the page.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unzipReceiver);
        super.onDestroy();
    }
}
