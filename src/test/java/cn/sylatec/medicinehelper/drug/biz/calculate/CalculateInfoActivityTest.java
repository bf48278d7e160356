/*
 * Checks that FormulaLoader reads the bundled plist into two formulas in file order, then opens
 * CalculateInfoActivity with the second formula's text, source and footnote and inspects the HTML
 * handed to its web view. No database or server is used; the application statics are filled by
 * hand before the loader runs.
 */
package cn.sylatec.medicinehelper.drug.biz.calculate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.favorite.AppPreferences;
import cn.sylatec.medicinehelper.drug.R;
import cn.sylatec.medicinehelper.drug.biz.calculate.input.FormulaList;
import cn.sylatec.medicinehelper.drug.biz.calculate.input.FormulaLoader;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The native calculators come from assets/calculate.plist, one Formula per entry in file
 * order; the formula intro fills formulaIntro.html with a formula's text, source and footnote.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculateInfoActivityTest {

  @Test
  public void theIntroOfAFormulaFromThePlistShowsItsTextSourceAndFootnote() {
    Application app = RuntimeEnvironment.getApplication();
    // This class runs without the @Config naming CommonApplication that the other tests use, so
    // the static context and config store are assigned here before FormulaLoader and the activity
    // run.
    CommonApplication.appContext = app;
    CommonApplication.configStore = new AppPreferences(app);
    List<FormulaList.Formula> formulas = FormulaLoader.getFormulas(app);
    // Exactly two entries: the indexes 0 and 1 used below depend on the plist's length and order.
    assertEquals(2, formulas.size());
    FormulaList.Formula bmi = formulas.get(0);
    assertEquals("1", bmi.getId());
    assertEquals("体重指数（BMI）", bmi.getName());
    // getResult is a plist dictionary; its "title" key holds the result's label.
    assertEquals("BMI", bmi.getResult().objectForKey("title").toString());
    // "footnote" is absent from the first entry: it reads as an empty string
    assertEquals("", bmi.getFootnote());
    FormulaList.Formula ccr = formulas.get(1);

    // The three strings reach the activity only through its intent.
    CalculateInfoActivity activity = Robolectric.buildActivity(CalculateInfoActivity.class,
        CalculateInfoActivity.newIntent(app, ccr.getFormulaText(), ccr.getResource(), ccr.getFootnote()))
        .setup().get();

    WebView page = activity.findViewById(R.id.wv_cal_info);
    // The activity loads the filled template as data rather than by URL, so the check reads the
    // last loadDataWithBaseURL call instead of the last loaded URL.
    String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
    // Each value must sit inside the template's p element of the matching id; the source and
    // footnote are compared with the plist's literal text.
    assertTrue(html, html.contains("<p id=\"formula\">" + ccr.getFormulaText() + "</p>"));
    assertTrue(html, html.contains("<p id=\"resource\">Cockcroft DW, Gault MH. Nephron 1976</p>"));
    assertTrue(html, html.contains("<p id=\"footnote\">Scr 以 mg/dl 计</p>"));
  }
}
