/*
 * Opens SimpleDrugActivity for a drug that is in drug.db and for one deleted from it, then checks
 * what the summary shows. The screen fills from both the local database and the server, so each
 * test first waits until the last expected values are in place and only then reads the views. The
 * first test also clicks through to the label and checks the id passed on. setUp installs drug.db,
 * and tearDown closes it and resets the shared session.
 */
package cn.sylatec.medicinehelper.drug.biz.drug;

import static cn.sylatec.testing.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.data.DrugDatabaseHelper;
import cn.sylatec.medicinehelper.drug.R;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.testing.DrugDb;
import cn.sylatec.testing.ServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The drug summary (SimpleDrugActivity): name and maker from drug.db, the server's tags, insurance
 * and prescription class, and the way on to the full label.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class SimpleDrugActivityTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void setUp() throws Exception {
        DrugDb.install();
    }

    @After
    public void tearDown() {
        DrugDatabaseHelper.getInstance().closeDatabase();
        UserSession.getInstance(RuntimeEnvironment.getApplication())
                .setClientInfo(null, null, null, UserSession.LoginType.USER_NAME);
    }

    /**
     * Casts to TextView, so it is called only with ids of text views.
     */
    private static String text(SimpleDrugActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theSummaryShowsTheDrugAndLeadsToItsLabel() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleDrugActivity.class)
                .putExtra("id", 1001L).putExtra("title", "阿莫西林胶囊");
        SimpleDrugActivity activity = Robolectric.buildActivity(SimpleDrugActivity.class, intent).setup().get();

        // the price line is written by both the local detail and the server's price answer, whichever comes last
        assertTrue(await(() -> "华康示例制药有限公司".equals(text(activity, R.id.tv_drug_producer))
                && activity.getString(R.string.otc_label_rx).equals(text(activity, R.id.tv_otc))
                && ((ViewGroup) activity.findViewById(R.id.fl_label)).getChildCount() == 2));
        // Read after the wait above holds, so this and the checks below see the values once both
        // sources have answered.
        assertEquals("阿莫西林胶囊", text(activity, R.id.tv_drug_name));
        // what a person sees: the content under the title bar, both tags, and the grey OTC label
        assertTrue(activity.findViewById(R.id.tv_drug_name).isShown());
        // A positive height means the content was actually laid out under the title bar, not just
        // present in the view tree.
        assertTrue(activity.findViewById(R.id.ll_content).getHeight() > 0);
        assertTrue(activity.findViewById(R.id.tv_otc).isShown() && activity.findViewById(R.id.tv_medicare).isShown());
        TextView otc = (TextView) ((ViewGroup) activity.findViewById(R.id.fl_label)).getChildAt(0);
        assertEquals("OTC", otc.getText().toString());
        // Only checks that the text is not white; the exact grey is not pinned.
        assertNotEquals(Color.WHITE, otc.getCurrentTextColor());
        assertEquals("B", text(activity, R.id.tv_prg_value));
        assertEquals("L1", text(activity, R.id.tv_lac_value));
        assertEquals(activity.getString(R.string.medicare_label_jia), text(activity, R.id.tv_medicare));

        // The click must start DrugDetailActivity with the same id as a long extra; the default of
        // -1 makes a missing extra fail.
        activity.findViewById(R.id.tv_enter_drug_detail).performClick();
        Intent label = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrugDetailActivity.class.getName(), label.getComponent().getClassName());
        assertEquals(1001L, label.getLongExtra("id", -1));
    }

    @Test
    public void aDrugTheLocalDatabaseLacksIsSummarisedFromTheServer() throws Exception {
        // a drug.db older than the server's list: 布洛芬缓释胶囊 is not in it yet
        assertEquals(0, DataRepository.getInstance().executeSqlBatch(1, "DELETE FROM drug WHERE id = 1008").length());
        // With row 1008 deleted, the pregnancy and lactation classes awaited below can only come
        // from the server.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleDrugActivity.class)
                .putExtra("id", 1008L).putExtra("title", "布洛芬缓释胶囊");
        SimpleDrugActivity activity = Robolectric.buildActivity(SimpleDrugActivity.class, intent).setup().get();

        // the server's summary of the drug: its ingredient's pregnancy and lactation classes
        assertTrue(await(() -> "C".equals(text(activity, R.id.tv_prg_value))
                && "L2".equals(text(activity, R.id.tv_lac_value))));
        // The name still matches the title extra while the local row is missing.
        assertEquals("布洛芬缓释胶囊", text(activity, R.id.tv_drug_name));
    }
}
