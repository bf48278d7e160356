/*
 * Walks the lab-test screens: the tab fragment's first child lists categories, then
 * sub-categories, then items sorted by letter. An item's detail page answers pageInit with
 * decrypted sections. Each tap commits a fragment transaction that is flushed with
 * executePendingTransactions, and the next screen is found by its class-name tag. Search results
 * are laid out by hand so the row views exist and the Pro lock icon can be checked.
 */
package cn.sylatec.medicinehelper.drug.biz.exam;

import static cn.sylatec.testing.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.model.MedicalExamCategoryItem;
import cn.sylatec.medicinehelper.common.model.MedicalExamListItem;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.medicinehelper.drug.biz.DrugcTestSupport;
import cn.sylatec.testing.ServerRule;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Lab tests by category down to an item's page, and the search with its Pro locks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class MedicalExamJobTest {

    /**
     * JUnit rule run around each test; the category, item, detail and search data below depend on
     * what it serves.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Unchecked cast of the adapter's data; callers choose T with an explicit witness such as
     * MedicalExamJobTest.<MedicalExamListItem>rows when they read fields, because inference alone
     * cannot pick it.
     */
    @SuppressWarnings("unchecked")
    private static <T> List<T> rows(RecyclerView list) {
        return (List<T>) ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData();
    }

    @Test
    public void categoriesLeadToTheItemsAndAnItemPageShowsItsDecryptedSections() throws Exception {
        AppCompatActivity home = DrugcTestSupport.home();
        MedicalExamTabFragment tabs = MedicalExamTabFragment.newInstance();
        home.getSupportFragmentManager().beginTransaction().add(R.id.fl_container, tabs).commitNow();

        // the first tab (chemistry, category 83) lists its categories with their sub-categories
        assertTrue(await(() -> !tabs.getChildFragmentManager().getFragments().isEmpty()
                && tabs.getChildFragmentManager().getFragments().get(0).getView() != null));
        Fragment chemistry = tabs.getChildFragmentManager().getFragments().get(0);
        RecyclerView categories = chemistry.getView().findViewById(R.id.recyclerview);
        assertTrue(await(() -> rows(categories).size() == 2));
        List<MedicalExamCategoryItem> top = rows(categories);
        assertEquals("血液学检查", top.get(0).name);
        // The first category has two children, which is why tapping it opens a sub-category screen
        // instead of an item list.
        assertEquals(2, top.get(0).children.size());

        // a category with sub-categories opens them; a sub-category opens its items in letter order
        DrugcTestSupport.tapRow(categories, 0);
        // The row tap only schedules a transaction; without flushing it, findFragmentByTag would
        // return null.
        home.getSupportFragmentManager().executePendingTransactions();
        Fragment second = home.getSupportFragmentManager().findFragmentByTag(MedicalExamCategoryFragment2.class.getName());
        RecyclerView subs = second.getView().findViewById(R.id.recyclerview);
        assertEquals("血常规", MedicalExamJobTest.<MedicalExamCategoryItem>rows(subs).get(0).name);
        DrugcTestSupport.tapRow(subs, 0);
        home.getSupportFragmentManager().executePendingTransactions();
        Fragment items = home.getSupportFragmentManager().findFragmentByTag(MedicalExamListFragment.class.getName());
        // The item list sits inside the letter-sorted view, so it is looked up through pySortView
        // first.
        RecyclerView itemList = items.getView().findViewById(R.id.pySortView).findViewById(R.id.rv_result);
        assertTrue(await(() -> rows(itemList).size() == 2));
        // Letter order puts 白细胞计数 (B) before 血红蛋白 (X).
        assertEquals("白细胞计数", MedicalExamJobTest.<MedicalExamListItem>rows(itemList).get(0).title);
        assertEquals("血红蛋白", MedicalExamJobTest.<MedicalExamListItem>rows(itemList).get(1).title);

        // touching the letter bar shows the letter over the list; a touch the system takes back
        // (cancelled, as when the page starts to scroll) hides it again, as lifting the finger does
        View sortView = items.getView().findViewById(R.id.pySortView);
        View bar = sortView.findViewById(R.id.py_slide_bar);
        TextView letter = sortView.findViewById(R.id.tv_selected_py);
        // The touch sits one pixel above the bar's vertical middle, the point the test expects to
        // select B.
        float firstLetter = bar.getHeight() / 2f - 1;
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; x 5 lands
        // inside the bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, firstLetter, 0));
        assertTrue(letter.isShown());
        assertEquals("B", letter.getText().toString());
        // A later event time (50) and the same point; only the action changes, to check that a
        // cancel hides the letter as a lift would.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_CANCEL, 5, firstLetter, 0));
        assertFalse(letter.isShown());

        // an item's page: the sections arrive encrypted and reach the page decrypted, under their headings
        MedicalExamDetailActivity.start(home, 101, "白细胞计数");
        Intent open = shadowOf(home).getNextStartedActivity();
        MedicalExamDetailActivity detail = Robolectric.buildActivity(MedicalExamDetailActivity.class, open).setup().get();
        WebView web = detail.findViewById(R.id.webView);
        assertTrue(await(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("detail_specification.html")));
        JSONObject answer = DrugcTestSupport.askPage(web, "pageInit");
        assertEquals("白细胞计数", answer.getString("title"));
        String body = answer.getString("body");
        // The range text must arrive decrypted and wrapped in the h2 and content div markup the
        // page renders.
        assertTrue(body, body.contains("<h2>参考范围</h2><div class=\"content\">(4～10)×10⁹/L</div>"));
        assertTrue(body, body.contains("<h2>样本类型</h2>"));
    }

    /**
     * No Pro state is set here, so the default user has no Pro.
     */
    @Test
    public void searchFindsItemsLockedForAUserWithoutPro() throws Exception {
        AppCompatActivity home = DrugcTestSupport.home();
        MedicalExamSearchActivity.start(home);
        MedicalExamSearchActivity search = Robolectric.buildActivity(MedicalExamSearchActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        DrugsSearchView box = search.findViewById(R.id.search);
        box.getEditTextView().setText("血");
        box.getEditTextView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        RecyclerView results = search.findViewById(R.id.rl_result);
        // "血" matches three items, and 血红蛋白 comes first.
        assertTrue(await(() -> rows(results).size() == 3));
        assertEquals("血红蛋白", MedicalExamJobTest.<MedicalExamListItem>rows(results).get(0).title);
        // A RecyclerView creates no child views until it is measured and laid out; without this
        // getChildAt(0) would be null. The 480 by 800 size is only large enough to hold rows.
        results.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 480, 800);
        assertEquals(View.VISIBLE, results.getChildAt(0).findViewById(R.id.iv_lock).getVisibility());
    }
}
