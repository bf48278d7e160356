/*
 * Drives DrugsSearchView in a real activity and records each search the listener reports as
 * "keyword|byKeyboard". RxJava's computation scheduler is replaced by a TestScheduler before the
 * view is created, so timed work runs on virtual time. advance moves that clock, then drains the
 * main looper so work posted there runs. tearDown resets the plugins so the replacement does not
 * reach other tests.
 */
package cn.sylatec.medicinehelper.common.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrugsSearchViewTest {

    private final TestScheduler clock = new TestScheduler();
    private final List<String> searches = new ArrayList<>();
    private DrugsSearchView searchView;

    @Before
    public void setUp() {
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        searchView = new DrugsSearchView(activity);
        activity.setContentView(searchView);
        searchView.setSearchListener((keyword, byKeyboard) -> searches.add(keyword + "|" + byKeyboard));
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private void advance(long ms) {
        clock.advanceTimeBy(ms, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void typingIsDebouncedIntoOneQuery() {
        searchView.getEditTextView().setText("阿");
        advance(300);
        searchView.getEditTextView().setText("阿司");
        advance(300);
        searchView.getEditTextView().setText("阿司匹林");
        // Each edit restarts a 600 ms quiet period. The 300 ms gaps never reach it, and 599 ms
        // after the last edit is one short. Only the final text is searched, at exactly 600 ms,
        // with byKeyboard false.
        advance(599);
        assertEquals(0, searches.size());
        advance(1);
        assertEquals("[阿司匹林|false]", searches.toString());
        assertEquals(View.VISIBLE, searchView.findViewById(cn.sylatec.medicinehelper.R.id.iv_clear).getVisibility());
    }

    @Test
    public void enterOnEmptyInputSearchesTheDefaultOnceAndClearEmptiesTheField() {
        searchView.setDefaultKeyWord("布洛芬");
        // Enter on an empty field searches the default keyword at once, marked as coming from the
        // keyboard.
        searchView.getEditTextView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        advance(1000);
        // the quiet fill does not start a second, debounced search
        assertEquals("[布洛芬|true]", searches.toString());

        searchView.findViewById(cn.sylatec.medicinehelper.R.id.iv_clear).performClick();
        assertEquals("", searchView.getText());
        // Clearing empties the field, and once the quiet period passes the empty keyword is
        // reported as a typed search.
        advance(1000);
        assertEquals("[布洛芬|true, |false]", searches.toString());
    }
}
