/*
 * Opens the share sheet in a Robolectric activity, clicks one channel each time it is opened, and
 * checks the code the listener reports and that the sheet closes itself. The helper open fills a
 * ShareBean and registers a listener that appends each reported code to a list shared across
 * openings. It then shows the dialog and flushes both the fragment transaction and the main
 * looper, so the dialog's views exist before the test looks them up. Each click is followed by
 * another idle, because dismissal only completes once queued main-thread work runs.
 */
package cn.sylatec.medicinehelper.common.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.model.ShareBean;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    private ShareDialog open(FragmentActivity activity, final List<Integer> channels) {
        ShareBean bean = new ShareBean();
        bean.id = "12";
        bean.title = "阿司匹林";
        bean.description = "说明书";
        bean.shareUrl = "https://drugs.mainsite.example/share/drug?id=12";
        bean.weiboContent = "阿司匹林 https://drugs.mainsite.example/share/drug?id=12";
        ShareDialog dialog = ShareDialog.newInstance(0, bean);
        dialog.setChannelClickListener(new ShareDialog.OnChannelClickListener() {
            @Override public void onClickChannel(int type) {
                channels.add(type);
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "share");
        // Commits the show transaction at once; without it getDialog() would still be null when
        // the test reads it.
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void eachChannelReportsItsCodeAndClosesTheSheet() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        // The static context is assigned before any dialog is built.
        CommonApplication.appContext = activity.getApplicationContext();
        List<Integer> channels = new ArrayList<>();

        ShareDialog dialog = open(activity, channels);
        assertTrue(dialog.getDialog().isShowing());
        TextView qq = dialog.getDialog().findViewById(R.id.tv_share_qq);
        qq.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // isAdded turning false shows the click removed the fragment, not merely hid the dialog
        // window.
        assertFalse(dialog.isAdded());

        // A fresh dialog appends to the same list, so the final order is click order: the QQ code
        // first, then the Weibo code.
        dialog = open(activity, channels);
        dialog.getDialog().findViewById(R.id.tv_share_wei_bo).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // QQ friends report 4 although they share the QQ channel code 5 with QZone
        assertEquals("[4, 2]", channels.toString());
    }
}
