/*
 * Runs the launch screen, from the storage-permission check to leaving for MainActivity or the
 * push target. A 3-second skipRunnable, reposted after 300 ms on ad clicks, drives checkDbVersion.
 * A first launch shows the guide fragment instead, whose onRightNowClick does the same step.
 * checkDbVersion either shows DbLoadFragment, whose onFinish continues, or goes straight to
 * checkLogin. checkLogin then reaches handleIntentAndNavigate directly or after the login screen
 * returns RESULT_OK to onActivityResult. The handler and the ad link and title fields are shared
 * between these steps.
 */
package cn.sylatec.medicinehelper.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sylatec.library.ad.AdManager;
import cn.sylatec.library.ad.model.AdvertisementBean;
import cn.sylatec.library.gpush.PushHelper;
import cn.sylatec.library.gpush.upload.PushStatusUploader;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.base.activity.BaseActivity;
import cn.sylatec.medicinehelper.common.base.activity.LoginTransferActivity;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.network.NetworkConfig;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.util.FragmentUtils;
import cn.sylatec.medicinehelper.common.util.PermissionUtils;
import cn.sylatec.medicinehelper.common.util.StatusBarUtil;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.guide.AppGuideFragment2;
import cn.sylatec.medicinehelper.guide.DbLoadFragment;
import cn.sylatec.medicinehelper.guide.DbLoadListener;
import cn.sylatec.medicinehelper.guide.GuideListener;
import cn.sylatec.medicinehelper.push.PushRouter;
import cn.sylatec.sso.v2.UserSession;

import com.bumptech.glide.Glide;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DrugLaunchActivity extends BaseActivity implements GuideListener, DbLoadListener {

  private ImageView adImage;
  private TextView countDownView;
  /**
   * One handler holds the pending skipRunnable, so removeCallbacks can cancel or replace it before
   * it fires.
   */
  private Handler handler = new Handler();
  private String adLinkUrl;
  private String adTitle;

  /**
   * Every delayed skip path ends here, so the database check starts when the ad time runs out or
   * the user skips.
   */
  private Runnable skipRunnable = new Runnable() {
    @Override
    public void run() {
      checkDbVersion();
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    StatusBarUtil.setTransparent(this);
    StatusBarUtil.setDarkMode(this);
    setRootView(true);
    setContentView(R.layout.startup);

    initViews();
    // The flow starts at once only when the permission helper returns true; otherwise it waits for
    // onRequestPermissionsResult with request code 101.
    if (PermissionUtils.requestPermissionWithRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 101, getString(R.string.msg_file_pms_access))) {
      startLaunchFlow();
    }
  }

  private void initViews() {
    adImage = (ImageView) findViewById(R.id.ad_image);
    countDownView = (TextView) findViewById(R.id.count_down_view);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // A denied or cancelled request (empty grantResults) closes the launch screen, because the
    // flow never starts without storage access.
    if (requestCode == 101) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startLaunchFlow();
      } else {
        finish();
      }
    }
  }

  /**
   * The 3-second skip is scheduled before the branch, so both branches begin with a pending skip.
   */
  private void startLaunchFlow() {
    enableAnalytics();
    scheduleSkip();

    // No cached entry for cacheKey is treated as a first launch; the pending skip is cancelled so
    // the guide stays until its button is pressed.
    boolean isCached = CommonApplication.CacheUtil.isCached(CommonApplication.cacheKey);
    if (!isCached) {
      // 首次启动
      handler.removeCallbacks(skipRunnable);
      showLaunchFragment();
    } else {
      showAd();
    }
  }

  /**
   * The ad views are hidden so that only the fragment placed in launchContent is visible.
   */
  private void showLaunchFragment() {
    hideAdViews();
    FragmentUtils.replaceFragment(this, R.id.launchContent, AppGuideFragment2.newInstance());
  }

  @Override
  public void onRightNowClick() {
    checkDbVersion();
  }

  /**
   * Shown when the local drug database is missing, outdated or its version cannot be read; its
   * listener callback onFinish continues to checkLogin.
   */
  private void showDbUpdate() {
    hideAdViews();
    ToastUtil.showToast(this, "您有数据需要更新！");
    FragmentUtils.replaceFragment(this, R.id.launchContent, DbLoadFragment.newInstance());
  }

  /**
   * 隐藏广告相关的view
   */
  private void hideAdViews() {
    findViewById(R.id.bottom).setVisibility(View.GONE);
    adImage.setVisibility(View.GONE);
    countDownView.setVisibility(View.GONE);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onFinish() {
    checkLogin();
  }

  /**
   * 开启统计
   */
  private void enableAnalytics() {
    MobclickAgent.setCatchUncaughtExceptions(true);
    AnalyticsConfig.enable = true;
  }

  /**
   * The ad from slot "16191" wins over the ad for the app id when both exist. With an image, the
   * 3-second skip is left in place and a tap on the image or countdown shortens it. Without an
   * image or without any ad, the skip is shortened to 300 ms.
   */
  private void showAd() {
    AdvertisementBean appAdBanner = AdManager.getAd(getApplicationContext(), "16191");
    AdvertisementBean defaultAd = AdManager.getAd(getApplicationContext(), NetworkConfig.getAppId());

    // 优先取 16191 广告位
    final AdvertisementBean clickBean = appAdBanner != null ? appAdBanner : defaultAd;

    if (clickBean != null) {
      String materialSrc = clickBean.getMaterial_src();
      String materialUrl = clickBean.getMaterial_url();
      final String title = clickBean.getMaterial_name();
      final String linkUrl = AdManager.getLinkParam(materialUrl);
      if (!TextUtils.isEmpty(materialSrc)) {
        adImage.setVisibility(View.VISIBLE);
        Glide.with(this).load(materialSrc).into(adImage);
        // The image is clickable only when a link could be extracted; the link and title are kept
        // so handleIntentAndNavigate can pass them to MainActivity.
        if (!TextUtils.isEmpty(linkUrl)) {
          adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              AdManager.openMaterial(getApplicationContext(), clickBean);
              adLinkUrl = linkUrl;
              adTitle = title;
              scheduleNext();
            }
          });
        }

        countDownView.setVisibility(View.VISIBLE);
        countDownView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            scheduleNext();
          }
        });
      } else {
        adImage.setVisibility(View.GONE);
        countDownView.setVisibility(View.GONE);
        scheduleNext();
      }
    } else {
      scheduleNext();
    }
  }

  private void scheduleSkip() {
    handler.postDelayed(skipRunnable, 3000);
  }

  /**
   * Removing before posting keeps at most one pending skipRunnable, so repeated taps still run
   * checkDbVersion once.
   */
  private void scheduleNext() {
    handler.removeCallbacks(skipRunnable);
    handler.postDelayed(skipRunnable, 300);
  }

  /**
   * 检查数据库更新
   */
  private void checkDbVersion() {
    // A missing database file goes straight to the download screen without asking for the stored
    // version.
    final File dbFile = new File(FilePaths.getDrugDbPath());
    if (!dbFile.exists()) {
      showDbUpdate();
      return;
    }

    ResultCallback<String> callback = new ResultCallback<String>() {
      @Override
      public void onSuccess(String version) {
        try {
          int localDbVersion = Integer.parseInt(version);
          // If the db_version resource is higher than the stored version, the old file is deleted
          // before the download screen. For example, resource 5 and stored "4" deletes and
          // reloads, while stored "5" goes on to checkLogin.
          if (Integer.parseInt(getResources().getString(R.string.db_version)) > localDbVersion) {
            if (dbFile.exists()) {
              dbFile.delete();
            }
            showDbUpdate();
          } else {
            checkLogin();
          }

        } catch (NumberFormatException e) {
          showDbUpdate();
        }
      }

      @Override
      public void onError(Throwable e) {
        showDbUpdate();
      }
    };
    // The request is registered with addDisposable so the base activity can manage its lifetime.
    addDisposable(DataRepository.getInstance().loadDbVersion(callback));
  }

  private void checkLogin() {
    if (UserSession.getInstance(mContext.getApplicationContext()).isLoggedIn()) {
      handleIntentAndNavigate();
    } else {
      LoginTransferActivity.start(this);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 123 is the login screen's result; anything but RESULT_OK closes the launch
    // screen.
    if (requestCode == 123) {
      if (resultCode == Activity.RESULT_OK) {
        handleIntentAndNavigate();
      } else {
        finish();
      }
    }
  }

  private void handleIntentAndNavigate() {
    if (getIntent() != null) {

      // A launch from a push notification routes the push payload with request code 100002,
      // reports the click and then finishes without opening MainActivity here.
      if (getIntent().hasExtra("gpush")) {
        // 如果是推送打开启动页，则跳过启动页的拦截页，并通知服务端告诉推送点击
        String pushJson = getIntent().getStringExtra("gpush");
        // 不为空需要自定义动作处理
        if (!TextUtils.isEmpty(pushJson)) {
          PushRouter.dispatchPushJson(this, pushJson, 100002);
          try {
            JSONObject jsonObject = new JSONObject(pushJson);
            // The click is reported only when the payload parses as JSON with a traceId and a
            // client id is available; a JSON error is printed and skipped.
            String traceId = jsonObject.get("traceId").toString();
            String clientId = PushHelper.getClientId(this);

            if (traceId != null && clientId != null) {
              PushStatusUploader.reportPushClick(this, traceId, false, clientId);
            }

          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
        finish();
      } else {
        // Any deep-link data and its jump_from_type are forwarded to MainActivity.
        Intent intent = new Intent(this, MainActivity.class);
        if (getIntent().getData() != null) {
          intent.setData(getIntent().getData());
          intent.putExtra("jump_from_type", getIntent().getStringExtra("jump_from_type"));
        }

        // An ad tapped during the launch replaces the forwarded data with an ad URI carrying the
        // encoded link and title.
        if (!TextUtils.isEmpty(adLinkUrl)) {
          intent.setData(Uri.parse("dxy-drugs://ad?url=" + Uri.encode(adLinkUrl) + "&text=" + Uri.encode(adTitle)));
        }

        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        finish();
      }
    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    return true;
  }

  @Override
  public void onBackPressed() {
    //截断back键
  }
}
