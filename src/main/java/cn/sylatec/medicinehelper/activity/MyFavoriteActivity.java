/*
 * Shows the user's favorites in four tabs, each backed by its own fragment, inside a ViewPager
 * linked to a TabLayout. When a tab is selected, an analytics event is logged and the fragment
 * already placed at that position is asked to refresh. Page timing for analytics starts in
 * onResume and ends in onStop under the name "my_favorite".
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
import cn.sylatec.medicinehelper.fragment.FavoriteDrugFragment;
import cn.sylatec.medicinehelper.fragment.FavoriteGuideFragment;
import cn.sylatec.medicinehelper.fragment.FavoriteNewsFragment;
import cn.sylatec.medicinehelper.fragment.FavoritePathwayFragment;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

public class MyFavoriteActivity extends BaseActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tablayout);
        context = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Only the back action is overridden, and it closes the screen.
        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 10) {
            @Override
            protected void onBackClick() {
                finish();
            }
        };
        toolbarHelper.setItemText(0, getString(R.string.my_favorite));
        toolbarHelper.setUnderLineVisibility(View.GONE);
        super.initToolbar(toolbar, toolbarHelper);
        finishSetup();

        TabLayout tab = (TabLayout) findViewById(R.id.tbl);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        final FavoritePagerAdapter adapter = new FavoritePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // Registered after setAdapter, so it reacts only to later page changes.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        AnalyticsUtil.onEvent(context, "my_favorite", "click_favorite_news");
                        try {
                            ((FavoriteNewsFragment) adapter.instantiateItem(viewPager, position)).refresh(context);
                        } catch (ClassCastException e) {
                            // ignore
                        }
                        break;
                    case 1:
                        AnalyticsUtil.onEvent(context, "my_favorite", "click_favorite_drug");
                        try {
                            ((FavoriteDrugFragment) adapter.instantiateItem(viewPager, position)).refresh(context);
                        } catch (ClassCastException e) {
                            // ignore
                        }
                        break;
                    case 2:
                        AnalyticsUtil.onEvent(context, "my_favorite", "click_favorite_guide");
                        try {
                            ((FavoriteGuideFragment) adapter.instantiateItem(viewPager, position)).refresh(context);
                        } catch (ClassCastException e) {
                            // ignore
                        }
                        break;
                    case 3:
                        AnalyticsUtil.onEvent(context, "my_favorite", "click_favorite_pathway");
                        try {
                            ((FavoritePathwayFragment) adapter.instantiateItem(viewPager, position)).refresh(context);
                        } catch (ClassCastException e) {
                            // ignore
                        }
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Tab labels come from getPageTitle on the adapter, so they follow tabTitlesArray.
        tab.setupWithViewPager(viewPager);
    }


    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtil.onPageStart(this, "my_favorite");
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticsUtil.onPageEnd(this, "my_favorite");
    }

    /**
     * Positions 0 to 3 must keep the same order in tabTitlesArray, in getItem and in the casts in
     * onPageSelected, or refresh will target the wrong fragment type.
     */
    private class FavoritePagerAdapter extends FragmentPagerAdapter {
        private final String tabTitlesArray[] = new String[]{
                "用药经验", "药物收藏", "用药指南", "临床路径"
        };

        public FavoritePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position outside 0 to 3 would throw here, but getCount limits the pager to the
            // array's length.
            return tabTitlesArray[position];
        }

        @Override
        public int getCount() {
            return tabTitlesArray.length;
        }

        @Override
        public Fragment getItem(int position) {
            // The default branch returns null; getCount keeps positions within the four cases.
            Fragment f = null;
            switch (position) {
                case 0:
                    f = FavoriteNewsFragment.newInstance();
                    break;
                case 1:
                    f = new FavoriteDrugFragment();
                    break;
                case 2:
                    f = new FavoriteGuideFragment();
                    break;
                case 3:
                    f = new FavoritePathwayFragment();
                    break;
                default:
                    break;
            }
            return f;
        }

    }
}
