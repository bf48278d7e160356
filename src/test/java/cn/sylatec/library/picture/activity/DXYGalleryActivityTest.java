/*
 * Drives DXYGalleryActivity through its toggle method and the OK menu item, then reads the result
 * it set before finishing. The open helper grants storage read permission and idles the main
 * looper after setup, so work posted while the gallery starts has run. The MAX_NUMBER extra caps
 * how many paths can be picked at once.
 */
package cn.sylatec.library.picture.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import cn.sylatec.library.picture.AppResources;

@RunWith(RobolectricTestRunner.class)
public class DXYGalleryActivityTest {

    private DXYGalleryActivity open(int max) {
        // Granted before the activity is built, so the permission check the gallery makes as it
        // starts already passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DXYGalleryActivity.class)
                .putExtra("MAX_NUMBER", max);
        DXYGalleryActivity activity = Robolectric.buildActivity(DXYGalleryActivity.class, intent).setup().get();
        // Runs work posted during setup, such as showing the empty-state picture.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Picture pick: the chosen images go back as "all_path", in the order they were picked. */
    @Test
    public void pickedImagesComeBackAsAllPath() {
        DXYGalleryActivity gallery = open(2);
        // the layout is found through the pinned ids; no device images shows the empty picture
        assertEquals(View.VISIBLE, gallery.findViewById(AppResources.Ids.img_none).getVisibility());

        gallery.toggle("/sdcard/DCIM/b.jpg");
        gallery.toggle("/sdcard/DCIM/a.jpg");
        gallery.toggle("/sdcard/DCIM/c.jpg"); // past the limit of 2: ignored
        // Selecting the OK item commits the picks, finishing the activity with RESULT_OK.
        gallery.onOptionsItemSelected(new RoboMenuItem(AppResources.Ids.action_ok));

        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // b comes before a because the order follows the picks, not the file names; c is absent
        // because it came past the limit.
        assertArrayEquals(new String[]{"/sdcard/DCIM/b.jpg", "/sdcard/DCIM/a.jpg"},
                shadowOf(gallery).getResultIntent().getStringArrayExtra("all_path"));
    }

    /** With a limit of one, a second pick replaces the first; picking again deselects. */
    @Test
    public void singlePickReplacesAndTogglesOff() {
        DXYGalleryActivity gallery = open(1);
        // Trace with limit 1: a is picked; b replaces a; c replaces b; c again deselects and
        // leaves nothing; b is picked, so only b is returned.
        gallery.toggle("/sdcard/a.jpg");
        gallery.toggle("/sdcard/b.jpg");
        gallery.toggle("/sdcard/c.jpg");
        gallery.toggle("/sdcard/c.jpg");
        gallery.toggle("/sdcard/b.jpg");
        gallery.onOptionsItemSelected(new RoboMenuItem(AppResources.Ids.action_ok));
        assertArrayEquals(new String[]{"/sdcard/b.jpg"},
                shadowOf(gallery).getResultIntent().getStringArrayExtra("all_path"));
    }
}
