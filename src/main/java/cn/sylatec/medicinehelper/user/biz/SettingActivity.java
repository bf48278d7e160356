/*
 * Renders the account settings screen: it shows the avatar, nickname and a certification label
 * from UserInfo, a push on/off switch, and the sizes of two cache directories. A single onClick
 * handler routes each row to its own action: opening profile, certification, about, feedback,
 * download and store screens, checking for updates, clearing a cache after a confirm dialog, or
 * logging out through a LogoutEvent. Cache clearing clears the size label first, then deletes on a
 * background thread, and recomputes the size on the UI thread only if deletion fails. onCreate
 * must run bindViews before bindUserInfo, because bindUserInfo writes into the views it looks up.
 */
package cn.sylatec.medicinehelper.user.biz;

import android.content.ActivityNotFoundException;
import android.content.Context;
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

import cn.sylatec.library.update.UpdateConfig;
import cn.sylatec.library.update.UpdateChecker;
import cn.sylatec.library.gpush.PushHelper;
import cn.sylatec.medicinehelper.common.UserInfo;
import cn.sylatec.medicinehelper.common.activity.WebActivity;
import cn.sylatec.medicinehelper.common.base.activity.BaseActivity;
import cn.sylatec.medicinehelper.common.event.LogoutEvent;
import cn.sylatec.medicinehelper.common.image.ImageLoader;
import cn.sylatec.medicinehelper.common.storage.CacheDirs;
import cn.sylatec.medicinehelper.common.util.AlertUtil;
import cn.sylatec.medicinehelper.common.util.ApiParams;
import cn.sylatec.medicinehelper.common.util.DialogUtils;
import cn.sylatec.medicinehelper.common.util.EventTracker;
import cn.sylatec.medicinehelper.common.util.FileUtil;
import cn.sylatec.medicinehelper.common.widgets.TitleToolbar;
import cn.sylatec.medicinehelper.user.R;
import cn.sylatec.sso.v2.activity.SSOAboutDXYActivity;

import com.meituan.android.walle.WalleChannelReader;

import org.greenrobot.eventbus.EventBus;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Both cache paths are resolved once, when the class loads, and are shared by every instance.
     */
    static final String cacheDir = CacheDirs.getCacheDir();
    private static String extraCacheDir = CacheDirs.getExtraDir();
    private Toolbar toolbar;

    private ImageView mIvAvatar;
    private TextView mTvUserName;
    private TextView mTvAuthName;
    private AppCompatCheckBox mPushSwitch;
    private TextView mTvCacheSize;
    private TextView mTvExtraSize;
    /**
     * Starts the settings screen with no extras.
     */
    public static void start2(Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The view lookups must run before bindUserInfo and setupToolbar, which use the fields set
        // here.
        bindViews();
        setupToolbar();
        bindUserInfo();
    }

    private void bindUserInfo() {
        //头像
        String avatarUrl = UserInfo.avatarUrl;
        if (!TextUtils.isEmpty(avatarUrl)) {
            ImageLoader.load(this, avatarUrl, mIvAvatar);
        }
        //姓名
        String name = UserInfo.nickname;
        if (!TextUtils.isEmpty(name)) {
            mTvUserName.setText(name);
        }
        //认证信息
        String proH5Name = UserInfo.ProPreferences.getAuthTitle(UserInfo.userId);
        int authStatus = UserInfo.ProPreferences.getAuthStatus(UserInfo.userId);
        // Status 2 gives an expert label, 1 a physician label, and any other value the uncertified
        // prompt; e.g. status 1 with title "X" shows "X认证医师", and with an empty title just "认证医师".
        String name1 = authStatus == 2 ? (TextUtils.isEmpty(proH5Name) ? "认证专家" : proH5Name + "认证专家") : (authStatus == 1 ? (TextUtils.isEmpty(proH5Name) ? "认证医师" : proH5Name + "认证医师") : "未认证 点击认证");
        mTvAuthName.setText(name1);
        //自动推送
        boolean pushOn = UserInfo.PushSettings.isPushEnabled();
        // The checked state is set before the listener is attached, so showing the stored value
        // does not fire tracking or re-enable push.
        mPushSwitch.setChecked(pushOn);
        mPushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //UPush
                if (isChecked) {
                    //打开推送功能
                    EventTracker.track(mContext, mPageName, "switch_push_on");
                    // The preference is saved before PushHelper is called, so the stored value
                    // changes even if enabling fails later.
                    UserInfo.PushSettings.setPushEnabled(true);
                    PushHelper.enablePush(SettingActivity.this);
                } else {
                    //关闭推送功能
                    EventTracker.track(mContext, mPageName, "switch_push_off");
                    UserInfo.PushSettings.setPushEnabled(false);
                    PushHelper.disablePush(SettingActivity.this);
                }
            }
        });
        //缓存
        refreshCacheSizes();
    }

    /**
     * 刷新缓存信息
     */
    private void refreshCacheSizes() {
        // Any exception while sizing or formatting is swallowed, leaving the labels as they were,
        // so opening the screen never fails on a file error.
        try {
            // Rounds to two decimals; e.g. a size of 3.14159 becomes Math.round(314.159) = 314,
            // then 314 / 100f = 3.14.
            float size = Math.round(FileUtil.getDirSize(cacheDir) * 100) / 100f;
            String s = String.format(getString(R.string.menu_cache_size), size + "");
            mTvCacheSize.setText(s);

            float extraSize = Math.round(FileUtil.getDirSize(extraCacheDir) * 100) / 100f;
            String s1 = String.format(getString(R.string.menu_cache_size), extraSize + "");
            mTvExtraSize.setText(s1);
        } catch (Exception e) {
            //ensure can't throw exception here!!!
        }
    }

    private void bindViews() {
        toolbar = findViewById(R.id.toolbar);

        findViewById(R.id.rl_person_info).setOnClickListener(this);
        mIvAvatar = findViewById(R.id.iv_avatar);
        mTvUserName = findViewById(R.id.tv_user_name);

        mTvAuthName = findViewById(R.id.tv_auth_name);
        findViewById(R.id.rl_auth).setOnClickListener(this);

        findViewById(R.id.rl_update).setOnClickListener(this);
        mPushSwitch = findViewById(R.id.setting_pushSwitch);
        findViewById(R.id.rl_about_us).setOnClickListener(this);
        findViewById(R.id.rl_feedback).setOnClickListener(this);
        findViewById(R.id.rl_score).setOnClickListener(this);

        mTvCacheSize = findViewById(R.id.tv_cache_size);
        findViewById(R.id.rl_cache).setOnClickListener(this);
        findViewById(R.id.rl_extra).setOnClickListener(this);
        mTvExtraSize = findViewById(R.id.tv_extra_size);

        findViewById(R.id.rl_exit).setOnClickListener(this);

        findViewById(R.id.ll_download_manager).setOnClickListener(this);
    }

    /**
     * The toolbar's back action only finishes this screen; the title is the "more setting" string,
     * shown with an underline.
     */
    private void setupToolbar() {
        TitleToolbar titleToolbar = new TitleToolbar(this, 10) {
            @Override
            protected void onBack() {
                finish();
            }
        };
        titleToolbar.setTitleText(0, getString(R.string.more_setting));
        titleToolbar.setUnderLineVisibility(View.VISIBLE);

        super.initToolbar(toolbar, titleToolbar);
    }

    @Override
    public void onClick(View view) {
        // Each clickable row registered in bindViews maps to one action; ids not listed here do
        // nothing.
        int id = view.getId();
        if (id == R.id.rl_person_info) {
            //个人信息
            openUserProfile();
        } else if (id == R.id.rl_auth) {
            //医师认证
            openPhysicianAuth();
        } else if (id == R.id.rl_update) {
            //版本更新
            checkUpdate();
        } else if (id == R.id.rl_about_us) {
            //关于我们
            openAboutUs();
        } else if (id == R.id.rl_feedback) {
            //意见反馈
            openFeedback();
        } else if (id == R.id.rl_score) {
            //应用评分
            rateApp();
        } else if (id == R.id.rl_cache) {
            //清除缓存
            confirmClearCache();
        } else if (id == R.id.rl_extra) {
            confirmClearExtraCache();
        } else if (id == R.id.rl_exit) {
            //退出登录
            logout();
        } else if (id == R.id.ll_download_manager) {
            //下载管理
            openDownloadManager();
        }
    }

    private void openDownloadManager() {
        EventTracker.track(this, "my_account", "click_download_manage");

        Intent intent = new Intent(this, DownloadManageActivity.class);
        startActivity(intent);
    }

    /**
     * Only posts the event and closes this screen; the session is cleared by whatever subscribes
     * to LogoutEvent.
     */
    private void logout() {
        EventTracker.track(mContext, mPageName, "click_logout");
        EventBus.getDefault().post(new LogoutEvent());
        finish();
    }

    private void confirmClearExtraCache() {

        AlertUtil.showConfirm(mContext, "删除文件", getString(R.string.delete_xdb_alert), getString(R.string.confirm), getString(R.string.cancel), new AlertUtil.Callback() {
            @Override
            public void onConfirm() {

                clearExtraCache();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Sets the label to "0" in the KB format right away, then deletes the extra directory off the
     * UI thread.
     */
    public void clearExtraCache() {
        String s = String.format(getString(R.string.menu_cache_size_kb), "0");
        mTvExtraSize.setText(s);

        (new Thread() {
            @Override
            public void run() {
                // deleteDir is used for the extra directory, while clearCache calls clearDir on
                // the normal cache directory.
                if (FileUtil.deleteDir(extraCacheDir)) {
                    //删除成功
                } else {
                    //删除失败
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // View and toast updates must run on the UI thread, so a failed delete
                            // posts back to recompute the real remaining size.
                            DialogUtils.showCenter(mContext, "删除失败，请重试");
                            float extraSize = Math.round(FileUtil.getDirSize(extraCacheDir) * 100) / 100f;
                            String s = String.format(getString(R.string.menu_cache_size), extraSize + "");
                            mTvExtraSize.setText(s);
                        }
                    });
                }

                // Runs after both success and failure, so the stored extra info is emptied even
                // when files remain.
                UserInfo.PushSettings.putString(UserInfo.extraInfoKey, "");
            }
        }).start();

    }

    private void confirmClearCache() {
        AlertUtil.showConfirm(mContext, "删除文件", getString(R.string.clear_cache_alert), getString(R.string.confirm), getString(R.string.cancel), new AlertUtil.Callback() {
            @Override
            public void onConfirm() {
                clearCache();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Same flow as clearExtraCache, applied to the normal cache directory, without touching any
     * stored preference.
     */
    public void clearCache() {
        String s1 = String.format(getString(R.string.menu_cache_size_kb), "0");
        mTvCacheSize.setText(s1);

        (new Thread() {
            @Override
            public void run() {
                if (FileUtil.clearDir(cacheDir)) {
                    //删除成功
                } else {
                    //删除失败
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            DialogUtils.showCenter(mContext, "删除失败，请重试");

                            float size = Math.round(FileUtil.getDirSize(cacheDir) * 100) / 100f;
                            String s = String.format(getString(R.string.menu_cache_size), size + "");
                            mTvCacheSize.setText(s);
                        }
                    });
                }
            }
        }).start();
    }

    private void openFeedback() {
        EventTracker.track(this, "my_account", "click_feedback");

        Intent feedback = new Intent(this, FeedbackActivity.class);
        startActivity(feedback);
    }

    private void rateApp() {
        EventTracker.track(this, "my_account", "rate_app");

        try {
            // The store URI comes from a string resource; if no app can open it, the exception is
            // caught and the tap does nothing.
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_details)));
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            //ensure has market application
        }
    }

    private void openAboutUs() {
        EventTracker.track(this, "my_account", "click_about_us");

        SSOAboutDXYActivity.start(this);
    }

    private void checkUpdate() {
        // The channel is read from the APK through Walle, with "General" used when none is found.
        DialogUtils.showMessage(SettingActivity.this, "正在检测版本更新");
        // The channel is set before UpdateChecker.checkManually runs.
        UpdateConfig.setChannel(WalleChannelReader.getChannel(getApplicationContext(), "General"));
        UpdateChecker.checkManually(this);
    }

    private void openPhysicianAuth() {
        Intent physicianAuthIntent = new Intent(mContext, PhysicianAuthActivity.class);
        physicianAuthIntent.putExtra("chg_stt_clr", true);
        // The certification URL is the base resource plus a query built from the current auth
        // status and access token.
        physicianAuthIntent.putExtra("url", getString(R.string.url_phy_auth) + buildAuthUrlSuffix());
        startActivity(physicianAuthIntent);
    }

    private String buildAuthUrlSuffix() {
        String urlSuffix;
        // Status 0 sends apppos=5 and tracks "click_go_cert"; any other status sends apppos=6 and
        // tracks "click_cert_center".
        if (UserInfo.ProPreferences.getAuthStatus(UserInfo.userId) == 0) {
            EventTracker.track(mContext, mPageName, "click_go_cert");
            urlSuffix = "?apppos=5&ac=" + UserInfo.accessToken;
        } else {
            EventTracker.track(mContext, mPageName, "click_cert_center");
            urlSuffix = "?apppos=6&ac=" + UserInfo.accessToken;
        }
        return urlSuffix;
    }

    private void openUserProfile() {
        EventTracker.track(this, "my_account", "click_user_profile");
        // Opens WebActivity in mode 2 on the profile URL, with the title "账号设置" and the
        // chg_stt_clr flag set to true.
        Intent userProfileIntent = WebActivity.createIntent(mContext, 2);
        userProfileIntent.putExtra("chg_stt_clr", true);
        userProfileIntent.putExtra("url", ApiParams.getUserProfileUrl());
        userProfileIntent.putExtra("title", "账号设置");
        startActivity(userProfileIntent);
    }
}
