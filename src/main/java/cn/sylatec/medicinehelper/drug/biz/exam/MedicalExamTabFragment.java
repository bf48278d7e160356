/*
 * Hosts two tabs, each a MedicalExamCategoryFragment for a fixed category id, under a toolbar with
 * a search icon. onCreateView sets pageName for analytics, builds the toolbar and finds the tab
 * layout and pager. The pager adapter is attached only later, in onViewCreatedDelayed. Tab
 * selections and search clicks are logged under pageName, and the search click opens
 * MedicalExamSearchActivity.
 */
package cn.sylatec.medicinehelper.drug.biz.exam;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.common.widgets.standard.tablayout.DrugsTabLayout;
import cn.sylatec.medicinehelper.drug.R;

/**
 * Medical exam page with one tab per exam type.
 */
public class MedicalExamTabFragment extends BaseFragment {

  /**
   * The order must match getItem: index 0 loads category 83 and index 1 loads category 146.
   * getCount is derived from this array's length.
   */
  private final String[] tabTitles = new String[] { "化学检验", "物理检验" };

  private DrugsTabLayout tabLayout;
  private ViewPager viewPager;

  public static MedicalExamTabFragment newInstance() {
    Bundle args = new Bundle();

    MedicalExamTabFragment fragment = new MedicalExamTabFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_medicial_exam, container, false /* attachToRoot */);

    // Set before any click can happen, since the tab and search handlers log their events under
    // pageName.
    pageName = "medical_examination";

    initToolbar(view);
    initViews(view);
    initSwipeContent(view.findViewById(R.id.homeSwipeContentLayout), true);
    return wrapRootView(view);
  }

  @Override
  protected void onViewCreatedDelayed() {
    super.onViewCreatedDelayed();
    setupViewPager();
  }

  private void setupViewPager() {
    // Uses the child fragment manager so the page fragments belong to this fragment.
    // FragmentStatePagerAdapter may destroy pages and later call getItem again to create fresh
    // instances.
    viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
      @Override
      public Fragment getItem(int position) {
        // Every position other than 0 gets category 146; with getCount at 2, that is only position
        // 1.
        if (position == 0) {
          return MedicalExamCategoryFragment.newInstance(83L);
        } else {
          return MedicalExamCategoryFragment.newInstance(146L);
        }
      }

      @Override
      public int getCount() {
        return tabTitles.length;
      }

      @Override
      public CharSequence getPageTitle(int position) {
        return tabTitles[position];
      }
    });

    // The tab layout is bound only after the pager has its adapter, so the page count and titles
    // are set when the tabs are built.
    tabLayout.setViewPager(viewPager);
    tabLayout.setTabSelectListener(new DrugsTabLayout.DrugsTabSelectListener() {
      @Override
      public void onTabSelect(int position) {
        // The position indexes tabTitles directly, so it must stay within the two tabs.
        CharSequence title = tabTitles[position];
        AnalyticsUtils.trackEventWithIds(context, pageName, "click_tab", "", title.toString());
      }
    });
  }

  @Override
  public void onToolbarClick(DrugsToolbarView.ToolbarTarget which) {
    super.onToolbarClick(which);
    // Only RIGHT_IMAGE_1 is handled here, and other targets get just the base handling.
    if (which == DrugsToolbarView.ToolbarTarget.RIGHT_IMAGE_1) {
      MedicalExamSearchActivity.start(getActivity());
      AnalyticsUtils.trackEvent(context, pageName, "click_search");
    }
  }

  private void initToolbar(View view) {
    DrugsToolbarView toolbarView = (DrugsToolbarView) view.findViewById(R.id.toolbar);
    toolbarView.setTitle("医学检验");
    toolbarView.setToolbarIcon(R.drawable.top_search);
    setDrugsToolbarView(toolbarView);
  }

  private void initViews(View view) {
    tabLayout = (DrugsTabLayout) view.findViewById(R.id.tablayout);
    viewPager = (ViewPager) view.findViewById(R.id.viewpager);
  }
}
