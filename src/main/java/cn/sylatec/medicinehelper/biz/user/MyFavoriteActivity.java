/*
 * Shows the user's favorites in four tabs under a toolbar. FavoritePagerAdapter creates one
 * fragment per tab and TabLayout takes the tab titles from it. A page-change listener logs an
 * analytics event and asks the newly selected tab's fragment to reload its data. The tab order in
 * titles, getItem and onPageSelected must match, because the listener casts the fragment at each
 * position to the type that getItem creates there.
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

public class MyFavoriteActivity extends BaseActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tablayout);
        pageName = "my_favorite";

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 10) {
            @Override
            protected void onNavigationClick() {
                finish();
            }
        };
        toolbarHelper.addMenuItem(0, getString(R.string.my_favorite));
        toolbarHelper.setUnderLineVisibility(View.GONE);
        super.setupToolbar(toolbar, toolbarHelper);
        onSetupDone();

        TabLayout tabLayout = (TabLayout) this.findViewById(R.id.tbl);
        final ViewPager pager = (ViewPager) this.findViewById(R.id.pager);
        final FavoritePagerAdapter adapter = new FavoritePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        // Only onPageSelected does any work; ViewPager does not call it for the page shown when
        // the adapter is first set, so this reload runs only when the user switches tabs.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(final int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                switch (position) {
                    case 0:
                        Analytics.trackEvent(context, pageName, "click_favorite_news");
                        try {
                            // instantiateItem returns the fragment the adapter already holds for
                            // this position, or creates it through getItem, so loadData reaches
                            // the fragment on screen; a type mismatch is caught and the reload is
                            // skipped.
                            FavoriteNewsFragment fragment = (FavoriteNewsFragment) adapter.instantiateItem(pager, position);
                            fragment.loadData(context);
                        } catch (ClassCastException e) {

                        }
                        break;
                    case 1:
                        Analytics.trackEvent(context, pageName, "click_favorite_drug");
                        try {
                            FavoriteDrugFragment fragment = (FavoriteDrugFragment) adapter.instantiateItem(pager, position);
                            fragment.loadData(context);
                        } catch (ClassCastException e) {

                        }
                        break;
                    case 2:
                        Analytics.trackEvent(context, pageName, "click_favorite_guide");
                        try {
                            FavoriteGuideFragment fragment = (FavoriteGuideFragment) adapter.instantiateItem(pager, position);
                            fragment.loadData(context);
                        } catch (ClassCastException e) {

                        }
                        break;
                    case 3:
                        Analytics.trackEvent(context, pageName, "click_favorite_pathway");
                        try {
                            PathwayFragment fragment = (PathwayFragment) adapter.instantiateItem(pager, position);
                            fragment.loadData(context);
                        } catch (ClassCastException e) {

                        }
                        break;
                }
            }
        });
        // This is called after the adapter is set so the tabs are built from getCount and
        // getPageTitle; tapping a tab changes the page and so fires the listener above.
        tabLayout.setupWithViewPager(pager);
    }

    /**
     * FragmentPagerAdapter keeps each fragment it has created, so getItem runs only the first time
     * a position is needed.
     */
    private class FavoritePagerAdapter extends FragmentPagerAdapter {

        /**
         * The tab count is the length of this array, so a new tab needs a title here, a case in
         * getItem and a case in onPageSelected.
         */
        private final String[] titles = {"用药经验", "药物收藏", "用药指南", "临床路径"};

        FavoritePagerAdapter(FragmentManager fm) {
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
            // Positions outside 0 to 3 would return null, but getCount limits positions to the
            // four titles.
            BaseFragment f = null;
            switch (position) {
                case 0:
                    f = new FavoriteNewsFragment();
                    break;
                case 1:
                    f = new FavoriteDrugFragment();
                    break;
                case 2:
                    f = new FavoriteGuideFragment();
                    break;
                case 3:
                    f = new PathwayFragment();
                    break;
            }
            return f;
        }
    }
}
