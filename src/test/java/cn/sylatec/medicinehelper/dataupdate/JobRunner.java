package cn.sylatec.medicinehelper.dataupdate;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.JobIntentService;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cn.sylatec.medicinehelper.common.favorite.FilePaths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowStatFs;

import com.liulishuo.okdownload.OkDownloadProvider;
import org.zeroturnaround.zip.ZipUtil;

/**
 * The system's part for the tests of this package: the job scheduler keeps the work a JobIntentService
 * enqueues (Robolectric's drops it), and {@link #runAll} hands each piece to a new instance of its
 * service's onHandleWork, as the system's job runner does; plus the first start's drug.db install.
 */
public final class JobRunner {
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteAll(child);
        }
        file.delete();
    }

    private JobRunner() {
    }

    private static final List<Object[]> WORK = new ArrayList<>();
    /** The services whose work ran, in order (for failure messages). */
    public static final List<String> RAN = new ArrayList<>();

    /** The JobScheduler shadow that keeps the work items (use with @Config(shadows = ...)). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem work) {
            synchronized (WORK) {
                WORK.add(new Object[] {job.getService().getClassName(), work.getIntent()});
            }
            return super.enqueue(job, work);
        }
    }

    /** Runs the enqueued work, and the work it enqueues, until none is left and the condition holds. */
    public static boolean runAll(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Object[] next = null;
            synchronized (WORK) {
                if (!WORK.isEmpty()) next = WORK.remove(0);
            }
            if (next != null) {
                @SuppressWarnings("unchecked")
                Class<? extends JobIntentService> type = (Class<? extends JobIntentService>) Class.forName((String) next[0]);
                RAN.add(type.getSimpleName());
                JobIntentService service = Robolectric.buildService(type).create().get();
                Method handle = type.getDeclaredMethod("onHandleWork", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, (Intent) next[1]);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (next == null && Boolean.TRUE.equals(done.call())) return true;
            Thread.sleep(20);
        }
        return false;
    }

    static void clear() {
        synchronized (WORK) {
            WORK.clear();
        }
        RAN.clear();
    }

    /**
     * The host's part of the first start: drug.db from assets/drug.zip into the drugs directory, no files
     * left from an earlier run, okdownload's provider installed (it hands the library its context) and free
     * space on the storage (Robolectric's StatFs reports none).
     */
    static void installDrugDb() throws Exception {
        File drugs = new File(FilePaths.getDrugsDir());
        ShadowStatFs.registerStats(drugs.getAbsolutePath(), 100000, 50000, 50000);
        ShadowStatFs.registerStats(FilePaths.getDrugsDir(), 100000, 50000, 50000);
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        deleteAll(new File(drugs, "update"));
        deleteAll(new File(drugs, "drgcat"));
        File target = new File(FilePaths.getDrugsDir() + "drug.db");
        target.getParentFile().mkdirs();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("drug.zip")) {
            ZipUtil.unpackEntry(in, "drug.db", target);
        }
    }
}
