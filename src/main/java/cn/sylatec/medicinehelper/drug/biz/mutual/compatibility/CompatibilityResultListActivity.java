/*
 * Lists compatibility results as swipeable tabs, one tab for each non-empty category. initData
 * turns the Intent's result into parallel lists of tab titles and CompatibilityListFragment pages.
 * setupToolbar titles the page and adds a text button. initTabs then binds both lists to a
 * ViewPager and a tab layout. The text button opens CompatibilityLevelDescriptionActivity, and
 * both tab selections and that click are logged through AnalyticsUtils.
 */
package cn.sylatec.medicinehelper.drug.biz.mutual.compatibility;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.model.DrugCompatibilityResult;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.common.widgets.standard.tablayout.DrugsTabLayout;
import cn.sylatec.medicinehelper.drug.R;

import java.util.ArrayList;

/**
 * 配伍结果列表页
 */

public class CompatibilityResultListActivity extends BaseSwipeBackActivity {

    private DrugCompatibilityResult result;
    private boolean isSingle;
    private String singleTitle;
    private ArrayList<String> tabTitles;
    private ArrayList<Fragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_compatibility_result_list);
        pageName = "compatibility_list";
        initData();
        setupToolbar();
        initTabs();
    }

    public static Intent createIntent(Context context, boolean isSingle, DrugCompatibilityResult result,
                                      String title, boolean openGuide) {
        Intent intent = new Intent(context, CompatibilityResultListActivity.class);
        intent.putExtra("intent_key_is_single", isSingle);
        intent.putExtra("intent_key_single_compatibility_data", result);
        intent.putExtra("intent_key_single_title", title);
        intent.putExtra("intent_key_open_guide", openGuide);
        return intent;
    }

    private void initData() {
        if (getIntent() != null) {
            // isSingle defaults to true when the extra is absent. result is dereferenced below
            // without a check, so callers must always supply it.
            isSingle = getIntent().getBooleanExtra("intent_key_is_single", true);
            result = getIntent().getParcelableExtra("intent_key_single_compatibility_data");
            singleTitle = getIntent().getStringExtra("intent_key_single_title");
        }
        // Categories are checked in a fixed order: solution, ysite, then admix. Each passes the
        // type code 17, 18 or 19 that CompatibilityDetailActivity uses for that category. A title
        // and a fragment are always appended together, so a result holding only admix data yields
        // a single tab at position 0.
        tabTitles = new ArrayList<>();
        fragments = new ArrayList<>();
        if (result.solution != null && !result.solution.isEmpty()) {
            tabTitles.add("溶媒稳定性");
            fragments.add(CompatibilityListFragment.newInstance(
                    result.solution, isSingle, 17, singleTitle));
        }
        if (result.ysite != null && !result.ysite.isEmpty()) {
            tabTitles.add("同瓶药物配伍");
            fragments.add(CompatibilityListFragment.newInstance(
                    result.ysite, isSingle, 18, singleTitle));
        }

        if (result.admix != null && !result.admix.isEmpty()) {
            tabTitles.add("混合配伍");
            fragments.add(CompatibilityListFragment.newInstance(
                    result.admix, isSingle, 19, singleTitle));
        }
    }

    private void initTabs() {
        DrugsTabLayout tabLayout = (DrugsTabLayout) findViewById(R.id.tbl);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);

        viewPager.setAdapter(new ResultPagerAdapter(getSupportFragmentManager()));
        tabLayout.setViewPager(viewPager);

        tabLayout.setTabSelectListener(new DrugsTabLayout.DrugsTabSelectListener() {

            @Override
            public void onTabSelect(int position) {
                // The selected tab's title is sent as an event attribute. It is looked up by the
                // same position that the pager uses.
                AnalyticsUtils.trackEventFull(CompatibilityResultListActivity.this,
                        pageName, "click_compatibility_tab", "", "", tabTitles.get(position), null);
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        DrugsToolbarView toolbarView = new DrugsToolbarView(mContext, DrugsToolbarView.ToolbarButton.TEXT);

        // The per-drug title is used only in single mode with a non-empty title, and it is
        // formatted into the compatibility_title string.
        if (isSingle && !TextUtils.isEmpty(singleTitle)) {
            toolbarView.setTitle(getString(R.string.compatibility_title, singleTitle));
        } else {
            toolbarView.setTitle(getString(R.string.drug_compatibility_title));
        }

        toolbarView.setToolbarText("禁忌等级说明");
        initToolbar(toolbar, toolbarView);
    }

    @Override
    public void onToolbarClick(DrugsToolbarView.ToolbarTarget target) {
        super.onToolbarClick(target);
        // RIGHT_TEXT_1 is the target for the text button that setupToolbar adds.
        if (target == DrugsToolbarView.ToolbarTarget.RIGHT_TEXT_1) {
            startActivity(new Intent(mContext, CompatibilityLevelDescriptionActivity.class));
            AnalyticsUtils.trackEvent(mContext, pageName,
                    "click_compatibility_list_level_description");
        }
    }

    /**
     * Serves pages straight from the prebuilt lists. The page count comes from tabTitles, so
     * tabTitles must stay the same length as fragments, or getItem would index past the end.
     */
    private class ResultPagerAdapter extends FragmentPagerAdapter {

        private ResultPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }
    }
}
