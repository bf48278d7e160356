/*
 * Shows two drug ranking lists as swipeable tabs. onCreate builds the toolbar, then gives the
 * pager an adapter that makes a RankFragment per tab and links the TabLayout to that pager. A
 * page-change listener stores the chosen tab in a static field and logs one analytics event per
 * tab. onResume and onPause bracket page-view timing under the same page name. The action bar home
 * item posts a HomeNavigateEvent on the default EventBus before closing the screen.
 */
package cn.sylatec.medicinehelper.activity;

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

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.event.HomeNavigateEvent;
import cn.sylatec.medicinehelper.fragment.RankFragment;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * 药品排行
 */
public class DrugRankActivity extends BaseActivity2 {

    /**
     * Static, so one value is shared by all instances and outlives the activity. onCreate does not
     * reset it, so it keeps the tab chosen on an earlier visit until a page is selected again.
     */
    public static int currentPosition = 0;

    private String pageName;

    public static Intent intentFor(Context context) {
        return new Intent(context, DrugRankActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tablayout);
        currentActivity = this;
        // Set before any analytics call, because onResume and the tab listener both pass it as the
        // page name.
        pageName = "drug_rank";

        setupToolbar();
        setupTabs();
        setupViews();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper helper = new ToolbarHelper(this, 0x0a) {
            @Override
            protected void onBackClick() {
                finish();
            }
        };
        helper.addMenuItem(0x00, getString(R.string.drug_rank));
        helper.setUnderLineVisibility(0x08 /*GONE*/);
        super.initToolbar(toolbar, helper);
    }

    private void setupTabs() {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tbl);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter is attached before setupWithViewPager, which builds the tabs from the
        // adapter's getPageTitle values.
        viewPager.setAdapter(new DrugRankPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // ViewPager does not call this for the page shown at start, so tab 0's event is
                // logged only when the user comes back to it from tab 1.
                currentPosition = position;
                switch (position) {
                    case 0:
                        AnalyticsUtil.logEvent(DrugRankActivity.this, pageName, "click_hot_drug_rank");
                        break;
                    case 1:
                        AnalyticsUtil.logEvent(DrugRankActivity.this, pageName, "click_new_drug_rank");
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the action bar's home/up item. Any other id is passed on to the
        // base class.
        if (item.getItemId() == android.R.id.home) {
            HomeNavigateEvent event = new HomeNavigateEvent();
            EventBus.getDefault().post(event);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onResume() {
        super.onResume();
        AnalyticsUtil.onPageStart(this, pageName);
    }

    @Override protected void onPause() {
        super.onPause();
        AnalyticsUtil.onPageEnd(this, pageName);
    }

    @Override protected void onStop() {
        super.onStop();
    }

    private class DrugRankPagerAdapter extends FragmentPagerAdapter {

        /**
         * Its length sets getCount, so the tab count and the cases in getItem have to stay in step
         * with this array.
         */
        private final String titles[] = {"热门排行", "最新排行"};

        public DrugRankPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override public int getCount() {
            return titles.length;
        }

        /**
         * Only positions below getCount (0 and 1) are requested, so the null default is not
         * returned in practice. Position 0 yields RankFragment.newInstance(0) and position 1
         * yields newInstance(1).
         */
        @Override public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = RankFragment.newInstance(0);
                    break;
                case 1:
                    fragment = RankFragment.newInstance(1);
                    break;
            }
            return fragment;
        }
    }
}
