/*
 * Pages through a list of news items in a ViewPager, taking the list and start index from extras
 * built by createIntentForId or createIntentForList. Arrow buttons step the pager and show a toast
 * at either end. A drawer at the END edge holds ShareFragment; when it opens, the current page's
 * ShareBean is posted over EventBus. onNewIntent either rebuilds the pager for a new list or, for
 * a WeChat bind result, forwards a 1024 result to the visible NewsFragment. The analytics page
 * name depends on the from_warning_news extra.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import cn.sylatec.library.share.ShareManager;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.adapter.NewsPagerAdapter;
import cn.sylatec.medicinehelper.event.DrawerCloseEvent;
import cn.sylatec.medicinehelper.fragment.NewsFragment;
import cn.sylatec.medicinehelper.fragment.ShareFragment;
import cn.sylatec.medicinehelper.util.AnalyticsHelper;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.model.NewsItem;
import cn.sylatec.medicinehelper.model.ShareBean;

import java.util.ArrayList;
import java.util.List;

public class NewsDetailActivity extends BaseActivity {
    /**
     * Set to "news_detail" in onCreate, then replaced by readIntent whenever an intent is read.
     */
    private String pageName;

    public DrawerLayout drawerLayout;
    ViewPager viewPager;
    private NewsPagerAdapter pagerAdapter;

    private String from;
    /**
     * Holds the start index from the intent, then the arrow buttons overwrite it with the pager's
     * position.
     */
    int currentIndex;
    List<NewsItem> newsList;
    private boolean fromWarning;

    /**
     * Builds a one-item list whose NewsItem has only its id set, starting at index 0.
     */
    public static Intent createIntentForId(Context context, int newsId) {
        Intent intent = new Intent(context, NewsDetailActivity.class);
        intent.putExtra("news_list_index", 0);
        ArrayList<NewsItem> list = new ArrayList<>();
        NewsItem item = new NewsItem();
        item.id = newsId;
        list.add(item);
        intent.putParcelableArrayListExtra("news_list", list);
        return intent;
    }

    /**
     * The index is not checked against the list size here; the pager handles whatever value it
     * receives.
     */
    public static Intent createIntentForList(Context context, ArrayList<NewsItem> newsList, int index) {
        Intent intent = new Intent(context, NewsDetailActivity.class);
        intent.putExtra("news_list_index", index);
        intent.putParcelableArrayListExtra("news_list", newsList);
        return intent;
    }

    private void setupPager() {
        // A new adapter is made on each call, so onNewIntent replaces every page with the new
        // list.
        pagerAdapter = new NewsPagerAdapter(getSupportFragmentManager(), newsList, fromWarning);
        viewPager.setAdapter(pagerAdapter);

        // Must run after setAdapter, or the pager has no pages to select.
        viewPager.setCurrentItem(currentIndex);
    }

    final NewsFragment getCurrentFragment() {
        int position = viewPager.getCurrentItem();
        // Asks the adapter for the fragment at the pager's current position; the cast needs every
        // page to be a NewsFragment.
        return (NewsFragment) pagerAdapter.instantiateItem(viewPager, position);
    }

    private void readIntent(Intent intent) {
        from = intent.getStringExtra("from");
        currentIndex = intent.getIntExtra("news_list_index", 0);
        // Null when the extra is absent.
        newsList = intent.getParcelableArrayListExtra("news_list");
        fromWarning = intent.getBooleanExtra("from_warning_news", false);

        // For example, from_warning_news=true gives the page name "drug_warning_detail"; a missing
        // extra gives "news_detail".
        if (fromWarning) {
            pageName = "drug_warning_detail";
        } else {
            pageName = "news_detail";
        }
    }

    private void handleWechatBind(Intent intent) {
        boolean wechatBind = intent.getBooleanExtra("wechat_bind", false);
        if (wechatBind) {
            int result = intent.getIntExtra("wechat_bind_result", 0);
            NewsFragment fragment = getCurrentFragment();
            // Only a result of exactly 1024 with a current fragment calls onWechatBound; any other
            // value is ignored.
            if (result == 1024 && fragment != null) {
                fragment.onWechatBound();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While g(Gravity.END) is true, every key event, down and up, is consumed after
        // e(Gravity.END) closes the drawer, and never reaches the activity's default handling.
        if (drawerLayout.g(Gravity.END)) {
            drawerLayout.e(Gravity.END);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * ************************************************* 生命周期 **********************************************
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        // Temporary; readIntent a few lines below sets the final page name.
        pageName = "news_detail";

        // Initialized before ShareFragment is attached further down.
        ShareManager.getInstance().init(this);

        setTitle(R.string.latest_news);

        // Must come before setupPager, which needs newsList, currentIndex and fromWarning.
        readIntent(getIntent());

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, R.string.open_share,
                R.string.close_share) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The fragment is looked up when the drawer opens, so the shared content matches
                // the page shown at that moment.
                ShareBean bean = getCurrentFragment().getShareBean();

                EventBus.getDefault().post(bean);
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        viewPager = (ViewPager) findViewById(R.id.view_pager);

        final ImageView imgLeftArrow = (ImageView) findViewById(R.id.left_arrow);
        imgLeftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pager's position is read on each click because swiping changes pages without
                // updating currentIndex.
                currentIndex = viewPager.getCurrentItem();
                // On the first page the index stays 0, a toast is shown, and setCurrentItem(0)
                // keeps the same page.
                if (currentIndex > 0) {
                    currentIndex--;
                } else {
                    ToastUtil.showToast(NewsDetailActivity.this, "\u5df2\u662f\u7b2c\u4e00\u7bc7\u8d44\u8baf");
                }
                viewPager.setCurrentItem(currentIndex);
            }
        });
        final ImageView imgRightArrow = (ImageView) findViewById(R.id.right_arrow);
        imgRightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                currentIndex = viewPager.getCurrentItem();
                // With three items the last index is 2, so from page 2 the index stays put and a
                // toast is shown.
                if (currentIndex < (newsList.size() - 1)) {
                    currentIndex++;
                } else {
                    ToastUtil.showToast(NewsDetailActivity.this, "\u5df2\u662f\u6700\u540e\u4e00\u7bc7\u8d44\u8baf");
                }
                viewPager.setCurrentItem(currentIndex);
            }
        });

        setupPager();
        // Tagged "shareFragment" and placed in the share bar container inside the drawer layout.
        getSupportFragmentManager().beginTransaction().replace(R.id.share_bar_container, ShareFragment.newInstance(), "shareFragment").commit();

        // 注册 Event Bus
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 反注册 Event Bus
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(DrawerCloseEvent e) {
        if (drawerLayout.g(Gravity.END)) {
            drawerLayout.e(Gravity.END);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the latest intent instead of the one that first created the
        // activity.
        setIntent(intent);

        if (intent != null) {
            boolean isWechatResult = intent.getBooleanExtra("wechat_bind", false);
            // A bind result keeps the current list and pager, so the visible fragment can still
            // receive onWechatBound.
            if (!isWechatResult) {
                // read intent
                readIntent(intent);
                setupPager();
            }

            // wechat bind
            handleWechatBind(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean b = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Only when opened from "home_news" does Up restart MainTabs with need_refresh and
                // finish; otherwise the base class handles it.
                if ("home_news".equals(from)) {
                    Intent intent = new Intent(this, MainTabs.class);
                    intent.putExtra("need_refresh", true);
                    startActivity(intent);
                    finish();
                    b = true;
                }
                break;
        }
        // Any item not handled above, including Up from other sources, goes to the base
        // implementation.
        if (!b) {
            b = super.onOptionsItemSelected(item);
        }

        return b;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.trackPageStart(this, pageName);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsHelper.trackPageEnd(this, pageName);
    }
}
