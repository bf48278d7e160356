/*
 * Hosts the calculation section as a two-tab pager, with a category tab and a favorites tab. Each
 * tab is a CalculateFragment built with index 0 or 1. onCreate sets the layout and page name and
 * binds a toolbar whose back button finishes the activity. It then wires the ViewPager to
 * TabPagerAdapter, attaches a page-change listener for analytics, and links the TabLayout to the
 * pager so the tabs take their labels from the adapter's page titles.
 */
package cn.sylatec.medicinehelper.biz.calculate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

/**
 * 计算中心
 * */
public class CalculateTabActivity extends BaseActivity2 {

    /**
     * No extras are needed, because the tab set is fixed.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, CalculateTabActivity.class);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tablayout);
        mPageName = "calculation_ctn";

        setupToolbar();
        setupViewPager();
        afterInitViews();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(CalculateTabActivity.this, 10) {
            @Override protected void onBackClick() {
                finish();
            }
        };
        toolbarHelper.setTitle(0, getString(R.string.more_calculate));
        // The toolbar underline is hidden here, while the drug list screens set it visible.
        toolbarHelper.setUnderLineVisibility(View.GONE);
        super.bindToolbar(toolbar, toolbarHelper);
    }

    private void setupViewPager() {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tbl);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter must be set before setupWithViewPager below, which reads the page count and
        // titles from it.
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        // Only onPageSelected logs anything. Both other callbacks are left empty.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 is the category tab and logs the category event. Every other position
                // logs the favorite event, so each call here produces exactly one event.
                if(position == 0) {
                    Analytics.logEvent(CalculateTabActivity.this.mContext, "calculation_category", "click_tab_medical_categories");
                } else {
                    Analytics.logEvent(CalculateTabActivity.this.mContext, "calculation_favorite", "click_tab_medical_favorite");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Builds one tab per adapter page, each labelled from getPageTitle, and keeps the tab
        // selection and the pager position in step.
        tabLayout.setupWithViewPager(viewPager);
    }

    private class TabPagerAdapter extends FragmentPagerAdapter{
        /**
         * Its length is what getCount returns, so this array fixes the pager at two pages. Index 0
         * is the system category tab and index 1 is the favorites tab, matching the positions used
         * in getItem and in the analytics listener.
         */
        private final String[] titles = {"系统分类","我的收藏"};

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override public int getCount() {
            return titles.length;
        }

        /**
         * Any position other than 0 or 1 returns null, but getCount keeps the pager from asking
         * for one. Each tab gets its own CalculateFragment, told its tab index.
         */
        @Override public Fragment getItem(int position) {
            Fragment result = null;
            switch (position) {
                case 0:
                    result = CalculateFragment.newInstance(0);
                    break;
                case 1:
                    result = CalculateFragment.newInstance(1);
                    break;
            }
            return result;
        }
    }
}
