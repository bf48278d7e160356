/*
 * Shows the news section as two tabs, for latest articles and topics, in a ViewPager linked to a
 * TabLayout. The toolbar's back action closes the screen, its search action opens
 * SearchNewsActivity and its subscribe action opens SubjectSubscribeActivity. Selecting a tab only
 * logs an analytics event. The home option posts a HomeNavigateEvent on the default EventBus
 * before closing, and page timing runs from onResume to onStop under "news_container".
 */
package cn.sylatec.medicinehelper.activity;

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
import cn.sylatec.medicinehelper.event.HomeNavigateEvent;
import cn.sylatec.medicinehelper.fragment.NewsArticleFragment;
import cn.sylatec.medicinehelper.fragment.NewsTopicFragment;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

public class NewsTabActivity extends BaseActivity2 {
    private String pageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tablayout);
        context = this;
        pageName = "news_container";
        // The toolbar is set up before the pager, and finishSetup runs after both.
        setupToolbar();
        setupPager();
        finishSetup();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(context, 11) {
            @Override
            protected void onBackClick() {
                finish();
            }

            @Override
            protected void onSearchClick() {
                startActivity(SearchNewsActivity.newIntent(NewsTabActivity.this));
            }

            @Override
            protected void onSubscribeClick() {
                startActivity(SubjectSubscribeActivity.newIntent(NewsTabActivity.this));
            }
        };
        toolbarHelper.setItemText(0, getString(R.string.news_layout_title));
        toolbarHelper.setUnderLineVisibility(View.GONE);
        super.initToolbar(toolbar, toolbarHelper);
    }

    private void setupPager() {
        setTitle(R.string.news_layout_title);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tbl);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        NewsTabPagerAdapter adapter = new NewsTabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // Tab changes trigger analytics only; neither fragment is refreshed here.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        AnalyticsUtil.onEvent(NewsTabActivity.this, pageName, "click_news_article");
                        break;
                    case 1:
                        AnalyticsUtil.onEvent(NewsTabActivity.this, pageName, "click_news_topic");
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
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * The titles in mTabTitlesArray must follow the same order as the fragments in getItem: index
     * 0 is the article list and index 1 is the topic list.
     */
    private class NewsTabPagerAdapter extends FragmentPagerAdapter {
        private final String mTabTitlesArray[] = new String[]{
                "最新经验", "用药专题"
        };

        public NewsTabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitlesArray[position];
        }

        @Override
        public int getCount() {
            return mTabTitlesArray.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions beyond 1 give null, but getCount limits the pager to two pages.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new NewsArticleFragment();
                    break;
                case 1:
                    fragment = new NewsTopicFragment();
                    break;
                default:
                    break;
            }
            return fragment;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The event is posted before finish, so subscribers learn of the home navigation as this
        // screen closes.
        if (item.getItemId() == android.R.id.home) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new HomeNavigateEvent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtil.onPageStart(this, pageName);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsUtil.onPageEnd(this, pageName);
    }
}
