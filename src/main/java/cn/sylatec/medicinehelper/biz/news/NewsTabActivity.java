/*
 * Hosts two news tabs, an article feed and a topic list, in a ViewPager linked to a TabLayout,
 * under a toolbar with search and subscription actions. Selecting a page logs a page-specific
 * analytics event.
 */
package cn.sylatec.medicinehelper.biz.news;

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
import cn.sylatec.medicinehelper.biz.user.SubjectSubscribeActivity;
import cn.sylatec.medicinehelper.event.CloseEvent;
import cn.sylatec.medicinehelper.fragment.BaseFragment;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import org.greenrobot.eventbus.EventBus;

public class NewsTabActivity extends BaseActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tablayout);
        pageName = "news_container";
        initToolbar();
        initViewPager();
        initData();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The search action opens the news search screen. The subscribe action logs an analytics
        // event before opening the department subscription screen.
        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 11) {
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
                Analytics.onEvent(NewsTabActivity.this.context, NewsTabActivity.this.pageName, "open_subscribe_department");
                startActivity(SubjectSubscribeActivity.createIntent(NewsTabActivity.this));
            }
        };
        toolbarHelper.addMenuItem(0, getString(R.string.news_layout_title));
        toolbarHelper.setUnderLineVisibility(View.GONE);
        super.setupToolbar(toolbar, toolbarHelper);
    }

    private void initViewPager() {
        setTitle(R.string.news_layout_title);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tbl);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new NewsTabPagerAdapter(getSupportFragmentManager()));
        // Only onPageSelected does any work. Positions 0 and 1 log separate events, and any other
        // position falls through to default and logs nothing.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        Analytics.onEvent(context, pageName, "click_news_article");
                        break;
                    case 1:
                        Analytics.onEvent(context, pageName, "click_news_topic");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Called after the adapter is set, so the tabs take their labels from getPageTitle and
        // stay in step with the pager.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value;
        // The home button builds a CloseEvent, passes it to EventBus.getDefault().post(...) and then
        // calls finish(). Returning true marks the item as handled.
        if (item.getItemId() == android.R.id.home) {
            CloseEvent closeEvent = new CloseEvent();
            EventBus.getDefault().post(closeEvent);
            finish();
            value = true;
        } else {
            value = super.onOptionsItemSelected(item);
        }
        return value;
    }

    /**
     * The titles array sets both the page count and the tab labels. getItem creates a new fragment
     * for position 0 or 1 and returns null for any other position, so adding a page needs both a
     * title entry and a matching case.
     */
    private class NewsTabPagerAdapter extends FragmentPagerAdapter {


        private final String[] titles = {"最新经验", "用药专题"};

        NewsTabPagerAdapter(FragmentManager fm) {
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
            // FragmentPagerAdapter calls getItem only when the FragmentManager does not already
            // hold the fragment for that position, so each page's fragment is created here at most
            // once while it is kept.
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new ArticleFragment();
                    break;
                case 1:
                    fragment = new TopicFragment();
                    break;
            }
            return fragment;
        }
    }
}
