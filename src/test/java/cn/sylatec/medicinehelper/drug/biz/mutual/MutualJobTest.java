/*
 * Drives the interaction and compatibility search screen end to end under Robolectric. Each test
 * opens InteractionAndCompatibilitySearchActivity with a type string, fills its basket through the
 * search box, taps the analysis button and builds the result activity from the Intent that tap
 * starts. setUp must run before any typing, because it routes the computation scheduler to the
 * shared TestScheduler, so the search box's pause only ends when a helper advances that clock.
 * tearDown resets the Rx plugins and closes the database helper, so each test starts from the same
 * state. The last test builds the interaction detail screen directly to check its empty-state
 * page.
 */
package cn.sylatec.medicinehelper.drug.biz.mutual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.data.DrugDatabaseHelper;
import cn.sylatec.medicinehelper.common.model.DrugAction;
import cn.sylatec.medicinehelper.common.model.DrugCompatibilityBean;
import cn.sylatec.medicinehelper.common.model.DrugCompatibilityResult;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.medicinehelper.drug.R;
import cn.sylatec.medicinehelper.drug.biz.drug.DrugTestSupport;
import cn.sylatec.medicinehelper.drug.biz.mutual.compatibility.CompatibilityDetailActivity;
import cn.sylatec.medicinehelper.drug.biz.mutual.compatibility.CompatibilityResultListActivity;
import cn.sylatec.medicinehelper.drug.biz.mutual.interaction.InteractionResultDetailActivity;
import cn.sylatec.medicinehelper.drug.biz.mutual.interaction.InteractionResultListActivity;
import cn.sylatec.testing.DrugDb;
import cn.sylatec.testing.MainLooper;
import cn.sylatec.testing.Screen;
import cn.sylatec.testing.ServerRule;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
 * From the home buttons: ingredients are found in drug.db and put in the basket, the
 * analysis asks the server, and the results open: the partners of one ingredient (布洛芬), an
 * interaction the server pairs (阿司匹林 with 布洛芬) and the compatibility of 头孢克肟 with a solution (氯化钠).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class MutualJobTest {

    /**
     * JUnit applies a rule only through a public field, so the field stays public.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /** The search box waits for typing to pause on the computation scheduler: this clock stands for it. */
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() throws Exception {
        // Any chain that asks for Schedulers.computation() after this line gets clock, so its
        // delays pass only when a helper calls advanceTimeBy and never in real time.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        // Runs before any activity is built, because the search screen looks up ingredients in
        // drug.db.
        DrugDb.install();
    }

    @After
    public void tearDown() {
        // Removes the scheduler override, so it does not outlive this test.
        RxJavaPlugins.reset();
        // The helper is reached through getInstance, so its open database would otherwise stay
        // open into the next test.
        DrugDatabaseHelper.getInstance().closeDatabase();
    }

    /**
     * Builds the screen from its own createIntent factory and runs the full setup lifecycle, so
     * the caller gets a screen ready for input. The tests pass either "type_interaction" or
     * "type_compatibility" as type.
     */
    private static InteractionAndCompatibilitySearchActivity open(String type) {
        return Robolectric.buildActivity(InteractionAndCompatibilitySearchActivity.class,
                InteractionAndCompatibilitySearchActivity.createIntent(RuntimeEnvironment.getApplication(), type))
                .setup().get();
    }

    /** Types a name, waits for the matches and adds the first one to the basket. */
    private void addFirstMatch(Activity activity, String name) {
        DrugsSearchView search = activity.findViewById(R.id.search);
        // Setting the text only starts the search box's wait for a pause; nothing is queried until
        // the clock moves.
        search.getEditTextView().setText(name);
        // 600 ms of virtual time lets the pending timer on clock fire, so the search runs.
        clock.advanceTimeBy(600, TimeUnit.MILLISECONDS);
        RecyclerView results = activity.findViewById(R.id.rv_search);
        // The matches arrive asynchronously, so the helper polls the adapter until it holds at
        // least one row.
        MainLooper.await(() -> results.getAdapter().getItemCount() > 0);
        // Under Robolectric the RecyclerView has no parent size, so it is measured and laid out at
        // a fixed 1080×1920 to create child views; without this, getChildAt(0) would return null.
        results.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 1080, 1920);
        View row = results.getChildAt(0);
        // Requires the first match to be exactly the typed name, so the intended ingredient goes
        // into the basket rather than a longer name that contains it.
        assertEquals(name, ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        row.findViewById(R.id.iv_add).performClick();
        // Advances the clock again after the add, so nothing the add queued on clock is still
        // pending when the caller reads the basket.
        clock.advanceTimeBy(600, TimeUnit.MILLISECONDS);
    }

    /**
     * Taps analysis and returns the started Intent without launching it. The peek waits until a
     * start is queued, then getNextStartedActivity removes it, so a later analyse call on the same
     * screen sees only its own start.
     */
    private static Intent analyse(Activity activity) {
        activity.findViewById(R.id.tv_analysis_result).performClick();
        MainLooper.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no result screen opened", next);
        return next;
    }

    /** The texts a result page (the first of its pager) shows in the given row view. */
    private static List<String> firstPageRows(AppCompatActivity results, int textId) {
        // Takes the first fragment the support manager holds, which the callers treat as the
        // pager's first page, and reads the row texts of its rv_result list.
        View page = results.getSupportFragmentManager().getFragments().get(0).getView();
        return DrugTestSupport.rowTexts(page.findViewById(R.id.rv_result), textId);
    }

    @Test
    public void oneIngredientListsItsPartnersAndTwoTheServerPairsOpenTheirInteraction() {
        InteractionAndCompatibilitySearchActivity search = open("type_interaction");
        // With one ingredient in the basket, the analysis opens the list of that ingredient's
        // partners.
        addFirstMatch(search, "布洛芬");
        InteractionResultListActivity partners = Robolectric.buildActivity(InteractionResultListActivity.class, analyse(search))
                .setup().get();
        assertEquals(Arrays.asList("阿司匹林", "卡托普利"), firstPageRows(partners, R.id.tv_drugs));

        // A second ingredient goes into the same screen's basket, and the counter must then read
        // 2.
        addFirstMatch(search, "阿司匹林");
        assertEquals("2", ((TextView) search.findViewById(R.id.tv_selected_count)).getText().toString());

        // With two ingredients the analysis still opens InteractionResultListActivity, now
        // carrying the pairs in the parcelable list under intent_key_interaction_result.
        Intent list = analyse(search);
        assertEquals(InteractionResultListActivity.class.getName(), list.getComponent().getClassName());
        ArrayList<DrugAction> actions = list.getParcelableArrayListExtra("intent_key_interaction_result");
        DrugAction pair = null;
        // The pair is matched by both names in this order, with 阿司匹林 as innName1. If several
        // entries match, the last one is kept; if none matches, the assertion message prints the
        // whole list.
        for (DrugAction a : actions) {
            if ("阿司匹林".equals(a.innName1) && "布洛芬".equals(a.innName2)) pair = a;
        }
        assertNotNull(String.valueOf(actions), pair);
        assertEquals(3, pair.level);

        // one tab per level present: 中度 (3) and 轻度 (2, 阿司匹林 with 二甲双胍)
        InteractionResultListActivity results = Robolectric.buildActivity(InteractionResultListActivity.class, list)
                .setup().get();
        ViewPager pager = results.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());

        // The detail screen is built from createIntent with the found pair instead of a row tap,
        // so it receives the very DrugAction the list carried.
        Intent detailIntent = InteractionResultDetailActivity.createIntent(results, pair);
        InteractionResultDetailActivity detail = Robolectric.buildActivity(InteractionResultDetailActivity.class, detailIntent)
                .setup().get();
        TextView reaction = detail.findViewById(R.id.tv_adverse_reactions);
        // The reaction text arrives after the screen loads, so the title and level are checked
        // only once it is non-empty.
        MainLooper.await(() -> reaction.getText().length() > 0);
        assertEquals("阿司匹林与布洛芬", ((TextView) detail.findViewById(R.id.tv_interaction_title)).getText().toString());
        assertTrue(reaction.getText().toString(), reaction.getText().toString().contains("胃肠道出血"));
        assertEquals("中度", ((TextView) detail.findViewById(R.id.tv_serious_level)).getText().toString());
    }

    @Test
    public void oneIngredientOpensItsCompatibilityWithASolution() {
        // In compatibility mode one ingredient is enough to analyse.
        InteractionAndCompatibilitySearchActivity search = open("type_compatibility");
        addFirstMatch(search, "头孢克肟");

        Intent list = analyse(search);
        assertEquals(CompatibilityResultListActivity.class.getName(), list.getComponent().getClassName());
        // The single-ingredient result travels as one parcelable holding one solution entry and
        // one ysite entry.
        DrugCompatibilityResult result = list.getParcelableExtra("intent_key_single_compatibility_data");
        assertEquals(1, result.solution.size());
        DrugCompatibilityBean withSaline = result.solution.get(0);
        assertEquals(1, result.ysite.size());

        CompatibilityResultListActivity results = Robolectric.buildActivity(CompatibilityResultListActivity.class, list).setup().get();
        // The first page lists the solution entries by tv_title.
        assertEquals(Arrays.asList("氯化钠"), firstPageRows(results, R.id.tv_title));
        // The detail screen gets 17, the solution entry and the ingredient name. Its title joins
        // the ingredient and the solution with " & ".
        CompatibilityDetailActivity detail = Robolectric.buildActivity(CompatibilityDetailActivity.class,
                CompatibilityDetailActivity.createIntent(RuntimeEnvironment.getApplication(), 17, withSaline, "头孢克肟"))
                .setup().get();
        RecyclerView rows = detail.findViewById(R.id.list);
        // The title is read only after the detail rows have loaded.
        MainLooper.await(() -> rows.getAdapter().getItemCount() > 0);
        assertEquals("头孢克肟 & 氯化钠", ((TextView) detail.findViewById(R.id.compatibility_title)).getText().toString());
    }

    @Test
    public void anInteractionTheServerAnswersWithNoItemShowsNoData() throws Exception {
        // the state pages the app's MyApplication installs at start
        StatusController.setDefaultLayouts(R.layout.pager_no_network, R.layout.pager_empty,
                R.layout.pager_no_serach_result, R.layout.pager_loading, R.layout.pager_error);
        // The finally block sets the default layouts back to zero, so later tests do not inherit
        // the pages installed above.
        try {
            // no interaction of the stand-in has this action id, so its answer holds no item
            DrugAction unknown = new DrugAction();
            unknown.drugActionId = "999";
            unknown.innName1 = "阿司匹林";
            unknown.innName2 = "布洛芬";
            InteractionResultDetailActivity detail = Robolectric.buildActivity(InteractionResultDetailActivity.class,
                    InteractionResultDetailActivity.createIntent(RuntimeEnvironment.getApplication(), unknown))
                    .setup().get();
            // Polls the decor view until the no-data text is shown; that text comes from the state
            // pages installed above.
            Screen.awaitShown(detail.getWindow().getDecorView(), "暂无相互作用数据");
        } finally {
            StatusController.setDefaultLayouts(0, 0, 0, 0, 0);
        }
    }
}
