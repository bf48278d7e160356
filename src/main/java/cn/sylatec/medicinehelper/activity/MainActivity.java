/*
 * Main tabbed screen of the app. On creation it checks the stored session and either builds the
 * five radio-button tabs and starts the startup requests (init state, invite info, feedback
 * replies, nickname, activity ad, subject sync) or clears the session and routes to login. Tab
 * fragments are created lazily and cached by radio button id. currentFragment and currentTabId
 * track the visible tab and drive back-press handling, double-tap pop-to-root and the status bar
 * style. onResume records which days the app was used and may fade in a daily drug/guide update
 * tip. Most request subscriptions are handed to addDisposable.
 */
package cn.sylatec.medicinehelper.activity;

import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.sylatec.library.ad.AdManager;
import cn.sylatec.library.feedback.callback.FeedbackCallback;
import cn.sylatec.library.feedback.model.FeedbackNewReply;
import cn.sylatec.library.feedback.network.FeedbackRepository;
import cn.sylatec.library.gpush.PushHelper;
import cn.sylatec.library.jsbridge.JsBridgeConfig;
import cn.sylatec.library.update.UpdateChecker;
import cn.sylatec.library.update.UpdateConfig;
import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.dialog.HomeAdDialog;
import cn.sylatec.medicinehelper.article.biz.guide.ComprehensiveGuideFragment;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.back.BackListener;
import cn.sylatec.medicinehelper.common.base.activity.BaseActivity;
import cn.sylatec.medicinehelper.common.base.activity.LoginTransferActivity;
import cn.sylatec.sso.v2.fragment.LoadingDialogFragment;
import cn.sylatec.medicinehelper.common.event.LogoutEvent;
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.image.ImageLoader;
import cn.sylatec.medicinehelper.common.model.ActivityAdverBean;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.DrugGuideUpdate;
import cn.sylatec.medicinehelper.common.model.Init;
import cn.sylatec.medicinehelper.common.model.SubjectSyncRsp;
import cn.sylatec.medicinehelper.common.model.User;
import cn.sylatec.medicinehelper.common.model.user.InviteUserInfo;
import cn.sylatec.medicinehelper.common.network.api.DrugService;
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi;
import cn.sylatec.medicinehelper.common.network.api.SubjectGuideApi;
import cn.sylatec.medicinehelper.common.network.api.DxyApi;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.network.exception.ApiException;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.DateUtils;
import cn.sylatec.medicinehelper.common.util.DialogUtils;
import cn.sylatec.medicinehelper.common.util.FadeAnimationHelper;
import cn.sylatec.medicinehelper.common.util.FragmentUtils;
import cn.sylatec.medicinehelper.common.util.ImageUtils;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.NotificationUtils;
import cn.sylatec.medicinehelper.common.util.ShareUrlParser;
import cn.sylatec.medicinehelper.common.util.SharedPrefsUtils;
import cn.sylatec.medicinehelper.common.util.StatusBarUtil;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.util.UrlUtil;
import cn.sylatec.medicinehelper.dataupdate.DataUpdateService;
import cn.sylatec.medicinehelper.drug.biz.disease.DiseaseCategoryFragment;
import cn.sylatec.medicinehelper.drug.biz.drug.category.DrugCategoryFragment;
import cn.sylatec.medicinehelper.home.HomeFragment;
import cn.sylatec.medicinehelper.home.TypedFragment;
import cn.sylatec.medicinehelper.user.biz.FeedbackActivity;
import cn.sylatec.medicinehelper.user.biz.MyAccountFragment;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.activity.SSODXYServiceTermsActivity;
import cn.sylatec.sso.v2.api.AuthRequests;
import cn.sylatec.sso.v2.util.WeChatHelper;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.meituan.android.walle.WalleChannelReader;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;

@Route(path = "/app/main")
public class MainActivity extends BaseActivity implements View.OnClickListener, BackListener {

    /**
     * Tags passed to FragmentUtils when a tab fragment is added or switched in; getTabName maps
     * home, guide, disease, drug and user to indexes 0 through 4 in this order.
     */
    private String[] tabNames = {"Home", "Guide", "Disease", "Drug", "User"};

    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView installs the layout, so this
        // stays ahead of the content setup below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        pageName = "main_tab";
        // Set true here and reset to false in onDestroy, so the flag follows this activity's
        // lifetime.
        MyApplication.initialized = true;
        StatusBarUtil.setTranslucent(this);
        setRootView(true);
        setContentView(R.layout.activity_main_tabs);
        // Only the logged-in path builds the tabs, so the radio button and text view fields stay
        // null when the session is not logged in.
        checkLoginState();

        // Runs whether or not the user is logged in.
        handleFirstOpenShare();
    }

    /**
     * 首次打开时处理分享链接
     */
    private void handleFirstOpenShare() {
        // The flag is cleared before the clipboard is read, so the check runs at most once per
        // install even if reading the clipboard then fails.
        boolean isFirstOpenAfterDownload = CommonApplication.configStore.isFirstOpenAfterDownload();
        if (isFirstOpenAfterDownload) {
            CommonApplication.configStore.setFirstOpenAfterDownload(false);
            String clipboardShareUrl = getClipboardShareUrl();
            if (!TextUtils.isEmpty(clipboardShareUrl)) {
                // Two events are recorded: one carrying the URL as its id, and one plain count of
                // the same event name.
                AnalyticsUtils.trackEventWithId(this, pageName, "first_open_after_download", clipboardShareUrl);
                AnalyticsUtils.trackEvent(this, pageName, "first_open_after_download");
            }
        }
    }

    /**
     * 从剪贴板获取分享链接
     */
    private String getClipboardShareUrl() {
        // Any exception while reading the clipboard or parsing the text turns into an empty result
        // instead of reaching onCreate.
        try {
            ClipboardManager clipboardManager = (ClipboardManager) getApplication()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            String textCopied = "";
            if (clipboardManager.getText() != null) {
                textCopied = clipboardManager.getText().toString();
            }
            // Only text containing the marker phrase counts as a share. The clipboard is cleared
            // as soon as that text is found, even if its URL later proves stale, so the same text
            // is not picked up again.
            if (!TextUtils.isEmpty(textCopied) && textCopied.contains("用药助手")) {
                clipboardManager.setText(null);
                String url = ShareUrlParser.extractUrl(textCopied);
                if (isRecentShareUrl(url)) {
                    return url;
                }
            }
        } catch (Exception e) {
            //ignore
        }
        return "";
    }

    /**
     * 判断是否是10分钟内复制的分享链接
     *
     * @param url 分享链接
     */
    private boolean isRecentShareUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            // The "_" query parameter is read as a millisecond timestamp of when the link was
            // made. If it was copied 5 minutes ago, the difference is 300000, which is within
            // 600000, so the result is true. At 11 minutes the difference is 660000 and the result
            // is false.
            String nonce = Uri.parse(url).getQueryParameter("_");
            boolean valid = System.currentTimeMillis() - Long.parseLong(nonce) <= 10 * 60 * 1000;
            return TextUtils.isDigitsOnly(nonce) && valid;
        }
        return false;
    }

    private void checkLoginState() {
        // The session is looked up with the application context, so the singleton does not hold
        // this activity.
        UserSession userSession = UserSession.getInstance(mContext.getApplicationContext());
        if (userSession.isLoggedIn()) {
            initAfterLogin();
        } else {
            // Clears the session and the user store, then opens LoginTransferActivity. No tabs are
            // built on this path.
            logout();
        }
    }

    /**
     * Tabs are built before any request can deliver a result that touches the UI. When
     * handleLaunchIntent reports the URI as handled, the terms, bind and subject sync step is
     * skipped for this launch.
     */
    private void initAfterLogin() {
        AdManager.init(getApplicationContext());
        initTabs();
        fetchInit();
        initServices();
        if (handleLaunchIntent()) return;
        checkTermsAndSync();
    }

    private void initServices() {
        // The channel is read from the installed package, with "General" used when none is
        // embedded, and is set on UpdateConfig before UpdateChecker.check runs.
        String channel = WalleChannelReader.getChannel(getApplicationContext(), "General");
        Log.d("drugs channel", channel);
        UpdateConfig.setChannel(channel);

        UpdateChecker.check(mContext);
        requestInviteInfo();
        // The intent is built here and passed to DataUpdateService.start together with the
        // context.
        Intent intent = new Intent(this, DataUpdateService.class);
        DataUpdateService.start(mContext, intent);
        initFeedbackNotification();
        fetchUserInfo();
        JsBridgeConfig.initHybrid(this);
        deleteOldGuideFiles();
        loadActivityAd();
    }

    /**
     * One-time cleanup guarded by a shared-preference flag. The flag is written before any
     * deletion, so files that fail to delete are not retried on later launches. Only files in the
     * cache directory whose names start with "guide_" and end with ".secret" are removed.
     */
    private void deleteOldGuideFiles() {
        boolean deleted = (boolean) SharedPrefsUtils.getSharedData(mContext, "delete_downloaded_guide_before_v85", false);
        if (!deleted) {
            SharedPrefsUtils.putSharedData(this, "delete_downloaded_guide_before_v85", true);
            File cacheDir = new File(FilePaths.getCacheDir());
            if (cacheDir.exists() && cacheDir.isDirectory()) {
                File[] files = cacheDir.listFiles();
                for (File file : files) {
                    String name = file.getName();
                    if (name.startsWith("guide_") && name.endsWith(".secret")) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Consumes the launch URI. After UrlUtil.handleUri runs, setIntent(null) makes a later call
     * see no data, so the same URI is not handled twice. The boolean from handleUri is passed back
     * to initAfterLogin.
     */
    private boolean handleLaunchIntent() {
        if (getIntent() != null && getIntent().getData() != null) {
            String jumpFromType = getIntent().getStringExtra("jump_from_type");
            boolean result = UrlUtil.handleUri(this, getIntent().getData(), jumpFromType);
            setIntent(null);
            return result;
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored before the checks so that handleLaunchIntent below reads this new intent's data.
        setIntent(intent);
        if (intent == null) return;
        // A login screen that was cancelled signals through this extra, and the main screen closes
        // instead of staying with no session.
        if (intent.getBooleanExtra("user_login_cancel", false)) {
            finish();
            return;
        }

        handleNewIntentExtras(intent);
        handleLaunchIntent();
    }

    /**
     * "clr_stk" pops the current tab's child stack back to its root before any switch. "num" picks
     * a tab from 0 to 4; the default of -1 leaves the selection unchanged.
     */
    private void handleNewIntentExtras(Intent intent) {
        boolean clearBackStack = intent.getBooleanExtra("clr_stk", false);
        int tabIndex = intent.getIntExtra("num", -1);
        if (clearBackStack) {
            popTabBackStack();
        }

        // performClick fires onClick, which updates currentTabId and the double-tap timing.
        // Checking the button then triggers the RadioGroup listener, which swaps the fragment.
        selectTab(tabIndex);
        // Recomputes the status bar from currentTabId, which performClick has just updated.
        syncTabSelection();
    }

    /**
     * Indexes 0 through 4 map to home, guide, disease, drug and user. Any other value does
     * nothing.
     */
    protected void selectTab(int tabIndex) {
        switch (tabIndex) {
            case 0:
                radioHome.performClick();
                break;
            case 1:
                radioGuide.performClick();
                break;
            case 2:
                radioDisease.performClick();
                break;
            case 3:
                radioDrug.performClick();
                break;
            case 4:
                radioUser.performClick();
                break;
            default:
                break;
        }
    }

    /**
     * Runs until one successful response. The synced flag is set after any success, even an empty
     * one, while errors leave it unset so a later launch tries again. A null or empty subject list
     * opens the department subscription screen.
     */
    private void syncSubjects() {
        if (CommonApplication.configStore.isSubjectSynced()) return;
        addDisposable(SubjectGuideApi.getInstance().syncSubjects(null, null, new ResultCallback<SubjectSyncRsp>() {
            @Override
            public void onSuccess(SubjectSyncRsp result) {
                if (result == null || result.data == null || result.data.isEmpty()) {
                    Navigator.openDepartmentSubscribe();
                }
                CommonApplication.configStore.setSubjectSynced(true);
            }

            @Override
            public void onError(Throwable e) {}
        }));
    }

    /**
     * When the bind guide has already been shown, this goes straight to subject sync. Otherwise it
     * needs a network connection; offline, nothing happens and the flag stays unset. The flag is
     * set before the bind query, so the bind prompt appears at most once. Without the messaging
     * app available, or when the account is already bound, subjects sync. An unbound account opens
     * the bind screen instead.
     */
    private void checkTermsAndSync() {
        boolean agreed = CommonApplication.configStore.isBindGuideShown();
        if (agreed) {
            syncSubjects();
            return;
        }

        if (NetworkUtils.isConnected(this)) {
            CommonApplication.configStore.setBindGuideShown();
            if (!WeChatHelper.isWechatAvailable(mContext)) {
                syncSubjects();
                return;
            }
            AuthRequests.queryWechatBind(mContext, new AuthRequests.WechatBindListener() {
                @Override
                public void onResult(boolean bound) {
                    if (!bound) {
                        if (!isFinishing()) {
                            Navigator.openWechatBind();
                        }
                    } else {
                        syncSubjects();
                    }
                }
            });
        }
    }

    /**
     * For loginRequestCode, any non-OK result starts the terms screen with request code 1 if the
     * terms are not yet agreed, and OK re-runs checkLoginState. For request code 123, OK builds
     * the main UI and anything else closes the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == loginRequestCode) {
            if (resultCode != RESULT_OK) {
                SSODXYServiceTermsActivity.startIfNotAgreed(this, 1);
            } else {
                checkLoginState();
            }
        } else if (requestCode == 123) {
            if (resultCode == RESULT_OK) {
                initAfterLogin();
            } else {
                exitApp();
            }
        }
    }

    /**
     * The nickname is replaced only when the parsed user has a non-empty one. Malformed JSON and
     * request errors leave it unchanged.
     */
    private void fetchUserInfo() {
        addDisposable(DxyApi.getInstance().fetchDxy(CommonApplication.ssoUserId, new ResultCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject res) {
                try {
                    User user = new Gson().fromJson(res, User.class);
                    if (user != null && user.items != null && !TextUtils.isEmpty(user.items.nickname)) {
                        CommonApplication.ssoNickname = user.items.nickname;
                    }
                } catch (JsonSyntaxException e) {
                    //ignore
                }
            }

            @Override
            public void onError(Throwable e) {}
        }));
    }

    private void initFeedbackNotification() {
        FeedbackRepository.checkNewReply(mContext, new FeedbackCallback() {
            @Override
            public void onReply(FeedbackNewReply reply) {
                // A notification appears only for a successful response that reports a new reply.
                // It opens FeedbackActivity. FLAG_UPDATE_CURRENT reuses the pending intent that
                // has the same request code, and reply.hashCode() is used as the notification id.
                if (reply != null && reply.isSuccess()) {
                    if (reply.isHasNewReply()) {
                        Intent intent = new Intent(mContext, FeedbackActivity.class);
                        PendingIntent pendingIntent = PendingIntent.getActivity(
                                mContext, 707, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationUtils.showNotification(mContext, pendingIntent,
                                getString(R.string.app_name),
                                "您的反馈已得到回复，请点击查看。", reply.hashCode());
                    }
                }
            }

            @Override
            public void onError() {}
        });
    }

    /**
     * On an unauthorized ApiException, shows the login-expired toast and sends the user to login.
     * Other errors are ignored.
     */
    private void fetchInit() {
        addDisposable(DrugService.getInstance().subscribeInitData(0, 0, "", new ResultCallback<Init>() {
            @Override
            public void onSuccess(Init init) {
                handleInit(init);
            }

            @Override
            public void onError(Throwable e) {
                if (e instanceof ApiException && ((ApiException) e).isUnauthorized()) {
                    ToastUtil.show(MainActivity.this, R.string.login_expire);
                    LoginTransferActivity.start(MainActivity.this);
                }
            }
        }));
    }

    /**
     * A null init leaves the stored pro state and code type unchanged.
     */
    private void handleInit(Init init) {
        if (init != null) {
            applyInitState(init);
        }
    }

    /**
     * Pro state per user: active with an expire date gives 1 and stores the date; active with no
     * date gives 2; inactive with a message shows that message in a dialog and gives -1; inactive
     * with no message gives 0.
     */
    private void applyInitState(Init init) {
        if (init.isProActive) {
            if (!TextUtils.isEmpty(init.expireDate)) {
                CommonApplication.userStore.setProState(CommonApplication.ssoUserId, 1);
                CommonApplication.userStore.setProExpireDate(CommonApplication.ssoUserId, init.expireDate);
            } else {
                CommonApplication.userStore.setProState(CommonApplication.ssoUserId, 2);
            }
        } else {
            if (!TextUtils.isEmpty(init.proActiveMessage)) {
                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("账号异常");
                    builder.setMessage(init.proActiveMessage);
                    builder.setCancelable(true);
                    builder.create().show();
                }
                CommonApplication.userStore.setProState(CommonApplication.ssoUserId, -1);
            } else {
                CommonApplication.userStore.setProState(CommonApplication.ssoUserId, 0);
            }
        }

        // The code type is stored in every case. Favorites are refreshed only while the activity
        // is not finishing.
        CommonApplication.userStore.setCodeType(init.code_type);
        if (!isFinishing()) {
            FavoriteManager.refreshAllFavorites(this);
        }
    }

    private void loadActivityAd() {
        DrugService.getInstance().subscribeAdverts(new ResultCallback<ActivityAdverBean>() {
            @Override
            public void onSuccess(final ActivityAdverBean adver) {
                // The ad needs an image plus begin and end times. A parse failure leaves a date
                // null, so the ad is not shown. The current time must fall strictly after the
                // begin time and strictly before the end time.
                if (adver != null &&
                        !TextUtils.isEmpty(adver.activityAdImg) &&
                        !TextUtils.isEmpty(adver.effectTimeBegin) &&
                        !TextUtils.isEmpty(adver.effectTimeEnd)) {
                    Date start = null, end = null;
                    try {
                        start = DateUtils.parseDate(adver.effectTimeBegin, "yyyy/MM/dd HH:mm:ss");
                        end = DateUtils.parseDate(adver.effectTimeEnd, "yyyy/MM/dd HH:mm:ss");
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    Date current = new Date(System.currentTimeMillis());
                    boolean validDuration = start != null && end != null && current.after(start) && current.before(end);
                    if (validDuration) {
                        // The file name is the text after the last '/'. For an image path ending
                        // in "/a/b.png", the local copy becomes "b.png" under the image directory.
                        final String filename = adver.activityAdImg.substring(adver.activityAdImg.lastIndexOf('/') + 1);
                        final String saveTo = FilePaths.getImgDir()
                                + File.separator + filename;

                        // When deleteIfEmpty returns true, the dialog opens straight from the
                        // local path. Otherwise the image is downloaded first.
                        if (ImageUtils.deleteIfEmpty(saveTo)) {
                            FragmentUtils.addDialogFragment(MainActivity.this,
                                    HomeAdDialog.newInstance(saveTo, adver.activityLink), "HomeActivityDialog");
                        } else {
                            Disposable disposable = Single.create(new SingleOnSubscribe<String>() {
                                @Override
                                public void subscribe(SingleEmitter<String> emitter) {
                                    try {
                                        // get() blocks until the download finishes, which is why
                                        // this work is subscribed on Schedulers.io(). The
                                        // downloaded file is then copied to saveTo.
                                        File source = ImageLoader.with(MainActivity.this)
                                                .downloadOnly().load(adver.activityAdImg)
                                                .submit(Integer.MIN_VALUE, Integer.MIN_VALUE).get();

                                        File target = new File(saveTo);
                                        ImageUtils.copyFileContent(source, target);
                                        emitter.onSuccess(saveTo);
                                    } catch (Exception e) {
                                        emitter.onError(e);
                                    }
                                }
                            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
                                @Override
                                public void accept(String path) {
                                    // The copied file is checked with deleteIfEmpty again before
                                    // the dialog is added on the main thread.
                                    if (ImageUtils.deleteIfEmpty(path)) {
                                        FragmentUtils.addDialogFragment(MainActivity.this,
                                                HomeAdDialog.newInstance(path, adver.activityLink), "HomeActivityDialog");
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable e) {
                                    // No ad is shown when the image cannot be fetched.
                                }
                            });

                            addDisposable(disposable);
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable e) {}
        });
    }

    /**
     * Delivered through the event bus. It only asks the user to confirm; nothing is cleared until
     * the positive button is pressed.
     */
    @Subscribe
    public void onEvent(LogoutEvent event) {
        showLogoutDialog();
    }

    private RadioButton radioHome, radioGuide, radioDisease, radioDrug, radioUser;
    private TextView dailyUpdateTips;

    /**
     * Binds the five radio buttons and the tip view. The checked-change listener adds the first
     * fragment and switches from currentFragment after that. The home and user tabs use the
     * immersive style with no top padding; the others get status-bar padding and the normal style.
     */
    private void initTabs() {
        radioHome = (RadioButton) findViewById(R.id.radio_button1);
        radioGuide = (RadioButton) findViewById(R.id.radio_button2);
        radioDisease = (RadioButton) findViewById(R.id.radio_button3);
        radioDrug = (RadioButton) findViewById(R.id.radio_button4);
        radioUser = (RadioButton) findViewById(R.id.radio_button5);
        dailyUpdateTips = (TextView) findViewById(R.id.dailyDataUpdateTips);

        radioHome.setOnClickListener(this);
        radioGuide.setOnClickListener(this);
        radioDisease.setOnClickListener(this);
        radioDrug.setOnClickListener(this);
        radioUser.setOnClickListener(this);

        RadioGroup rgTabs = (RadioGroup) findViewById(R.id.rg_tabs);
        rgTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkId) {
                Fragment f = getTabFragment(checkId);
                if (f != null) {
                    if (currentFragment == null) {
                        FragmentUtils.addFragment(MainActivity.this,
                                R.id.tab_content, f, getTabName(checkId));
                    } else {
                        FragmentUtils.switchFragment(MainActivity.this,
                                R.id.tab_content, f, currentFragment, getTabName(checkId));
                    }
                }
                currentFragment = f;

                boolean darkMode = checkId == radioHome.getId() || checkId == radioUser.getId();
                updateStatusBar(darkMode);
            }
        });

        // setChecked triggers the listener, which adds the home fragment. currentTabId is set by
        // hand because setChecked does not call onClick.
        radioHome.setChecked(true);
        currentTabId = radioHome.getId();

        setContentPadding(false);
        StatusBarUtil.applyImmersiveStyle(this);
    }

    /**
     * Uses the same rule as the tab listener: home and user are dark mode, every other tab id is
     * not.
     */
    private void syncTabSelection() {
        boolean darkMode = currentTabId == radioHome.getId() || currentTabId == radioUser.getId();
        updateStatusBar(darkMode);
    }

    private void updateStatusBar(boolean darkMode) {
        updateStatusBarStyle(darkMode, true);
    }

    /**
     * darkMode true applies the immersive style with zero padding; false applies the normal style
     * with status-bar-height padding. When contentPadding is false, the padding is left as it is
     * and only the style changes, which is what onBack relies on.
     */
    private void updateStatusBarStyle(boolean darkMode, boolean contentPadding) {
        if (darkMode) {
            if (contentPadding) setContentPadding(false);
            StatusBarUtil.applyImmersiveStyle(this);
        } else {
            if (contentPadding) setContentPadding(true);
            StatusBarUtil.applyNormalStyle(this);
        }
    }

    @Override
    public void onBack(BackListener.BackType type) {
        switch (type) {
            case BACK_SWIPE:
            case BACK_TOOLBAR:
            case ENTER:
                updateStatusBarStyle(false, false);
                break;
            case BACK_TOOLBAR_FOR_DARK_MODE:
            case BACK_SWIPE_FOR_DARK_MODE:
                updateStatusBarStyle(true, false);
                break;
        }
    }

    /**
     * The padding change is posted to the view's queue, so it is applied after work already queued
     * on that view rather than during this call.
     */
    private void setContentPadding(final boolean padding) {
        final View contentView = findViewById(R.id.tab_content);
        contentView.post(new Runnable() {
            @Override
            public void run() {
                if (padding) {
                    contentView.setPadding(0, StatusBarUtil.getStatusBarHeight(mContext), 0, 0);
                } else {
                    contentView.setPadding(0, 0, 0, 0);
                }
            }
        });
    }

    private Fragment currentFragment;
    /**
     * Keyed by radio button id. It is cleared when logout is confirmed, so the next session builds
     * new tab fragments.
     */
    private SparseArray<Fragment> fragmentCache = new SparseArray<>();

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
    }

    /**
     * The cache is checked first, so each tab's fragment is built once. An id that matches no tab
     * is cached and returned as null, and the listener then sets currentFragment to null.
     */
    private Fragment getTabFragment(int checkId) {
        Fragment f = fragmentCache.get(checkId);
        if (f != null) {
            return f;
        }

        if (radioHome.getId() == checkId) {
            f = TypedFragment.newInstance(17);
        } else if (radioGuide.getId() == checkId) {
            f = TypedFragment.newInstance(20);
        } else if (radioDisease.getId() == checkId) {
            f = TypedFragment.newInstance(19);
        } else if (radioDrug.getId() == checkId) {
            f = TypedFragment.newInstance(18);
        } else if (radioUser.getId() == checkId) {
            f = MyAccountFragment.newInstance();
        }

        fragmentCache.append(checkId, f);
        return f;
    }

    /**
     * Any id that matches no tab falls back to the home tag.
     */
    private String getTabName(int checkId) {
        if (radioHome.getId() == checkId) {
            return tabNames[0];
        } else if (radioGuide.getId() == checkId) {
            return tabNames[1];
        } else if (radioDisease.getId() == checkId) {
            return tabNames[2];
        } else if (radioDrug.getId() == checkId) {
            return tabNames[3];
        } else if (radioUser.getId() == checkId) {
            return tabNames[4];
        } else {
            return tabNames[0];
        }
    }

    /**
     * Time of the last tap that started a new one-second window, used to detect a double tap on
     * the current tab.
     */
    private long lastClickTime = 0;
    private int currentTabId;

    @Override
    public void onClick(View v) {
        // A tap more than 1000 ms after lastClickTime opens a new window. A tap within it on the
        // tab already current pops that tab to its root. Example: a tap at 0 ms sets the window,
        // and a tap on the same tab at 600 ms pops. Because a pop does not reset lastClickTime,
        // another tap at 900 ms pops again.
        if (System.currentTimeMillis() - lastClickTime > 1000) {
            lastClickTime = System.currentTimeMillis();
        } else {
            if (v.getId() == currentTabId) {
                try {
                    popTabBackStack();
                } catch (Exception e) {
                }
            }
        }

        // Updated after the comparison, so the check above compares against the previously
        // selected tab.
        currentTabId = v.getId();
    }

    /**
     * Acts only when the tab fragment is a TypedFragment whose child stack holds more than one
     * entry. popBackStackImmediate with flag 0 removes the entries above the named root fragment
     * and keeps the root itself. The user tab has no branch here.
     */
    private void popTabBackStack() {
        if (currentFragment.getChildFragmentManager().getBackStackEntryCount() > 1 &&
                currentFragment instanceof TypedFragment) {
            if (currentTabId == radioHome.getId()) {
                currentFragment.getChildFragmentManager().popBackStackImmediate(
                        HomeFragment.class.getName(), 0);
            } else if (currentTabId == radioGuide.getId()) {
                currentFragment.getChildFragmentManager().popBackStackImmediate(
                        ComprehensiveGuideFragment.class.getName(), 0);
            } else if (currentTabId == radioDisease.getId()) {
                currentFragment.getChildFragmentManager().popBackStackImmediate(
                        DiseaseCategoryFragment.class.getName(), 0);
            } else if (currentTabId == radioDrug.getId()) {
                currentFragment.getChildFragmentManager().popBackStackImmediate(
                        DrugCategoryFragment.class.getName(), 0);
            }
        }
    }

    private void showLogoutDialog() {
        new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                .title(R.string.prompt)
                .content(R.string.logout_dialog_message)
                .positiveText(R.string.logout_dialog_positive)
                .negativeText(R.string.logout_dialog_negative)
                .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        // The loading dialog stays up until the sign-out callback runs. Whether
                        // sign-out succeeds or not, the callback then clears the local session,
                        // the synced favorites and the push binding.
                        LoadingDialogFragment.showLoading(getString(R.string.waiting_please),
                                getSupportFragmentManager());
                        AuthRequests.logoutSso(MainActivity.this, new AuthRequests.LoginListener() {
                            @Override
                            public void onResult(boolean isSuccessful) {
                                LoadingDialogFragment.dismissLoading(getSupportFragmentManager());
                                logout();
                                FavoriteManager.clearSyncedFavorites(MainActivity.this);
                                PushHelper.unbindClient(MainActivity.this);
                            }
                        });

                        // These run right after the sign-out request is sent, without waiting for
                        // its result.
                        clearWebCookies(getApplicationContext());
                        fragmentCache.clear();
                    }
                })
                .show();
    }

    private int loginRequestCode = 4334;

    /**
     * The session is cleared first, then the user store, and only then is the login screen
     * started.
     */
    private void logout() {
        UserSession.getInstance(getApplicationContext()).clear();
        CommonApplication.userStore.clearAll();
        LoginTransferActivity.start(this);
    }

    /**
     * On API 22 and later, asynchronous removal is followed by flush to write it out. Older
     * versions wrap the removal in a CookieSyncManager start, stop and sync.
     */
    public static void clearWebCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().removeSessionCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Time of the last back press that showed the exit toast. A second press within 2000 ms
     * finishes the activity.
     */
    private long lastBackPressTime = 0;

    @Override
    public void onBackPressed() {
        // A fragment that is not added counts as a stack of 1, which leads to the exit path. index
        // is the entry count before the pop. On the home tab, a count of 2 means the pop returns
        // to the root page, so the immersive style is restored without changing the padding.
        if ((currentFragment.isAdded() ? currentFragment.getChildFragmentManager().getBackStackEntryCount() : 1) > 1) {
            int index = currentFragment.getChildFragmentManager().getBackStackEntryCount();
            currentFragment.getChildFragmentManager().popBackStack();

            if (currentTabId == radioHome.getId() && index == 2) {
                updateStatusBarStyle(true, false);
            }
        } else {
            // The first press shows the "press again" toast and records the time. A press within
            // 2000 ms finishes the activity; a later one shows the toast again.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                ToastUtil.showShort(mContext, R.string.click_again_to_exit);
                lastBackPressTime = System.currentTimeMillis();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.initialized = false;
        // Resets the first push tag slot when the main screen is destroyed.
        CommonApplication.pushTags[0] = "";
    }

    /**
     * Writes nothing and skips the super call, so no instance state, fragment state included, is
     * put into the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // updateDailyStats runs before checkDailyUpdate on every resume.
        super.onResume();
        updateDailyStats();
        checkDailyUpdate();
    }

    private void requestInviteInfo() {
        addDisposable(DrugService.getInstance().subscribeInviteUser(CommonApplication.versionName, new ResultCallback<InviteUserInfo>() {
            @Override
            public void onSuccess(InviteUserInfo info) {
                // Nothing is shown unless the response grants a positive pro duration. The
                // duration, start and end are formatted into the dialog text.
                if (info == null || info.proDuration <= 0) {
                    return;
                }

                String dialogMessage = getString(R.string.invite_user_dialog_message,
                        info.proDuration, info.proStartTime, info.proEndTime);
                DialogUtils.showCallbackDialog(mContext, "温馨提示",
                        dialogMessage, "查看会员", "取消",
                        new DialogUtils.DialogCallback() {
                            @Override
                            public void onPositive() {
                                Navigator.openProEdition();
                                AnalyticsUtils.trackEvent(mContext, "home_page", "click_check_pro");
                            }

                            @Override
                            public void onNegative() {
                                AnalyticsUtils.trackEvent(mContext, "home_page", "click_cancel");
                            }
                        });
            }

            @Override
            public void onError(Throwable e) {

            }
        }));
    }

    /**
     * Builds yyyyMMdd keys for yesterday and the day before. If today is day N, lastDateStr is day
     * N-1 and secondLastStr is day N-2. The fetch happens only while yesterday's first-read flag
     * is set, and the day before's key is cleared so old keys do not pile up.
     */
    private void checkDailyUpdate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        Date lastDate = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        Date secondLastDate = calendar.getTime();
        final String lastDateStr = sdf.format(lastDate);
        final String secondLastStr = sdf.format(secondLastDate);

        if (CommonApplication.configStore.isFirstReadToday(lastDateStr)) {
            fetchDrugGuideUpdate(lastDateStr);
            CommonApplication.configStore.clearFirstReadToday(secondLastStr);
        }
    }

    /**
     * Only the first item of the results is used. The drug total is new plus renewed drugs, and
     * the guide total works the same way. Example: 3 new and 2 renewed drugs with 0 guides picks
     * the drug-only text with 5. The tip shows only when the statistics date reformats to the same
     * key as dateStr, and the first-read flag for that date is then set to false.
     */
    private void fetchDrugGuideUpdate(final String dateStr) {
        addDisposable(ProDrugApi.getInstance().fetchGuideUpdate(new ResultCallback<CommonResults<DrugGuideUpdate>>() {
            @Override
            public void onSuccess(CommonResults<DrugGuideUpdate> result) {
                if (result != null && result.success && result.resultsValid()) {
                    DrugGuideUpdate update = result.results.items.get(0);
                    if (update.newDrugNum > 0 || update.renewDrugNum > 0
                            || update.newGuideNum > 0 || update.renewGuideNum > 0) {
                        int totalDrugNum = update.newDrugNum + update.renewDrugNum;
                        int totalGuideNum = update.newGuideNum + update.renewGuideNum;
                        String tipContent;
                        if (totalGuideNum <= 0) {
                            tipContent = getString(R.string.str_drug_daily_update, totalDrugNum);
                        } else if (totalDrugNum <= 0) {
                            tipContent = getString(R.string.str_guide_daily_update, totalGuideNum);
                        } else {
                            tipContent = getString(R.string.str_drug_guide_daily_update,
                                    totalDrugNum, totalGuideNum);
                        }

                        String updateDateStr = formatStatisticsDate(update.statisticsDate);
                        if (TextUtils.equals(dateStr, updateDateStr)) {
                            showDailyUpdateTip(tipContent);
                            saveUpdateDate(updateDateStr);
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable e) {}
        }));
    }

    /**
     * An empty date falls back to yesterday's yyyyMMdd key.
     */
    private void saveUpdateDate(String updateDateStr) {
        if (!TextUtils.isEmpty(updateDateStr)) {
            CommonApplication.configStore.setFirstReadToday(false, updateDateStr);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            String lastDateStr = sdf.format(calendar.getTime());
            CommonApplication.configStore.setFirstReadToday(false, lastDateStr);
        }
    }


    /**
     * Parses the "yyyy-MM-dd hh:mm:ss" text and rebuilds it as yyyyMMdd, padding single-digit
     * months and days with a leading 0, so month 3 and day 7 become "03" and "07". A parse failure
     * returns null, which never equals the caller's date key.
     */
    private String formatStatisticsDate(String statisticsDate) {
        try {
            SimpleDateFormat statisticsFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.CHINA);
            Calendar statisticsCalendar = Calendar.getInstance();
            Date date = statisticsFormat.parse(statisticsDate);
            statisticsCalendar.setTime(date);
            int year = statisticsCalendar.get(Calendar.YEAR);
            int month = statisticsCalendar.get(Calendar.MONTH) + 1;
            int day = statisticsCalendar.get(Calendar.DAY_OF_MONTH);

            StringBuilder sb = new StringBuilder();
            sb.append(year);
            if (month < 10) {
                sb.append(0).append(month);
            } else {
                sb.append(month);
            }
            if (day < 10) {
                sb.append(0).append(day);
            } else {
                sb.append(day);
            }

            return sb.toString();
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Fades the tip in and makes it visible when the animation ends. After 2000 ms it fades out
     * and is set to GONE.
     */
    private void showDailyUpdateTip(String tipContent) {
        dailyUpdateTips.setText(tipContent);
        FadeAnimationHelper.fadeIn(dailyUpdateTips, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dailyUpdateTips.setVisibility(View.VISIBLE);
                dailyUpdateTips.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FadeAnimationHelper.fadeOut(dailyUpdateTips, new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                dailyUpdateTips.setVisibility(View.GONE);
                            }
                        });
                    }
                }, 2000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Reads yesterday's usage before marking today. The day count is 3 when both yesterday and the
     * day before were used, 2 when only yesterday was, and 1 otherwise. The count is stored under
     * appCommentKey.
     */
    private void updateDailyStats() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        Calendar calendar = Calendar.getInstance();
        Date today = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        Date lastDate = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        Date secondLastDate = calendar.getTime();

        String todayStr = sdf.format(today);
        String lastDateStr = sdf.format(lastDate);
        String secondLastStr = sdf.format(secondLastDate);

        boolean todayOpened = CommonApplication.configStore.isAppUsedOnDay(todayStr);
        boolean lastDateOpened = CommonApplication.configStore.isAppUsedOnDay(lastDateStr);

        if (!todayOpened) {
            CommonApplication.configStore.markAppUsedOnDay(todayStr);
        }

        if (lastDateOpened) {
            if (CommonApplication.configStore.isAppUsedOnDay(secondLastStr)) {
                CommonApplication.configStore.setAppDayCount(3, CommonApplication.appCommentKey);
            } else {
                CommonApplication.configStore.setAppDayCount(2, CommonApplication.appCommentKey);
            }
        } else {
            CommonApplication.configStore.setAppDayCount(1, CommonApplication.appCommentKey);
        }
    }

    /**
     * 退出应用
     */
    private void exitApp() {
        finish();
    }

}
