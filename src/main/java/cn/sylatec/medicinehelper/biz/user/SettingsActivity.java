/*
 * Settings screen that shows the signed-in user name, a push-notification checkbox, and the
 * on-disk sizes of the cache directory and the xdb directory, with actions to log out, check for
 * updates, clear the cache and delete the xdb files. ButterKnife binds the views in onCreate, and
 * the generated binding routes each click to a handler here. Clearing and deleting first ask for
 * confirmation, then run on a worker thread and post back to the UI thread only when the operation
 * fails. The push checkbox writes only the preference; the push client is paused or resumed from
 * that preference in onStop.
 */
package cn.sylatec.medicinehelper.biz.user;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import cn.sylatec.library.update.UpdateChecker;
import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.event.LogoutEvent;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.DialogUtil;
import cn.sylatec.medicinehelper.util.FileUtil;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;
import cn.sylatec.sso.v2.UserSession;

import com.xiaomi.mipush.sdk.MiPushClient;

import org.greenrobot.eventbus.EventBus;

public class SettingsActivity extends BaseActivity2 {

    public static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Resolved once, when the class loads, from the application; every cache size read and clear
     * below uses this path.
     */
    static final String cacheDirPath = MyApplication.getCacheDirPath();

    /**
     * Also resolved at class load; used by the xdb size read and by deleteXdb.
     */
    private static String xdbPath = MyApplication.getXdbDirPath();

    /**
     * These fields are set by the generated binding in ButterKnife.bind and reset to null by
     * unbind, so they hold views only between onCreate and onDestroy.
     */
    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.setting_username) TextView nameView;
    @BindView(R.id.setting_pushSwitch) AppCompatCheckBox mCheckBox;
    @BindView(R.id.cache_total_size) TextView mTvCacheSize;
    @BindView(R.id.xdb_size) TextView mTvXdbSize;

    private Unbinder unbinder;

    @OnClick(R.id.setting_logout)
    void onLogout() {
        Analytics.logEvent(mContext, mPageName, "click_logout");
        // The actual logout work is left to whatever subscribes to LogoutEvent; this screen only
        // announces it and closes.
        EventBus.getDefault().post(new LogoutEvent());
        finish();
    }

    @OnClick(R.id.setting_checkUpdate)
    void onCheckUpdate() {
        checkUpdate(mContext);
    }

    @OnClick(R.id.setting_clearCache)
    void onClearGuideClinic() {
        // The cache is cleared only from onConfirm; cancelling leaves files and labels unchanged.
        DialogUtil.showConfirmDialog(mContext, "删除文件",
                getString(R.string.clear_cache_alert),
                getString(R.string.confirm), getString(R.string.cancel),
                new DialogUtil.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        clearCache();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    @OnClick(R.id.setting_delete_xdb)
    void onClickDeleteXdb() {
        // Same confirm flow as the cache, but confirming runs deleteXdb.
        DialogUtil.showConfirmDialog(mContext, "删除文件",
                getString(R.string.delete_xdb_alert),
                getString(R.string.confirm), getString(R.string.cancel),
                new DialogUtil.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        deleteXdb();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Binding must follow setContentView, because the views are looked up in the inflated
        // layout.
        unbinder = ButterKnife.bind(this);
        mPageName = "app_setting";
        initToolbar();
        onContentViewReady();
        if (nameView != null) {
            nameView.setText(String.format(getString(R.string.logged_user_name),
                    MyApplication.userName));
        }
        boolean isPush = MyApplication.preferences.isPushEnabled();
        // The initial state is set before the listener is attached, so opening the screen neither
        // logs a switch event nor rewrites the preference.
        mCheckBox.setChecked(isPush);
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Analytics.logEvent(mContext, mPageName, "switch_push_on");
                } else {
                    Analytics.logEvent(mContext, mPageName, "switch_push_off");
                }
                // Only the stored preference changes here; the push client itself follows it in
                // onStop.
                MyApplication.preferences.setPushEnabled(isChecked);
            }
        });
        refreshCacheSizes();
    }

    private void initToolbar() {
        ToolbarHelper h = new ToolbarHelper(this, 10) {
            @Override
            protected void onNavigationClick() {
                finish();
            }
        };
        h.setTitle(0, getString(R.string.more_setting));
        h.setUnderLineVisibility(View.VISIBLE);
        super.setupToolbar(mToolbar, h);
    }

    private void checkUpdate(Context context) {
        ToastUtil.showMessage(context, "正在检测版本更新");
        UpdateChecker.check(context, UserSession.getInstance(context).getToken());
    }

    private void refreshCacheSizes() {
        // A single try covers both reads, so if reading the cache size throws, the xdb label is
        // not updated either.
        try {
            float totalSize = (float) FileUtil.getSize(cacheDirPath);
            // Rounds to two decimals. For example, 3.14159 times 100 is 314.159, Math.round gives
            // 314, and the float 314.0 divided by 100 gives 3.14.
            totalSize = (float) Math.round(totalSize * 100) / 100;
            String size = String.format(getString(R.string.menu_cache_size),totalSize+"");
            mTvCacheSize.setText(size);
            float xdbSize = (float) FileUtil.getSize(xdbPath);
            xdbSize = (float) Math.round(xdbSize * 100) / 100;
            String s = String.format(getString(R.string.menu_cache_size),xdbSize+"");
            mTvXdbSize.setText(s);
        } catch (Exception e) {
            // Sizes stay as they are if they cannot be read
        }
    }

    /**
     * Shows zero at once, before any file is removed, then clears the directory off the UI thread.
     * Only when clearDirectory reports failure does it show an error and put the real remaining
     * size back on the label.
     */
    public void clearCache() {
        String size_zero = String.format(getString(R.string.menu_cache_size_kb), "0");
        mTvCacheSize.setText(size_zero);
        new Thread() {
            @Override
            public void run() {
                if (!FileUtil.clearDirectory(cacheDirPath)) {
                    // Views may only be touched on the UI thread, so the failure path posts back
                    // instead of updating the label from the worker.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showError(mContext, "删除失败，请重试");
                            float totalSize = (float) FileUtil.getSize(cacheDirPath);
                            totalSize = (float) Math.round(totalSize * 100) / 100;
                            String size = String.format(getString(R.string.menu_cache_size),totalSize+"");
                            mTvCacheSize.setText(size);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Works like clearCache but removes the whole xdb path with deletePath. On the worker, the
     * stored KEY_XDB value is then emptied after every attempt, whether the delete succeeded or
     * not.
     */
    public void deleteXdb() {
        String size_zero = String.format(getString(R.string.menu_cache_size_kb), "0");
        mTvXdbSize.setText(size_zero);
        new Thread() {
            @Override
            public void run() {
                if (!FileUtil.deletePath(xdbPath)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showError(mContext, "删除失败，请重试");
                            float xdbSize = (float) FileUtil.getSize(xdbPath);
                            xdbSize = (float) Math.round(xdbSize * 100) / 100;
                            String size = String.format(getString(R.string.menu_cache_size),xdbSize+"");
                            mTvXdbSize.setText(size);
                        }
                    });
                }
                // Reset the stored xdb entry
                MyApplication.preferences.putString(MyApplication.KEY_XDB, "");
            }
        }.start();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Applies the push preference when the user leaves the screen, so any toggles made here
        // result in a single resume or pause call.
        if (MyApplication.preferences.isPushEnabled()) {
            MiPushClient.resumePush(SettingsActivity.this, null);
        } else {
            MiPushClient.pausePush(SettingsActivity.this, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the click listeners and nulls the bound view fields.
        unbinder.unbind();
    }
}
