/*
 * Hosts two news tabs, a latest-articles list and a topic list, in a ViewPager linked to a
 * TabLayout, under a custom toolbar with a back arrow, a read-only search box and a subscribe
 * button. onCreate builds the toolbar, then the pager, then calls setupTransition. Selecting a
 * page logs a tracking event for that tab. Home in the options menu posts a NewsCloseEvent on the
 * default EventBus before finishing, while the back key and the toolbar arrow finish after the
 * transition.
 */
package cn.sylatec.medicinehelper.article.biz.news.tab;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import cn.sylatec.medicinehelper.article.R;
import cn.sylatec.medicinehelper.article.biz.news.search.NewsSearchActivity;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.base.activity.BaseToolbarActivity;
import cn.sylatec.medicinehelper.common.event.NewsCloseEvent;
import cn.sylatec.medicinehelper.common.util.EventTracker;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;

import org.greenrobot.eventbus.EventBus;

public class NewsTabActivity extends BaseToolbarActivity {

    private DrugsSearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_tab);
        pageName = "news_container";

        initToolbar();
        initViewPager();
        setupTransition();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        View customView = getLayoutInflater().inflate(R.layout.toolbar_search_and_subscribe, null, false);
        customView.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Matches onBackPressed, so the toolbar arrow and the back key close the screen
                // the same way.
                supportFinishAfterTransition();
            }
        });

        searchView = (DrugsSearchView) customView.findViewById(R.id.search);
        searchView.setHint("布洛芬");
        // Editing is turned off and the field only reacts to the click listener below; the hint is
        // a sample query.
        searchView.setEditTextEnable(false);
        searchView.setSearchIconVisiabile(true);
        searchView.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search view itself is passed to launch together with this activity.
                NewsSearchActivity.launch(NewsTabActivity.this, searchView);
            }
        });

        customView.findViewById(R.id.iv_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 统计
                EventTracker.track(context, pageName, "open_subscribe_department");

                // The tracking event is logged before navigation, so it is recorded even though
                // the user leaves this screen.
                Navigator.openDepartmentSubscribe();
            }
        });
        super.setCustomToolbar(toolbar, customView);
    }

    private void initViewPager() {
        setTitle(R.string.news_layout_title);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tbl);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new NewsPagerAdapter(getSupportFragmentManager()));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions follow NewsPagerAdapter's order, 0 for the article list and 1 for the
                // topic list; any other position logs nothing.
                switch (position) {
                    case 0:
                        EventTracker.track(context, pageName, "click_news_article");
                        break;
                    case 1:
                        EventTracker.track(context, pageName, "click_news_topic");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Tab labels come from the adapter's getPageTitle, so the titles array controls what each
        // tab shows.
        tabLayout.setupWithViewPager(pager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item posts NewsCloseEvent; the back key and the toolbar arrow close
        // without posting it.
        if (item.getItemId() == android.R.id.home) {
            NewsCloseEvent event = new NewsCloseEvent();
            EventBus.getDefault().post(event);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Replaces the default finish so the exit goes through supportFinishAfterTransition.
        supportFinishAfterTransition();
    }

    private class NewsPagerAdapter extends FragmentPagerAdapter {

        /**
         * The array's length fixes the page count at two; its order must match the cases in
         * getItem and onPageSelected.
         */
        private final String[] titles = new String[]{
                "最新经验",
                "用药专题"
        };

        NewsPagerAdapter(FragmentManager fm) {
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
            // Positions other than 0 and 1 would return null, but getCount keeps the pager from
            // asking for them.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = NewsListFragment.newInstance();
                    break;
                case 1:
                    fragment = TopicListFragment.newInstance();
                    break;
            }
            return fragment;
        }
    }
}
