/*
 * Opens the about screen and checks the rating entry's label. Then clicks the rating and terms
 * entries and reads which intent each one started from the activity's shadow.
 */
package cn.sylatec.medicinehelper.user.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.user.R;
import cn.sylatec.medicinehelper.user.UserTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The about page lists its entries; rating opens the market page and the terms entry opens
 * the service terms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class AboutActivityTest {

    /**
     * Resets the session singleton and the sign-in fields of CommonApplication, which outlive this
     * test in the same JVM.
     */
    @After
    public void reset() {
        UserTestSupport.signOut();
    }

    @Test
    public void ratingOpensTheMarketAndTermsOpenTheServiceTerms() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("去评分", ((TextView) activity.findViewById(R.id.item_score).findViewById(R.id.tv_label)).getText().toString());

        // Rating fires an ACTION_VIEW intent whose data is the market link held in resources, not
        // a screen in this app.
        activity.findViewById(R.id.item_score).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(activity.getString(R.string.market_details), market.getDataString());

        // Each getNextStartedActivity call takes one intent off the queue, so this one sees the
        // terms screen rather than the market intent.
        activity.findViewById(R.id.item_terms).performClick();
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertTrue(terms.getComponent().getClassName().endsWith("SSODXYServiceTermsActivity"));
    }
}
