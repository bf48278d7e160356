package cn.sylatec.medicinehelper.drug.biz.calculate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import cn.sylatec.library.jsbridge.WebViewJsBridge;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.data.DrugDatabaseHelper;
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.medicinehelper.drug.R;
import cn.sylatec.testing.DrugDb;
import cn.sylatec.testing.MainLooper;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the home screen: the web calculator list (calculate/dist/index.html) tells the app
 * which calculators it lists, opens the ones calculate.plist holds natively and the others as web
 * pages, whose Pro hint shows only on a member calculator's page; the search finds calculators in
 * medicine_calc among those the list holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class CalculateWebJobTest {

    private final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() throws Exception {
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        DrugDb.install();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        DrugDatabaseHelper.getInstance().closeDatabase();
    }

    @Test
    public void theListOpensNativeAndWebCalculatorsAndTheSearchFindsThem() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.setTheme(R.style.AppTheme_NoActionBar);
        CalculateWebFragment list = CalculateWebFragment.newListInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        // the page is loaded once the view has settled
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        WebView web = list.getView().findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("calculate/dist/index.html"));

        // what the page sends: the calculators it lists, then a tap on a native one and a web one
        WebViewJsBridge page = (WebViewJsBridge) shadowOf(web).getJavascriptInterface("Android_DXYJSBridge");
        page.invoke("pageInit", "{\"available\":[1,2,3,4]}", -1);
        page.invoke("redirectMedCalDetail", "{\"id\":\"3\",\"title\":\"肌酐清除率\",\"isNative\":\"true\",\"route\":\"#/detail/3\"}", -1);
        Intent nativeCalc = shadowOf(host).getNextStartedActivity();
        assertEquals(CalculateActivity.class.getName(), nativeCalc.getComponent().getClassName());
        assertEquals("3", nativeCalc.getStringExtra("id"));
        page.invoke("redirectMedCalDetail", "{\"id\":\"2\",\"title\":\"体表面积\",\"isNative\":\"false\",\"route\":\"#/detail/2\"}", -1);
        Intent webCalc = shadowOf(host).getNextStartedActivity();
        assertEquals(CalculateWebActivity.class.getName(), webCalc.getComponent().getClassName());
        CalculateWebActivity detail = Robolectric.buildActivity(CalculateWebActivity.class, webCalc).setup().get();
        WebView detailWeb = detail.findViewById(R.id.webview);
        assertTrue(shadowOf(detailWeb).getLastLoadedUrl().endsWith("calculate/dist/index.html#/detail/2"));
        // a free calculator: no Pro hint on its page nor on its info page; a member one shows it to a non-member
        CalculateWebActivity.startInfo(host, "2", "#/info/2");
        CalculateWebActivity info = Robolectric.buildActivity(CalculateWebActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        CalculateWebActivity.startDetail(host, "3", "肌酐清除率", "#/detail/3");
        CalculateWebActivity member = Robolectric.buildActivity(CalculateWebActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        MainLooper.await(() -> member.findViewById(R.id.limit).isShown());
        assertTrue(member.findViewById(R.id.rl_goto_buy).isShown());
        assertFalse(detail.findViewById(R.id.limit).isShown());
        assertFalse(info.findViewById(R.id.limit).isShown());

        // the search box opens the search over the listed calculators
        DrugsSearchView listBox = list.getView().findViewById(R.id.search);
        listBox.findViewById(R.id.fl_click_search).performClick();
        Intent searchIntent = shadowOf(host).getNextStartedActivity();
        assertArrayEquals(new int[] {1, 2, 3, 4}, searchIntent.getIntArrayExtra("available"));
        CalculateSearchActivity search = Robolectric.buildActivity(CalculateSearchActivity.class, searchIntent).setup().get();
        DrugsSearchView box = search.findViewById(R.id.search);
        box.getEditTextView().setText("肌酐");
        clock.advanceTimeBy(600, TimeUnit.MILLISECONDS);
        RecyclerView rows = search.findViewById(R.id.rl_result);
        MainLooper.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        assertEquals(1, rows.getAdapter().getItemCount());
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        rows.getChildAt(0).performClick();
        Intent opened = shadowOf(search).getNextStartedActivity();
        // 肌酐清除率 is in calculate.plist: the native screen
        assertEquals(CalculateActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("3", opened.getStringExtra("id"));
    }

    @Test
    public void aSubListIsToldWhichCalculatorsAreFavourites() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.setTheme(R.style.AppTheme_NoActionBar);
        FavoriteManager.toggleFavorite(host, 4, "2");
        // a sub-list opened from the home list, and one opened as its own screen
        CalculateWebFragment subList = CalculateWebFragment.newInstance("常用计算", "#/list/common");
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, subList).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        CalculateWebActivity.startList(host, "常用计算", "#/list/common");
        CalculateWebActivity screen = Robolectric.buildActivity(CalculateWebActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();

        for (WebView web : new WebView[] {subList.getView().findViewById(R.id.webview), screen.findViewById(R.id.webview)}) {
            // what the page asks on load to mark its favourites
            ((WebViewJsBridge) shadowOf(web).getJavascriptInterface("Android_DXYJSBridge")).invoke("getCollectList", "{}", 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("javascript:DXYJSBridge.callback({\"items\":[2]},1)", shadowOf(web).getLastLoadedUrl());
        }
    }
}
