/*
 * Exercises DrugFeedbackActivity through its toolbar. open builds the activity with the name
 * extra, which fills the feedback field, and a tap on the toolbar's first right text submits that
 * field. The success test keeps idling the main looper until the activity finishes, up to 60
 * seconds, then checks the success toast. The short-name test checks that the page stays open and
 * that the latest toast is the hint.
 */
package cn.sylatec.medicinehelper.drug.biz.drug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.drug.R;
import cn.sylatec.testing.ServerRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Missing-drug feedback (DrugFeedbackActivity): the name goes to the server's feedback endpoint and
 * the page closes; a name of one character is not sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class DrugFeedbackTest {

    @After
    public void restoreLoginType() {
        // the application sets the login screen's phone page; the session is one per process
        UserSession.getInstance(RuntimeEnvironment.getApplication())
                .setClientInfo(null, null, null, UserSession.LoginType.USER_NAME);
    }

    /**
     * Public so that JUnit applies it around each test; the name submitted in the success test
     * goes through this rule's server.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * The name travels as the name extra; the first test confirms that setup() copies it into
     * feedback_msg.
     */
    private DrugFeedbackActivity open(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrugFeedbackActivity.class)
                .putExtra("name", name);
        return Robolectric.buildActivity(DrugFeedbackActivity.class, intent).setup().get();
    }

    @Test
    public void theNameIsSentAndThePageCloses() {
        DrugFeedbackActivity activity = open("示例新药缓释片");
        assertEquals("示例新药缓释片", ((EditText) activity.findViewById(R.id.feedback_msg)).getText().toString());

        activity.onToolbarClick(DrugsToolbarView.ToolbarTarget.RIGHT_TEXT_1);
        // One idle may not be enough for the reply, so idling repeats until finish() is called or
        // 60 seconds pass; on a timeout, the assertTrue below fails instead of the test hanging.
        long end = System.currentTimeMillis() + 60000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aOneCharacterNameOnlyShowsTheHint() {
        // A single character is too short to send: the tap must leave the page open, and the
        // latest toast must be the hint text rather than the success text.
        DrugFeedbackActivity activity = open("药");
        activity.onToolbarClick(DrugsToolbarView.ToolbarTarget.RIGHT_TEXT_1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.feedback_drug_hint), ShadowToast.getTextOfLatestToast());
    }
}
