/*
 * Gives every screen of the app its shared set-up and lifecycle work. onCreate fixes the
 * orientation, colors the status bar, installs a base frame and plays the entry animation.
 * setContentView then places each subclass layout inside that frame, unless setRootView(true) was
 * set. onResume and onPause report the page to analytics, and onStart and onStop keep EventBus
 * registration paired. onDestroy disposes the RxJava work gathered through addDisposable. Helpers
 * for the toolbar, the keyboard, the home screen, the window transition and WeChat binding build
 * on the same fields.
 */
package cn.sylatec.medicinehelper.common.base.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Transition;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.AppResources;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.StatusBarUtil;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.sso.v2.api.AuthRequests;
import cn.sylatec.sso.v2.util.WeChatHelper;

import com.bugtags.library.Bugtags;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseActivity extends AppCompatActivity implements DrugsToolbarView.ToolbarListener {

    protected static final int PAGE_STATISTIC_TYPE_NORMAL = 0;

    protected static final int PAGE_STATISTIC_TYPE_SELF_IMPL = -10;

    protected static final int DRUGS_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 101;

    protected static final int PAGE_STATISTIC_TYPE_EXT_INFO = 10;

    /**
     * Read in onCreate before super.onCreate, so a subclass must change it in a field initializer
     * or constructor for landscape to take effect.
     */
    public boolean isScreenPortrait = true;

    /**
     * Chooses what onResume reports: NORMAL tracks pageName, EXT_INFO calls
     * pageStatisticWithExtraInfo, and SELF_IMPL or any other value reports nothing, leaving the
     * subclass to do it.
     */
    protected int mPageStatisticType = PAGE_STATISTIC_TYPE_NORMAL;

    protected Context mContext;

    /**
     * When true, setContentView replaces the whole base layout instead of adding into
     * baseContentLayout, so it must be set before setContentView is called.
     */
    private boolean mRootView;

    protected DrugsToolbarView mDrugsToolbarView;

    protected ProgressDialog progress;
    /**
     * Passed to analytics on every resume and pause; it stays empty unless a subclass sets it.
     */
    protected String pageName = "";
    /**
     * Created lazily by addDisposable and disposed in onDestroy.
     */
    protected CompositeDisposable mCompositeDisposable;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Orientation is requested before super.onCreate so the window starts out in that
        // orientation.
        if (isScreenPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        super.onCreate(savedInstanceState);
        mContext = this;
        setStatusBar(true);
        // Calls super directly to bypass this class's own setContentView override, installing the
        // shared frame whose baseContentLayout later receives each subclass layout.
        super.setContentView(AppResources.LayoutRes.layout_base_content_view);
        if (useDefaultTransformAnim()) {
            overridePendingTransition(AppResources.AnimIds.push_left_in, AppResources.AnimIds.push_left_out);
        }
    }

    /**
     * Light means a white bar and anything else colorAccent; for example setStatusBar(true) goes
     * to setStatusBar(true, white) and then setStatusBar(true, true, white), giving a white bar
     * with dark icons.
     */
    protected void setStatusBar(boolean isLightStatusBar) {
        if (isLightStatusBar) {
            setStatusBar(true, AppResources.ColorIds.white);
        } else {
            setStatusBar(false, AppResources.ColorIds.colorAccent);
        }
    }

    protected void setStatusBar(boolean isLightStatusBar, boolean darkFont) {
        if (isLightStatusBar) {
            setStatusBar(true, darkFont, AppResources.ColorIds.white);
        } else {
            setStatusBar(false, darkFont, AppResources.ColorIds.colorAccent);
        }
    }

    protected void setStatusBar(boolean isLightStatusBar, int colorRes) {
        setStatusBar(isLightStatusBar, true, colorRes);
    }

    /**
     * The non-light path resets the bar and makes it transparent before coloring it, while the
     * light path only recolors it and forces dark icons.
     */
    protected void setStatusBar(boolean isLightStatusBar, boolean darkFont, int colorRes) {
        if (isLightStatusBar) {
            StatusBarUtil.setStatusBarColor(this, colorRes, darkFont);
            StatusBarUtil.setDarkStatusBarIcons(this);
        } else {
            StatusBarUtil.resetStatusBar(this);
            StatusBarUtil.setTransparentStatusBar(this);
            StatusBarUtil.setStatusBarColor(this, colorRes, darkFont);
        }
    }

    /**
     * CLEAR_TOP together with NEW_TASK returns to the main screen and drops the activities above
     * it.
     */
    protected void backToHomePage() {
        startMainActivity(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, true);
    }

    protected void backToHomePage(int tabIndex) {
        startMainActivity(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, true, tabIndex);
    }

    protected void startMainActivity(int flags, boolean backToHome) {
        Navigator.startMainActivity(flags, backToHome);
    }

    protected void startMainActivity(int flags, boolean backToHome, int tabIndex) {
        Navigator.startMainActivity(flags, backToHome, tabIndex);
    }

    /**
     * true removes the window background, and false sets a white one through the two-argument
     * overload.
     */
    protected void setWindowBackgroundNull(boolean animation) {
        if (animation) {
            getWindow().setBackgroundDrawable(null);
        } else {
            setWindowBackgroundNull(false, AppResources.ColorIds.white);
        }
    }

    protected void setWindowBackgroundNull(boolean animation, int colorRes) {
        if (animation) {
            getWindow().setBackgroundDrawable(null);
        } else {
            // Uses mContext, which is set in onCreate, so this must not run before that.
            getWindow().setBackgroundDrawable(ContextCompat.getDrawable(mContext, colorRes));
        }
    }

    /**
     * Only BACK is handled; other targets are ignored unless a subclass overrides this.
     */
    @Override public void onToolbarClick(DrugsToolbarView.ToolbarTarget target) {
        if (target == DrugsToolbarView.ToolbarTarget.BACK) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == DRUGS_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE && grantResults.length > 0) {
            int grantResult = grantResults[0];
        }
    }

    @Override
    public void finish() {
        // The keyboard is hidden after finish, while the decor view's window token is still valid.
        super.finish();
        hideSoftKeyboard();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating with a null parent hands the view to the View overload, which decides where it
        // is placed.
        setContentView(View.inflate(this, layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        if (isRootView()) {
            super.setContentView(view);
        } else {
            LinearLayout baseContentLayout = (LinearLayout) findViewById(AppResources.IdRes.baseContentLayout);
            // If the current layout has no baseContentLayout, the view is silently dropped.
            if (baseContentLayout == null) {
                return;
            }
            baseContentLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override protected void onPause() {
        super.onPause();
        // These pause calls pair with the resume calls in onResume, and trackPageName pairs with
        // trackPage under the same pageName.
        MobclickAgent.onPause(this);
        Bugtags.onPause(this);
        AnalyticsUtils.trackPageName(this, pageName);
    }

    @Override protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        Bugtags.onResume(this);
        // For example, with mPageStatisticType set to PAGE_STATISTIC_TYPE_EXT_INFO, each resume
        // calls pageStatisticWithExtraInfo instead of trackPage.
        switch (mPageStatisticType) {
            case PAGE_STATISTIC_TYPE_NORMAL:
                AnalyticsUtils.trackPage(this, pageName);
                break;
            case PAGE_STATISTIC_TYPE_EXT_INFO:
                pageStatisticWithExtraInfo();
                break;
            default:
                break;
        }
    }

    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // 触摸分发中的越界异常直接消费掉
        try {
            Bugtags.onDispatchTouchEvent(this, ev);
            return super.dispatchTouchEvent(ev);
        } catch (IndexOutOfBoundsException e) {
            return true;
        }
    }

    protected void bindCheck(final AuthRequests.WechatBindListener listener) {
        AuthRequests.queryWechatBind(this, listener);
    }

    @Override protected void onStart() {
        super.onStart();
        // Registration pairs with unregister in onStop; EventBus throws when the same object
        // registers twice, so the two calls must stay in these callbacks.
        EventBus.getDefault().register(this);
    }

    @Override protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe public void onEvent(Object event) {

    }

    /**
     * Stores the bind result. When WeChat is not bound, this opens the bind screen and records the
     * bind guide as shown.
     */
    protected void loginSuccessBindCheck() {
        bindCheck(new AuthRequests.WechatBindListener() {
            @Override public void onResult(boolean boundWechat) {
                CommonApplication.configStore.setUserBindWechat(boundWechat);
                if (!boundWechat) {
                    Navigator.openWechatBind();
                    CommonApplication.configStore.setBindGuideShown();
                }
            }
        });
    }

    /**
     * Subclasses return false to skip the push-left animation applied in onCreate.
     */
    protected boolean useDefaultTransformAnim() {
        return true;
    }

    /**
     * 特殊页面的单独统计添加额外信息
     */
    protected void pageStatisticWithExtraInfo() {
    }

    /**
     * Zero insets let the custom view span the whole toolbar, and the default home, up and title
     * are turned off so only that view shows.
     */
    protected void initToolbar(Toolbar toolbar, View toolbarBodyView) {
        toolbar.addView(toolbarBodyView);
        setSupportActionBar(toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowHomeEnabled(false);
            supportActionBar.setDisplayHomeAsUpEnabled(false);
            supportActionBar.setDisplayShowTitleEnabled(false);
        }
    }

    protected void initToolbar(Toolbar toolbar, DrugsToolbarView drugsToolbarView) {
        // Storing the view and setting this activity as its listener routes its BACK clicks to
        // onToolbarClick.
        mDrugsToolbarView = drugsToolbarView;
        mDrugsToolbarView.setToolbarListener(this);
        toolbar.addView(mDrugsToolbarView);
        setSupportActionBar(toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowHomeEnabled(false);
            supportActionBar.setDisplayHomeAsUpEnabled(false);
            supportActionBar.setDisplayShowTitleEnabled(false);
        }
    }

    protected boolean isUsrOrderedSubject() {
        // The config flag is checked first, so the favorites lookup runs only when that flag is
        // false.
        return CommonApplication.configStore.isSubjectOrdered() || !FavoriteManager.getFavoriteBodies(mContext,
                7, 1).isEmpty();
    }

    protected void setRootView(boolean rootView) {
        mRootView = rootView;
    }

    protected boolean isRootView() {
        return mRootView;
    }

    protected void showSoftKeyboard(final TextView tv) {
        // A null view is ignored.
        if (tv == null) return;
        tv.requestFocus();
        // Showing the keyboard is posted so it runs after the focus request has taken effect.
        tv.post(new Runnable() {
            @Override public void run() {
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(tv, 0);
            }
        });
    }

    protected void hideSoftKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's token, so it works whichever view holds focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    protected void unsubscribe() {
        // Once disposed, the composite stays disposed, and in RxJava anything added to it later is
        // disposed at once.
        if (mCompositeDisposable != null && !mCompositeDisposable.isDisposed()) {
            mCompositeDisposable.dispose();
        }
    }

    protected void addDisposable(Disposable disposable) {
        // Created on first use, so pages without subscriptions allocate nothing.
        if (mCompositeDisposable == null) {
            mCompositeDisposable = new CompositeDisposable();
        }

        mCompositeDisposable.add(disposable);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        unsubscribe();
    }

    protected void showAccountIllegalMsg(String str) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("账号异常");
        // A null or empty message falls back to the default text.
        builder.setMessage(TextUtils.isEmpty(str) ? "由于此账号存在恶意共享账号行为，您已被系统永久取消专业版权限" : str);
        builder.setCancelable(true);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * 检查是否有微信绑定
     */
    protected void wechatBind() {
        // Nothing happens when WeChat is unavailable. Unlike loginSuccessBindCheck, only a bound
        // result is stored; an unbound result opens the bind screen and leaves the stored flag as
        // it was.
        if (WeChatHelper.isWechatAvailable(mContext)) {
            AuthRequests.queryWechatBind(mContext, new AuthRequests.WechatBindListener() {
                @Override public void onResult(boolean boundWechat) {
                    if (!boundWechat) {
                        Navigator.openWechatBind();
                    } else {
                        CommonApplication.configStore.setUserBindWechat(true);
                        ToastUtil.showToast(mContext, "您已绑定过");
                    }
                }
            });
        }
    }

    /**
     * Works like wechatBind, but the bind screen is started for a result that goes to activity
     * under requestCode.
     */
    protected void weChatBindForResult(final Activity activity, final int requestCode) {
        if (WeChatHelper.isWechatAvailable(mContext)) {
            AuthRequests.queryWechatBind(mContext, new AuthRequests.WechatBindListener() {
                @Override public void onResult(boolean boundWechat) {
                    if (!boundWechat) {
                        Navigator.openWechatBindForResult(activity, requestCode);
                    } else {
                        CommonApplication.configStore.setUserBindWechat(true);
                        ToastUtil.showToast(mContext, "您已绑定过");
                    }
                }
            });
        }
    }

    protected void setupFadeTransition() {
        // Window transitions need API 21, so older devices skip this. Any exception is swallowed,
        // so a failed transition set-up never stops the screen from opening.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Transition transition = new Fade();
                // Excluding the system bar backgrounds keeps them from fading along with the
                // content.
                transition.excludeTarget(android.R.id.statusBarBackground, true);
                transition.excludeTarget(android.R.id.navigationBarBackground, true);

                getWindow().setBackgroundDrawableResource(AppResources.ColorIds.transparent);
                getWindow().setEnterTransition(transition);
                getWindow().setExitTransition(transition);
            } catch (Exception e) {
            }
        }
    }
}
