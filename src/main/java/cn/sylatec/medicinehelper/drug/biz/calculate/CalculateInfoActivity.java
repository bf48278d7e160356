/*
 * Shows a calculator's method description. It reads the formulaIntro.html asset as a format
 * template, fills it with the formula, source and footnote strings passed in the intent, and loads
 * the result into a WebView. The exit animation is applied both on back press and on the toolbar
 * back button.
 */
package cn.sylatec.medicinehelper.drug.biz.calculate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.drug.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 医学计算器说明界面
 */
public class CalculateInfoActivity extends BaseSwipeBackActivity {
  private static final String EXTRA_FORMULA = "formula";
  private static final String EXTRA_RESOURCE = "resource";
  private static final String EXTRA_FOOTNOTE = "footnote";

  private String formula;
  private String resource;
  private String footnote;

  public static Intent newIntent(Context context, String formula, String resource, String footnote) {
    Intent intent = new Intent(context, CalculateInfoActivity.class);
    intent.putExtra(CalculateInfoActivity.EXTRA_FORMULA, formula);
    intent.putExtra(CalculateInfoActivity.EXTRA_RESOURCE, resource);
    intent.putExtra(CalculateInfoActivity.EXTRA_FOOTNOTE, footnote);
    return intent;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_cal_info);

    pageName = "calculation_detail";

    // A missing extra is null, which String.format writes out as the text null.
    this.formula = getIntent().getStringExtra(EXTRA_FORMULA);
    this.resource = getIntent().getStringExtra(EXTRA_RESOURCE);
    this.footnote = getIntent().getStringExtra(EXTRA_FOOTNOTE);

    overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);

    setupToolbar();

    // Any exception while loading, including a template whose placeholders do not fit the three
    // arguments, is swallowed and the WebView is left without content.
    try {
      loadFormula();
    } catch (Exception ignored) {
    }
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(0, R.anim.push_up_out);
  }

  private void setupToolbar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    DrugsToolbarView toolbarView = new DrugsToolbarView(this);
    toolbarView.setTitle(getString(R.string.cal_instruction));

    super.initToolbar(toolbar, toolbarView);
  }

  /**
   * Only the BACK target is handled; it finishes with the same exit animation as onBackPressed.
   */
  @Override public void onToolbarClick(DrugsToolbarView.ToolbarTarget target) {
    if (target == DrugsToolbarView.ToolbarTarget.BACK) {
      finish();
      overridePendingTransition(0, R.anim.push_up_out);
    }
  }

  private void loadFormula() {
    WebView wv_cal_info = (WebView) findViewById(R.id.wv_cal_info);
    String htmlStr = "";
    BufferedReader in = null;

    try {
      in = new BufferedReader(
          new InputStreamReader(getAssets().open("formulaIntro.html")));
      String str;
      // readLine drops line breaks, so lines are joined with no separator; an IOException keeps
      // whatever was read up to that point.
      while ((str = in.readLine()) != null) {
        htmlStr += str;
      }
    } catch (IOException e) {
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ignored) {
        }
      }
    }

    // htmlStr is the format string, with formula, resource and footnote as its first, second and
    // third arguments; the asset base URL lets the page refer to other bundled files.
    wv_cal_info.loadDataWithBaseURL("file:///android_asset/",
        String.format(htmlStr, formula, resource, footnote),
        "text/html", "utf-8", null);
  }

  @Override protected void onResume() {
    super.onResume();
    AnalyticsUtils.trackPageView(this, "show_calculation-readme", "", "", "");
  }
}
