/*
 * Hosts the My tab fragment in a bare activity for a signed-in account and waits for the server's
 * profile answer to fill it. One test covers an account that is not Pro, including the points mall
 * entry. The other makes an account Pro on the server first, then checks the expiry date and the
 * local Pro state.
 */
package cn.sylatec.medicinehelper.user.biz;

import static cn.sylatec.testing.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.activity.WebActivity;
import cn.sylatec.medicinehelper.common.network.ApiUrls;
import cn.sylatec.medicinehelper.user.R;
import cn.sylatec.medicinehelper.user.UserTestSupport;
import cn.sylatec.testing.ServerRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The My tab shows the signed-in user's profile from the community server with the Pro card
 * of a user who is not Pro, or the expiry date of a Pro member; the points mall entry opens its page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class MyAccountFragmentTest {

    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Clears the session and CommonApplication's sign-in fields, which stay in the JVM between
     * tests.
     */
    @After
    public void signOut() {
        UserTestSupport.signOut();
    }

    @Test
    public void showsProfileAndAProCardToOpen() {
        // an account that no test makes Pro
        UserTestSupport.signIn("nurse_wang", "Passw0rd2");
        // Seeding the local Pro state as 1 lets the wait below prove that the server's answer
        // overwrites it with 0.
        CommonApplication.userStore.setProState("nurse_wang", 1);
        View root = showTab();
        TextView name = root.findViewById(R.id.tv_user_name);

        // The name arrives only after the profile request answers, so it is polled.
        assertTrue(await(() -> "王护士".equals(name.getText().toString())));
        assertTrue(await(() -> CommonApplication.userStore.getProState("nurse_wang") == 0));
        assertEquals("去开通", ((TextView) root.findViewById(R.id.tv_pro_3)).getText().toString());

        // the points mall opens as a web page
        root.findViewById(R.id.item_dd_mall).performClick();
        // The click starts the web screen from the application context, with the mall address
        // passed as the "url" extra.
        Intent mall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), mall.getComponent().getClassName());
        assertEquals(ApiUrls.getJumpUrl(), mall.getStringExtra("url"));
    }

    @Test
    public void showsTheExpiryDateOfAProMember() {
        // The account is made Pro on the server before signing in, so the first profile request
        // already reports the membership.
        ServerRule.makePro("student_chen", "2031-06-30");
        UserTestSupport.signIn("student_chen", "Passw0rd4");
        View root = showTab();
        TextView expiry = root.findViewById(R.id.tv_pro_2);

        // The expiry shows month and day without leading zeros, unlike the date handed to the
        // server.
        assertTrue(await(() -> "到期时间：2031-6-30".equals(expiry.getText().toString())));
        assertEquals("我的专业版会员", ((TextView) root.findViewById(R.id.tv_pro_1)).getText().toString());
        assertEquals(1, CommonApplication.userStore.getProState("student_chen"));
    }

    /**
     * Builds a plain activity and adds a fresh fragment with commitNow, so getView is non-null on
     * return. Nothing idles the main looper here, so callers poll with await.
     */
    private static View showTab() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MyAccountFragment fragment = MyAccountFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }
}
