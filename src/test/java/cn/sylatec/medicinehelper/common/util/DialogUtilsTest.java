/*
 * Checks the two DialogUtils dialogs under Robolectric. One shared list records which
 * DialogCallback method each button tap reaches, so a single list checks both dialogs in call
 * order. The confirm dialog is given empty button texts and must show default texts instead.
 */
package cn.sylatec.medicinehelper.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.v7.appcompat.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    /**
     * Each call builds a new, fully set-up activity and puts an AppCompat light theme on it before
     * any dialog is created from it.
     */
    private Activity activity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.Theme_AppCompat_Light);
        return activity;
    }

    @Test
    public void confirmDialogAnswersThroughTheCallbackAndFallsBackToDefaultButtonTexts() {
        final List<String> answers = new ArrayList<>();
        DialogUtils.DialogCallback callback = new DialogUtils.DialogCallback() {
            @Override public void onPositive() {
                answers.add("positive");
            }

            @Override public void onNegative() {
                answers.add("negative");
            }
        };
        Activity activity = activity();
        // Both button texts are passed as empty strings, so the texts asserted next come from the
        // fallback applied to empty input.
        MaterialDialog dialog = DialogUtils.showConfirmDialog(activity, "确认放弃编辑吗", "", "", callback);
        assertEquals("确定", dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
        assertEquals("取消", dialog.getActionButton(DialogAction.NEGATIVE).getText().toString());
        // A positive tap does two things: it reaches the callback, adding "positive", and it
        // dismisses the dialog.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());

        // The same callback is reused, so its list keeps the first answer, and a non-empty
        // negative text is shown as given.
        MaterialDialog second = DialogUtils.showCallbackDialog(activity, "保存订阅", "确认保存当前订阅吗？", "保存", "不保存", callback);
        assertEquals("不保存", second.getActionButton(DialogAction.NEGATIVE).getText().toString());
        second.getActionButton(DialogAction.NEGATIVE).performClick();
        // The order proves that each tap reached the callback exactly once: the first dialog's
        // positive, then the second dialog's negative.
        assertEquals("[positive, negative]", answers.toString());
    }
}
