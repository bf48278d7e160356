/*
 * Shows interaction results in swipeable tabs, one tab per severity group, each tab being an
 * InteractionResultFragment. newIntent puts the result list and flags into the intent. In onCreate
 * the toolbar is built first, then loadInteractionResults splits the actions by level into the
 * parallel titles and fragments lists, and setupTabsAndPager turns those lists into coloured tabs
 * and pager pages. The right toolbar text opens the level description screen. Taps on the toolbar
 * and on tabs are logged under pageName.
 */
package cn.sylatec.medicinehelper.drug.biz.mutual.interaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.model.DrugAction;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.common.widgets.standard.tablayout.CustomTabEntity;
import cn.sylatec.medicinehelper.common.widgets.standard.tablayout.DrugsTabLayout;
import cn.sylatec.medicinehelper.common.widgets.standard.tablayout.SlidingTabLayout;
import cn.sylatec.medicinehelper.drug.DrugResources.drawable;
import cn.sylatec.medicinehelper.drug.DrugResources.id;
import cn.sylatec.medicinehelper.drug.DrugResources.layout;
import cn.sylatec.medicinehelper.drug.DrugResources.string;

import java.util.ArrayList;

public class InteractionResultListActivity extends BaseSwipeBackActivity {

    /**
     * Index 0 to 3 holds the title for level1s to level4s, the lists built in
     * loadInteractionResults.
     */
    private String[] levelNames = {"轻度", "中度", "严重", "禁忌"};

    private ArrayList<String> titles;
    private ArrayList<Fragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout.activity_drug_interaction_result);
        pageName = "interaction_list"; //在类中赋值页面名
        this.setupToolbar();
        // Must run before setupTabsAndPager, which reads the titles and fragments that this method
        // fills.
        this.loadInteractionResults();
        this.setupTabsAndPager();
    }

    private void loadInteractionResults() {
        ArrayList<DrugAction> actions = getIntent().getParcelableArrayListExtra("intent_key_interaction_result");
        boolean isSingle = getIntent().getBooleanExtra("intent_key_is_single", false);
        String singleName = getIntent().getStringExtra("intent_key_single_name");
        // The toolbar title is replaced only for a single drug with a non-empty name; it joins
        // that name with the interaction tab string.
        if (isSingle && !TextUtils.isEmpty(singleName)) {
            mDrugsToolbarView.setTitle(String.format("%s的%s", singleName, getString(string.tab_interaction)));
        }

        ArrayList<DrugAction> level1s = new ArrayList<>();  // 轻度
        ArrayList<DrugAction> level2s = new ArrayList<>();  //中度
        ArrayList<DrugAction> level3s = new ArrayList<>();  //严重
        ArrayList<DrugAction> level4s = new ArrayList<>();  //禁忌
        for (int i = 0; i < actions.size(); i++) {
            DrugAction action = actions.get(i);
            // Level values 2 to 5 go to level1s to level4s; any other value is dropped and appears
            // in no tab.
            switch (action.level) {
                case 2:
                    level1s.add(actions.get(i));
                    break;
                case 3:
                    level2s.add(actions.get(i));
                    break;
                case 4:
                    level3s.add(actions.get(i));
                    break;
                case 5:
                    level4s.add(actions.get(i));
                    break;
                default:
                    break;
            }
        }

        titles = new ArrayList<>();
        fragments = new ArrayList<>();
        // Tabs run from level4s down to level1s, and empty groups are skipped. titles and
        // fragments grow together, so index i in each describes the same tab. For example, if only
        // levels 3 and 5 occur, there are two tabs, levelNames[3] and then levelNames[1].
        if (!level4s.isEmpty()) {
            titles.add(levelNames[3]);
            fragments.add(InteractionResultFragment.newInstance(level4s, isSingle));
        }
        if (!level3s.isEmpty()) {
            titles.add(levelNames[2]);
            fragments.add(InteractionResultFragment.newInstance(level3s, isSingle));
        }
        if (!level2s.isEmpty()) {
            titles.add(levelNames[1]);
            fragments.add(InteractionResultFragment.newInstance(level2s, isSingle));
        }

        if (!level1s.isEmpty()) {
            titles.add(levelNames[0]);
            fragments.add(InteractionResultFragment.newInstance(level1s, isSingle));
        }

    }

    private void setupTabsAndPager() {
        DrugsTabLayout tabLayout = (DrugsTabLayout) findViewById(id.tablayout);
        ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();
        // Colours follow tab position, not level. In the example with only levels 3 and 5, the
        // first tab gets the red shape and the second gets the yellow one. There are never more
        // than four titles, so index stays within tabRes.
        int[] tabRes = new int[]{drawable.shape_round_red_radius_4, drawable.shape_round_yellow_radius_4,
                drawable.shape_round_blue_radius_4, drawable.shape_round_green_radius_4};
        int index = 0;
        for (String title : titles) {
            tabEntities.add(
                    SlidingTabLayout.createTabEntity(title, tabRes[index])
            );
            index++;
        }

        ViewPager viewPager = (ViewPager) findViewById(id.viewpager);

        FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                // Returns fragments that were built in advance; getCount uses titles.size(), which
                // always equals fragments.size() because both lists are filled together.
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return titles.size();
            }
        };

        viewPager.setAdapter(adapter);

        tabLayout.setTitleWithDrawable(true);
        tabLayout.setupTabs(viewPager, tabEntities);

        tabLayout.setTabSelectListener(new DrugsTabLayout.TabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Logs the title of the selected tab, which comes from the same index as the pager
                // page.
                AnalyticsUtils.trackEventFull(InteractionResultListActivity.this, pageName, "click_interaction_tab", "", "", titles.get(position), null);
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(id.toolbar);
        DrugsToolbarView toolbarView = new DrugsToolbarView(mContext, DrugsToolbarView.ToolbarButton.TEXT);
        toolbarView.setTitle(getString(string.tab_interaction));
        toolbarView.setToolbarText("等级说明");
        initToolbar(toolbar, toolbarView);
    }

    @Override
    public void onToolbarClick(DrugsToolbarView.ToolbarTarget target) {
        super.onToolbarClick(target);
        // The base handling runs first; only the right text target opens the level description
        // screen and logs the tap.
        if (target == DrugsToolbarView.ToolbarTarget.RIGHT_TEXT_1) {
            startActivity(new Intent(mContext, InteractionLevelDescriptionActivity.class));
            AnalyticsUtils.trackEvent(mContext, pageName, "click_interaction_list_level_description");
        }
    }


    /**
     * Writes the extras under the keys that loadInteractionResults reads; singleName only has an
     * effect when isSingle is true, and isReport goes under "intent_key_open_guide".
     */
    public static Intent newIntent(Context context, ArrayList<DrugAction> drugActions, boolean isReport,
                                   boolean isSingle, String singleName) {
        Intent intent = new Intent(context, InteractionResultListActivity.class);
        intent.putParcelableArrayListExtra("intent_key_interaction_result", drugActions);
        intent.putExtra("intent_key_open_guide", isReport);
        intent.putExtra("intent_key_is_single", isSingle);
        intent.putExtra("intent_key_single_name", singleName);
        return intent;
    }

}
