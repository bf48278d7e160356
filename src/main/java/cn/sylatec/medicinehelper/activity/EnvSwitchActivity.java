/*
 * Lets the user pick one of three backend environments with mutually exclusive switches and apply
 * it with the confirm button. The same screen clears cached data, empties the downloaded drug
 * category table and routes five buttons to backToHomePage with indexes 0 to 4. Applying an
 * environment changes the global NetworkConfig and resets the user session.
 */
package cn.sylatec.medicinehelper.activity;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import cn.sylatec.medicinehelper.R;
import com.alibaba.android.arouter.facade.annotation.Route;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.network.NetworkConfig;
import cn.sylatec.medicinehelper.common.provider.exdrugdb.data.DrugCatDatabase;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.sso.v2.UserSession;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@Route(path = "/app/envswitch")
public class EnvSwitchActivity extends BaseSwipeBackActivity implements View.OnClickListener {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_env_switch);
    final SwitchCompat onlineSwitch = (SwitchCompat) findViewById(R.id.buttonOnline);
    final SwitchCompat developSwitch = (SwitchCompat) findViewById(R.id.buttonDevelop);
    final SwitchCompat testSwitch = (SwitchCompat) findViewById(R.id.buttonTest);
    Button confirmButton = (Button) findViewById(R.id.buttonConfirm);
    findViewById(R.id.textClearCache).setOnClickListener(this);
    findViewById(R.id.textDeleteDownloadDBInfo).setOnClickListener(this);

    // The switch for the environment currently set in NetworkConfig starts checked; the listeners
    // are attached afterwards, so this initial check triggers none of them.
    switch (NetworkConfig.getEnv()) {
      case ENV_PRODUCT:
        onlineSwitch.setChecked(true);
        break;
      case ENV_DEVELOP:
        developSwitch.setChecked(true);
        break;
      case ENV_TEST:
        testSwitch.setChecked(true);
        break;
    }

    // Checking one switch unchecks the other two, so at most one is ever on; unchecking a switch
    // leaves the others as they are.
    onlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          developSwitch.setChecked(false);
          testSwitch.setChecked(false);
        }
      }
    });

    developSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          onlineSwitch.setChecked(false);
          testSwitch.setChecked(false);
        }
      }
    });

    testSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          onlineSwitch.setChecked(false);
          developSwitch.setChecked(false);
        }
      }
    });

    confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        NetworkConfig.Env newEnv;
        // If the user unchecked every switch, the production environment is chosen.
        if (onlineSwitch.isChecked()) {
          newEnv = NetworkConfig.Env.ENV_PRODUCT;
        } else if (developSwitch.isChecked()) {
          newEnv = NetworkConfig.Env.ENV_DEVELOP;
        } else if (testSwitch.isChecked()) {
          newEnv = NetworkConfig.Env.ENV_TEST;
        } else {
          newEnv = NetworkConfig.Env.ENV_PRODUCT;
        }
        switchEnv(newEnv);
      }
    });

    findViewById(R.id.button1).setOnClickListener(this);
    findViewById(R.id.button2).setOnClickListener(this);
    findViewById(R.id.button3).setOnClickListener(this);
    findViewById(R.id.button4).setOnClickListener(this);
    findViewById(R.id.button5).setOnClickListener(this);
  }

  /**
   * The services are set up again after the new environment is stored, then a toast names the
   * environment picked.
   */
  private void switchEnv(NetworkConfig.Env env) {
    NetworkConfig.setEnv(env);
    NetworkConfig.initServices(mContext);
    switch (env) {
      case ENV_PRODUCT:
        ToastUtil.showToast(mContext, "你已处于用户正式环境");
        break;
      case ENV_DEVELOP:
        ToastUtil.showToast(mContext, "你已处于开发者测试环境");
        break;
      case ENV_TEST:
        ToastUtil.showToast(mContext, "你已处于测试环境");
        break;
    }
    // Switching always clears the stored session. The login-completed flag is set true for the
    // develop and test environments and false for production.
    UserSession.getInstance(mContext).clear();
    UserSession.getInstance(mContext.getApplicationContext()).setLoginCompleted(env != NetworkConfig.Env.ENV_PRODUCT);
  }

  @Override
  public void onClick(View v) {
    // Buttons 1 to 5 map to home page indexes 0 to 4; the two text views start the maintenance
    // actions.
    switch (v.getId()) {
      case R.id.button1:
        backToHomePage(0);
        break;
      case R.id.button2:
        backToHomePage(1);
        break;
      case R.id.button3:
        backToHomePage(2);
        break;
      case R.id.button4:
        backToHomePage(3);
        break;
      case R.id.button5:
        backToHomePage(4);
        break;
      case R.id.textDeleteDownloadDBInfo:
        deleteDownloadDbInfo();
        break;
      case R.id.textClearCache:
        clearCache();
        break;
    }
  }

  private void deleteDownloadDbInfo() {
    // deleteAll runs on the io scheduler and the success toast on the main thread. The toast is
    // not shown if deleteAll throws.
    Completable.fromAction(new Action() {
      @Override
      public void run() {
        DrugCatDatabase.getInstance(mContext).drugCatDao().deleteAll();
      }
    })
    .subscribeOn(Schedulers.io())
    .unsubscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())
    .subscribe(new Action() {
      @Override
      public void run() {
        ToastUtil.showToast(mContext, "离线数据包分类信息删除成功");
      }
    });
  }

  /**
   * 清除缓存，清昨天和前天
   */
  private void clearCache() {
    // Cache keys here are day stamps in yyyyMMdd form; formatting with a fixed locale keeps the
    // digits independent of the device language.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
    Calendar calendar = Calendar.getInstance();
    // The calendar is moved back one day and then one more, giving yesterday and the day before.
    // Today's key and older keys are left untouched.
    calendar.add(Calendar.DAY_OF_YEAR, -1);
    Date yesterday = calendar.getTime();
    calendar.add(Calendar.DAY_OF_YEAR, -1);
    Date before = calendar.getTime();
    String yesterdayStr = sdf.format(yesterday);
    String beforeStr = sdf.format(before);
    // 只需要清除前两天的
    CommonApplication.CacheUtil.remove(yesterdayStr);
    CommonApplication.CacheUtil.remove(beforeStr);
    ToastUtil.showToast(mContext,"操作成功");
  }
}
