/*
 * Hosts two tabs over a ViewPager, one showing DrugGuideFragment and one showing
 * ClinicalPathFragment, under a toolbar with a back action. selectedTab records the tab whose page
 * tracking is running. onResume starts tracking for that tab, or for tab 0 the first time. Each
 * page change ends tracking for the old tab, starts it for the new one and logs a click event.
 * onStop ends tracking for whichever tab is current, so starts and ends stay paired across the
 * activity's lifecycle.
 */
package cn.sylatec.medicinehelper.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.fragment.ClinicalPathFragment;
import cn.sylatec.medicinehelper.fragment.DrugGuideFragment;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

public class DownloadedTabs extends BaseActivity2 {
    /**
     * -1 means no tab has been tracked yet; onResume then picks tab 0.
     */
    private int selectedTab = -1;
    /**
     * Counts page selections since the last onResume, which resets it to 0.
     */
    private int pageChangeCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tablayout);

        activity = this;
        setStatusBarColor();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper helper = new ToolbarHelper(this, 10) {
            @Override
            protected void onBackClick() {
                finish();
            }
        };
        helper.setTitle(0, getString(R.string.download_title_manager));
        helper.setUnderLineVisibility(View.GONE);
        super.setupToolbar(toolbar, helper);
        setupPager();
    }

    private void setupPager() {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tbl);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        TabsAdapter adapter = new TabsAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Incremented before the checks below, so they see at least 1.
                pageChangeCount++;
                switch (position) {
                    case 0:
                        if (pageChangeCount > 0) {
                            // End tracking for the old tab before starting the new one;
                            // setTrackingState then moves selectedTab to position.
                            setTabSelected(selectedTab, false);
                            setTabSelected(position, true);
                        }
                        AnalyticsUtil.onEvent(DownloadedTabs.this,
                                "downloaded_guide",
                                "click_downloaded_guide");
                        break;
                    case 1:
                        if (pageChangeCount > 0) {
                            setTabSelected(selectedTab, false);
                            setTabSelected(position, true);
                        }
                        AnalyticsUtil.onEvent(DownloadedTabs.this,
                                "downloaded_clinic",
                                "click_downloaded_pathway");
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Builds the tabs from the adapter, so their labels come from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Maps tab 0 and tab 1 to their page names; any other position is ignored.
     */
    private void setTabSelected(int position, boolean selected) {
        switch (position) {
            case 0:
                setTrackingState(position, "downloaded_guide", selected);
                break;
            case 1:
                setTrackingState(position, "downloaded_clinic", selected);
                break;
        }
    }

    private void setTrackingState(int position, String pageName, boolean selected) {
        if (selected) {
            AnalyticsUtil.onPageStart(this, pageName);
            // selectedTab moves only on start, so after an end it still names the tab just
            // stopped, which the next start replaces.
            selectedTab = position;
        } else {
            AnalyticsUtil.onPageEnd(this, pageName);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (selectedTab == -1) {
            selectedTab = 0;
        }
        // Restarts tracking for the tab that was current when the activity stopped.
        setTabSelected(selectedTab, true);
        pageChangeCount = 0;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends tracking for the current tab, pairing the start made in onResume or onPageSelected.
        setTabSelected(selectedTab, false);
    }

    private class TabsAdapter extends FragmentPagerAdapter {

        /**
         * Fixed tab labels; their count sets getCount, so the pager only asks for positions 0 and
         * 1.
         */
        private final String[] titles = new String[]{"用药指南", "临床路径"};


        public TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Only positions 0 and 1 are mapped to a fragment; any other position would return
            // null.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new DrugGuideFragment();
                    break;

                case 1:
                    fragment = new ClinicalPathFragment();
                    break;

            }
            return fragment;
        }
    }
}
