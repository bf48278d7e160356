/*
 * Tests the picture-tool selector and its preview screen working together. The tests fill the
 * static PreviewHolder.imageItems before each preview opens, because the preview intent carries no
 * image list, only the start position, the "total" limit and the already-selected paths. A tick in
 * the preview changes the selector's commit button once the main looper is idled. Committing from
 * the preview finishes the selector with the chosen paths. Since the list is static, each test
 * sets it again before use.
 */
package cn.sylatec.library.picturetool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import cn.sylatec.library.picturetool.activity.MultiImageSelectorActivity;
import cn.sylatec.library.picturetool.activity.PreViewActivity;
import cn.sylatec.library.picturetool.model.ImageItem;
import cn.sylatec.medicinehelper.R;

@RunWith(RobolectricTestRunner.class)
public class MultiImageSelectorTest {

    /** Picture preview: ticking images in the preview selects them in the selector, and committing there returns them. */
    @Test
    public void previewSelectionIsCommittedBySelector() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiImageSelectorActivity.class)
                .putExtra("max_select_count", 2);
        MultiImageSelectorActivity selector =
                Robolectric.buildActivity(MultiImageSelectorActivity.class, intent).setup().get();
        Button commit = selector.findViewById(R.id.commit);
        // With nothing picked and no defaults, commit starts out disabled.
        assertFalse(commit.isEnabled());

        // Three images but total 2. The "1/2" label and the refusal test below show that total is
        // the selection limit, not a page count.
        PreviewHolder.imageItems = new ArrayList<>(Arrays.asList(
                new ImageItem("/sdcard/a.jpg", false), new ImageItem("/sdcard/b.jpg", false),
                new ImageItem("/sdcard/c.jpg", false)));
        // Uses the still-running selector as the context. Its commit button is what the test then
        // watches.
        Intent open = new Intent(selector, PreViewActivity.class)
                .putExtra("position", 0).putExtra("total", 2)
                .putStringArrayListExtra("selected_image_list", new ArrayList<String>());
        PreViewActivity preview = Robolectric.buildActivity(PreViewActivity.class, open).setup().get();
        CheckBox tick = preview.findViewById(R.id.pt_cb_pre_selected);
        tick.setChecked(true);
        // Idles the main looper so any work the tick posted runs before the selector's button is
        // read.
        ShadowLooper.idleMainLooper();
        assertTrue(commit.isEnabled());
        // One image picked out of the limit of 2.
        assertEquals("完成(1/2)", commit.getText().toString());

        // The commit button on the preview, not the one on the selector, is what finishes the
        // selector here.
        preview.findViewById(R.id.commit).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        // Only a.jpg, the image at position 0 that was ticked.
        assertEquals(Arrays.asList("/sdcard/a.jpg"),
                shadowOf(selector).getResultIntent().getStringArrayListExtra("select_result"));
    }

    /** With images already chosen by the caller, the enabled commit button confirms them without new picks. */
    @Test
    public void commitWithDefaultsOnlyConfirms() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiImageSelectorActivity.class)
                .putExtra("max_select_count", 9).putExtra("default_list", 3);
        MultiImageSelectorActivity selector =
                Robolectric.buildActivity(MultiImageSelectorActivity.class, intent).setup().get();
        Button commit = selector.findViewById(R.id.commit);
        assertTrue(commit.isShown() && commit.isEnabled());
        // Zero new picks; the 6 matches the limit of 9 less the 3 given in default_list.
        assertEquals("完成(0/6)", commit.getText().toString());

        // With no new picks, a click still finishes the selector with RESULT_OK.
        commit.performClick();
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
    }

    /** The preview refuses a tick past the limit and leaves the box unticked. */
    @Test
    public void previewRefusesPastTheLimit() {
        // a.jpg is already ticked and appears in the selected list, and total is 1, so the limit
        // is already reached.
        PreviewHolder.imageItems = new ArrayList<>(Arrays.asList(
                new ImageItem("/sdcard/a.jpg", true), new ImageItem("/sdcard/b.jpg", false)));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PreViewActivity.class)
                .putExtra("position", 1).putExtra("total", 1)
                .putStringArrayListExtra("selected_image_list", new ArrayList<>(Arrays.asList("/sdcard/a.jpg")));
        PreViewActivity preview = Robolectric.buildActivity(PreViewActivity.class, open).setup().get();
        CheckBox tick = preview.findViewById(R.id.pt_cb_pre_selected);
        tick.setChecked(true);
        // The preview puts the box back to unticked instead of selecting b.jpg.
        assertFalse(tick.isChecked());
    }

    /** Turning the preview keeps its pictures: the recreated screen shows the same pages. */
    @Test
    public void turnedPreviewKeepsItsPictures() {
        PreviewHolder.imageItems = new ArrayList<>(Arrays.asList(
                new ImageItem("/sdcard/a.jpg", false), new ImageItem("/sdcard/b.jpg", false)));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PreViewActivity.class)
                .putExtra("position", 0).putExtra("total", 2)
                .putStringArrayListExtra("selected_image_list", new ArrayList<String>());
        // Recreating the activity destroys the first instance and builds a new one, as a
        // configuration change would; PreviewHolder keeps its list through this.
        ActivityController<PreViewActivity> controller = Robolectric.buildActivity(PreViewActivity.class, open).setup();
        controller.recreate();
        TextView page = controller.get().findViewById(R.id.pt_view_pictures_current_page);
        // Position 0 is shown as page 1 of the 2 images.
        assertEquals("(1/2)", page.getText().toString());
    }
}
