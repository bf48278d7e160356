/*
 * Runs the splash screen: once storage permission is granted it turns on analytics and logging,
 * shows an optional ad with a skip button, and resolves the WeChat bind state before scheduling
 * jumpRunnable. The timer, the skip button and an ad click are the three exits; each cancels the
 * pending runnable where needed, runs checkDataUpdate, then calls checkDatabaseThenGo with action
 * 3, 1 or 2. That method checks the installed database before routing to the unzip screen, the
 * main screen, the guide, the login page or the WeChat bind prompt. The handler, hasAd and
 * jumpRunnable are the state shared between these steps.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.sylatec.library.ad.AdManager;
import cn.sylatec.library.ad.model.AdvertisementBean;
import cn.sylatec.library.log.LogAgent;
import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.biz.user.WeChatBindActivity;
import cn.sylatec.medicinehelper.data.DataService;
import cn.sylatec.medicinehelper.helper.account.BindHelper;
import cn.sylatec.medicinehelper.util.DensityUtil;
import cn.sylatec.medicinehelper.util.FavoriteUtil;
import cn.sylatec.medicinehelper.util.HtmlUtil;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.callback.SSOCallback;

import com.bumptech.glide.Glide;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import rx.Subscriber;

public class LaunchActivity extends BaseActivity {
    /**
     * Posts jumpRunnable on the main thread; onDestroy and the skip and ad-click paths remove it
     * so that only one navigation runs.
     */
    private Handler handler = new Handler();
    /**
     * Stays true unless showAdvertisement finds an ad with an empty image source, so a null ad
     * still leads to the 3000 ms delay in scheduleNextPage.
     */
    private boolean hasAd = true;
    /**
     * The timer exit: action 3 routes through navigateAfterLaunch, which checks login and forwards
     * push extras.
     */
    private Runnable jumpRunnable = new Runnable() {
        public void run() {
            LaunchActivity.this.checkDataUpdate();
            LaunchActivity.this.checkDatabaseThenGo(3, "");
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startup);
        this.pageName = "launch";
        // 101 is the request code for the storage permission
        if (DensityUtil.checkPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", 101, getString(R.string.msg_file_pms_access))) {
            startLaunchFlow();
        }
    }

    /**
     * A denied storage permission ends the splash at once; a grant runs the same flow that
     * onCreate runs when permission is already held.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 101:
                // A value of 0 is PackageManager.PERMISSION_GRANTED; an empty result array, as
                // when the request is cancelled, counts as a denial.
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    finish();
                    return;
                } else {
                    startLaunchFlow();
                    return;
                }
            default:
                return;
        }
    }

    public void onDestroy() {
        // Without this, a pending jumpRunnable could start another activity after this one is
        // gone.
        this.handler.removeCallbacks(this.jumpRunnable);
        super.onDestroy();
    }

    /**
     * Analytics and logging are set up before the ad is shown, and checkSsoLogin starts the timer
     * last, so any ad click listeners are already in place when the countdown begins.
     */
    private void startLaunchFlow() {
        enableAnalytics();
        initStatistics();
        HtmlUtil.setStatusBarColor(getWindow(), R.color.color_c6c6c6);
        showAdvertisement();
        checkSsoLogin();
    }

    private void showAdvertisement() {
        ImageView adImageView = (ImageView) findViewById(R.id.ad_image);
        ImageButton countView = (ImageButton) findViewById(R.id.count_down_view);
        // A null result leaves both ad views as they are in the layout and keeps hasAd true.
        final AdvertisementBean ad = AdManager.getAd(this.context, "16191");
        if (ad != null) {
            String src = ad.getMaterial_src();
            final String url = AdManager.getClickUrl(ad.getMaterial_url());
            // An empty image source counts as no ad: both views are hidden and the shorter 200 ms
            // delay is used.
            if (TextUtils.isEmpty(src)) {
                this.hasAd = false;
                adImageView.setVisibility(View.GONE);
                countView.setVisibility(View.GONE);
                return;
            }
            adImageView.setVisibility(View.VISIBLE);
            Glide.with(this).load(src).into(adImageView);
            // The image is clickable only when a click URL is present; otherwise the ad can only
            // be skipped or wait for the timer.
            if (!TextUtils.isEmpty(url)) {
                adImageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AdManager.onAdClick(LaunchActivity.this.context, ad);
                        LaunchActivity.this.skipToAdPage(url);
                    }
                });
            }
            countView.setVisibility(View.VISIBLE);
            // Skipping cancels the timer and uses action 1, which goes to the main screen or the
            // guide without the login check that action 3 makes.
            countView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    LaunchActivity.this.handler.removeCallbacks(LaunchActivity.this.jumpRunnable);
                    LaunchActivity.this.checkDataUpdate();
                    LaunchActivity.this.checkDatabaseThenGo(1, "");
                }
            });
        }
    }

    /**
     * Used by the skip path: it skips the login check and carries none of the launch intent's
     * extras, unlike navigateAfterLaunch.
     */
    private void goToMainOrGuide() {
        if (hasCompletedGuide()) {
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(0, R.anim.push_left_out);
            finish();
            return;
        }
        startActivity(OrderGuideActivity.newIntent(this.context));
        finish();
    }

    private void initStatistics() {
        LogAgent.init(getApplicationContext());
        LogAgent.setDebugMode(false);
        LogAgent.setUploadInterval(30);
        LogAgent.setVerbose(false);
    }

    private void enableAnalytics() {
        MobclickAgent.setCatchUncaughtExceptions(true);
        AnalyticsConfig.enable = true;
    }

    private void skipToAdPage(String matUrl) {
        // The timer is cancelled first so that the ad page and the timed navigation cannot both
        // start.
        this.handler.removeCallbacks(this.jumpRunnable);
        checkDataUpdate();
        checkDatabaseThenGo(2, matUrl);
    }

    /**
     * MainActivity receives the ad URL with export set to true and the source marked as START_PIC.
     */
    private void openMainWithUrl(String url) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("export", true);
        intent.putExtra("EXPORT_FROM", "START_PIC");
        intent.putExtra("url", url);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        finish();
    }

    private void goToUnzip() {
        ToastUtil.show(this, "您有数据需要更新！");
        startActivity(new Intent(this, UnzipActivity.class));
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        finish();
    }

    /**
     * Consumes every key event, including Back, so the splash cannot be left by key while the
     * timer and the database check run.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return true;
    }

    /**
     * Any missing, unreadable or outdated database sends the user to UnzipActivity before the
     * action is honoured. Example: a db_version resource of 5 with an installed version of 4 goes
     * to unzip, while an installed version of 5 goes on to the action. Action 1 is the skip
     * button, 2 an ad click with url, and 3 the timer; any other value navigates nowhere.
     */
    private void checkDatabaseThenGo(final int action, final String url) {
        if (new File(MyApplication.getDbFilePath()).exists()) {
            DataService.getInstance().getDatabaseVersion(new Subscriber() {
                public void onCompleted() {
                }

                public void onError(Throwable throwable) {
                    LaunchActivity.this.goToUnzip();
                }

                public void onNext(Object obj) {
                    handleVersion((String) obj);
                }

                public void handleVersion(String version) {
                    try {
                        int dbVersion = Integer.parseInt(version);
                        if (Integer.parseInt(LaunchActivity.this.getResources().getString(R.string.db_version)) > dbVersion) {
                            LaunchActivity.this.goToUnzip();
                        } else if (action == 1) {
                            LaunchActivity.this.goToMainOrGuide();
                        } else if (action == 2) {
                            LaunchActivity.this.openMainWithUrl(url);
                        } else if (action == 3) {
                            LaunchActivity.this.navigateAfterLaunch();
                        }
                    } catch (NumberFormatException e) {
                        LaunchActivity.this.goToUnzip();
                    }
                }
            });
        } else {
            goToUnzip();
        }
    }

    /**
     * Runs only until KEY_OLD_DB_CHECKED is stored, and the version lookup is asynchronous, so it
     * does not hold up the navigation that follows it. Errors from the lookup are ignored and the
     * flag stays unset, so the check repeats on the next launch.
     */
    private void checkDataUpdate() {
        if (!MyApplication.prefs.getBoolean(MyApplication.KEY_OLD_DB_CHECKED)) {
            if (MyApplication.hasOldDatabase()) {
                DataService.getInstance().getOldDatabaseVersion(new Subscriber() {
                    public void onCompleted() {
                    }

                    public void onError(Throwable e) {
                    }

                    public void onNext(Object path) {
                        handleDbPath((String) path);
                    }

                    public void handleDbPath(String curDbPath) {
                        if (!TextUtils.isEmpty(curDbPath)) {
                            deleteOldDatabase(curDbPath);
                        }
                    }
                });
            } else {
                MyApplication.prefs.putBoolean(MyApplication.KEY_OLD_DB_CHECKED, true);
            }
        }
    }

    /**
     * The flag is set when the old version is not older than db_version, when the old file is
     * missing or cannot be renamed, or after the background delete succeeds. A parse failure sets
     * nothing, so the check runs again on the next launch.
     */
    private void deleteOldDatabase(String dbVersion) {
        try {
            if (Integer.parseInt(dbVersion) < Integer.parseInt(getResources().getString(R.string.db_version))) {
                File oldDbFile = new File(MyApplication.getOldDbFilePath());
                // Move the outdated file aside first, then delete it in the background
                if (oldDbFile.exists() && oldDbFile.renameTo(new File(MyApplication.getOldDbFilePath() + ".del"))) {
                    // Deletion runs off the main thread; if it fails, the flag stays false and the
                    // check repeats on the next launch.
                    new Thread() {
                        public void run() {
                            File delFile = new File(MyApplication.getOldDbFilePath() + ".del");
                            if (delFile.exists() && delFile.delete()) {
                                MyApplication.prefs.putBoolean(MyApplication.KEY_OLD_DB_CHECKED, true);
                            }
                        }
                    }.start();
                } else {
                    MyApplication.prefs.putBoolean(MyApplication.KEY_OLD_DB_CHECKED, true);
                }
            } else {
                MyApplication.prefs.putBoolean(MyApplication.KEY_OLD_DB_CHECKED, true);
            }
        } catch (NumberFormatException e1) {
        }
    }

    /**
     * The bind status is requested only for a logged-in user not yet recorded as bound, and the
     * timer starts only after the answer is stored. navigateAfterLaunch then reads that stored
     * value.
     */
    private void checkSsoLogin() {
        if (!UserSession.getInstance(this.context.getApplicationContext()).isLoggedIn() || MyApplication.prefs.isWeChatBound()) {
            scheduleNextPage();
        } else {
            checkWeChatBind(new SSOCallback.BindStatusListener() {
                @Override
                public void onResult(boolean isBound) {
                    MyApplication.prefs.setWeChatBound(isBound);
                    LaunchActivity.this.scheduleNextPage();
                }
            });
        }
    }

    /**
     * Gives the ad 3000 ms on screen; without an ad image the splash leaves after 200 ms.
     */
    private void scheduleNextPage() {
        if (this.hasAd) {
            this.handler.postDelayed(this.jumpRunnable, 3000);
        } else {
            this.handler.postDelayed(this.jumpRunnable, 200);
        }
    }

    /**
     * A logged-out user goes to login. A logged-in user sees the WeChat bind prompt at most once,
     * because the prompt flag is stored before the activity starts. After that, an unfinished
     * guide takes priority over the main screen.
     */
    private void navigateAfterLaunch() {
        if (UserSession.getInstance(this.context.getApplicationContext()).isLoggedIn()) {
            Intent intent;
            if (BindHelper.isWeChatAvailable(getApplicationContext()) && !MyApplication.prefs.isWeChatBound() && !MyApplication.prefs.isBindPromptShown()) {
                intent = new Intent(this, WeChatBindActivity.class);
                intent.putExtra("we_chat_bind_action_name", "BIND_LAUNCHER");
                MyApplication.prefs.setBindPromptShown();
            } else if (!hasCompletedGuide()) {
                startActivity(OrderGuideActivity.newIntent(this.context));
                finish();
                return;
            } else {
                Intent oldIntent = getIntent();
                intent = new Intent(this, MainActivity.class);
                if (oldIntent != null) {
                    Bundle mipushExtra = oldIntent.getBundleExtra("mipush_extra");
                    String exInfo = oldIntent.getStringExtra("exInfo");
                    String notificationService = oldIntent.getStringExtra("notificationService");
                    String fCloudNotificationIntent = oldIntent.getStringExtra("intent_from");
                    // Only one launch source is forwarded, in this order: push bundle, export with
                    // its data URI, data_update notification, then download_complete. exInfo is
                    // copied on its own whichever source applies.
                    if (mipushExtra != null) {
                        intent.putExtra("mipush_extra", mipushExtra);
                    } else if (oldIntent.getBooleanExtra("export", false)) {
                        Uri export = oldIntent.getData();
                        intent.putExtra("export", true);
                        intent.setData(export);
                    } else if ("data_update".equals(notificationService)) {
                        intent.putExtra("notificationService", "data_update");
                    } else if ("download_complete".equals(fCloudNotificationIntent)) {
                        intent.putExtra("intent_from", fCloudNotificationIntent);
                    }
                    if (!TextUtils.isEmpty(exInfo)) {
                        intent.putExtra("exInfo", exInfo);
                    }
                }
            }
            startActivity(intent);
            finish();
            return;
        }
        openLogin();
    }

    /**
     * The guide counts as done when its flag is stored or when the favorites query with these
     * arguments returns at least one entry.
     */
    private boolean hasCompletedGuide() {
        return MyApplication.prefs.isGuideCompleted() || !FavoriteUtil.queryFavorites(this.context, 7, 1).isEmpty();
    }
}
