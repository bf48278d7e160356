/*
 * Signs in through the rule, opens the subscription screen and waits for both lists to fill from
 * the server. Then taps the first department in the child list and confirms the save dialog. The
 * result is read back from FavoriteManager rather than from the screen, since a confirmed save
 * closes the activity.
 */
package cn.sylatec.medicinehelper.user.biz;

import static cn.sylatec.testing.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager;
import cn.sylatec.medicinehelper.common.model.Subject;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.user.R;
import cn.sylatec.medicinehelper.user.SignedInRule;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The department list comes from the server; a tapped department is kept as subscribed when
 * the choice is saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class DepartmentSubscriptionTest {

    /**
     * Signs a sample account in before each test and out after it, with ServerRule answering the
     * requests.
     */
    @Rule
    public SignedInRule signedIn = new SignedInRule();

    @Test
    public void tappedDepartmentIsSavedAsSubscribed() {
        SubjectSubscribeActivity activity = Robolectric.buildActivity(SubjectSubscribeActivity.class).setup().get();
        RecyclerView parents = activity.findViewById(R.id.rv_sbj_sub_prt);
        RecyclerView children = activity.findViewById(R.id.rv_sbj_sub_chd);
        // Rows appear only after the server's answer is bound, so the test polls instead of
        // reading the lists straight after setup.
        assertTrue(await(() -> children.getChildCount() > 0));
        assertTrue(parents.getAdapter().getItemCount() > 0);

        // The adapter is only typed as a RecyclerView.Adapter; the cast lets the test read the
        // bound item and compare its name with the row's text.
        @SuppressWarnings("unchecked")
        Subject first = ((BaseRecyclerAdapter<Subject>) children.getAdapter()).getItem(0);
        TextView name = children.getChildAt(0).findViewById(R.id.tv_subject_chd_name);
        assertEquals(first.name, name.getText().toString());
        children.getChildAt(0).performClick();
        // The toolbar's first right-hand text starts the save, which asks for confirmation first.
        activity.onToolbarClick(DrugsToolbarView.ToolbarTarget.RIGHT_TEXT_1);
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("确认保存当前订阅吗？", confirm.getContentView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();

        assertTrue(activity.isFinishing());
        // The tapped department's id, as a string, must be among the favourite bodies stored under
        // arguments 7 and 1.
        assertTrue(FavoriteManager.getFavoriteBodies(activity, 7, 1).contains(String.valueOf(first.id)));
    }
}
