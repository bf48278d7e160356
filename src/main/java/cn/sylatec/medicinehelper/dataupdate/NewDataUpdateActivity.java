/*
 * Settings screen for data updates, opened through the "/app/dataUpdate" route. On creation it
 * shows the current database version, binds a switch for auto-update over mobile data, and deletes
 * leftover extra database files. Turning the switch on asks for confirmation; on confirm it
 * enqueues DataUpdateService and stores 1. Turning it off or cancelling stores 2, which
 * DataUpdateService treats as Wi-Fi only.
 */
package cn.sylatec.medicinehelper.dataupdate;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import com.alibaba.android.arouter.facade.annotation.Route;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.NotificationUtils;
import cn.sylatec.medicinehelper.common.util.TextHelper;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@Route(path = "/app/dataUpdate")
public class NewDataUpdateActivity extends BaseSwipeBackActivity {

  private TextView currDbVersion;
  private SwitchCompat wifiSwitch;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_new_data_update);
    pageName = "update_data";
    setupToolbar();
    initViews();
    showDbVersion();
    // The extra database, its zip and the ".temp" companion are removed every time the screen
    // opens. Missing files are skipped and the result of delete is not checked.
    clearOldData();
  }

  private void clearOldData() {
    removeFile(FilePaths.getExtraDbPath());
    removeFile(FilePaths.getExtraZipPath());
    removeFile(FilePaths.getExtraZipPath() + ".temp");
  }

  private void removeFile(String path) {
    File file = new File(path);
    if (file.exists()) {
      file.delete();
    }
  }

  private void initViews() {
    currDbVersion = (TextView) findViewById(R.id.tv_curr_db_ver);
    wifiSwitch = (SwitchCompat) findViewById(R.id.data_update_wifi_switch);
    int wifiUpdateConfig = CommonApplication.configStore.getAutoUpdateData(CommonApplication.versionName);
    // Only value 1 shows the switch as on; 0 and 2 both show as off.
    wifiSwitch.setChecked(wifiUpdateConfig == 1);
    wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
          CommonApplication.configStore.setAutoUpdateData(CommonApplication.versionName, 2);
          AnalyticsUtils.trackEvent(mContext, pageName, "mobile_auto_update_off");
          return;
        }
        NotificationUtils.showAlertDialog(mContext,
            getString(R.string.turn_on_mobile_data_update),
            getString(R.string.mobile_data_update_alert), getString(R.string.confirm),
            getString(R.string.cancel), new NotificationUtils.AlertCallback() {
              @Override
              public void onConfirm() {
                // The intent names DataUpdateService explicitly, because start enqueues only
                // intents that carry a component.
                DataUpdateService.start(mContext,
                    new Intent(mContext, DataUpdateService.class));
                CommonApplication.configStore.setAutoUpdateData(CommonApplication.versionName, 1);
                AnalyticsUtils.trackEvent(mContext, pageName, "mobile_auto_update_on");
              }

              @Override
              public void onCancel() {
                // Unchecking here calls onCheckedChanged again with false, which also stores 2 and
                // logs the off event.
                wifiSwitch.setChecked(false);
                CommonApplication.configStore.setAutoUpdateData(CommonApplication.versionName, 2);
              }
            });
      }
    });
  }

  private void showDbVersion() {
    // Shows the stored main start time as yyyy-MM-dd HH:mm. If that time cannot be parsed, it
    // falls back to the bundled db_version string.
    Date date = TextHelper.parseDate(CommonApplication.configStore.getMainDbPackageUpdateStartTime());
    if (date != null) {
      SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
      currDbVersion.setText(sf.format(date));
    } else {
      String mainDb = getString(R.string.db_version);
      String format = "";
      // Only an 8-character version is split. Characters 0–4 are the year, 4–6 the month and 6
      // onward the day, so "20160322" becomes "2016-03-22"; the literals only supply lengths. Any
      // other length shows empty text.
      if (mainDb.length() == 8) {
        String year = mainDb.substring(0, "2016".length());
        String month = mainDb.substring("201603".length() - "03".length(), "201603".length());
        String day = mainDb.substring("20160322".length() - "22".length());
        format = year + "-" + month + "-" + day;
      }
      currDbVersion.setText(format);
    }
  }

  /**
   * initialize toolbar
   */
  private void setupToolbar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    DrugsToolbarView drugsToolbarView = new DrugsToolbarView(mContext);
    drugsToolbarView.setTitle("数据更新");
    initToolbar(toolbar, drugsToolbarView);
  }
}
