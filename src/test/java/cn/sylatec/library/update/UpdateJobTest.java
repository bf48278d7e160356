/*
 * Tests the update check and the download against the ServerRule server. setUp installs
 * MainThreadCallbacks, turns on prompting and gives the activity the update dialog theme before
 * any dialog is made; tearDown removes the callbacks. A manual check offers the new version.
 * Declining the offer stops the automatic check from offering that version again, while a manual
 * check still does. The download runs through a direct DownloadService.onHandleWork call and ends
 * in an ACTION_VIEW install intent for the saved APK.
 */
package cn.sylatec.library.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import cn.sylatec.testing.MainThreadCallbacks;
import cn.sylatec.testing.ServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * App update: a check finds the newer version on the server stand-in and offers it; the download
 * hands the APK to the installer. An ignored version is not offered again by the automatic check.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {

    @Rule
    public ServerRule server = new ServerRule();

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        MainThreadCallbacks.install();
        // promptEnabled is a static flag, so it is set again before every test.
        UpdateConfig.promptEnabled = true;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.DXYUpdateDialogTheme);
    }

    @After
    public void tearDown() throws Exception {
        MainThreadCallbacks.uninstall();
    }

    @Test
    public void manualCheckOffersNewVersionAndDownloadGoesToInstaller() throws Exception {
        UpdateChecker.checkManually(activity);
        // The check answers asynchronously, so the test waits for the dialog instead of reading it
        // at once.
        AlertDialog dialog = awaitUpdateDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(String.valueOf(message.getText()), message.getText().length() > 0);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The expected file name below matches the last path segment of channel_url.
        Intent work = new Intent(activity, DownloadService.class)
                .putExtra("channel_url", "https://update.example/download/medicinehelper-8.5.0-General.apk")
                .putExtra("default_url", "https://update.example/download/medicinehelper-8.5.0.apk");
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // Runs the download work directly on the test thread instead of enqueuing it.
        service.onHandleWork(work);

        // The install intent is read from the application's shadow, not from the activity's.
        Intent install = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The MIME type Android uses for APK packages.
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(cn.sylatec.library.update.util.StorageUtils.getDownloadDir(activity),
                "medicinehelper-8.5.0-General.apk");
        // A non-zero length shows the download actually wrote bytes.
        assertTrue(apk.length() > 0);
    }

    @Test
    public void ignoredVersionIsNotOfferedAutomaticallyButIsOnRequest() throws Exception {
        UpdateChecker.checkManually(activity);
        // The negative button declines the offered version.
        awaitUpdateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Keeps the latest dialog so the test can tell whether the automatic check shows a new
        // one.
        Dialog before = ShadowDialog.getLatestDialog();
        UpdateChecker.check(activity);
        // The automatic check has no wait helper, so the test sleeps 1.5 s and then idles the
        // looper to let any answer be posted and handled.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // The same dialog object means the automatic check showed nothing new.
        assertTrue(before == ShadowDialog.getLatestDialog());

        UpdateChecker.checkManually(activity);
        // A manual check shows a fresh dialog even for the ignored version.
        assertFalse(before == awaitUpdateDialog());
    }

    /** Runs the main looper until the update dialog (not the progress dialog) shows. */
    private AlertDialog awaitUpdateDialog() throws InterruptedException {
        // The dialog already showing is the baseline, so it is not mistaken for the update dialog.
        Dialog start = ShadowDialog.getLatestDialog();
        // Up to 100 rounds, 50 ms apart, about 5 s before giving up.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            // A new dialog is accepted only if it is an AlertDialog and showing; any other dialog
            // that appears is skipped.
            if (d != start && d instanceof AlertDialog && d.isShowing()) {
                return (AlertDialog) d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no update dialog");
    }
}
