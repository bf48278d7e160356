/*
 * Exercises the main search screen through the fragments it stacks. Typing shows a completion
 * list, and tapping a suggestion either starts another activity or replaces the top fragment.
 * Pressing Enter searches the sent name and shows a result page or the no-result view. The static
 * helpers wait for the top fragment to be of an expected class, tap a row by its title and collect
 * the texts that are visible; SearchPresenterTest reuses them. After each test the user session's
 * login type is written back, so every test starts from USER_NAME.
 */
package cn.sylatec.medicinehelper.drug.biz.searchv2;

import static cn.sylatec.medicinehelper.drug.biz.drug.DrugTestSupport.rowTexts;
import static cn.sylatec.medicinehelper.drug.biz.drug.DrugTestSupport.tapRow;
import static cn.sylatec.testing.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.util.FragmentUtils;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.medicinehelper.drug.R;
import cn.sylatec.medicinehelper.drug.biz.drug.NewDrugFeedbackActivity;
import cn.sylatec.medicinehelper.drug.biz.searchv2.fragment.DiseaseGuideFragment;
import cn.sylatec.medicinehelper.drug.biz.searchv2.fragment.DiseaseResultFragment;
import cn.sylatec.medicinehelper.drug.biz.searchv2.fragment.InnComponentFragment;
import cn.sylatec.medicinehelper.drug.biz.searchv2.fragment.SearchCompletionFragment;
import cn.sylatec.medicinehelper.drug.biz.searchv2.fragment.SearchDrugListFragment;
import cn.sylatec.medicinehelper.drug.biz.uptodate.UpToDateSearchActivity;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.testing.ServerRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Main search (MainSearchActivity): a typed word lists its category and UpToDate suggestions; a topic opens
 * the UpToDate search, a category its ingredients and an ingredient's row that ingredient's drugs; a disease
 * leads to its treating ingredients; a name sent from the keyboard lists the drugs under the disease it
 * names, and a name nothing matches shows the no-result page, whose feedback link opens the missing-drug
 * page with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class MainSearchActivityTest {

    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void restoreLoginType() {
        // Writes null client info and the USER_NAME login type after every test, so a change made
        // during one test is not seen by the next.
        UserSession.getInstance(RuntimeEnvironment.getApplication())
                .setClientInfo(null, null, null, UserSession.LoginType.USER_NAME);
    }

    /**
     * Unlike type, this sets the text with setTextQuietly and then sends only an Enter key-down to
     * the edit text. The tests then expect a result page (DiseaseResultFragment or the no-result
     * view) rather than the completion list.
     */
    private static void search(MainSearchActivity activity, String keyword) {
        DrugsSearchView searchView = activity.findViewById(R.id.search);
        searchView.setTextQuietly(keyword);
        searchView.getEditTextView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Types the word as a person does (the suggestions follow once typing pauses). */
    static void type(MainSearchActivity activity, String word) {
        ((DrugsSearchView) activity.findViewById(R.id.search)).setText(word);
    }

    /** The list of the page on top once it is a page of that kind showing rows. */
    static RecyclerView list(MainSearchActivity activity, Class<? extends Fragment> page) throws Exception {
        // Polls until the top fragment is an instance of page, has a view, and its recyclerView
        // has an adapter; assertTrue fails the test if the wait gives up.
        assertTrue(await(() -> {
            Fragment top = FragmentUtils.getTopFragment(activity.getSupportFragmentManager());
            return page.isInstance(top) && top.getView() != null
                    && ((RecyclerView) top.getView().findViewById(R.id.recyclerView)).getAdapter() != null;
        }));
        // The top fragment is looked up again after the wait, because the lambda kept no reference
        // to it.
        return FragmentUtils.getTopFragment(activity.getSupportFragmentManager()).getView().findViewById(R.id.recyclerView);
    }

    /** Taps the view (childId) of the row whose title is text. */
    static void tap(RecyclerView list, String text, int childId) {
        // rowTexts is called and its list dropped before the loop reads child views; the loop can
        // only find rows that are attached children.
        rowTexts(list, R.id.tv_title);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_title);
            // Rows without a tv_title are skipped. The first row whose title equals text exactly
            // gets the click on its childId view, and the search stops there.
            if (title != null && text.equals(title.getText().toString())) {
                list.getChildAt(i).findViewById(childId).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + rowTexts(list, R.id.tv_title));
    }

    /** The texts of the rows' views (textId) that are shown. */
    static List<String> shownTexts(RecyclerView list, int textId) {
        // Same preparatory call as in tap; only attached rows are read below.
        rowTexts(list, textId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            // isShown is true only when the view and all its ancestors are visible, so rows that
            // hide this view drop out. For example, the five suggestions for 热 yield only two type
            // labels.
            if (text != null && text.isShown()) texts.add(text.getText().toString());
        }
        return texts;
    }

    @Test
    public void aCategoryLeadsThroughItsIngredientsToTheirDrugsAndATopicToUpToDate() throws Exception {
        MainSearchActivity activity = Robolectric.buildActivity(MainSearchActivity.class).setup().get();

        // Typing shows suggestions rather than running a search.
        type(activity, "热");
        RecyclerView suggestions = list(activity, SearchCompletionFragment.class);
        assertEquals(Arrays.asList("解热镇痛抗炎药", "苯胺类解热镇痛药", "清热剂", "清热解毒", "儿童发热的评估"),
                rowTexts(suggestions, R.id.tv_title));
        // Only two of the five rows show their tv_type label, so the labels list is shorter than
        // the titles list.
        assertEquals(Arrays.asList("分类", "UpToDate"), shownTexts(suggestions, R.id.tv_type));

        // A topic suggestion starts UpToDateSearchActivity with its title under the keyword extra;
        // the started Intent is read right after the click.
        tap(suggestions, "儿童发热的评估", R.id.rl_content);
        Intent topic = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpToDateSearchActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals("儿童发热的评估", topic.getStringExtra("keyword"));

        // A category suggestion stays in this activity: its ingredients page becomes the top
        // fragment.
        tap(suggestions, "解热镇痛抗炎药", R.id.rl_content);
        RecyclerView ingredients = list(activity, InnComponentFragment.class);
        assertEquals(Arrays.asList("对乙酰氨基酚", "布洛芬"), rowTexts(ingredients, R.id.tv_title));

        // Tapping an ingredient row pushes SearchDrugListFragment with that ingredient's drugs.
        tapRow(ingredients, R.id.tv_title, "布洛芬");
        assertEquals(Arrays.asList("布洛芬缓释胶囊 0.3g"), rowTexts(list(activity, SearchDrugListFragment.class), R.id.tv_name));
    }

    @Test
    public void aDiseaseLeadsToItsTreatingIngredients() throws Exception {
        MainSearchActivity activity = Robolectric.buildActivity(MainSearchActivity.class).setup().get();

        type(activity, "肺炎");
        RecyclerView suggestions = list(activity, SearchCompletionFragment.class);
        assertEquals(Arrays.asList("疾病", "UpToDate"), shownTexts(suggestions, R.id.tv_type));

        tap(suggestions, "社区获得性肺炎", R.id.rl_content);
        // A disease suggestion opens DiseaseGuideFragment, whose list has an intro row
        // (tv_dis_info) ahead of the ingredient rows.
        RecyclerView ingredients = list(activity, DiseaseGuideFragment.class);
        assertEquals(Arrays.asList("社区获得性肺炎疾病简介"), rowTexts(ingredients, R.id.tv_dis_info));
        assertEquals(Arrays.asList("阿莫西林", "头孢氨苄", "头孢克肟"), rowTexts(ingredients, R.id.tv_title));
    }

    @Test
    public void aNameFromTheKeyboardListsItsDrugsUnderItsDiseaseAndAnUnknownNameLeadsToFeedback() throws Exception {
        MainSearchActivity activity = Robolectric.buildActivity(MainSearchActivity.class).setup().get();

        // Enter on the same word goes to DiseaseResultFragment, which lists drug names under the
        // disease's intro row instead of ingredients.
        search(activity, "肺炎");
        RecyclerView drugs = list(activity, DiseaseResultFragment.class);
        assertEquals(Arrays.asList("社区获得性肺炎疾病简介"), rowTexts(drugs, R.id.tv_dis_info));
        assertEquals(Arrays.asList("阿莫西林胶囊 0.25g", "阿莫西林颗粒 0.125g", "头孢氨苄片 0.25g"), rowTexts(drugs, R.id.tv_name));

        // A second search on the same screen, for a name with no match, shows ll_no_result and
        // hides inherited_content.
        search(activity, "不存在的药");
        View noResult = activity.findViewById(R.id.ll_no_result);
        assertTrue(await(() -> noResult.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, activity.findViewById(R.id.inherited_content).getVisibility());

        noResult.findViewById(R.id.search_feedback).performClick();
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        // The click may start more than one activity, so started intents are drained until
        // NewDrugFeedbackActivity appears. If none does, feedback ends as null and the next line
        // throws.
        while (feedback != null && !NewDrugFeedbackActivity.class.getName().equals(feedback.getComponent().getClassName())) {
            feedback = shadowOf(activity).getNextStartedActivity();
        }
        // The unmatched name travels under the "deletion" extra.
        assertEquals("不存在的药", feedback.getStringExtra("deletion"));
    }
}
