/*
 * Starts from ingredients passed in an intent, follows a tap to the drug.db products holding one
 * of them, and then to a drug's summary. Two more cases check a product with no known company and
 * an ingredient no product holds, which ends in a toast instead of rows. Each test installs
 * drug.db before it runs and closes the database afterwards.
 */
package cn.sylatec.medicinehelper.drug.biz.drug;

import static cn.sylatec.medicinehelper.drug.biz.drug.DrugTestSupport.rowTexts;
import static cn.sylatec.medicinehelper.drug.biz.drug.DrugTestSupport.tapRow;
import static cn.sylatec.testing.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.data.DrugDatabaseHelper;
import cn.sylatec.medicinehelper.common.model.DrugComponent;
import cn.sylatec.medicinehelper.drug.R;
import cn.sylatec.testing.DrugDb;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Ingredient to products (ComponentListActivity, ComponentDrugListActivity): an ingredient of a
 * disease lists the drugs that hold it by the given route; an ingredient no drug holds says so.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class ComponentListTest {

    @Before
    public void setUp() throws Exception {
        DrugDb.install();
    }

    @After
    public void tearDown() {
        DrugDatabaseHelper.getInstance().closeDatabase();
    }

    /**
     * Builds an ingredient by hand with only the name, id and route set; the rest keep their
     * defaults.
     */
    private static DrugComponent component(String name, String id, String route) {
        DrugComponent c = new DrugComponent();
        c.name = name;
        c.componentId = id;
        c.routeId = route;
        return c;
    }

    @Test
    public void anIngredientListsItsDrugsAndTheirSummary() throws Exception {
        // 对乙酰氨基酚 has route "1", 布洛芬 an empty route; the list shows them in the given order.
        ArrayList<DrugComponent> components = new ArrayList<>(Arrays.asList(
                component("对乙酰氨基酚", "5", "1"), component("布洛芬", "6", "")));
        ComponentListActivity list = Robolectric.buildActivity(ComponentListActivity.class,
                ComponentListActivity.newIntent(RuntimeEnvironment.getApplication(), components)).setup().get();
        RecyclerView rows = list.findViewById(R.id.rcl_view);
        assertEquals(Arrays.asList("对乙酰氨基酚", "布洛芬"), rowTexts(rows, R.id.tv_item_name));

        tapRow(rows, R.id.tv_item_name, "对乙酰氨基酚");
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ComponentDrugListActivity.class.getName(), next.getComponent().getClassName());

        ComponentDrugListActivity drugs = Robolectric.buildActivity(ComponentDrugListActivity.class, next).setup().get();
        RecyclerView drugRows = drugs.findViewById(R.id.rv_drug);
        // Polls until exactly two product names show; containsAll is used because their order is
        // not checked.
        assertTrue(await(() -> rowTexts(drugRows, R.id.tv_drug_name).size() == 2));
        assertTrue(rowTexts(drugRows, R.id.tv_drug_name).containsAll(Arrays.asList("对乙酰氨基酚片", "对乙酰氨基酚混悬液")));

        tapRow(drugRows, R.id.tv_drug_name, "对乙酰氨基酚片");
        Intent summary = shadowOf(drugs).getNextStartedActivity();
        assertEquals(SimpleDrugActivity.class.getName(), summary.getComponent().getClassName());
        // The summary gets the drug's id as a long extra; the -1 default makes a missing extra
        // fail the check.
        assertEquals(1006L, summary.getLongExtra("id", -1));
    }

    @Test
    public void anIngredientListsItsDrugsWhenTheFirstHasNoMaker() throws Exception {
        // a data update adds a product of 布洛芬 whose maker is not known, ahead of 布洛芬缓释胶囊 by position
        assertEquals(0, DataRepository.getInstance().executeSqlBatch(1, "INSERT INTO drug (id, showName, cnName, drugType, companyId,"
                + " innComponentId, innComponentName, position, createDate, routeId) VALUES (1011, '布洛芬片', '布洛芬片',"
                + " 1, NULL, '6', '布洛芬', 99, '2022-01-01 10:00:00', ',1,')").length());
        ComponentDrugListActivity drugs = Robolectric.buildActivity(ComponentDrugListActivity.class,
                ComponentDrugListActivity.newIntent(RuntimeEnvironment.getApplication(), "6", "", "布洛芬")).setup().get();
        RecyclerView drugRows = drugs.findViewById(R.id.rv_drug);
        // Waits for either rows or a toast, so a screen that fails and shows the tip ends the wait
        // instead of polling to the limit.
        assertTrue(await(() -> !rowTexts(drugRows, R.id.tv_drug_name).isEmpty() || ShadowToast.getTextOfLatestToast() != null));
        // The inserted product is listed first, ahead of the product already in drug.db.
        assertEquals(Arrays.asList("布洛芬片", "布洛芬缓释胶囊"), rowTexts(drugRows, R.id.tv_drug_name));
        // A product with no company shows an empty producer line while the other row keeps its
        // company name.
        assertEquals(Arrays.asList("", "华康示例制药有限公司"), rowTexts(drugRows, R.id.tv_drug_producer));
    }

    @Test
    public void anIngredientNoDrugHoldsShowsTheTip() throws Exception {
        // Ingredient 99 is held by no product in drug.db.
        ComponentDrugListActivity drugs = Robolectric.buildActivity(ComponentDrugListActivity.class,
                ComponentDrugListActivity.newIntent(RuntimeEnvironment.getApplication(), "99", "", "示例成分")).setup().get();
        assertTrue(await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("暂无此成分相关药品信息", ShadowToast.getTextOfLatestToast());
        // The list stays empty; only the toast tells the user.
        assertEquals(0, ((RecyclerView) drugs.findViewById(R.id.rv_drug)).getAdapter().getItemCount());
    }
}
