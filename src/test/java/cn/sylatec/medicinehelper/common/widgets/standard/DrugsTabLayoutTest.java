/*
 * Builds a DrugsTabLayout above a ViewPager whose adapter has three titled pages, then checks the
 * link in both directions. Tabs are made from the page titles, a tab tap moves the pager and
 * notifies the TabSelectListener, and a pager move updates the current tab. It also checks a tab's
 * dot, which reselectTab shows and selectTab hides.
 */
package cn.sylatec.medicinehelper.common.widgets.standard;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.widgets.standard.tablayout.DrugsTabLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrugsTabLayoutTest {

    @Test
    public void tabsFollowThePagerTitlesAndATapTurnsThePage() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final String[] titles = {"药品", "指南", "资讯"};
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        DrugsTabLayout tabLayout = new DrugsTabLayout(activity);
        ViewPager pager = new ViewPager(activity);
        // FragmentPagerAdapter tags its fragments with the container's id, so the pager needs an
        // id before pages are added.
        pager.setId(View.generateViewId());
        root.addView(tabLayout);
        root.addView(pager);
        activity.setContentView(root);
        pager.setAdapter(new FragmentPagerAdapter(activity.getSupportFragmentManager()) {
            @Override public Fragment getItem(int position) {
                return new Fragment();
            }

            @Override public int getCount() {
                return titles.length;
            }

            @Override public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        final List<Integer> selected = new ArrayList<>();
        // The listener is attached only after the pager is linked, so the selection list starts
        // empty and records just the tap below.
        tabLayout.setViewPager(pager);
        tabLayout.setTabSelectListener(new DrugsTabLayout.TabSelectListener() {
            @Override public void onTabSelect(int position) {
                selected.add(position);
            }
        });

        assertEquals(3, tabLayout.getChildCount());
        // Each tab child is a FrameLayout: its first child is the title TextView and its second is
        // the dot view used below.
        assertEquals("指南", ((TextView) ((FrameLayout) tabLayout.getChildAt(1)).getChildAt(0)).getText().toString());
        tabLayout.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        // Tapping tab 2 set the pager to page 2 and reported position 2 exactly once.
        assertEquals("[2]", selected.toString());

        // Moving the pager directly changes the layout's current tab as well.
        pager.setCurrentItem(1);
        assertEquals(1, tabLayout.getCurrentTab());

        View dot = ((FrameLayout) tabLayout.getChildAt(2)).getChildAt(1);
        tabLayout.reselectTab(2);
        assertEquals(View.VISIBLE, dot.getVisibility());
        tabLayout.selectTab(2);
        assertEquals(View.GONE, dot.getVisibility());
    }
}
