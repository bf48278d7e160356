/*
 * Checks the dosage-form path on MainSearchActivity with MainSearchActivityTest's static helpers.
 * Typing shows the completions; a tap on the ingredient row's tv_dosage view opens
 * InnComponentDosageFragment; tapRow on one form opens SearchDrugListFragment with that form's
 * drugs. The After method writes the session's login type back, as the main search tests do.
 */
package cn.sylatec.medicinehelper.drug.biz.searchv2;

import static cn.sylatec.medicinehelper.drug.biz.drug.DrugTestSupport.rowTexts;
import static cn.sylatec.medicinehelper.drug.biz.drug.DrugTestSupport.tapRow;
import static cn.sylatec.medicinehelper.drug.biz.searchv2.MainSearchActivityTest.list;
import static cn.sylatec.medicinehelper.drug.biz.searchv2.MainSearchActivityTest.shownTexts;
import static cn.sylatec.medicinehelper.drug.biz.searchv2.MainSearchActivityTest.tap;
import static cn.sylatec.medicinehelper.drug.biz.searchv2.MainSearchActivityTest.type;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.drug.R;
import cn.sylatec.medicinehelper.drug.biz.searchv2.fragment.InnComponentDosageFragment;
import cn.sylatec.medicinehelper.drug.biz.searchv2.fragment.SearchCompletionFragment;
import cn.sylatec.medicinehelper.drug.biz.searchv2.fragment.SearchDrugListFragment;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.testing.ServerRule;

import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * SearchPresenter's dosage forms on the search screen: an ingredient's 剂型 button lists its forms, named
 * from the ids the server sends, and a form lists only the ingredient's drugs of that form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class SearchPresenterTest {

    @After
    public void restoreLoginType() {
        // the application sets the login screen's phone page; the session is one per process
        UserSession.getInstance(RuntimeEnvironment.getApplication())
                .setClientInfo(null, null, null, UserSession.LoginType.USER_NAME);
    }

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void anIngredientsDosageFormListsOnlyItsDrugsOfThatForm() throws Exception {
        MainSearchActivity activity = Robolectric.buildActivity(MainSearchActivity.class).setup().get();

        type(activity, "阿莫西林");
        RecyclerView suggestions = list(activity, SearchCompletionFragment.class);
        assertEquals(Arrays.asList("阿莫西林", "阿莫西林胶囊", "阿莫西林颗粒"), rowTexts(suggestions, R.id.tv_title));
        // Of the three suggestion rows, only the ingredient row shows a visible 剂型 control, so
        // shownTexts returns a single entry.
        assertEquals(Arrays.asList("剂型"), shownTexts(suggestions, R.id.tv_dosage));

        // The click targets the row's tv_dosage view rather than rl_content.
        tap(suggestions, "阿莫西林", R.id.tv_dosage);
        RecyclerView forms = list(activity, InnComponentDosageFragment.class);
        // Each form row reads as the ingredient name and the form name joined by a space.
        assertEquals(Arrays.asList("阿莫西林 普通胶囊剂", "阿莫西林 颗粒剂"), rowTexts(forms, R.id.tv_title));

        tapRow(forms, R.id.tv_title, "阿莫西林 颗粒剂");
        // Only the granule drug remains; the ingredient's capsule drug, listed among the
        // suggestions, is left out by the chosen form.
        assertEquals(Arrays.asList("阿莫西林颗粒 0.125g"), rowTexts(list(activity, SearchDrugListFragment.class), R.id.tv_name));
    }
}
