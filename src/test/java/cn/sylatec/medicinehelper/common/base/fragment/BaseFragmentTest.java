/*
 * Two fragment subclasses count calls to the onLazyLoad and loadData hooks of their base classes
 * and are added to a plain FragmentActivity. The base classes do part of their setup after a
 * delay, so each test idles the main looper for 300 ms and then compares the counts. The tests
 * cover these cases: a page removed before that delay never lazy-loads; a shown page loads once
 * and lazy-loads once; a hidden page loads but lazy-loads only the first time it becomes visible.
 * Only a page with swiping enabled has its view wrapped.
 */
package cn.sylatec.medicinehelper.common.base.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.fragment.BaseFragment2;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

    /**
     * swipe must be set before the page is added, because onCreateView reads it when deciding the
     * wrap.
     */
    public static class Page extends BaseFragment2 {
        int lazyLoads;
        int loads;
        boolean swipe;
        View inner;

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // inner is kept so the test can compare it with getView() and see whether it was
            // wrapped.
            inner = new FrameLayout(getActivity());
            setSwipeEnabled(inner, swipe);
            return wrapRootView(inner);
        }

        @Override protected void onLazyLoad() {
            lazyLoads++;
        }

        @Override protected void loadData() {
            loads++;
        }
    }

    /**
     * Extends BaseFragment, not BaseFragment2, and has no loadData hook; only lazy loads are
     * counted.
     */
    public static class PlainPage extends BaseFragment {
        int lazyLoads;

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new FrameLayout(getActivity());
        }

        @Override protected void onLazyLoad() {
            lazyLoads++;
        }
    }

    @Test
    public void aPageLeftBeforeItsViewSettlesDoesNotLoad() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // appContext is set from the activity's application context, since no application is
        // configured.
        CommonApplication.appContext = activity.getApplicationContext();
        PlainPage page = new PlainPage();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, page).commitNow();
        // the user leaves at once, before the delayed setup has run
        activity.getSupportFragmentManager().beginTransaction().remove(page).commitNow();

        // Advancing the clock 300 ms runs any delayed task due by then; the removed page must
        // still show zero lazy loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, page.lazyLoads);
    }

    @Test
    public void aPageLoadsOnceAfterItsViewSettlesAndLazilyOnlyWhileShown() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CommonApplication.appContext = activity.getApplicationContext();
        Page shown = new Page();
        shown.swipe = true;
        Page hidden = new Page();
        // The hint is false before the add, so the page starts out not shown.
        hidden.setUserVisibleHint(false);
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, shown).add(android.R.id.content, hidden).commitNow();

        // Nothing loads at commit time; loading waits for the delayed step.
        assertEquals(0, shown.loads);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, shown.loads);
        assertEquals(1, shown.lazyLoads);
        // The hidden page still loads data; only the lazy load depends on being shown.
        assertEquals(1, hidden.loads);
        assertEquals(0, hidden.lazyLoads);
        // Shown, hidden, shown again: the count stays at 1, so the lazy load runs only the first
        // time.
        hidden.setUserVisibleHint(true);
        hidden.setUserVisibleHint(false);
        hidden.setUserVisibleHint(true);
        assertEquals(1, hidden.lazyLoads);

        // only a page that allows swiping is put in the swipe frame
        assertNotSame(shown.inner, shown.getView());
        assertSame(hidden.inner, hidden.getView());
    }
}
