/*
 * Passes a certification URL with a query string through the route, then builds the routed screen
 * and checks that its web view loaded that exact URL.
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
 * The certification page is reached through its route and loads the page it was given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class PhysicianAuthTest {

    /**
     * Resets session state that would otherwise stay in this JVM for later tests.
     */
    @After
    public void reset() {
        UserTestSupport.signOut();
    }

    @Test
    public void routeOpensTheCertificationPage() {
        // The apppos=5 query is part of the expected value, so the page must be loaded unchanged,
        // query included.
        String url = ApiUrls.getDoctorIdentifyUrl() + "?apppos=5";
        Navigator.openPhysicianAuth(url);
        // The route starts the screen from the application context, so its intent is read from the
        // application's shadow.
        Intent route = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PhysicianAuthActivity.class.getName(), route.getComponent().getClassName());

        PhysicianAuthActivity activity = Robolectric.buildActivity(PhysicianAuthActivity.class, route).setup().get();
        WebView page = activity.findViewById(R.id.web_view);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
    }
}
