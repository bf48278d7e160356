/*
 * Checks the app's start-up on Robolectric: the application class and its routes, the four-page
 * first-run guide, and the drug database unpacked from assets. Each test hosts a screen, then
 * drives the main looper until the asynchronous result it expects shows up, either through waitFor
 * or an explicit idle. setUp runs first so the database install sees mounted storage with free
 * space. The guide and install tests start from a state where nothing is marked seen and no
 * database file exists.
 */
package cn.sylatec.medicinehelper.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.EnvSwitchActivity;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The start of the program: the application, the first-run guide and the drug database installed
 * from assets/drug.zip.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchGuideTest {

    @Before
    public void setUp() {
        // The device has mounted storage with room to spare (the database install checks both).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1<<20 = 1,048,576 blocks for the external storage root, with 1<<19 = 524,288
        // of them free and available, so half the volume reads as free space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    /**
     * Polls the condition until it returns true, idling the main looper before each 20 ms sleep so
     * work posted back from background threads gets run. Fails the test once more than 60,000 ms
     * (one minute) have passed; an exception thrown by the condition propagates out of the test.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Starts a bare FragmentActivity through its full lifecycle and adds the fragment to the
     * content view with commitNow, so its view exists when this returns. Then drains the main
     * looper so any posted start-up work has run.
     */
    private static FragmentActivity host(Fragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void applicationStartsTheAppAndItsRoutes() {
        // The application Robolectric built is the app's own class, and its start-up set the
        // status layouts checked next.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertEquals(R.layout.pager_empty, StatusController.emptyLayoutRes);
        assertEquals(R.layout.pager_no_network, StatusController.noNetworkLayoutRes);

        // The route starts its activity from the application context, so the started intent is
        // read from the application's shadow.
        Navigator.openEnvSwitch();
        assertEquals(EnvSwitchActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guidePagesThroughFourPagesAndIsShownOnce() {
        // Nothing marks the guide as seen before it is shown.
        assertFalse(CommonApplication.CacheUtil.isCached(CommonApplication.cacheKey));
        FragmentActivity activity = host(AppGuideFragment2.newInstance());

        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("视觉升级", ((TextView) activity.findViewById(R.id.headText)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonRightNow).getVisibility());

        // Jumps straight to the last of the four pages (index 3) without a scroll animation; the
        // idle lets the pager build that page.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Asks the adapter for the page at index 3 to reach that page's own views, because the
        // activity-wide lookups above found the first page's header and button.
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, 3)).getView();
        assertEquals("离线数据", ((TextView) page.findViewById(R.id.headText)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.buttonRightNow).getVisibility());
        // Once seen, the launcher shows the splash ad instead of the guide.
        assertTrue(CommonApplication.CacheUtil.isCached(CommonApplication.cacheKey));
    }

    @Test
    public void databaseIsInstalledFromAssets() throws Exception {
        // The database file must be absent at the start, so its creation is the proof that the
        // install ran.
        File db = new File(FilePaths.getDrugDbPath());
        assertFalse(db.exists());
        final FragmentActivity activity = host(DbLoadFragment.newInstance());
        final String finished = activity.getString(R.string.str_db_load_finish);
        // The progress hint switching to the finish text marks the end of the background install.
        waitFor(() -> finished.equals(((TextView) activity.findViewById(R.id.progress_hint)).getText().toString()));
        assertTrue(db.exists());

        // A one-slot array lets the anonymous callback hand its result back to the test thread.
        final String[] version = new String[1];
        DataRepository.getInstance().loadDbVersion(new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                version[0] = result;
            }

            @Override
            public void onError(Throwable error) {
                // An error is stored as non-numeric text, so parseInt below throws with this text
                // in its message and the test fails showing the cause.
                version[0] = "error " + error;
            }
        });
        waitFor(() -> version[0] != null);
        // The installed database's version must be at least the one bundled in resources. For
        // example, a stored "12" passes against a resource value of "12" or lower.
        assertTrue(version[0], Integer.parseInt(version[0]) >= Integer.parseInt(activity.getString(R.string.db_version)));
    }
}
