/*
 * Calls Navigator.openWeb from a plain caller activity, which starts the web container for a
 * result. The test reads that intent, checks it targets WebActivity, builds the activity from it
 * and checks that the web view loaded exactly the URL given.
 */
package cn.sylatec.medicinehelper.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.common.Navigator;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void webRouteOpensTheContainerOnItsPage() {
        Application app = RuntimeEnvironment.getApplication();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // openWeb starts its screen for a result, so the intent is taken with
        // getNextStartedActivityForResult below.
        Navigator.openWeb(caller, 1, "说明", "https://www.mainsite.example/help.html", -1);
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        // Comparing the class name checks the route resolves to WebActivity and not to another
        // screen.
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());

        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        assertNotNull(webView);
        // The URL must arrive unchanged, with nothing added to it.
        assertEquals("https://www.mainsite.example/help.html", shadowOf(webView).getLastLoadedUrl());
    }
}
