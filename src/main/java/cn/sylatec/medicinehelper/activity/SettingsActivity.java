/*
 * Settings screen that shows the logged-in user and handles logout, the push switch, clearing the
 * cache and checking for updates. Logout posts a LogoutEvent on EventBus and closes the screen.
 * The push switch only stores the choice, and onStop applies it to MiPush. The clear-cache dialog
 * is shown here, and a CacheClearedEvent received through EventBus runs clearCache. That method
 * resets the displayed size and deletes the cache directory and the database file on a background
 * thread. The activity registers on EventBus in onCreate and again in onStart, and unregisters in
 * onStop.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.sylatec.library.update.UpdateChecker;
import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.cache.CacheDirProvider;
import cn.sylatec.medicinehelper.event.CacheClearedEvent;
import cn.sylatec.medicinehelper.event.LogoutEvent;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.FileUtil;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import com.xiaomi.mipush.sdk.MiPushClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SettingsActivity extends BaseActivity2 {

    private TextView cacheSizeView;
    private String pageKey;
    public static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Read once when the class loads. dbPath is static as well but is only set in onCreate.
     */
    static final String cacheDirPath = MyApplication.getCachePath();
    static String dbPath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        activity = this;
        pageKey = "app_setting";

        initToolbar();

        initBase();
        // Must be set before showCacheSize and clearCache run, because both read it.
        dbPath = MyApplication.getDatabaseDirPath() + getString(R.string.db_version);
        final TextView userTV = (TextView) findViewById(R.id.setting_username);
        if (userTV != null) {
            userTV.setText(String.format(getString(R.string.logged_user_name), MyApplication.getInstance().getUserName()));
        }
        findViewById(R.id.setting_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subscribers to LogoutEvent perform the actual logout. This screen only closes.
                EventBus.getDefault().post(new LogoutEvent());
                finish();
            }
        });

        boolean pushOn = MyApplication.settings.isPushEnabled();
        AppCompatCheckBox pushSwitch = (AppCompatCheckBox) findViewById(R.id.setting_pushSwitch);
        pushSwitch.setChecked(pushOn);
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only stores the choice. MiPush is paused or resumed when the screen stops.
                MyApplication.settings.setPushEnabled(isChecked);
            }
        });

        findViewById(R.id.setting_clearCache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the cache directories and TAG. A CacheClearedEvent received by
                // onEvent is what resets the displayed size here.
                FragmentUtil.showClearCacheDialog(SettingsActivity.this,
                        CacheDirProvider.getCacheDirs(),
                        TAG);
            }
        });

        findViewById(R.id.setting_checkUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUpdate(SettingsActivity.this);
            }
        });
        showCacheSize();
        // Registered last, after the views used by clearCache exist. Unregistered in onStop and
        // registered again in onStart.
        EventBus.getDefault().register(this);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper homepageToolbar = new ToolbarHelper(SettingsActivity.this, 10) {
            @Override
            protected void onBackClick() {
                finish();
            }
        };
        homepageToolbar.setTitle(0, getString(R.string.more_setting));
        homepageToolbar.setUnderLineVisibility(View.VISIBLE);
        super.setupToolbar(toolbar, homepageToolbar);
    }

    private void checkUpdate(final Context context) {
        ToastUtil.showToast(context, "正在检测版本更新");
        UpdateChecker.checkUpdate(context);
    }

    // 显示缓存的大小
    private void showCacheSize() {
        // Any exception, such as a missing view or a failed size read, leaves the text as it is in
        // the layout.
        try {
            cacheSizeView = (TextView) findViewById(R.id.cache_total_size);
            float cacheSize = (FileUtil.getSize(cacheDirPath) + FileUtil
                    .getSize(dbPath));
            // Rounds to two decimals: 3.14159 becomes Math.round(314.159) = 314, then 314 / 100f =
            // 3.14.
            cacheSize = Math.round(cacheSize * 100) / 100f;
            final String content = String.format(
                    getString(R.string.menu_cache_size), cacheSize);
            cacheSizeView.setText(content);
        } catch (Exception e) {
        }
    }

    public void clearCache() {
        // Shows zero at once rather than waiting for the deletion. The size is not measured again
        // afterwards.
        String text = String.format(getString(R.string.menu_cache_size_kb), 0);
        cacheSizeView.setText(text);
        // Deleting directories can take a while, so it runs on its own thread instead of the main
        // thread.
        new Thread() {
            @Override
            public void run() {
                FileUtil.deleteDir(cacheDirPath);
                FileUtil.deleteFile(dbPath);
            }
        }.start();

    }

    /**
     * Uses EventBus's default thread mode, so it runs on the thread that posted the event.
     */
    @Subscribe
    public void onEvent(CacheClearedEvent event) {
        clearCache();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onCreate has already registered before the first onStart, and EventBus throws when the
        // same subscriber registers twice, so this check is needed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtil.pageStart(this, pageKey);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Applies the stored push setting each time the screen stops, so changes made with the
        // switch take effect here.
        if (MyApplication.settings.isPushEnabled()) {
            MiPushClient.resumePush(this, null);
        } else {
            MiPushClient.pausePush(this, null);
        }
        AnalyticsUtil.pageEnd(this, pageKey);

        // Pairs with the registration in onStart, so events are not received while the screen is
        // stopped.
        EventBus.getDefault().unregister(this);
    }
}
