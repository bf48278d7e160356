/*
 * Runs the launch screen: it sets up logging and the status bar, may show an advertisement, and
 * then picks the next screen after a delay. If the database file is missing or older than the
 * bundled version, the user goes to UnzipActivity. Otherwise, logged-in users go to WeChat
 * binding, to the order guide when setup is incomplete, or to MainTabs with push and export extras
 * forwarded. A Handler runs navigateRunnable, which scheduleLaunch posts only after checkSsoLogin
 * completes, and tapping the ad or the countdown button cancels it and navigates at once.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.sylatec.library.ad.AdManager;
import cn.sylatec.library.ad.model.AdvertisementBean;
import cn.sylatec.library.log.LogManager;
import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.thirdparty.wechat.WeChatAuthHelper;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.util.FavoriteUtil;
import cn.sylatec.medicinehelper.util.FontScaleUtil;
import cn.sylatec.sso.v2.util.SSOHelper;

import com.bumptech.glide.Glide;

import java.io.File;

public class Startup extends BaseActivity {

    private Handler handler = new Handler();
    /**
     * Starts true and is cleared when there is no ad or no ad image; it chooses between the 3000
     * ms and 200 ms launch delays.
     */
    private boolean hasAd = true;
    private String pageName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        pageName = "launch";
        setContentView(R.layout.startup);

        com.umeng.a.b_2.a(true);
        new com.umeng.fb.FeedbackAgent(this).sync();
        com.umeng.a.a_2.h = true;
        LogManager.init(getApplicationContext());
        LogManager.setDebug(false);
        LogManager.setInterval(30);
        LogManager.setPrintLog(false);

        // Status bar colouring needs API 21, so older devices keep their default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.color_c6c6c6));
        }

        ImageView adView = (ImageView) findViewById(R.id.ad_image);
        ImageButton countDownView = (ImageButton) findViewById(R.id.count_down_view);

        // A null result means there is no ad, which leads to the short launch delay.
        AdvertisementBean advertisement = AdManager.getAdvertisement(activity, "16191");

        if (advertisement != null) {
            String imageUrl = advertisement.getMaterial_src();
            final String clickUrl = AdManager.parseUrl(advertisement.getMaterial_url());
            // The ad and countdown views are shown only when there is an image URL; without one,
            // hasAd is cleared and both views are hidden.
            if (!TextUtils.isEmpty(imageUrl)) {
                adView.setVisibility(View.VISIBLE);
                Glide.with(this)
                        .load(imageUrl)
                        .into(adView);
                // The image is clickable only when a click target exists, and the click is
                // reported before navigating.
                if (!TextUtils.isEmpty(clickUrl)) {
                    adView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AdManager.reportClick(activity, advertisement);
                            openAdPage(clickUrl);
                        }
                    });
                }
                countDownView.setVisibility(View.VISIBLE);
                // Skips the wait by cancelling the pending runnable, so navigation does not happen
                // twice. It then applies the same data-update and order-guide checks, but goes
                // straight to MainTabs without the login or WeChat checks and without forwarding
                // intent extras.
                countDownView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handler.removeCallbacks(navigateRunnable);
                        if (needsDataUpdate()) {
                            ToastUtil.showText(Startup.this, "您有数据需要更新！");
                            Intent intent = new Intent(Startup.this, UnzipActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, R.anim.push_left_out);
                            finish();
                        } else {
                            if (isMainReady() == false) {
                                startActivity(OrderGuideActivity.newIntent(activity));
                                finish();
                                return;
                            }
                            Intent intent = new Intent(Startup.this, MainTabs.class);
                            startActivity(intent);
                            overridePendingTransition(0, R.anim.push_left_out);
                            finish();
                        }
                    }
                });
            } else {
                hasAd = false;
                adView.setVisibility(View.GONE);
                countDownView.setVisibility(View.GONE);
            }
        } else {
            hasAd = false;
        }
        // Runs after the ad setup, so scheduleLaunch sees the final hasAd value.
        checkSsoLogin();
    }

    /**
     * Opening the ad cancels the timed navigation, and a pending data update takes priority over
     * the ad page.
     */
    private void openAdPage(String clickUrl) {
        handler.removeCallbacks(navigateRunnable);
        if (needsDataUpdate()) {
            ToastUtil.showText(this, "您有数据需要更新！");
            Intent intent = new Intent(this, UnzipActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            finish();
        } else {
            Intent intent = FontScaleUtil.createIntent(this, clickUrl);
            intent.putExtra("starup_pic", "pic_url");
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            finish();
        }
    }

    /**
     * Returning true consumes every key event, including back, so keys cannot interrupt the launch
     * flow.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return true;
    }

    /**
     * 判断是否需要更新数据
     */
    private boolean needsDataUpdate() {
        File dbFile = new File(MyApplication.getDbFilePath());
        if (!dbFile.exists()) {
            return true;
        } else {
            // Old-database cleanup runs before the stored version is read.
            checkDatabaseVersion();
            int oldVersion = -1;
            // Any failure while reading or parsing the stored version counts as needing an update.
            // Otherwise an update is needed only when the bundled db_version is greater: stored 3
            // and bundled 4 gives true, and equal values give false.
            try {
                oldVersion = Integer.parseInt(MyApplication.getInstance().getDatabase().getVersion());
            } catch (NumberFormatException e) {
                return true;
            } catch (Exception e) {
                return true;
            }
            int currentVersion = Integer.parseInt(getResources().getString(R.string.db_version));
            return currentVersion > oldVersion;
        }
    }

    // Removes an outdated old database once per version, then records that the check was done
    private void checkDatabaseVersion() {
        // The done flag is keyed by the app's version name, so each new app version runs the check
        // once again.
        if (!MyApplication.preferences.isDatabaseChecked(MyApplication.getInstance().getVersionName())) {
            if (MyApplication.getInstance().getOldDatabase().exists()) {
                try {
                    int lastVersion = Integer.parseInt(MyApplication.getInstance().getOldDatabase().getVersion());
                    int currentVersion = Integer.parseInt(getResources().getString(R.string.db_version));
                    if (lastVersion < currentVersion) {
                        File oldDB = new File(MyApplication.getOldDbFilePath());
                        if (oldDB.exists()) {
                            File newFile = new File(MyApplication.getOldDbFilePath() + ".del");
                            // The old file is renamed first and deleted on a background thread.
                            // The flag is stored only if that delete succeeds, so a failed delete
                            // leaves the check to run on the next launch.
                            if (oldDB.renameTo(newFile)) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        File delFile = new File(MyApplication.getOldDbFilePath() + ".del");
                                        if (delFile.exists()) {
                                            if (delFile.delete()) {
                                                MyApplication.preferences.setDatabaseChecked(MyApplication.getInstance().getVersionName(), true);
                                            }
                                        }
                                    }
                                }.start();
                            } else {
                                MyApplication.preferences.setDatabaseChecked(MyApplication.getInstance().getVersionName(), true);
                            }
                        } else {
                            MyApplication.preferences.setDatabaseChecked(MyApplication.getInstance().getVersionName(), true);
                        }
                    } else {
                        MyApplication.preferences.setDatabaseChecked(MyApplication.getInstance().getVersionName(), true);
                    }
                } catch (SQLiteException e) {

                } catch (NumberFormatException e) {

                }
            } else {
                MyApplication.preferences.setDatabaseChecked(MyApplication.getInstance().getVersionName(), true);
            }
        }
    }

    /**
     * Chooses the destination when the delay ends. Every branch that starts another activity also
     * finishes this one; the not-logged-in case is handed to handleNotLoggedIn.
     */
    private Runnable navigateRunnable = new Runnable() {
        @Override
        public void run() {
            if (needsDataUpdate()) {
                Intent intent = new Intent(Startup.this, UnzipActivity.class);
                startActivity(intent);
                finish();
            } else {
                if (MyApplication.getInstance().isLoggedIn()) {
                    Intent intent;
                    // The bind page is chosen at most once: WeChat must be available, not yet
                    // bound, and the prompt never shown before. The shown flag is set as soon as
                    // the page is chosen.
                    if (WeChatAuthHelper.isWeChatAvailable(getApplicationContext())
                            && !MyApplication.preferences.isWeChatBound()
                            && !MyApplication.preferences.isWeChatBindPromptShown()) {
                        intent = new Intent(Startup.this, WeChatBindActivity.class);
                        intent.putExtra("we_chat_bind_action_name", "BIND_LAUNCHER");
                        MyApplication.preferences.setWeChatBindPromptShown();
                    } else {
                        // Unless the order guide is done or favorites exist, the order guide page
                        // opens instead of the main tabs.
                        if (isMainReady() == false) {
                            startActivity(OrderGuideActivity.newIntent(activity));
                            finish();
                            return;
                        }
                        Intent receivedIntent = getIntent();
                        intent = new Intent(Startup.this, MainTabs.class);
                        if (receivedIntent != null) {
                            Bundle bundle = receivedIntent.getBundleExtra("mipush_extra");
                            String push_exInfo = receivedIntent.getStringExtra("exInfo");

                            String notizifyService = receivedIntent.getStringExtra("notificationService");
                            String intentFrom = receivedIntent.getStringExtra("intent_from");

                            // Only one of these extras is forwarded to MainTabs, in this priority:
                            // push bundle, then export with its data URI, then the data-update
                            // notification, then the download-complete origin. exInfo is forwarded
                            // on its own whatever the others hold.
                            if (bundle != null) {
                                intent.putExtra("mipush_extra", bundle);
                            } else if (receivedIntent.getBooleanExtra("export", false)) {
                                Uri uri = receivedIntent.getData();
                                intent.putExtra("export", true);
                                intent.setData(uri);
                            } else if ("data_update".equals(notizifyService)) {
                                intent.putExtra("notificationService", "data_update");
                            } else if ("download_complete".equals(intentFrom)) {
                                intent.putExtra("intent_from", intentFrom);
                            }
                            if (!TextUtils.isEmpty(push_exInfo)) {
                                intent.putExtra("exInfo", push_exInfo);
                            }
                        }
                    }
                    startActivity(intent);
                    finish();
                } else {
                    handleNotLoggedIn();
                }
            }
        }
    };

    private void checkSsoLogin() {
        // For a logged-in user who is not yet bound to WeChat, the SSO result is stored as the
        // bound flag before launch is scheduled. If the activity is already finishing by then,
        // nothing is scheduled.
        if (MyApplication.getInstance().isLoggedIn() && !MyApplication.preferences.isWeChatBound()) {
            requestSsoLogin(new SSOHelper.ResultCallback() {
                @Override
                public void onResult(boolean isSuccess) {
                    MyApplication.preferences.setWeChatBound(isSuccess);
                    if (Startup.this.isFinishing()) {
                        return;
                    }
                    scheduleLaunch();
                }
            });
        } else {
            scheduleLaunch();
        }
    }

    /**
     * The delay is 3000 ms while an ad is on screen and 200 ms otherwise.
     */
    private void scheduleLaunch() {
        if (hasAd) {
            handler.postDelayed(navigateRunnable, 3 * 1000);
        } else {
            handler.postDelayed(navigateRunnable, 200);
        }
    }

    private boolean isMainReady() {
        // True when the order guide was completed or FavoriteUtil returns a non-empty list for the
        // arguments 7 and 1.
        return MyApplication.preferences.isOrderGuideDone() || !FavoriteUtil.getFavorites(activity, 7, 1).isEmpty();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page timing starts here and ends in onStop, both under "launch".
        AnalyticsUtil.onPageStart(this, this.pageName);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsUtil.onPageEnd(this, this.pageName);
    }
}
