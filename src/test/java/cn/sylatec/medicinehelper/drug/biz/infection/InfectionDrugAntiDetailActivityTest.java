/*
 * Checks the antibacterial spectrum page: the launcher's intent carries the spectrum type, the
 * activity loads the bundled page, and the title toggles a filter list. Picking an option retitles
 * the screen, hides the list and mask, and changes the bacterium that pageInit reports. The test
 * reads the page's HTML to check that the pageInit values match its script, taps its note into the
 * level dialog, and opens the level activity. No @Config names CommonApplication here, so its
 * static context and config store are set by hand first.
 */
package cn.sylatec.medicinehelper.drug.biz.infection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.favorite.AppPreferences;
import cn.sylatec.medicinehelper.common.webtool.DrugsWebView;
import cn.sylatec.medicinehelper.drug.R;
import cn.sylatec.medicinehelper.drug.biz.DrugcTestSupport;
import cn.sylatec.medicinehelper.drug.biz.HybridPageTestSupport;

import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The antibacterial spectrum page, its bacterium filter and the level explanation. */
@RunWith(RobolectricTestRunner.class)
public class InfectionDrugAntiDetailActivityTest {

  @Test
  public void loadsTheSpectrumPageFiltersByBacteriumAndOpensTheLevelNote() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    CommonApplication.appContext = app;
    CommonApplication.configStore = new AppPreferences(app);
    Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
    // The type "penicillin" goes into the antibacterialSpectrumType extra, and the page script
    // keys its levels by that value as well.
    InfectionDrugAntiDetailActivity.Launcher.start(caller, "penicillin", "青霉素");
    Intent intent = shadowOf(caller).getNextStartedActivity();
    assertEquals("penicillin", intent.getStringExtra("antibacterialSpectrumType"));

    InfectionDrugAntiDetailActivity activity =
        Robolectric.buildActivity(InfectionDrugAntiDetailActivity.class, intent).setup().get();
    DrugsWebView webView = activity.findViewById(R.id.webview);
    String loaded = shadowOf(webView).getLastLoadedUrl();
    assertNotNull(loaded);
    assertTrue(loaded, loaded.endsWith("antibacterialSpectrum.html"));

    // the title opens the filter; the options carry the labels in the code's order
    TextView title = activity.findViewById(R.id.tv_title);
    // Before any choice the title reads "全部"; option 1 is the first real bacterium group.
    assertEquals("全部", title.getText().toString());
    title.performClick();
    ViewGroup options = activity.findViewById(R.id.dialog_select);
    assertEquals(View.VISIBLE, options.getVisibility());
    TextView second = (TextView) options.getChildAt(1);
    assertEquals("需氧革兰阳性球菌", second.getText().toString());

    // choosing one sets it as the title, closes the filter and reloads the page
    second.performClick();
    // The choice posts work to the main looper; idling it applies the new title and the GONE
    // visibilities before the asserts.
    ShadowLooper.idleMainLooper();
    assertEquals("需氧革兰阳性球菌", title.getText().toString());
    assertEquals(View.GONE, options.getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.view_mask).getVisibility());

    // the page holds the levels of the class and the group that pageInit answers, and its note opens the level dialog
    JSONObject init = DrugcTestSupport.askPage(webView, "pageInit");
    // BacteriumType is the key of the option chosen above, so the filter reaches the page.
    assertEquals("oxyGramPCo", init.getString("BacteriumType"));
    Document page = HybridPageTestSupport.page("dxy_hybrid/antibacterialSpectrum.html");
    // The page's script must hold an entry for the type pageInit reports, starting with '青霉素', and
    // one for the chosen group's key and label.
    assertTrue(page.html().contains(init.getString("AntibacterialSpectrumType") + ": ['青霉素'"));
    assertTrue(page.html().contains("['oxyGramPCo', '需氧革兰阳性球菌'"));
    // Tapping #intro reaches the bridge, which shows a dialog fragment tagged "levelIntro".
    HybridPageTestSupport.tap(webView, page, "#intro");
    assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("levelIntro"));

    activity.findViewById(R.id.tv_level).performClick();
    Intent level = shadowOf(activity).getNextStartedActivity();
    assertEquals(InfectionAntiLevelActivity.class.getName(), level.getComponent().getClassName());
    // Building the level activity and finding its toolbar checks that the started intent is enough
    // to inflate it.
    assertNotNull(Robolectric.buildActivity(InfectionAntiLevelActivity.class, level).setup().get()
        .findViewById(R.id.toolbar));
  }
}
