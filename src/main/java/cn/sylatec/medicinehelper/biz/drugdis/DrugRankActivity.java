/*
 * Hosts two ranking tabs, hot and newest. Each tab is a DrugFavoriteFragment created with index 0
 * or 1, inside a ViewPager linked to a TabLayout. Selecting a page stores its index in the static
 * currentTab and logs a tab-specific analytics event. The action-bar home item posts a CloseEvent
 * on the default EventBus before finishing, while the toolbar back button only finishes.
 */
package cn.sylatec.medicinehelper.biz.drugdis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.event.CloseEvent;
import cn.sylatec.medicinehelper.fragment.DrugFavoriteFragment;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import org.greenrobot.eventbus.EventBus;

public class DrugRankActivity extends BaseActivity2 {

    private class RankPagerAdapter extends FragmentPagerAdapter {

        /**
         * The order of these titles sets both the tab count and the fragment index each tab gets.
         */
        private final String tabTitles[] = new String[]{"热门排行", "最新排行"};

        RankPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Positions other than 0 and 1 would return null, but getCount limits positions to
            // those two.
            switch (position) {
                case 0:
                    fragment = DrugFavoriteFragment.newInstance(0);
                    break;
                case 1:
                    fragment = DrugFavoriteFragment.newInstance(1);
                    break;
            }
            return fragment;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tablayout);

        pageName = "drug_rank";

        initToolbar();
        initViewPager();
        onViewsInitialized();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 10) {
            @Override
            protected void onBackClick() {
                finish();
            }
        };
        toolbarHelper.setItemText(0, getString(R.string.drug_rank));

        toolbarHelper.setUnderLineVisibility(View.GONE);
        super.bindToolbar(toolbar, toolbarHelper);
    }

    private void initViewPager() {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tbl);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);

        // FragmentPagerAdapter keeps the fragments it creates in the supplied fragment manager, so
        // getItem runs only when a tab's fragment is not already there.
        viewPager.setAdapter(new RankPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // ViewPager does not call onPageSelected for the initial page, so currentTab
                // changes only when the user switches tabs.
                currentTab = position;
                switch (position) {
                    case 0:
                        Analytics.trackEvent(context, pageName, "click_hot_drug_rank");
                        break;
                    case 1:
                        Analytics.trackEvent(context, pageName, "click_new_drug_rank");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The tabs take their labels from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Because it is static, every instance shares this value and it outlives the activity;
     * onCreate does not reset it.
     */
    public static int currentTab = 0;

    public static Intent newIntent(Context context) {
        return new Intent(context, DrugRankActivity.class);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only android.R.id.home is handled here, and only this path posts a CloseEvent before
        // finishing; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            CloseEvent closeEvent = new CloseEvent();
            EventBus.getDefault().post(closeEvent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
