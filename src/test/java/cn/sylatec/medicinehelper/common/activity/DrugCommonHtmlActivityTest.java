/*
 * Starts the common HTML activity through its static start() from a plain caller activity, then
 * builds it from the intent start() queued on the caller. The test checks that the page sits as
 * the single child of the base layout, that the toolbar title shows the given title and that the
 * web view loaded the given page. It ends by checking that the toolbar's back icon finishes the
 * activity. No application is set in @Config, so the test fills the CommonApplication statics it
 * needs by hand.
 */
package cn.sylatec.medicinehelper.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.favorite.AppPreferences;
import cn.sylatec.medicinehelper.common.webtool.DrugsWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrugCommonHtmlActivityTest {

    @Test
    public void showsThePageUnderItsTitleAndTheToolbarBackClosesIt() {
        // With no application class configured, appContext and configStore are set here, before
        // the activity is built.
        Application app = RuntimeEnvironment.getApplication();
        CommonApplication.appContext = app;
        CommonApplication.configStore = new AppPreferences(app);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // start() takes a relative page name and a title; under Robolectric it only records the
        // intent on the caller's shadow.
        DrugCommonHtmlActivity.start(caller, "./claimCaption.html", "认领说明");
        // This is the intent start() issued, which carries the page and title into the activity.
        Intent intent = shadowOf(caller).getNextStartedActivity();

        DrugCommonHtmlActivity activity = Robolectric.buildActivity(DrugCommonHtmlActivity.class, intent).setup().get();

        // the page sits inside the base layout, below the toolbar that carries the title
        ViewGroup base = activity.findViewById(R.id.baseContentLayout);
        // The base layout holds exactly one child, the page's own layout.
        assertEquals(1, base.getChildCount());
        TextView title = activity.findViewById(R.id.title);
        assertEquals("认领说明", title.getText().toString());
        DrugsWebView webView = activity.findViewById(R.id.webView);
        String loaded = shadowOf(webView).getLastLoadedUrl();
        assertNotNull(loaded);
        // Only the suffix is checked, so whatever the activity puts in front of the relative name
        // is not pinned down.
        assertTrue(loaded, loaded.endsWith("claimCaption.html"));

        View back = activity.findViewById(R.id.leftIcon);
        // The activity must not be finishing before the click, so the next assertion proves the
        // click caused it.
        assertFalse(activity.isFinishing());
        back.performClick();
        assertTrue(activity.isFinishing());
    }
}
