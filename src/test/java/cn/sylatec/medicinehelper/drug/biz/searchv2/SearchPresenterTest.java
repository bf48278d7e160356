package cn.sylatec.medicinehelper.drug.biz.searchv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.medicinehelper.common.inject.component.AppComponent;
import cn.sylatec.medicinehelper.common.model.DiseaseBean;
import cn.sylatec.medicinehelper.common.model.HistoryItem;
import cn.sylatec.medicinehelper.common.model.SearchItemEntity;
import cn.sylatec.testing.ServerRule;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Main search through SearchPresenter, built from the app component as the search screen's injector
 * builds it: a keyword search lists the matching drugs, an unknown name shows the no-result state.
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

    /** The screen's side of the contract: keeps what the presenter shows. */
    private static class Screen implements SearchContract.SearchView {
        final List<String> calls = new ArrayList<>();
        ArrayList<SearchItemEntity> drugs;
        Integer status;

        @Override public boolean isNetworkAvailable() { return true; }
        @Override public void showStatus(int s) { status = s; calls.add("status " + s); }
        @Override public void showDiseaseResult(DiseaseBean bean, ArrayList<SearchItemEntity> items, int pageType, boolean append) {
            drugs = items;
            calls.add("diseaseResult");
        }
        @Override public void showDrugList(ArrayList<SearchItemEntity> data) { calls.add("drugList"); }
        @Override public void showDiseaseList(ArrayList<SearchItemEntity> data) { calls.add("diseaseList"); }
        @Override public void showCategoryItems(ArrayList<SearchItemEntity> data) { calls.add("categoryItems"); }
        @Override public void showHistory(ArrayList<HistoryItem> items) { calls.add("history"); }
        @Override public void showDosageChoices(ArrayList<SearchItemEntity> items) { calls.add("dosages"); }
        @Override public void showSearchAll(ArrayList<SearchItemEntity> a, ArrayList<SearchItemEntity> b, ArrayList<SearchItemEntity> c) { calls.add("all"); }
        @Override public void showSearchResult(ArrayList<SearchItemEntity> items, boolean drugValid) { calls.add("completions"); }
        @Override public void showSearchResultPage(ArrayList<SearchItemEntity> data, boolean loadMore, boolean last) { calls.add("resultPage"); }
        @Override public void showLoading() { calls.add("loading"); }
        @Override public void showInitialLoading() { calls.add("initialLoading"); }
    }

    private static SearchPresenter presenterFor(Screen screen) {
        AppComponent app = ((CommonApplication) RuntimeEnvironment.getApplication()).getAppComponent();
        return new SearchPresenter(screen, app.application(), app.jsonConverter(), app.apiService(), app.config());
    }

    private static void waitFor(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aKeywordListsTheMatchingDrugsAndAnUnknownNameShowsNoResult() {
        Screen screen = new Screen();
        SearchPresenter presenter = presenterFor(screen);

        presenter.loadDrugPage("布洛芬", false);
        waitFor(() -> screen.drugs != null || screen.status != null);
        assertNull(screen.calls.toString(), screen.status);
        assertTrue(screen.calls.toString(), screen.drugs.size() >= 1);
        for (SearchItemEntity drug : screen.drugs) {
            assertTrue(drug.displayName.toString(), drug.displayName.toString().contains("布洛芬"));
            assertEquals(1, drug.type);
        }

        Screen empty = new Screen();
        presenterFor(empty).loadDrugPage("不存在的药", false);
        waitFor(() -> empty.status != null || empty.drugs != null);
        assertEquals(Integer.valueOf(3), empty.status);
    }
}
