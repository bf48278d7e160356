/*
 * Builds a bare FragmentActivity as the host and puts DrugCategoryFragment in its container. The
 * tests walk the category screens by tapping rows with DrugTestSupport, which lays each list out
 * at 1080 by 4000 before reading it. After each tap, a test waits until the top fragment is the
 * expected next screen and its list holds the expected number of rows. The last test sends IO work
 * to the calling thread so that two quick favourite changes are answered in order, and release
 * undoes that with RxJavaPlugins.reset before closing drug.db.
 */
package cn.sylatec.medicinehelper.drug.biz.drug.category;

import static cn.sylatec.medicinehelper.drug.biz.drug.DrugTestSupport.rowTexts;
import static cn.sylatec.medicinehelper.drug.biz.drug.DrugTestSupport.tapRow;
import static cn.sylatec.testing.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.data.DrugDatabaseHelper;
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager;
import cn.sylatec.medicinehelper.common.util.FragmentUtils;
import cn.sylatec.medicinehelper.drug.R;
import cn.sylatec.medicinehelper.drug.biz.drug.DrugTestSupport;
import cn.sylatec.medicinehelper.drug.biz.drug.SimpleDrugActivity;
import cn.sylatec.testing.DrugDb;

import java.util.Arrays;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Browsing drug categories from the category tab: western category, sub-category, ingredient, and the
 * drugs with that ingredient, whose row opens the drug summary; the Chinese medicine tab lists its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class DrugCategoryTest {

    /**
     * The activity hosting the tab and every page it opens; each lookup goes through it or through
     * its top fragment.
     */
    private FragmentActivity host;

    @Before
    public void setUp() throws Exception {
        DrugDb.install();
        // the main screen's part: a container for the tab and the pages it opens
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The theme is set before setContentView, so the layout inflates with the app theme and
        // not the host's default.
        host.setTheme(R.style.AppTheme_NoActionBar);
        host.setContentView(R.layout.simple_framelayout);
        // Idling afterwards lets the posted fragment transaction run, so the tab's views exist
        // before a test looks them up.
        FragmentUtils.replaceFragment(host, R.id.fl_container, DrugCategoryFragment.Companion.create());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @After
    public void release() {
        // Runs even when a test fails, so the IO scheduler handler set in the last test cannot
        // carry into later tests in the process.
        RxJavaPlugins.reset();
        DrugDatabaseHelper.getInstance().closeDatabase();
    }

    /**
     * Looks in the fragment on top rather than in host, because more than one screen uses rv_drug
     * and a lookup on host could return the one beneath.
     */
    private RecyclerView topList(int id) {
        Fragment top = FragmentUtils.getTopFragment(host.getSupportFragmentManager());
        return top.getView().findViewById(id);
    }

    @Test
    public void aWesternCategoryLeadsToItsDrugsAndTheirSummary() throws Exception {
        // Waits for exactly three western categories; rowTexts lays the list out again on every
        // check, so rows that arrive later are counted.
        assertTrue(await(() -> rowTexts((RecyclerView) host.findViewById(R.id.recyclerView), R.id.tv_title).size() == 3));
        RecyclerView categories = host.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("抗感染药", "心血管系统用药", "解热镇痛抗炎药"), rowTexts(categories, R.id.tv_title));

        // Each step taps a row by its text and then waits for both the next fragment type and its
        // rows, because the fragment can be on top before its data arrives.
        tapRow(categories, R.id.tv_title, "抗感染药");
        assertTrue(await(() -> FragmentUtils.getTopFragment(host.getSupportFragmentManager()) instanceof DrugSubCategoryFragment
                && rowTexts(topList(R.id.rv_drg_expand), R.id.tv_title).size() == 2));
        assertEquals(Arrays.asList("青霉素类", "头孢菌素类"), rowTexts(topList(R.id.rv_drg_expand), R.id.tv_title));

        tapRow(topList(R.id.rv_drg_expand), R.id.tv_title, "青霉素类");
        assertTrue(await(() -> FragmentUtils.getTopFragment(host.getSupportFragmentManager()) instanceof DrugComponentListFragment
                && !rowTexts(topList(R.id.rv_drug), R.id.tv_title).isEmpty()));
        assertEquals(Arrays.asList("阿莫西林"), rowTexts(topList(R.id.rv_drug), R.id.tv_title));

        tapRow(topList(R.id.rv_drug), R.id.tv_title, "阿莫西林");
        // Drug rows show their text in tv_drug_name instead of tv_title, so this wait and the
        // checks after it read that id.
        assertTrue(await(() -> FragmentUtils.getTopFragment(host.getSupportFragmentManager()) instanceof DrugListFragment
                && rowTexts(topList(R.id.rv_drug), R.id.tv_drug_name).size() == 2));
        // more votes first
        assertEquals(Arrays.asList("阿莫西林胶囊", "阿莫西林颗粒"), rowTexts(topList(R.id.rv_drug), R.id.tv_drug_name));

        tapRow(topList(R.id.rv_drug), R.id.tv_drug_name, "阿莫西林颗粒");
        // The granules are the second row, and their id 1002 must reach the summary as a long
        // extra; the host's shadow records the start.
        Intent summary = shadowOf(host).getNextStartedActivity();
        assertEquals(SimpleDrugActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals(1002L, summary.getLongExtra("id", -1));
    }

    @Test
    public void theChineseMedicineTabListsItsCategoriesAndTheirDrugs() throws Exception {
        // A click on tv_drug_chinese switches the tab; the same recyclerView id then lists the
        // Chinese medicine categories.
        host.findViewById(R.id.tv_drug_chinese).performClick();
        assertTrue(await(() -> rowTexts((RecyclerView) host.findViewById(R.id.recyclerView), R.id.tv_title).size() == 2));
        RecyclerView categories = host.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("解表剂", "清热剂"), rowTexts(categories, R.id.tv_title));

        tapRow(categories, R.id.tv_title, "清热剂");
        assertTrue(await(() -> FragmentUtils.getTopFragment(host.getSupportFragmentManager()) instanceof DrugSubCategoryFragment
                && rowTexts(topList(R.id.rv_drg_expand), R.id.tv_title).size() == 1));
        tapRow(topList(R.id.rv_drg_expand), R.id.tv_title, "清热解毒");
        assertTrue(await(() -> FragmentUtils.getTopFragment(host.getSupportFragmentManager()) instanceof DrugListFragment
                && rowTexts(topList(R.id.rv_drug), R.id.tv_drug_name).size() == 1));
        assertEquals(Arrays.asList("板蓝示例颗粒"), rowTexts(topList(R.id.rv_drug), R.id.tv_drug_name));
    }

    @Test
    public void theFollowedTabListsEachCategoryOnceWhenTwoChangesComeTogether() throws Exception {
        // Category favourites use type 6 with string ids; following 101 and 102 makes the followed
        // tab show two rows.
        FavoriteManager.toggleFavorite(host, 6, "101");
        FavoriteManager.toggleFavorite(host, 6, "102");
        host.findViewById(R.id.tv_drug_fav).performClick();
        assertTrue(await(() -> rowTexts((RecyclerView) host.findViewById(R.id.rv_drug_cate), R.id.tv_title).size() == 2));

        // the database answers in the order asked
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // 青霉素类 unfollowed and followed again at once, as two taps on its list's toolbar do: both
        // reloads start before the first answer
        FavoriteManager.toggleFavorite(host, 6, "101");
        // The second toggle comes before either reload's answer is handled; the list must end with
        // 青霉素类 exactly once and ahead of 头孢菌素类, neither doubled nor missing.
        FavoriteManager.toggleFavorite(host, 6, "101");
        // A single idle runs the main-thread work of both reloads before the rows are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("青霉素类", "头孢菌素类"),
                rowTexts((RecyclerView) host.findViewById(R.id.rv_drug_cate), R.id.tv_title));
    }
}
