package cn.sylatec.medicinehelper.user.biz;

import static cn.sylatec.medicinehelper.user.UserTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.user.R;
import cn.sylatec.medicinehelper.user.UserTestSupport;
import cn.sylatec.testing.ServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 31: the My tab shows the signed-in user's profile from the community server, the Pro card of a
 * user who is not Pro, and hides the certification entry of a certified doctor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class MyAccountFragmentTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void signIn() {
        UserTestSupport.signIn();
    }

    @After
    public void signOut() {
        UserTestSupport.signOut();
    }

    @Test
    public void showsProfileAndAProCardToOpen() {
        CommonApplication.userStore.setProState(UserTestSupport.USER, 1);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MyAccountFragment fragment = MyAccountFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View root = fragment.getView();
        TextView name = root.findViewById(R.id.tv_user_name);
        TextView proAction = root.findViewById(R.id.tv_pro_3);

        assertTrue(await(() -> "李医生".equals(name.getText().toString())
                && CommonApplication.userStore.getAuthType(UserTestSupport.USER) == 1));
        assertTrue(await(() -> CommonApplication.userStore.getProState(UserTestSupport.USER) == 0));
        assertEquals("去开通", proAction.getText().toString());
        assertEquals(View.GONE, root.findViewById(R.id.cl_hcp_entrance).getVisibility());
    }
}
