/*
 * Shows downloaded content in two swipeable tabs, guides and clinical pathways. onCreate sets the
 * layout, page name, swipe-back and toolbar, then setupViewPager attaches the adapter to the
 * ViewPager. It also registers a listener that logs a tab-specific analytics event on each page
 * selection, and binds the tab layout to the pager. Positions 0 and 1 must mean the same tab in
 * the titles array, getItem and the listener.
 */
package cn.sylatec.medicinehelper.user.biz;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.common.widgets.standard.tablayout.DrugsTabLayout;
import cn.sylatec.medicinehelper.user.R2;

public class DownloadManageActivity extends BaseSwipeBackActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R2.Layout.activity_tablayout);
        // Set before the pager is built, because the page-change listener reads pageName when it
        // logs events.
        pageName = "my_download";
        addSwipeListener();

        Toolbar toolbar = findViewById(R2.Id.toolbar);
        DrugsToolbarView drugsToolbarView = new DrugsToolbarView(this);
        drugsToolbarView.setTitle(getString(R2.String.download_title_manager));
        initToolbar(toolbar, drugsToolbarView);

        setupViewPager();
    }

    private void setupViewPager() {
        DrugsTabLayout tabLayout = findViewById(R2.Id.tbl);
        ViewPager viewPager = findViewById(R2.Id.pager);
        DownloadPagerAdapter adapter = new DownloadPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        // Position 0 is the guides tab, matching titles[0] and getItem(0).
                        AnalyticsUtils.trackEvent(mContext, pageName, "click_downloaded_guide");
                        break;
                    case 1:
                        AnalyticsUtils.trackEvent(mContext, pageName, "click_downloaded_pathway");
                        break;
                    default:
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }
        });
        // The tab layout is bound last, once the pager already has its adapter and listener.
        tabLayout.setViewPager(viewPager);
    }

    private class DownloadPagerAdapter extends FragmentPagerAdapter {

        /**
         * The order here fixes the tab order and must match the cases in getItem.
         */
        private final String[] titles = {"用药指南", "临床路径"};

        DownloadPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            // The page count comes from the titles, so a new tab needs both a title and a getItem
            // case.
            return titles.length;
        }

        /**
         * FragmentPagerAdapter calls getItem only when the fragment manager has no fragment for
         * that position yet, so each tab's fragment is created once and then reused.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new DownloadedGuideFragment();
                case 1:
                    return new DownloadedPathwayFragment();
                default:
            }
            // Reached only for positions at or beyond getCount, which the pager does not request.
            return null;
        }
    }
}
