package cn.sylatec.medicinehelper.dataupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.data.DrugDatabaseHelper;
import cn.sylatec.medicinehelper.user.UserTestSupport;
import cn.sylatec.testing.ServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 7: turning on the mobile-network update on the data update screen starts DataUpdateService, which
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
        assertEquals("妊娠期禁用", repository.observeDrugDetail(1004).blockingFirst().warning);

        NewDataUpdateActivity screen = Robolectric.buildActivity(NewDataUpdateActivity.class).setup().get();
        ((SwitchCompat) screen.findViewById(R.id.data_update_wifi_switch)).setChecked(true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, CommonApplication.configStore.getAutoUpdateData(CommonApplication.versionName));

        boolean finished = JobRunner.runAll(() -> CommonApplication.configStore.getDataDownloadState() == 0
                && "2024-03-15 00:00:00".equals(CommonApplication.configStore.getMainDbPackageUpdateStartTime()));
        assertTrue("the update did not finish: ran " + JobRunner.RAN + ", state "
                + CommonApplication.configStore.getDataDownloadState() + ", version "
                + CommonApplication.configStore.getMainDbPackageUpdateStartTime(), finished);

        assertEquals("妊娠期禁用；哺乳期妇女慎用", repository.observeDrugDetail(1004).blockingFirst().warning);
        // the label, read offline from drug.db's local rows, shows the updated usage and the rows it kept
        String label = DataPackageHost.labelShownOffline(1004, "卡托普利片");
        assertTrue(label, label.contains("口服。成人一次12.5mg，每日2～3次；肾功能不全者减量。")
                && label.contains("本品主要成份为卡托普利。"));

        NewDataUpdateActivity again = Robolectric.buildActivity(NewDataUpdateActivity.class).setup().get();
        assertEquals("2024-03-15 00:00", ((TextView) again.findViewById(R.id.tv_curr_db_ver)).getText().toString());
    }
}
