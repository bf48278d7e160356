/*
 * Runs the data-update pipeline end to end. JobRunner's recording job scheduler is installed
 * through @Config, so work the services enqueue is kept until JobRunner.runAll runs it. setUp
 * installs a fresh drug.db and signs a user in; tearDown signs out and closes the database held by
 * the helper singleton. The first test fetches a package from the ServerRule and checks that the
 * drug data and the shown version change. The second writes a truncated zip into the update
 * directory and checks that the version is left as it was.
 */
package cn.sylatec.medicinehelper.dataupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.data.DrugDatabaseHelper;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.model.PackageToUpdate;
import cn.sylatec.medicinehelper.user.UserTestSupport;
import cn.sylatec.testing.ServerRule;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Turning on the mobile-network update on the data update screen starts DataUpdateService, which
 * downloads the server's package; UnzipFileService unzips it and SqlExecuteService runs its SQL into drug.db:
 * the drug's warning and the usage its label shows change, and the screen shows the new data version.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class, shadows = JobRunner.RecordingJobScheduler.class)
public class DataUpdateJobTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void setUp() throws Exception {
        JobRunner.clear();
        JobRunner.installDrugDb();
        UserTestSupport.signIn();
    }

    @After
    public void tearDown() {
        UserTestSupport.signOut();
        DrugDatabaseHelper.getInstance().closeDatabase();
    }

    @Test
    public void theServersPackageChangesTheDrugShownAndTheDataVersion() throws Exception {
        DataRepository repository = DataRepository.getInstance();
        // This is drug 1004's warning in the installed drug.db, so the later assertion proves that
        // the package changed it.
        assertEquals("妊娠期禁用", repository.observeDrugDetail(1004).blockingFirst().warning);

        NewDataUpdateActivity screen = Robolectric.buildActivity(NewDataUpdateActivity.class).setup().get();
        ((SwitchCompat) screen.findViewById(R.id.data_update_wifi_switch)).setChecked(true);
        // Turning the switch on opens a confirmation dialog. Its positive button must be pressed
        // before the setting is stored, and the looper is drained so the work the click posts
        // runs.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The stored flag is keyed by the app's version name.
        assertEquals(1, CommonApplication.configStore.getAutoUpdateData(CommonApplication.versionName));

        // Runs queued jobs until none are left, the download state is 0 and the stored start time
        // has moved to the package's new time. On failure the message lists the services that ran
        // and the state reached.
        boolean finished = JobRunner.runAll(() -> CommonApplication.configStore.getDataDownloadState() == 0
                && "2024-03-15 00:00:00".equals(CommonApplication.configStore.getMainDbPackageUpdateStartTime()));
        assertTrue("the update did not finish: ran " + JobRunner.RAN + ", state "
                + CommonApplication.configStore.getDataDownloadState() + ", version "
                + CommonApplication.configStore.getMainDbPackageUpdateStartTime(), finished);

        // The warning now carries appended text, the result of the package's SQL being run into
        // drug.db.
        assertEquals("妊娠期禁用；哺乳期妇女慎用", repository.observeDrugDetail(1004).blockingFirst().warning);
        // the label, read offline from drug.db's local rows, shows the updated usage and the rows it kept
        String label = DataPackageHost.labelShownOffline(1004, "卡托普利片");
        // Both texts must be present: the first shows the update reached the label's rows, the
        // second that other rows survived. On failure the whole label is the assert message.
        assertTrue(label, label.contains("口服。成人一次12.5mg，每日2～3次；肾功能不全者减量。")
                && label.contains("本品主要成份为卡托普利。"));

        NewDataUpdateActivity again = Robolectric.buildActivity(NewDataUpdateActivity.class).setup().get();
        // A newly built screen reads the stored version and shows it to the minute, without
        // seconds.
        assertEquals("2024-03-15 00:00", ((TextView) again.findViewById(R.id.tv_curr_db_ver)).getText().toString());
    }

    @Test
    public void aPackageCutShortIsNotRunAndTheDataVersionStays() throws Exception {
        // the data is at 2024-03-01; the next package, to 2024-03-15, was downloaded
        CommonApplication.configStore.setMainDbPackageUpdateStartTime("2024-03-01 00:00:00");

        // the package's download stopped halfway: its zip ends inside the SQL entry
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The archive is built in memory from 2000 SQL lines in one entry, each ending with the
        // same marker text. That much data means half the bytes stops well inside the entry.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("update-1.sql"));
            for (int i = 0; i < 2000; i++) {
                zip.write(("UPDATE drug SET warning = '妊娠期禁用' WHERE id = " + i + "@^#$\n").getBytes("UTF-8"));
            }
            zip.closeEntry();
        }
        try (FileOutputStream out = new FileOutputStream(FilePaths.getUpdateDir() + "base-update-1.zip")) {
            // Arrays.copyOf keeps only the first half of the finished archive's bytes.
            out.write(Arrays.copyOf(bytes.toByteArray(), bytes.size() / 2));
        }
        // The package is made through its Parcel CREATOR, so the fields are written in the order
        // createFromParcel reads them: an int, the download URL, an empty string, then the start
        // and end times. setDataPosition(0) rewinds the parcel before it is read.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(1);
        parcel.writeString("http://localhost/download/datapkg/update-1.zip");
        parcel.writeString("");
        parcel.writeString("2024-03-01 00:00:00");
        parcel.writeString("2024-03-15 00:00:00");
        parcel.setDataPosition(0);
        PackageToUpdate pkg = PackageToUpdate.CREATOR.createFromParcel(parcel);
        ArrayList<PackageToUpdate> packages = new ArrayList<>(Arrays.asList(pkg));
        // Recording the package's end time and download state 3 puts the store where the comment
        // above says: the package has already been downloaded.
        CommonApplication.configStore.setMainDbPackageUpdateEndTime(pkg.end);
        CommonApplication.configStore.setDataDownloadState(3);

        // The intent carries unzip type 2 and the package list. start enqueues the work, and
        // runAll's condition is always true, so it returns as soon as the queue is empty.
        Intent unzip = new Intent(RuntimeEnvironment.getApplication(), UnzipFileService.class);
        unzip.putExtra("unzip_file_type", 2);
        unzip.putParcelableArrayListExtra("package_to_download", packages);
        UnzipFileService.start(RuntimeEnvironment.getApplication(), unzip);
        assertTrue(JobRunner.runAll(() -> true));

        // A newly built screen still shows the earlier version, so the cut package's SQL did not
        // move it. On failure the message lists the services that ran.
        NewDataUpdateActivity after = Robolectric.buildActivity(NewDataUpdateActivity.class).setup().get();
        assertEquals("ran " + JobRunner.RAN, "2024-03-01 00:00", ((TextView) after.findViewById(R.id.tv_curr_db_ver)).getText().toString());
    }
}
