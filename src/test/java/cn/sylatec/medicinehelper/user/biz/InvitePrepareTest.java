/*
 * Follows the invite route and builds the invite screen from the routed intent, then checks the
 * URL its web view last loaded.
 */
package cn.sylatec.medicinehelper.user.biz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.network.ApiUrls;
import cn.sylatec.medicinehelper.user.R;
import cn.sylatec.medicinehelper.user.UserTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The invite screen is reached through its route and loads the invite page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class InvitePrepareTest {

    /**
     * Signs out after the test so the session singleton and CommonApplication's sign-in fields
     * start empty for later tests in this JVM.
     */
    @After
    public void reset() {
        UserTestSupport.signOut();
    }

    @Test
    public void routeOpensTheInvitePage() {
        // Navigator starts the screen from the application context, so the application's shadow
        // holds the intent.
        Navigator.openInvite();
        Intent route = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InvitePrepareActivity.class.getName(), route.getComponent().getClassName());

        InvitePrepareActivity activity = Robolectric.buildActivity(InvitePrepareActivity.class, route).setup().get();
        WebView page = activity.findViewById(R.id.webView);
        // The expected page is the drugs base from ApiUrls with drugsInvite.html appended
        // directly, with no separator added, compared against what the shadow WebView recorded.
        assertEquals(ApiUrls.getDrugsUrl() + "drugsInvite.html", shadowOf(page).getLastLoadedUrl());
    }
}
