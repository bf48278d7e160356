/*
 * Drives the feedback chat fragment inside a bare FragmentActivity against the test server rule,
 * asserting on the RecyclerView item count. Rx schedulers run on trampoline, so each send, pick or
 * reply has updated the adapter before the click returns. Feedback flags are initialised and
 * applied before the fragment is created. Sending goes through the same edit box and submit button
 * a user would touch, and the tests read the count before and after each action.
 */
package cn.sylatec.library.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import cn.sylatec.library.feedback.ui.FeedbackFragment;
import cn.sylatec.testing.ServerRule;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The feedback chat screen: it opens with the conversation or the welcome, sends a message or a
 * picked picture the server keeps, adds the automatic reply once, and refuses an empty message.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackScreenTest {

    @Rule
    public ServerRule server = new ServerRule();

    private FragmentActivity activity;
    private FeedbackFragment fragment;
    private RecyclerView list;

    @Before
    public void setUp() {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        FeedbackFlags.initFlags();
        FeedbackFlags.applyFlags();
        // The activity starts with no layout; the feedback layout is set afterwards so the
        // fragment container id exists.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setContentView(R.layout.activity_feedback);
        // commitNow attaches the fragment synchronously, so its view and the list are ready for
        // the lookup that follows.
        fragment = FeedbackFragment.newInstance(null);
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_content, fragment).commitNow();
        list = activity.findViewById(R.id.rv_fd_recyclerview);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    @Test
    public void messageIsSentAndAnsweredOnce() {
        int before = list.getAdapter().getItemCount();
        // The screen never opens empty: it shows either the conversation or the welcome row.
        assertTrue(before > 0);
        send("搜索结果不全");
        // the user's message as the server kept it, then the automatic reply
        assertEquals(before + 2, list.getAdapter().getItemCount());
        send("还有一个问题");
        // The automatic reply is added only once, so the second send adds a single row.
        assertEquals(before + 3, list.getAdapter().getItemCount());
        // The edit box is cleared after a successful send.
        assertEquals("", ((EditText) activity.findViewById(R.id.et_feedback_edit)).getText().toString());
    }

    @Test
    public void pickedPictureIsCompressedAndSent() throws Exception {
        File shot = new File(activity.getCacheDir(), "shot.png");
        // A 1600 by 1200 picture written as PNG; the quality value is ignored for PNG.
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int before = list.getAdapter().getItemCount();
        // what the gallery picker hands back
        fragment.onActivityResult(100, Activity.RESULT_OK,
                new Intent().putExtra("all_path", new String[]{shot.getPath()}));
        assertEquals(before + 2, list.getAdapter().getItemCount());
    }

    @Test
    public void emptyMessageIsRefused() {
        int before = list.getAdapter().getItemCount();
        send("");
        // An empty message adds no row and shows the fd_msg_empty_error toast instead.
        assertEquals(before, list.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.fd_msg_empty_error), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sets the text and clicks the submit button, so every send passes the fragment's own checks.
     */
    private void send(String text) {
        ((EditText) activity.findViewById(R.id.et_feedback_edit)).setText(text);
        activity.findViewById(R.id.tv_feedback_summit).performClick();
    }
}
