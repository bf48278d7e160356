/*
 * Checks the Pro page's FAQ entry end to end: a click on the pro_question view of
 * NewProEditionActivity must start ProRelatedQAActivity, and the test then builds that activity
 * itself from the captured intent, because Robolectric records started intents instead of
 * launching them. The FAQ list fills asynchronously, so MainLooper.await polls until its rows
 * exist before any of them is read.
 */
package cn.sylatec.medicinehelper.user.biz.pro;

import static cn.sylatec.testing.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.user.R;
import cn.sylatec.medicinehelper.user.SignedInRule;
import cn.sylatec.medicinehelper.user.biz.ProRelatedQAActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The Pro page's 常见问题 opens the server's FAQ, every question with its answer on one screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class ProRelatedQATest {

    /**
     * The rule's default account is used, since nothing here depends on the account's Pro state.
     */
    @Rule
    public SignedInRule signedIn = new SignedInRule();

    @Test
    public void proPageOpensTheFaq() {
        NewProEditionActivity pro = Robolectric.buildActivity(NewProEditionActivity.class).setup().get();
        pro.findViewById(R.id.pro_question).performClick();
        // getNextStartedActivity both returns and removes the recorded intent, so this is the
        // intent from the click above.
        Intent next = shadowOf(pro).getNextStartedActivity();
        assertEquals(ProRelatedQAActivity.class.getName(), next.getComponent().getClassName());

        // Passing the captured intent keeps whatever extras the Pro page put on it.
        ProRelatedQAActivity faq = Robolectric.buildActivity(ProRelatedQAActivity.class, next).setup().get();
        RecyclerView list = faq.findViewById(R.id.recyclerView);
        // the two questions and the feedback row
        assertTrue(await(() -> list.getChildCount() == 3));
        // Row 1 is read as the first question, and both its question and answer views must be
        // shown at once, so an answer hidden until the question is tapped fails the test.
        TextView question = list.getChildAt(1).findViewById(R.id.tv_question);
        assertEquals("如何开通自动续费？", question.getText().toString());
        assertTrue(question.isShown());
        assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.tv_answer)).isShown());
    }
}
