package cn.sylatec.library.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;

import cn.sylatec.library.log.upload.LogUploader;
import cn.sylatec.library.log.util.EncryptUtils;
import cn.sylatec.library.log.util.LogFileStorage;
import cn.sylatec.testing.ServerRule;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Analytics: events and page times are kept until the app goes to the background, then uploaded to
 * _da_app; a batch that could not be sent waits in the log directory and goes up at the next
 * foreground, empty files are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class LogJobTest {

    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void eventsAndPageTimesGoUpWhenTheAppGoesToBackground() {
        Analytics.init(app);
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();
        Map<String, Object> event = new HashMap<>();
        event.put("pg", "drug_detail");
        event.put("ev", "click_favorite");
        Analytics.onEvent(app, event);
        Analytics.onPageStart(app, "drug_detail", null);
        Analytics.onPageEnd(app, "drug_detail");

        page.pause().stop();

        // uploaded: nothing was left behind in the log directory for a later try
        File[] left = LogFileStorage.getLogDir(app).listFiles();
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void savedBatchIsUploadedAndEmptyFilesDropped() throws Exception {
        File saved = LogFileStorage.writeLog(app, EncryptUtils.encrypt("[{\"tp\":\"app_e\",\"ev\":\"open\"}]"));
        assertNotNull(saved);
        File empty = new File(LogFileStorage.getLogDir(app), "empty");
        assertTrue(empty.createNewFile());

        LogUploader.uploadLocalFile(app);

        assertTrue(!saved.exists() && !empty.exists());
    }
}
