/*
 * Checks that both the explanation page and the info page show the title and bundled page that
 * type 1 maps to. In each half the launcher records an intent on the caller's shadow. The test
 * takes that intent back with getNextStartedActivity and feeds it to Robolectric.buildActivity to
 * create the page. It then reads the title view and the WebView's last loaded URL.
 */
package cn.sylatec.medicinehelper.drug.biz.evidence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.favorite.AppPreferences;
import cn.sylatec.medicinehelper.drug.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The evidence-based medicine explanation pages open their bundled page under the type's title. */
@RunWith(RobolectricTestRunner.class)
public class EbmDescActivityTest {

  @Test
  public void eachTypeOpensItsPageUnderItsTitle() {
    // No @Config names CommonApplication here, so its static context and config store are filled
    // by hand before any activity is built.
    Application app = RuntimeEnvironment.getApplication();
    CommonApplication.appContext = app;
    CommonApplication.configStore = new AppPreferences(app);
    // A bare Activity is enough as the caller: Robolectric records the intents it starts instead
    // of running them.
    Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    // The same type 1 gives "超说明书用药" on this page but the pharmacokinetics title on
    // EbmInfoActivity below, so one number maps to different pages per activity.
    EbmDescActivity.Launcher.start(caller, 1);
    Intent desc = shadowOf(caller).getNextStartedActivity();
    Activity descPage = Robolectric.buildActivity(EbmDescActivity.class, desc).setup().get();
    assertEquals("超说明书用药", ((TextView) descPage.findViewById(R.id.title)).getText().toString());
    // getLastLoadedUrl stays null until loadUrl is called, so the null check comes before
    // endsWith.
    String url = shadowOf((android.webkit.WebView) descPage.findViewById(R.id.webview)).getLastLoadedUrl();
    assertNotNull(url);
    assertTrue(url, url.endsWith("evidenceFeature.html"));

    EbmInfoActivity.start(caller, 1);
    Intent info = shadowOf(caller).getNextStartedActivity();
    Activity infoPage = Robolectric.buildActivity(EbmInfoActivity.class, info).setup().get();
    assertEquals("药物代谢动力学数据", ((TextView) infoPage.findViewById(R.id.title)).getText().toString());
    url = shadowOf((android.webkit.WebView) infoPage.findViewById(R.id.webview)).getLastLoadedUrl();
    assertTrue(url, url.endsWith("detail_specification.html"));
  }
}
