/*
 * Hosts the news section: a toolbar with a title and two right-hand icons, above a two-page
 * ViewPager whose tabs hold NewsArticleFragment and TopicFragment. onCreateView inflates the
 * layout, sets up the toolbar and finds the tab views, then returns the view wrapped in the base
 * class's status layout. The pager adapter is attached only in onViewCreatedDelayed, so the child
 * fragments are created after that callback. Page selections and the RIGHT_IMAGE_1 toolbar target
 * are logged through AnalyticsUtils.
 */
package cn.sylatec.medicinehelper.article.biz.news.tab;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sylatec.medicinehelper.article.ArticleResources;
import cn.sylatec.medicinehelper.article.biz.news.search.NewsSearchActivity;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.common.widgets.standard.tablayout.DrugsTabLayout;

public class NewsTabFragment extends BaseFragment {

  private ViewPager viewPager;
  private DrugsTabLayout tabLayout;

  public static NewsTabFragment newInstance() {
    Bundle args = new Bundle();
    NewsTabFragment fragment = new NewsTabFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(ArticleResources.ArticleLayout.fragment_news_tab,
        container, false);
    pageName = "news_container";

    initToolbar(view);

    initTabs(view);

    View swipeContentLayout = view.findViewById(ArticleResources.ArticleId.homeSwipeContentLayout);
    setSwipeEnabled(swipeContentLayout, true);

    return wrapWithStatusLayout(view);
  }

  private void initTabs(View view) {
    tabLayout = view.findViewById(ArticleResources.ArticleId.tablayout);
    viewPager = view.findViewById(ArticleResources.ArticleId.viewpager);
  }

  @Override
  protected void onViewCreatedDelayed() {
    super.onViewCreatedDelayed();
    setupViewPager();
  }

  private void setupViewPager() {
    // getChildFragmentManager makes the page fragments children of this fragment rather than of
    // the activity.
    viewPager.setAdapter(new NewsPagerAdapter(getChildFragmentManager()));

    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        // Only pages 0 and 1 exist, and each logs its own event; any other position is ignored.
        switch (position) {
          case 0:
            AnalyticsUtils.trackEvent(context, pageName, "click_news_article");
            break;
          case 1:
            AnalyticsUtils.trackEvent(context, pageName, "click_news_topic");
            break;
          default:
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
    tabLayout.setViewPager(viewPager);
  }

  @Override
  public void onToolbarClick(
      DrugsToolbarView.ToolbarTarget target) {
    super.onToolbarClick(target);
    // RIGHT_IMAGE_1 is logged and opens department subscription; RIGHT_IMAGE_2 opens news search
    // without logging.
    if (target == DrugsToolbarView.ToolbarTarget.RIGHT_IMAGE_1) {
      AnalyticsUtils.trackEvent(context, pageName, "open_subscribe_department");
      Navigator.openDepartmentSubscribe();
    } else if (target == DrugsToolbarView.ToolbarTarget.RIGHT_IMAGE_2) {
      NewsSearchActivity.start(getActivity());
    }
  }

  private void initToolbar(View view) {
    DrugsToolbarView toolbarView = view.findViewById(ArticleResources.ArticleId.DrugsToolbarView);
    toolbarView.setTitle("用药经验");
    toolbarView
        .setRightIcons(ArticleResources.ArticleDrawable.top_order, ArticleResources.ArticleDrawable.top_search);
    setDrugsToolbarView(toolbarView);
  }

  private class NewsPagerAdapter extends FragmentPagerAdapter {

    /**
     * The tab titles also set getCount, so the cases in getItem must stay in step with this array.
     */
    private final String[] titles = {"最新经验", "用药专题"};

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
      switch (position) {
        case 0:
          return NewsArticleFragment.newInstance();
        case 1:
          return TopicFragment.newInstance();
        default:
          // Not reached while getCount returns the two titles' length.
          return null;
      }
    }
  }
}
