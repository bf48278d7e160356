/*
 * Shows the signed-in user's settings screen. onCreate inflates the layout, wires click targets in
 * initViews, builds the toolbar, then bindData fills the avatar, nickname, certification label,
 * push switch and cache size from the session and application-wide stores. Each tap goes to
 * onClick, which dispatches by view id to a helper that records an analytics event and then opens
 * a screen, starts an update check or changes state. A long press on a blank area reveals a hidden
 * button that opens the environment switch, and the next click of any kind hides it again. Cache
 * clearing zeroes the label at once, deletes on a background thread and shows the re-measured size
 * only when deletion fails.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sylatec.library.gpush.PushHelper;
import cn.sylatec.library.update.UpdateChecker;
import cn.sylatec.library.update.UpdateConfig;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.activity.WebActivity;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.event.LogoutEvent;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.image.ImageLoader;
import cn.sylatec.medicinehelper.common.network.ApiUrls;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.DialogUtils;
import cn.sylatec.medicinehelper.common.util.FileUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.user.biz.AboutActivity;
import cn.sylatec.medicinehelper.user.biz.DownloadManageActivity;
import cn.sylatec.medicinehelper.user.biz.FeedbackActivity;
import cn.sylatec.medicinehelper.user.biz.PhysicianAuthActivity;
import cn.sylatec.sso.v2.UserSession;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.meituan.android.walle.WalleChannelReader;

import org.greenrobot.eventbus.EventBus;

/**
 * Registered under a router path so the screen can be opened by path as well as by class.
 */
@Route(path = "/app/setting")
public class SettingActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    private ImageView avatarView;
    private TextView userNameView;
    private TextView authNameView;
    private AppCompatCheckBox pushSwitch;
    private TextView cacheSizeView;
    private View testButton;

    /**
     * Set only by the long press and reset at the end of every onClick, so the revealed button
     * works for one click only.
     */
    private boolean testEntranceEnabled = false;
    /**
     * Resolved once when the class loads and shared by the size display and the clear operation.
     */
    static final String cachePath = FilePaths.getCacheDir();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // initViews must run before bindData, because bindData writes into the view fields that
        // initViews assigns.
        initViews();
        setupToolbar();
        bindData();
    }

    private void bindData() {
        String currentUserAvatar = UserSession.getInstance(this).getAvatarUrl();
        // With an empty avatar URL nothing is loaded and the layout's default image stays.
        if (!TextUtils.isEmpty(currentUserAvatar)) {
           ImageLoader.load(this, currentUserAvatar, avatarView);
        }
        String currentUserNickname = CommonApplication.ssoNickname;
        if (!TextUtils.isEmpty(currentUserNickname)) {
            userNameView.setText(currentUserNickname);
        }
        String companyName = CommonApplication.MemberUtil.getCompanyName(CommonApplication.ssoUserId);
        // Type 1 gives the physician label and type 2 the expert label, each prefixed by the
        // company name when one exists; for example type 1 with company "X" gives "X认证医师". Any
        // other type shows the prompt to get certified.
        int userType = CommonApplication.userStore.getAuthType(CommonApplication.ssoUserId);
        String authStatusName = "";
        if (userType == 1) {
            authStatusName = TextUtils.isEmpty(companyName) ? "认证医师" : companyName + "认证医师";
        } else if (userType == 2) {
            authStatusName = TextUtils.isEmpty(companyName) ? "认证专家" : companyName + "认证专家";
        } else {
            authStatusName = "未认证 点击认证";
        }
        authNameView.setText(authStatusName);
        boolean pushEnable = CommonApplication.CacheUtil.isPushEnabled();
        // The stored state is applied before the listener is attached, so this initial setChecked
        // neither tracks an event nor calls the push helper.
        pushSwitch.setChecked(pushEnable);
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Each toggle records an analytics event, saves the preference and then enables or
                // disables push, keeping the stored flag and the push service in step.
                if (isChecked) {
                    AnalyticsUtils.trackEvent(mContext, pageName, "switch_push_on");
                    CommonApplication.CacheUtil.setPushEnabled(true);
                    PushHelper.enablePush(SettingActivity.this);
                } else {
                    AnalyticsUtils.trackEvent(mContext, pageName, "switch_push_off");
                    CommonApplication.CacheUtil.setPushEnabled(false);
                    PushHelper.disablePush(SettingActivity.this);
                }
            }
        });
        updateCacheSize();
    }

    private void updateCacheSize() {
        // Any failure while measuring or formatting leaves the label as it is.
        try {
            // Rounds the size in megabytes to two decimals: 3.14159 becomes 314.159, rounds to
            // 314, then divides back to 3.14.
            float cacheSize = (Math.round((FileUtils.getFileSizeMb(cachePath)) * 100) / (float) 100);
            String sizeStr = String.format(getString(R.string.menu_cache_size), "" + cacheSize);
            cacheSizeView.setText(sizeStr);
        } catch (Exception e) {
            //ignore
        }
    }

    private void initViews() {
        findViewById(R.id.rl_person_info).setOnClickListener(this);
        avatarView = (ImageView) findViewById(R.id.iv_avatar);
        userNameView = (TextView) findViewById(R.id.tv_user_name);
        authNameView = (TextView) findViewById(R.id.tv_auth_name);
        findViewById(R.id.rl_auth).setOnClickListener(this);
        findViewById(R.id.rl_update).setOnClickListener(this);
        pushSwitch = (AppCompatCheckBox) findViewById(R.id.setting_pushSwitch);
        findViewById(R.id.rl_about_us).setOnClickListener(this);
        findViewById(R.id.rl_feedback).setOnClickListener(this);
        findViewById(R.id.rl_score).setOnClickListener(this);
        cacheSizeView = (TextView) findViewById(R.id.tv_cache_size);
        findViewById(R.id.rl_cache).setOnClickListener(this);
        findViewById(R.id.rl_exit).setOnClickListener(this);
        findViewById(R.id.ll_download_manager).setOnClickListener(this);

        testButton = findViewById(R.id.hiddenButtonForTestEntrance);
        // Hidden until the long press on the blank area reveals it.
        testButton.setVisibility(View.GONE);
        findViewById(R.id.blankAreaForTestEntrance).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                testEntranceEnabled = true;
                testButton.setVisibility(View.VISIBLE);
                // Returning true consumes the long press, so no click is delivered for the same
                // touch.
                return true;
            }
        });
        testButton.setOnClickListener(this);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.setting_appBar);
        DrugsToolbarView toolbarView = new DrugsToolbarView(this);
        toolbarView.setTitle(getString(R.string.more_setting));
        initToolbar(toolbar, toolbarView);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.rl_person_info) {
            openUserProfile();
        }
        else if (id == R.id.rl_auth) {
            openPhysicianAuth();
        }
        else if (id == R.id.rl_update) {
            checkUpdate();
        }
        else if (id == R.id.rl_about_us) {
            openAbout();
        }
        else if (id == R.id.rl_feedback) {
            openFeedback();
        }
        else if (id == R.id.rl_score) {
            rateApp();
        }
        else if (id == R.id.rl_cache) {
            confirmClearCache();
        }
        else if (id == R.id.rl_exit) {
            logout();
        }
        else if (id == R.id.ll_download_manager) {
            openDownloadManager();
        }
        else if (id == R.id.hiddenButtonForTestEntrance) {
            openTestEntrance();
        }
        // Runs after every branch, including the test button's own click, so any click on this
        // screen hides the entrance again.
        testEntranceEnabled = false;
        testButton.setVisibility(View.GONE);
    }

    private void openTestEntrance() {
        // Also guards against the button being clicked while the flag has already been cleared.
        if (!testEntranceEnabled) {
            return;
        }
        Navigator.openEnvSwitch();
    }

    private void openDownloadManager() {
        AnalyticsUtils.trackEvent(this, "my_account", "click_download_manage");
        startActivity(new Intent(this, DownloadManageActivity.class));
    }

    private void logout() {
        AnalyticsUtils.trackEvent(mContext, pageName, "click_logout");
        // The logout itself is left to subscribers of the posted event; this screen only closes.
        EventBus.getDefault().post(new LogoutEvent());
        finish();
    }

    private void confirmClearCache() {
        DialogUtils.showCallbackDialog(mContext, "删除文件", getString(R.string.clear_cache_alert), getString(R.string.confirm),
                getString(R.string.cancel), new DialogUtils.DialogCallback() {
                    @Override
                    public void onPositive() {
                        clearCache();
                    }

                    @Override
                    public void onNegative() {

                    }
                });
    }

    /**
     * The label drops to zero before deletion starts, so the screen responds at once even though
     * the work runs on another thread.
     */
    public void clearCache() {
        String sizeStr = String.format(getString(R.string.menu_cache_size_kb), "0");
        cacheSizeView.setText(sizeStr);
        // Deletion runs off the main thread; on success nothing more happens and the zero label
        // stays.
        new Thread() {
            @Override
            public void run() {
                boolean isSuccess = FileUtils.deleteDir(cachePath);
                if (!isSuccess) {
                    // Views are touched only on the UI thread, and re-measuring shows whatever
                    // remains after the partial delete.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showError(mContext, "删除失败，请重试");
                            float cacheSize = (Math.round((FileUtils.getFileSizeMb(cachePath)) * 100) / (float) 100);
                            String sizeStr = String.format(getString(R.string.menu_cache_size), "" + cacheSize);
                            cacheSizeView.setText(sizeStr);
                        }
                    });
                }
            }
        }.start();
    }

    private void openFeedback() {
        AnalyticsUtils.trackEvent(this, "my_account", "click_feedback");
        startActivity(new Intent(this, FeedbackActivity.class));
    }

    private void rateApp() {
        AnalyticsUtils.trackEvent(this, "my_account", "rate_app");
        try {
            // Opens the store link from a string resource; when no app can handle it the exception
            // is swallowed and nothing happens.
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_details)));
            startActivity(rateIntent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    private void openAbout() {
        AboutActivity.start(this);
        AnalyticsUtils.trackEvent(this, "my_account", "click_about_us");
    }

    private void checkUpdate() {
        ToastUtil.show(this, "正在检测版本更新");
        // The channel is read from the installed package, falling back to "General" when none is
        // found, and set before the check so the checker uses it.
        UpdateConfig.setChannel(WalleChannelReader.getChannel(getApplicationContext(), "General"));
        UpdateChecker.checkManually(this);
    }

    private void openPhysicianAuth() {
        Intent intent = new Intent(mContext, PhysicianAuthActivity.class);
        intent.putExtra("chg_stt_clr", true);
        String url;
        // Certified users get the identification URL with apppos=6 and the application key
        // appended, while others get it with apppos=12; each case records its own event.
        if (CommonApplication.MemberUtil.isCertified()) {
            AnalyticsUtils.trackEvent(mContext, pageName, "click_cert_center");
            url = ApiUrls.getDoctorIdentifyUrl() + "?apppos=6&ac=" + CommonApplication.encryptionKey;
        } else {
            AnalyticsUtils.trackEvent(mContext, pageName, "click_go_cert");
            url = ApiUrls.getDoctorIdentifyUrl() + "?apppos=12";
        }
        intent.putExtra("url", url);
        startActivity(intent);
    }

    private void openUserProfile() {
        // Opens a web page of type 2 titled for completing the profile.
        Intent intent = WebActivity.intentForPageType(mContext, 2);
        intent.putExtra("chg_stt_clr", true);
        String url;
        // Certified users go to the settings redirect URL, and others go to the identification
        // page with apppos=9.
        if (CommonApplication.MemberUtil.isCertified()) {
            url = ApiUrls.getSettingRedirectUrl();
        } else {
            url = ApiUrls.getDoctorIdentifyUrl() + "?apppos=9";
        }
        intent.putExtra("url", url);
        intent.putExtra("title", "完善个人信息");
        startActivity(intent);
        AnalyticsUtils.trackEvent(this, "my_account", "click_user_profile");
    }
}
