/*
 * Runs the app's main screen: it swaps tab fragments from a row of radio buttons, restyles the
 * toolbar and status bar for each tab, and keeps a side drawer menu. On creation it either sets up
 * the logged-in screen or sends the user to login. Incoming intents from push messages, download
 * and data-update notifications, invite codes and outside links are routed to detail screens, each
 * step logged to analytics. An init request refreshes activation and data-update settings. The
 * first back press only warns, and a second one within two seconds exits.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import cn.sylatec.library.ad.AdManager;
import cn.sylatec.library.invite.manager.InviteManager;
import cn.sylatec.library.update.UpdateChecker;
import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.adapter.MainTabsPagerAdapter;
import cn.sylatec.medicinehelper.event.DataUpdateEvent;
import cn.sylatec.medicinehelper.event.LogoutEvent;
import cn.sylatec.medicinehelper.fragment.GuideFragment;
import cn.sylatec.medicinehelper.fragment.GuideListFragment;
import cn.sylatec.medicinehelper.fragment.HomeFragment;
import cn.sylatec.medicinehelper.fragment.LoadingDialogFragment;
import cn.sylatec.medicinehelper.fragment.NavigationDrawerFragment;
import cn.sylatec.medicinehelper.helper.DrugIntentUtil;
import cn.sylatec.medicinehelper.listener.OnDrawerActionListener;
import cn.sylatec.medicinehelper.model.DiseaseBean;
import cn.sylatec.medicinehelper.model.DrugDetailBean;
import cn.sylatec.medicinehelper.model.Init;
import cn.sylatec.medicinehelper.model.PathwayDetailBean;
import cn.sylatec.medicinehelper.service.DataUpdateService;
import cn.sylatec.medicinehelper.service.MedHelpMessageReceiver;
import cn.sylatec.medicinehelper.service.UpdateDBService;
import cn.sylatec.medicinehelper.util.ApiClient;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.ApiService;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.DeviceUtil;
import cn.sylatec.medicinehelper.util.DownloadHelper;
import cn.sylatec.medicinehelper.util.EventLogger;
import cn.sylatec.medicinehelper.util.FavoriteUtil;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.util.NetworkUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.activity.SSOActivity;
import cn.sylatec.sso.v2.util.SSOLogoutHelper;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Also listens for guide sub-category changes, drawer menu picks and login-required calls from its
 * fragments.
 */
public class MainTabs extends BaseActivity implements NavigationDrawerFragment.MenuListener,
    GuideListFragment.OnCategoryListener, OnDrawerActionListener {

  private DrawerLayout drawerLayout;

  private MainTabsPagerAdapter pagerAdapter;

  private Toolbar toolbar;

  private ViewGroup tabContent;

  private RadioButton radioHome;

  private RadioButton radioCategory;

  private RadioButton radioSymptom;

  private RadioButton radioGuide;

  private RadioButton radioFavorite;

  /**
   * Analytics parameters shared by the push and open-item paths, so keys put in one call are still
   * present in later events sent from the same activity.
   */
  private HashMap<String, String> umengParams = new HashMap<String, String>();

  /**
   * Index of the selected tab. Only home sets it to 0, category to 1 and favorite to 4.
   * updateToolbar reads it to pick the status bar color, and onBackPressed reads it to decide
   * whether back closes a guide sub-category.
   */
  private int selectedTab = 0;

  /**
   * One listener shared by all five tab buttons. Each switch fires it once per button whose state
   * changes, so the fragment swap runs only for the button that became checked. The toolbar branch
   * after it runs on every call and reads whichever button is checked now.
   */
  private CompoundButton.OnCheckedChangeListener checkedListener =
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // The old fragment is removed before the new one is made, so only one tab fragment sits
          // in tabContent at a time.
          if (isChecked) {
            if (currentFragment != null) {
              pagerAdapter.destroyItem(tabContent, 0, currentFragment);
            }
            // The button's view id is passed where the adapter expects a position, while
            // destroyItem and setPrimaryItem get 0.
            Fragment fragment = (Fragment) pagerAdapter.instantiateItem(tabContent,
                buttonView.getId());
            pagerAdapter.setPrimaryItem(tabContent, 0, fragment);
            // finishUpdate is called last so the adapter can apply the pending removal and
            // addition together.
            pagerAdapter.finishUpdate(tabContent);

            currentFragment = fragment;
          }
          // Home hides the toolbar and uses the transparent style; category, symptom and guide
          // show a plain titled toolbar; symptom and guide also show the search icon.
          if (radioHome.isChecked()) {
            selectedTab = 0;

            updateToolbar(false, true, false, "");
            toolbarHelper.setUnderLineVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);

            MobclickAgent.onEvent(MainTabs.this, "main_tab_home");
          } else if (radioCategory.isChecked()) {
            selectedTab = 1;

            toolbar.setVisibility(View.VISIBLE);
            updateToolbar(false, false, false, getString(R.string.tab_category));
            toolbarHelper.setUnderLineVisibility(View.VISIBLE);

            MobclickAgent.onEvent(MainTabs.this, "main_tab_drug_category");
          } else if (radioSymptom.isChecked()) {
            toolbar.setVisibility(View.VISIBLE);
            updateToolbar(false, false, true, getString(R.string.tab_symptom));
            toolbarHelper.setUnderLineVisibility(View.VISIBLE);

            MobclickAgent.onEvent(MainTabs.this, "main_tab_indication");
          } else if (radioGuide.isChecked()) {
            toolbar.setVisibility(View.VISIBLE);
            updateToolbar(false, false, true, getString(R.string.tab_guide));
            toolbarHelper.setUnderLineVisibility(View.GONE);

            MobclickAgent.onEvent(MainTabs.this, "main_tab_guide");
          } else if (radioFavorite.isChecked()) {
            selectedTab = 4;

            toolbar.setVisibility(View.VISIBLE);
            updateToolbar(true, true, false, "");
            toolbarHelper.setUnderLineVisibility(View.GONE);
            // Selecting the favorite tab puts back the normal icon, clearing the red badge that
            // applyInit sets when init reports a new message.
            radioFavorite.setCompoundDrawablesWithIntrinsicBounds(null,
                ContextCompat.getDrawable(instance, R.drawable.tab_radio_btn_5), null, null);

            MobclickAgent.onEvent(MainTabs.this, "main_tab_favorite");
          }
          // Rebuilds the options menu so it matches the tab just chosen.
          invalidateOptionsMenu();
        }
      };
  /**
   * The tab fragment now shown in tabContent, or null before the first tab is checked. It is
   * replaced by the tab listener and by openGuideCategory.
   */
  private Fragment currentFragment;
  /**
   * Time in milliseconds of the last back press that showed the exit warning. It starts at 0, so
   * the first press always warns.
   */
  private long lastBackPressTime = 0;
  /**
   * Set only on the confirming second back press, so onDestroy resets downloads and syncs user
   * info only on a real exit.
   */
  private boolean exiting = false;
  /**
   * True while the guide list shows a sub-category, as reported by onSubCategoryOpened and
   * onSubCategoryClosed.
   */
  private boolean guideListVisible = false;

  //mi push
  private String pushChannel;
  /**
   * Analytics channel for events caused by outside links. Each open method picks this one or
   * pushChannel from its isExport flag.
   */
  private String exportChannel;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The window feature must be requested before any content view is set, so it comes before
    // super.onCreate.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);

    // instance is the activity reference used by the helpers below; the application also keeps a
    // pointer, and onDestroy clears it.
    instance = this;
    pushChannel = "mipush_notification";
    exportChannel = "export_call";
    MyApplication.getInstance().mainTabs = this;

    // Only a logged-in user gets the ads, update check, layout, init request and intent handling.
    // Otherwise the activity finishes if login was cancelled, or opens the login screen.
    if (MyApplication.getInstance().isLoggedIn()) {
      new EventLogger().logRegId(MedHelpMessageReceiver.mRegId, "");
      AdManager.init(instance, MyApplication.getInstance().getChannel());
      AdManager.setMode(2);
      AdManager.loadAd(instance);
      UpdateChecker.check(instance);
      setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
      setContentView(R.layout.activity_main_tabs);
      initViews();
      loadInit();
      //邀请码
      InviteManager.getInstance(instance).check();

      // When the auto update setting is 1, a data update check starts at launch; onResume repeats
      // it once a day.
      if (MyApplication.settings.getInt(MyApplication.AUTO_UPDATE) == 1) {
        startService(new Intent(this, DataUpdateService.class));
      }

      // Handles the launch intent here; later intents to the running activity arrive through
      // onNewIntent.
      Intent intent = getIntent();
      if (intent != null) {
        handleIntent(intent);
      }

      //check umeng feedback
      new FeedbackAgent(this).sync();
    } else {
      //go to login
      if (getIntent().getBooleanExtra("user_login_cancel", false)) {
        // The login screen sent the user back after a cancel, so the activity closes instead of
        // opening login again.
        finish();
      } else {
        goToLogin();
      }
    }

    // Registered in both branches so the unregister in onDestroy always has a matching
    // registration.
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    //set new intent
    setIntent(intent);
    // setIntent above makes getIntent return the new intent. A login cancel finishes the activity;
    // any other intent refreshes init and is routed like a launch intent.
    if (intent != null && intent.getBooleanExtra("user_login_cancel", false)) {
      finish();
    } else {
      //init
      loadInit();

      if (intent != null) {
        //handle new intent
        handleIntent(intent);
      }
    }
  }

  /**
   * Each handler checks its own extras, so one intent can trigger more than one of them, in this
   * order: invite, data-update notification, push payload, outside link, then download complete.
   */
  private void handleIntent(Intent intent) {
    //handle invite
    handleInviteIntent(intent);

    //handle notification
    handleDataUpdateNotification(intent);

    handleMiPushIntent(intent);

    //handle export calls
    handleExportIntent(intent);

    /**
     * 处理下载成功的通知
     */
    String intentFrom = intent.getStringExtra("intent_from");
    if ("download_complete".equals(intentFrom)) {
      openDataUpdateFromDownload();
    }
  }

  /**
   * Opens the data update screen marked as coming from a finished download.
   */
  private void openDataUpdateFromDownload() {
    Intent intent = DataUpdateActivity.createIntent(instance);
    intent.putExtra("intent_from", "download_complete");
    startActivity(intent);
  }

  /**
   * Opens the data update screen when a notification marked the intent with the data_update value.
   */
  private void handleDataUpdateNotification(Intent intent) {
    String fromIntent = intent.getStringExtra("notificationService");
    if ("data_update".equals(fromIntent)) {
      startActivity(DataUpdateActivity.createIntent(instance));
    }
  }

  /**
   * Push payloads arrive as a bundle under the mipush_extra key; intents without one are ignored.
   */
  private void handleMiPushIntent(Intent intent) {
    Bundle bundle = intent.getBundleExtra("mipush_extra");
    if (bundle != null) {
      handleMiPushBundle(bundle);
    }
  }

  /**
   * Reads the message type and target id from the push bundle. A missing bundle or an empty type
   * only logs a plain open event.
   */
  private void handleMiPushBundle(Bundle bundle) {
    if (bundle == null || bundle.isEmpty()) {
      MobclickAgent.onEvent(this, "mipush_open");
      return;
    }

    // Absent keys leave both values as empty strings, and isValidId later rejects an empty id, so
    // no screen opens for it.
    String type = "";
    if (bundle.containsKey("MESSAGE_TYPE")) {
      type = bundle.getString("MESSAGE_TYPE");
    }

    String id = "";
    if (bundle.containsKey("ID")) {
      id = bundle.getString("ID");
    }

    if (TextUtils.isEmpty(type)) {
      MobclickAgent.onEvent(this, "mipush_open");
      return;
    }

    // The type is added to the shared analytics map before the switch, so every branch's event
    // carries it.
    umengParams.put("mipush_type", type);

    // news and msg open an article, topic a topic list, drug, guide and path their detail screens,
    // and text only logs. Types with no case do nothing after the type is recorded.
    switch (type) {
      case "news":
      case "msg":
        String newsTitle = "";

        if (bundle.containsKey("news_title")) {
          newsTitle = bundle.getString("news_title");
          umengParams.put("用药经验", newsTitle);
        }
        umengParams.put("资讯 id", id);

        MobclickAgent.onEvent(this, "mipush_open", umengParams);
        AnalyticsUtil.onEventWithLabel(this, pushChannel, "click_notify_news", id, newsTitle);
        openNews(id, false);
        break;
      case "topic":
        openTopic(id, false);
        break;
      case "text":
        MobclickAgent.onEvent(this, "mipush_open", umengParams);
        AnalyticsUtil.onEvent(this, pushChannel, "click_notify_text");
        break;
      case "drug":
        openDrug(id, false);
        break;
      case "guide":
        openGuide(id, false);
        break;
      case "path":
        openClinic(id, false);
        break;
    }
  }

  /**
   * A non-empty exInfo extra is taken as an invite code and shown in an invite fragment.
   */
  private void handleInviteIntent(Intent intent) {
    String code = intent.getStringExtra("exInfo");
    if (!TextUtils.isEmpty(code)) {
      FragmentUtil.showFragment(this, DrugIntentUtil.createInviteFragment(code), "InviteFragment");
    }
  }

  /**
   * Outside links are handled only when the intent carries export set to true.
   */
  private void handleExportIntent(Intent intent) {
    if (intent.getBooleanExtra("export", false)) {
      handleExportLink(intent);
    }
  }

  /**
   * Skips the init request when no network is available. The empty token means no deviceToken
   * parameter is sent.
   */
  public void loadInit() {
    if (NetworkUtil.isNetworkAvailable(instance)) {
      requestInit("");
    }
  }

  /**
   * Builds the init request from the common parameters plus the user's token parameters, then
   * handles the reply asynchronously on the Retrofit callback.
   */
  private void requestInit(String deviceToken) {
    ApiService service = ApiClient.getRetrofit(ApiConfig.getBaseUrl())
        .create(ApiService.class);

    Map<String, String> params = RequestParams.getCommonParams();
    if (!TextUtils.isEmpty(deviceToken)) {
      params.put("deviceToken", deviceToken);
    }

    // Adds the login token so the server can report an expired session through tokenExpire.
    MyApplication.getInstance().addTokenParams(params);

    service.getInit(params).enqueue(new Callback<Init>() {
      @Override
      public void onResponse(Call<Init> call, Response<Init> response) {
        // A null body, as for an HTTP error, is ignored. A success is applied, and an expired
        // token shows a toast and starts login again.
        if (response != null) {
          Init init = response.body();
          if (init != null) {
            if (init.isSuccess()) {
              applyInit(init);
            } else if (init.tokenExpire()) {
              ToastUtil.show(MainTabs.this, R.string.login_expire);
              reLogin();
            }
          }
        }
      }

      // Network failures are ignored; the next loadInit call, from onNewIntent, tries again.
      @Override
      public void onFailure(Call<Init> call, Throwable t) {

      }
    });
  }

  /**
   * Applies the init reply in a fixed order: message badge, activation code, data count and code
   * type, then the steps that need a live activity.
   */
  private void applyInit(Init init) {
    // Shows the red badge on the favorite tab; the tab listener removes it when that tab is
    // opened.
    if (init.new_message) {
      radioFavorite.setCompoundDrawablesWithIntrinsicBounds(null,
          ContextCompat.getDrawable(instance, R.drawable.tab_radio_btn_5_red), null, null);
    }

    // An inactive account clears the stored code by writing empty strings for both code and
    // expiry.
    if (init.active) {
      MyApplication.activation.setActiveCode(init.active_code, init.expire_date);
    } else {
      MyApplication.activation.setActiveCode("", "");
    }

    // The new data count is stored always for an active account, but for an inactive one only
    // while needUpdateRemind allows it.
    if (init.data_update) {
      if (!MyApplication.activation.isActive()) {
        if (MyApplication.settings.needUpdateRemind()) {
          MyApplication.settings.setDataNum(init.data_num);
        }
      } else {
        MyApplication.settings.setDataNum(init.data_num);
      }
    }

    MyApplication.activation.setCodeType(init.code_type);

    // The reply can arrive after the activity began finishing, so the service start, favorite sync
    // and toolbar update are skipped then.
    if (isFinishing()) {
      return;
    }

    //更新数据库
    startService(new Intent(this, UpdateDBService.class));
    // Favorites are synced only after a successful init, right after the database update service
    // starts.
    FavoriteUtil.syncFavorites(this);
    // Reapplies the home toolbar so the status bar color matches tab 0 after init.
    if (currentFragment instanceof HomeFragment) {
      selectedTab = 0;
      updateToolbar(false, true, false, "");
    }
  }

  /**
   * onEvent for {@link EventBus}
   *
   * @param event : data updating
   */
  @Subscribe
  public void onEvent(DataUpdateEvent event) {
    // Called when a DataUpdateEvent is posted on the default EventBus, which asks the user to
    // download new data.
    showUpdateDataDialog();
  }

  /**
   * onEvent for {@link EventBus}
   *
   * @param event logoutEvent
   */
  @Subscribe
  public void onEvent(LogoutEvent event) {
    // Called when a LogoutEvent is posted, which asks the user to confirm the logout.
    showLogoutDialog();
  }

  /**
   * The positive button opens the data update screen, and the negative one postpones the reminder
   * through delayUpdateRemind.
   */
  private void showUpdateDataDialog() {
    new AlertDialog.Builder(this)
        .setTitle(R.string.prompt)
        .setMessage(R.string.suggest_update_data)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(R.string.download_immediately,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                //开启更新数据页面
                MainTabs.this.startActivity(DataUpdateActivity.createIntent(instance));
              }
            })
        .setNegativeButton(R.string.btn_later,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                //过几天再说
                MyApplication.settings.delayUpdateRemind();
              }
            })
        .show();
  }

  /**
   * Find Views && init
   */
  private void initViews() {
    // The views are looked up from activity_main_tabs, so this must run after setContentView in
    // onCreate.
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    // The helper's overrides link the toolbar buttons to this screen: the nav icon toggles the
    // drawer, and the two search icons open disease or guide search. Back clicks are ignored.
    toolbarHelper = new ToolbarHelper(this, 20) {
      @Override
      protected void onBackClick() {

      }

      @Override
      protected void onNavIconClick() {
        // The exception is caught for a layout with no drawer at the start edge, so a click there
        // does nothing.
        try {
          if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
          } else {
            drawerLayout.openDrawer(Gravity.START);
          }
        } catch (IllegalArgumentException e) {//Catch no drawer view found with the given gravity

        }
      }

      @Override
      protected void onDiseaseSearchClick() {
        AnalyticsUtil.onEvent(MainTabs.this, "indication_category", "click_adaption_search");
        Intent intent = new Intent(MainTabs.this, SearchDiseaseActivity.class);
        MainTabs.this.startActivity(intent);
      }

      @Override
      protected void onGuideSearchClick() {
        AnalyticsUtil.onEvent(MainTabs.this, "guide_category", "click_guide_search");
        Intent intent = new Intent(MainTabs.this, SearchGuideActivity.class);
        MainTabs.this.startActivity(intent);
      }
    };
    // The base activity installs the toolbar together with this helper.
    super.setupToolbar(toolbar, toolbarHelper);

    drawerLayout = (DrawerLayout) findViewById(R.id.main_tabs_drawer);

    tabContent = (ViewGroup) findViewById(R.id.tab_content);
    // The adapter uses the support fragment manager, so tab fragments are support fragments.
    pagerAdapter = new MainTabsPagerAdapter(getSupportFragmentManager());

    radioHome = (RadioButton) findViewById(R.id.radio_button1);
    radioCategory = (RadioButton) findViewById(R.id.radio_button2);
    radioSymptom = (RadioButton) findViewById(R.id.radio_button3);
    radioGuide = (RadioButton) findViewById(R.id.radio_button4);
    radioFavorite = (RadioButton) findViewById(R.id.radio_button5);

    // Every button shares one listener, so it must be set before the home button is checked below.
    radioHome.setOnCheckedChangeListener(checkedListener);
    radioCategory.setOnCheckedChangeListener(checkedListener);
    radioSymptom.setOnCheckedChangeListener(checkedListener);
    radioGuide.setOnCheckedChangeListener(checkedListener);
    radioFavorite.setOnCheckedChangeListener(checkedListener);

    // Checking home fires the listener, which makes the first fragment and styles the toolbar;
    // before this, currentFragment is null.
    radioHome.setChecked(true);
  }

  /**
   * @param showDrawer   是否显示抽屉
   * @param transparent  背景色是否透明
   * @param showSearch   是否显示搜索按钮
   * @param textResource 标题字资源 : e.g. "疾病指南"
   */
  private void updateToolbar(boolean showDrawer, boolean transparent, boolean showSearch,
      String textResource) {
    // Without the drawer icon the drawer is locked closed, so it cannot be swiped open either.
    if (showDrawer) {
      toolbarHelper.setNavIconVisibility(View.VISIBLE);
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    } else {
      toolbarHelper.setNavIconVisibility(View.GONE);
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    // Status bar colors are set only on Lollipop and newer; older versions get just the toolbar
    // background.
    Window window = getWindow();
    if (transparent) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // In the transparent style the home tab (selectedTab 0) gets a different status bar color
        // from other tabs, such as favorite (4).
        if (selectedTab == 0) {
          window.setStatusBarColor(ContextCompat.getColor(this, R.color.color_284d86));
        } else {
          window.setStatusBarColor(ContextCompat.getColor(this, R.color.color_33284d86));
        }
      }
      toolbarHelper.setToolbarBackground(R.color.color_3260a8);
      toolbarHelper.setUnderLineVisibility(View.GONE);
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.color_c6c6c6));
      }
      toolbarHelper.setToolbarBackground(R.color.color_f7f7f7);
    }

    // The search icon shows only for the symptom and guide tabs, which are the callers that pass
    // true.
    if (showSearch) {
      toolbarHelper.setMainSearchIconVisibility(View.VISIBLE);
    } else {
      toolbarHelper.setMainSearchIconVisibility(View.GONE);
    }

    // The title comes from the caller; home and favorite pass an empty string.
    toolbarHelper.setTitle(2, textResource);
  }

  /**
   * The positive button shows a loading dialog and starts the SSO logout. When its callback runs,
   * whether it succeeded or not, the dialog closes, login opens and local favorites are cleared.
   */
  private void showLogoutDialog() {
    AnalyticsUtil.onEvent(MainTabs.this, "app_setting", "click_logout");
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.prompt)
        .setMessage(R.string.logout_dialog_message)
        .setIcon(android.R.drawable.ic_dialog_alert);
    builder.setPositiveButton(R.string.logout_dialog_positive,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            LoadingDialogFragment.showDialog(getString(R.string.waiting_please), getSupportFragmentManager());
            SSOLogoutHelper.logout(MainTabs.this, new SSOLogoutHelper.LogoutCallback() {
              @Override
              public void onLogout(boolean success) {
                LoadingDialogFragment.dismissDialog(getSupportFragmentManager());
                goToLogin();
                FavoriteUtil.clearFavorites(MainTabs.this);
              }
            });
            // Cookies are cleared right after the logout starts, without waiting for the callback.
            clearCookies(MainTabs.this);
          }
        }).setNegativeButton(R.string.logout_dialog_negative, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {

      }
    }).show();
  }

  @SuppressWarnings("deprecation")
  public static void clearCookies(Context context) {
    // API 22 and newer use the asynchronous removal calls with null callbacks and then flush;
    // older versions go through CookieSyncManager to remove cookies and sync.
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
   * go to login activity
   */
  private void goToLogin() {
    // The session and activation data are cleared before the login screen starts, so nothing from
    // the old account remains.
    UserSession.getInstance(getApplicationContext()).clear();
    MyApplication.activation.clear();
    // The login screen is started for a result, with the request code given here.
    startActivityForResult(new Intent(getApplicationContext(), SSOActivity.class), 1028);
  }

  /**
   * 处理外部调用
   *
   * @param intent : intent
   */
  private void handleExportLink(Intent intent) {
    // The target is taken from the intent data URI; the url extra is used only by the
    // custom-scheme url host.
    Uri uri = intent.getData();
    String url = intent.getStringExtra("url");

    MobclickAgent.onEvent(this, "intent_launcher");

    // The custom scheme with host url opens a web page built from the url extra. That host then
    // matches no routeExport case, so nothing else opens.
    if (uri != null) {
      String scheme = uri.getScheme();
      String host = uri.getHost();

      if ("dxy-drugs".equals(scheme)) {
        if ("url".equals(host)) {
          Intent webIntent = new Intent(this, WebActivity.class);
          webIntent.putExtra("url", ApiConfig.buildUrl(url));
          webIntent.putExtra("chg_stt_clr", true);
          startActivity(webIntent);
        }
      } else if ("http".equals(scheme)) {
        // For http links the path picks the route. For /a/drugs/123 the segments are [a, drugs,
        // 123], size 3, so host becomes drugs and the last segment 123 goes to openDrug. For
        // /drugs/123, size 2, host is the first segment. Fewer than two segments ends here. Other
        // schemes keep the URI host.
        List<String> pathSeg = uri.getPathSegments();
        if (pathSeg != null && pathSeg.size() > 2) {
          host = pathSeg.get(pathSeg.size() - 2);
        } else if (pathSeg != null && pathSeg.size() == 2) {
          host = pathSeg.get(0);
        } else {
          return;
        }
      }

      // The last path segment is passed as the id. Empty hosts are skipped, as are hosts with no
      // case in routeExport.
      if (!TextUtils.isEmpty(host)) {
        String seg = uri.getLastPathSegment();
        routeExport(host, seg, true);
      }
    }
  }

  /**
   * Maps a route name to an open method, passing the id and whether the request came from an
   * outside link. Unknown names do nothing.
   */
  private void routeExport(String host, String seg, boolean isExport) {
    switch (host) {
      case "active_buy":
        openActivationBuy(seg, isExport);
        break;
      case "active_manager":
        openActivationManager(seg, isExport);
        break;
      case "guides":
        openGuide(seg, isExport);
        break;
      case "guide_category":
        openGuideCategory(seg, isExport);
        break;
      case "guide_newest":
        openGuideNewest(seg, isExport);
        break;
      case "drugs":
        openDrug(seg, isExport);
        break;
      // Both spellings open the disease screen.
      case "deseases":
      case "diseases":
        openDisease(seg, isExport);
        break;
      case "news":
        openNews(seg, isExport);
        break;
      case "topic":
        openTopic(seg, isExport);
        break;
      case "path":
        openClinic(seg, isExport);
        break;
      case "calculate":
        openCalculate(seg, isExport);
        break;
      case "data_update":
        openDataUpdateFromExport(seg, isExport);
        break;
    }
  }

  /**
   * Logs the outside-link event only when isExport is set, then opens the data update screen.
   */
  private void openDataUpdateFromExport(String id, boolean isExport) {
    if (isExport) {
      AnalyticsUtil.onEventWithLabel(this, exportChannel, "export_data_update", id, "");
    }
    startActivity(DataUpdateActivity.createIntent(instance));
  }

  /**
   * Opens the activation screen with open_active_type 2 in the intent.
   */
  private void openActivationBuy(String id, boolean isExport) {
    if (isExport) {
      AnalyticsUtil.onEventWithLabel(this, exportChannel, "export_active_buy", id, "");
    }
    Intent intent = new Intent(this, ActivationCodeActivity.class);
    // The id is used only as the analytics label; the activation screen gets only this extra.
    intent.putExtra("open_active_type", 2);
    startActivity(intent);
  }

  /**
   * Opens the activation screen with no extras.
   */
  private void openActivationManager(String id, boolean isExport) {
    if (isExport) {
      AnalyticsUtil.onEventWithLabel(this, exportChannel, "export_active_manager", id, "");
    }
    startActivity(new Intent(this, ActivationCodeActivity.class));
  }

  /**
   * Shows the guide tab on its second page, page index 1.
   */
  private void openGuideCategory(String id, boolean isExport) {
    if (isExport) {
      AnalyticsUtil.onEventWithLabel(this, exportChannel, "export_guide_category", id, "");
    }
    Fragment fragment;
    // If the guide fragment is already shown, only its page changes. Otherwise the guide button is
    // checked with a no-op listener in place, so the normal listener does not swap fragments or
    // log a tab event, and the swap is done by hand below.
    if (currentFragment instanceof GuideFragment && currentFragment.isAdded()) {
      ((GuideFragment) currentFragment).switchTab(1);
    } else {
      //temporarily replace checked listener
      radioGuide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        }
      });
      // While the no-op listener is set, this check only moves the button state.
      radioGuide.setChecked(true);

      //remove current fragment
      if (currentFragment != null) {
        // Same removal as in the tab listener, so only one fragment stays in tabContent.
        pagerAdapter.destroyItem(tabContent, 0, currentFragment);
      }

      //instantiate new fragment
      fragment = (Fragment) pagerAdapter.instantiateItem(tabContent,
          radioGuide.getId());
      // Makes the guide fragment primary, then finishUpdate applies the change.
      pagerAdapter.setPrimaryItem(tabContent, 0, fragment);
      pagerAdapter.finishUpdate(tabContent);

      // The page switch is applied only if the new fragment is already added.
      if (fragment.isAdded() && fragment instanceof GuideFragment) {
        ((GuideFragment) fragment).switchTab(1);
      }

      // Records the new fragment; the toolbar is set to the guide style and the shared listener is
      // restored afterwards.
      currentFragment = fragment;

      //update toolbar
      updateToolbar(false, false, true, getString(R.string.tab_guide));

      //restore checked listener
      radioGuide.setOnCheckedChangeListener(checkedListener);
    }
  }

  /**
   * Shows the guide tab on its first page, page index 0. If the guide fragment is not shown,
   * checking the button runs the normal tab listener.
   */
  private void openGuideNewest(String id, boolean isExport) {
    if (isExport) {
      AnalyticsUtil.onEventWithLabel(this, exportChannel, "export_guide_newest", id, "");
    }
    if (currentFragment instanceof GuideFragment && currentFragment.isAdded()) {
      ((GuideFragment) currentFragment).switchTab(0);
    } else {
      radioGuide.setChecked(true);
    }
  }

  /**
   * Opens the calculator list; the id is used only as the analytics label.
   */
  private void openCalculate(String id, boolean isExport) {
    if (isExport) {
      AnalyticsUtil.onEventWithLabel(this, exportChannel, "export_calculate", id, "");
    }
    startActivity(CalculateListActivity.newIntent(instance));
  }

  /**
   * Looks up the clinical pathway in the local database and opens its detail screen. A missing
   * record, a bad number or a database error opens nothing.
   */
  private void openClinic(String id, boolean isExport) {
    if (isValidId(id)) {
      try {
        PathwayDetailBean bean = MyApplication.getInstance().getDbHelper()
            .getPathwayDetail(Long.valueOf(id).longValue());
        // A null bean means no record for that id, so nothing opens and nothing is logged.
        if (bean == null || TextUtils.isEmpty(String.valueOf(bean.id))) {
          return;
        }
        Intent intent = new Intent(this, SimpleClinicInfo.class);
        intent.putExtra("id", bean.id);
        intent.putExtra("title", bean.title);

        // The pathway title goes into the shared analytics map, and one of the two channel events
        // is logged.
        umengParams.put("临床路径", bean.title);
        MobclickAgent.onEvent(this, "mipush_open", umengParams);
        if (!isExport) {
          AnalyticsUtil.onEventWithLabel(this, pushChannel, "click_notify_clinic", id, bean.title);
        } else {
          AnalyticsUtil.onEventWithLabel(this, exportChannel, "export_clinic", id, bean.title);
        }
        startActivity(intent);
      } catch (NumberFormatException e) {

      } catch (SQLiteException e) {

      }
    }
  }

  /**
   * Opens the topic list for a valid id, passing empty strings for the other arguments.
   */
  private void openTopic(String id, boolean isExport) {
    if (isValidId(id)) {
      if (isExport) {
        AnalyticsUtil.onEventWithLabel(this, exportChannel, "export_topic", id, "");
      }
      startActivity(TopicListActivity.createIntent(instance, id, "", "", "", ""));
    }
  }

  /**
   * The id can be parsed as an int here because isValidId already accepted it as a positive int.
   */
  private void openNews(String id, boolean isExport) {
    if (isValidId(id)) {
      if (isExport) {
        AnalyticsUtil.onEventWithLabel(this, exportChannel, "export_news", id, "");
      }
      // The source label tells the article screen whether it came from an outside link or a push.
      Intent intent = ArticleDetailActivity.createIntent(this, Integer.valueOf(id).intValue(),
          isExport ? "export_news" : "push_news");
      intent.putExtra("chg_stt_clr", true);
      startActivity(intent);
    }
  }

  /**
   * Reads the guide's title and size from the local database and opens its detail screen. The
   * cursor is closed on every path, including a missing row or a caught exception.
   */
  private void openGuide(String id, boolean isExport) {
    if (isValidId(id)) {
      Cursor cursor = null;
      try {
        Long longId = Long.valueOf(id);
        cursor = MyApplication.getInstance().getDbHelper().queryGuide(longId.longValue());

        // A null cursor or an empty result means no such guide, so nothing opens; the finally
        // block still runs.
        if (cursor == null || !cursor.moveToFirst()) {
          return;
        }
        Intent intent = SimpleGuideInfo.createIntent(instance, longId.longValue());
        String title =
            cursor.getString(cursor.getColumnIndex("title"));
        intent.putExtra("title", title);
        intent.putExtra("size", cursor.getInt(cursor.getColumnIndex("size")));
        // The intent gets the new-task flag in addition to the title and size extras.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        umengParams.put("用药指南", title);
        MobclickAgent.onEvent(this, "mipush_open", umengParams);
        if (!isExport) {
          AnalyticsUtil.onEventWithLabel(this, pushChannel, "click_notify_guide", id, title);
        } else {
          AnalyticsUtil.onEventWithLabel(this, exportChannel, "export_guide", id, title);
        }
        startActivity(intent);
        // Closed right after use; the finally block skips an already-closed cursor.
        cursor.close();
      } catch (NumberFormatException e) {
      } catch (SQLiteException e) {
      } finally {
        if (cursor != null && !cursor.isClosed()) {
          cursor.close();
        }
      }
    }
  }

  /**
   * Looks up the disease by int id and opens its detail screen with the Chinese name. The
   * analytics event is logged only for outside links.
   */
  private void openDisease(String id, boolean isExport) {
    if (isValidId(id)) {
      try {
        DiseaseBean bean = MyApplication.getInstance().getDbHelper()
            .getDisease(Integer.valueOf(id).intValue());
        if (bean == null || TextUtils.isEmpty(String.valueOf(bean.id))) {
          return;
        }
        Intent intent = DiseaseDetailActivity.newIntent(instance,
            String.valueOf(bean.id), bean.disease_name_cn);
        if (isExport) {
          AnalyticsUtil.onEventWithLabel(this, exportChannel, "export_desease", id, bean.disease_name_cn);
        }
        startActivity(intent);
      } catch (NumberFormatException e) {
      } catch (SQLiteException e) {
      }
    }
  }

  /**
   * Opens a drug's detail screen only when its record has a non-empty display name.
   */
  private void openDrug(String id, boolean isExport) {
    if (isValidId(id)) {
      try {
        Long longId = Long.valueOf(id);
        DrugDetailBean drugDetailBean = MyApplication.getInstance().getDbHelper()
            .getDrugDetail(longId.longValue());

        if (drugDetailBean == null || TextUtils.isEmpty(drugDetailBean.showName)) {
          return;
        }
        Intent intent = new Intent(this, SimpleDrugInfo.class);
        intent.putExtra("title", drugDetailBean.showName);
        // The id is stored as a Long extra, the type the value was parsed to.
        intent.putExtra("id", longId);

        umengParams.put("药品名称", drugDetailBean.showName);
        MobclickAgent.onEvent(this, "mipush_open", umengParams);
        if (!isExport) {
          AnalyticsUtil.onEventWithLabel(this, pushChannel, "click_notify_drug", id, drugDetailBean.showName);
        } else {
          AnalyticsUtil.onEventWithLabel(this, exportChannel, "export_drug", id, drugDetailBean.showName);
        }
        startActivity(intent);
      } catch (NumberFormatException e) {
      } catch (SQLiteException e) {
      }
    }
  }

  /**
   * Accepts only non-empty, all-digit strings that parse to an int above 0. Examples: 123 passes;
   * 0 fails the check above 0; -5 fails isDigitsOnly; 99999999999 is all digits but too large for
   * an int, so the caught NumberFormatException returns false.
   */
  private boolean isValidId(String id) {
    try {
      return !TextUtils.isEmpty(id) && TextUtils.isDigitsOnly(id) && Integer.valueOf(id) > 0;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * Called by the guide list when a sub-category opens, so the next back press closes it instead
   * of exiting.
   */
  @Override
  public void onSubCategoryOpened() {
    guideListVisible = true;
  }

  /**
   * Called when the sub-category closes, so back goes to the exit check again.
   */
  @Override
  public void onSubCategoryClosed() {
    guideListVisible = false;
  }

  /**
   * On the category tab with a sub-category open, back only closes the sub-category. Anywhere else
   * it goes through the double-press exit check.
   */
  @Override
  public void onBackPressed() {
    if (selectedTab == 1 && guideListVisible && (currentFragment instanceof GuideListFragment)) {
      guideListVisible = false;
      ((GuideListFragment) currentFragment).closeSubCategory();
    } else {
      // Presses more than 2000 ms apart only warn and reset the timer. For example, a press 1500
      // ms after the warning exits, while one 2500 ms after warns again.
      if (System.currentTimeMillis() - lastBackPressTime > 2000) {
        ToastUtil.showShort(this, R.string.click_again_to_exit);
        lastBackPressTime = System.currentTimeMillis();
      } else {
        // Marks a real exit for onDestroy, then runs the exit helper's Wi-Fi or non-Wi-Fi path
        // before finishing.
        exiting = true;
        if (NetworkUtil.isWifi(instance)) {
          exitHelper.exitOnWifi();
        } else {
          exitHelper.exit();
        }
        super.onBackPressed();
      }
    }
  }

  /**
   * Cleanup runs after super.onDestroy; download reset and user info sync happen only when exiting
   * was set by the second back press.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (exiting) {
      MyApplication.downloadingIds[0] = "";
      MyApplication.resetDownloadState();
      //update user account properties
      if (!MyApplication.getInstance().isUserInfoSynced()) {
        MyApplication.getInstance().getUserInfoManager().sync();
      }
    }

    EventBus.getDefault().unregister(this);
    // The application reference is cleared only if it still points to this instance, so a newer
    // MainTabs stored in onCreate is kept.
    if (MyApplication.getInstance().mainTabs == this) {
      MyApplication.getInstance().mainTabs = null;
    }
  }

  /**
   * The drawer closes first, then the chosen menu number logs an analytics event and opens its
   * screen. Numbers with no case only close the drawer.
   */
  @Override
  public void onMenuItemSelected(int which) {
    drawerLayout.closeDrawer(Gravity.START);
    switch (which) {
      case 1:
        AnalyticsUtil.onEvent(MainTabs.this, "my_account", "click_about_us");
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("chg_stt_clr", true);
        intent.putExtra("title", getString(R.string.menu_about));
        intent.putExtra("url", getString(R.string.more_about_file));
        startActivity(intent);
        break;
      case 2:
        AnalyticsUtil.onEvent(MainTabs.this, "my_account", "click_feedback");
        Bundle bundle = new Bundle();
        // Feedback opens on the default conversation from the feedback agent, whose id is passed
        // in the bundle.
        String conversationId = new FeedbackAgent(this).getDefaultConversation().getId();
        bundle.putString("conversation_id", conversationId);
        Intent feedbackIntent = new Intent(this, ConversationActivity.class);
        feedbackIntent.putExtras(bundle);
        startActivity(feedbackIntent);
        break;
      case 3:
        AnalyticsUtil.onEvent(MainTabs.this, "my_account", "click_setting");
        startActivity(new Intent(this, SettingsActivity.class));
        break;
      case 5:
        AnalyticsUtil.onEvent(MainTabs.this, "my_account", "rate_app");
        // The market link may have no app that can open it, so ActivityNotFoundException is caught
        // and nothing opens.
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_details))));
        } catch (ActivityNotFoundException e) {
        }
        break;
      case 6:
        AnalyticsUtil.onEvent(MainTabs.this, "my_account", "click_download_manage");
        startActivity(new Intent(this, DownloadedTabs.class));
        break;
      case 10:
        AnalyticsUtil.onEvent(MainTabs.this, "my_account", "click_share");
        startActivity(new Intent(this, ShareAppActivity.class));
        break;
      case 12:
        AnalyticsUtil.onEvent(MainTabs.this, "my_account", "click_user_profile");
        Intent webIntent = new Intent(this, WebActivity.class);
        webIntent.putExtra("chg_stt_clr", true);
        webIntent.putExtra("url", ApiConfig.buildUrl(ApiConfig.getAccountUrl()));
        webIntent.putExtra("title", "账号设置");
        startActivity(webIntent);
        break;
      default:
        break;
    }
  }

  /**
   * Called from outside when a fragment needs the user to log in; it uses the base activity's
   * reLogin.
   */
  @Override
  public void onLoginRequired() {
    reLogin();
  }

  /**
   * On each resume it records the download manager state once, runs the daily data check and
   * records the daily open.
   */
  @Override
  protected void onResume() {
    super.onResume();
    //检测到用户未初始化
    if (MyApplication.settings.getDownloadMode() == 0) {
      // Download mode 0 means unset: it becomes 1 if the system download manager is enabled, 2 if
      // the user disabled it, or 3 otherwise. Cases 2 and 3 send the device info to analytics.
      if (DownloadHelper.isDownloadManagerEnabled(this)) {
        MyApplication.settings.setDownloadMode(1);
      } else if (DownloadHelper.isDownloadManagerDisabledByUser(this)) {//下载管理被禁用
        MyApplication.settings.setDownloadMode(2);
        HashMap<String, String> umengParams = new HashMap<>();
        umengParams.put("dev_info", DeviceUtil.getDeviceInfo());
        MobclickAgent.onEvent(this, "DOWNLOAD_MANAGER_DISABLED_USER", umengParams);
      } else {//下载管理分支未知异常
        MyApplication.settings.setDownloadMode(3);
        HashMap<String, String> umengParams = new HashMap<>();
        umengParams.put("dev_info", DeviceUtil.getDeviceInfo());
        MobclickAgent.onEvent(this, "DOWNLOAD_MANAGER_DISABLED_UNKNOWN", umengParams);
      }
    }

    if (MyApplication.settings.getInt(MyApplication.AUTO_UPDATE) == 1) {
      // The last check time is stored as a string of milliseconds and parsed to a long here.
      long lastTime = Long.parseLong(MyApplication.settings.getLastDataCheckTime());
      // 24 * 60 * 60 * 1000 is 86,400,000 ms, so the data update service restarts only when at
      // least a full day has passed since the last check.
      if (System.currentTimeMillis() - lastTime >= 24 * 60 * 60 * 1000) {//大于一天
        startService(new Intent(this, DataUpdateService.class));
      }
    }

    //DAU
    recordDailyOpen();
  }

  /**
   * Stores today as opened, then sets the run of consecutive open days from the last three days.
   * For example, opened yesterday and the day before gives 3, yesterday only gives 2, and not
   * yesterday gives 1. The value never goes above 3.
   */
  private void recordDailyOpen() {
    // The dates are turned into yyyyMMdd keys, and each key marks whether the app was opened on
    // that day.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
    Calendar calendar = Calendar.getInstance();
    Date dateToday = calendar.getTime();
    // Each step back one day is taken on the same calendar, giving yesterday and then the day
    // before.
    calendar.add(Calendar.DAY_OF_YEAR, -1);
    Date yesterday = calendar.getTime();
    calendar.add(Calendar.DAY_OF_YEAR, -1);
    Date theDayBeforeYesterday = calendar.getTime();

    String today = dateFormat.format(dateToday);
    String date1 = dateFormat.format(yesterday);
    String date2 = dateFormat.format(theDayBeforeYesterday);


    //判断今天是否打开过
    boolean openToday = MyApplication.settings.isOpenedOn(today);
    //判断昨天是否打开过
    boolean openDayBefore = MyApplication.settings.isOpenedOn(date1);

    //记录今天已打开
    if (!openToday) {
      // Today is written only once per day; later resumes on the same day skip the write.
      MyApplication.settings.setOpenedOn(today);
    }

    // The result is stored under the current user id on every call, even when today was already
    // recorded.
    if (openDayBefore) {//昨天打开过
      if (MyApplication.settings.isOpenedOn(date2)) {//前天打开过
        MyApplication.settings.setContinuousOpenDays(3, MyApplication.getInstance().getUserId());
      } else {//前天没开
        MyApplication.settings.setContinuousOpenDays(2, MyApplication.getInstance().getUserId());
      }
    } else {//昨天没有打开过
      MyApplication.settings.setContinuousOpenDays(1, MyApplication.getInstance().getUserId());
    }
  }
}
