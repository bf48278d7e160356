/*
 * Shows a two-tab screen with a back-only toolbar and a ViewPager whose adapter builds one
 * fragment per tab. Each time a tab is selected, an analytics event naming that tab is logged.
 * Linking the TabLayout to the pager labels the tabs from the adapter's page titles.
 */
package cn.sylatec.medicinehelper.biz.user;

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
import cn.sylatec.medicinehelper.fragment.BaseFragment;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

public class DownloadManageActivity extends BaseActivity2 {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tablayout);
        pageName = "my_download";
        initStatusBar();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        ToolbarHelper helper = new ToolbarHelper(this, 10) {
            @Override
            protected void onBack() {
                finish();
            }
        };
        helper.setTitle(0, getString(R.string.download_title_manager));
        helper.setUnderLineVisibility(View.GONE);
        super.setupToolbar(toolbar, helper);

        initViewPager();
    }

    private void initViewPager() {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tbl);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // Setting the adapter before setupWithViewPager lets the tabs be built from its page
        // titles right away.
        viewPager.setAdapter(new DownloadPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions follow the adapter order: 0 is the GuideFragment tab and 1 is the
                // PathwayFragment tab.
                switch (position) {
                    case 0:
                        Analytics.onEvent(context, pageName, "click_downloaded_guide");
                        break;
                    case 1:
                        Analytics.onEvent(context, pageName, "click_downloaded_pathway");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tabLayout.setupWithViewPager(viewPager);
    }

    private class DownloadPagerAdapter extends FragmentPagerAdapter {

        /**
         * The order must match getItem: index 0 pairs with GuideFragment and index 1 with
         * PathwayFragment. getCount takes its value from this array's length, so adding a title
         * also requires a matching getItem case.
         */
        private final String[] titles = new String[]{"用药指南", "临床路径"};

        DownloadPagerAdapter(FragmentManager fm) {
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
            // Positions other than 0 and 1 return null, but getCount limits the pager to those
            // two.
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new GuideFragment();
                    break;
                case 1:
                    fragment = new PathwayFragment();
                    break;
                default:
                    break;
            }
            return fragment;
        }
    }
}
