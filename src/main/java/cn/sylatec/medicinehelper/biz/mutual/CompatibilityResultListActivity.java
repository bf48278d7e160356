/*
 * Shows a drug compatibility result as swipeable tabs, with one CompatibilityFragment for each
 * section of the result. Callers build the launch intent with newIntent. onCreate reads the
 * extras, builds the toolbar, binds the pager to the tab strip, and may post a guide overlay. The
 * isSingle flag decides both the tab titles and which result section each tab position shows. Tab
 * switches are tracked with the selected tab's title, and the toolbar info button opens the
 * compatibility level description screen.
 */
package cn.sylatec.medicinehelper.biz.mutual;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.fragment.CompatibilityFragment;
import cn.sylatec.medicinehelper.model.DrugCompatibilityResult;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;
import cn.sylatec.medicinehelper.widgets.guide.GuideBuilder;
import cn.sylatec.medicinehelper.widgets.guide.GuideController;
import cn.sylatec.medicinehelper.widgets.guide.GuideHighlightItem;
import cn.sylatec.medicinehelper.widgets.guide.GuideItem2;
import cn.sylatec.medicinehelper.widgets.guide.GuideRectItem;

import java.util.ArrayList;

public class CompatibilityResultListActivity extends BaseActivity2 {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ToolbarHelper toolbarHelper;

    /**
     * Read from the intent and defaulting to true. It selects both the title array and the
     * position-to-section mapping in getItem.
     */
    private boolean isSingle;//单药配伍true 多药配伍false
    private DrugCompatibilityResult result;
    private String title;

    private String[] singleTitles;
    private String[] multiTitles;
    /**
     * Points at singleTitles or multiTitles. Its length is the page count, so it must match the
     * cases in getItem: three for single mode and two for multi mode. Any extra position would get
     * a null fragment.
     */
    private String[] titles;
    
    /**
     * Set only from the launch extra, defaulting to false; when true, onCreate shows the guide
     * once the views are laid out.
     */
    boolean showGuide;
    private LinearLayout rootLayout;
    /**
     * Used only as the second guide target, next to the toolbar info button.
     */
    private View fakeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_compatibility_result_list);
        pageName = "compatibility_list";

        // Must run before initToolbar and setupViewPager, because the toolbar title reads isSingle
        // and title, and the adapter reads titles and result.
        readIntentData();

        initToolbar();

        initAfterToolbar();

        tabLayout = (TabLayout) findViewById(R.id.tbl);
        viewPager = (ViewPager) findViewById(R.id.pager);
        rootLayout = (LinearLayout) findViewById(R.id.ll_root);
        fakeView = findViewById(R.id.view_fake);
        
        // Needs viewPager and tabLayout, so it comes after the findViewById calls above.
        setupViewPager();
        if (showGuide) {
            // Posting defers the guide until after the pending layout pass, so its target views
            // already have sizes and positions.
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    showGuideViews();
                }
            });
        }
    }
    
    /**
     * The items, target views, flags and shapes are matched by position. The first entry of each
     * refers to the toolbar info button, the second to fakeView and the third to the root layout,
     * so changing one list means changing all four together.
     */
    private void showGuideViews() {
        ArrayList<GuideItem2> items = new ArrayList<>();
        items.add(new GuideHighlightItem(R.id.iv_info_explain, getString(R.string.compatibility_guide_hint4), R.drawable.guide_fingure_right, 1));
        items.add(new GuideHighlightItem(R.id.view_fake, getString(R.string.compatibility_guide_hint5), R.drawable.guide_fingure_right, 1));
        items.add(new GuideRectItem(R.id.ll_root, 0, 150));
        
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetViews(toolbarHelper.getInfoExplainView(), fakeView, rootLayout)
                .setTargetFlags(true, true, false)
                .setItems(items)
                .setTargetShapes(1, 1, 0)
                .setAlpha(200)
                .setHighlightPadding(0)
                .setOverlayTarget(false)
                .setAutoDismiss(false)
        ;
        builder.setCallback(new GuideBuilder.GuideCallback() {
            @Override
            public void onShown() {

            }

            @Override
            public void onDismissed() {

            }
        });
        GuideController controller = builder.build();
        controller.setAnimated(true);

        controller.show(this);
    }


    /**
     * The extra keys here must match those read in readIntentData; the result travels as a
     * Parcelable and is read back with getParcelableExtra.
     */
    public static Intent newIntent(Context context, boolean isSingle, DrugCompatibilityResult result, String title,
                                   boolean showGuide) {
        Intent intent = new Intent(context, CompatibilityResultListActivity.class);
        intent.putExtra("intent_key_is_single", isSingle);
        intent.putExtra("intent_key_single_compatibility_data", result);
        intent.putExtra("intent_key_single_title", title);
        intent.putExtra("intent_key_open_guide", showGuide);
        return intent;
    }

    private void readIntentData() {
        singleTitles = getResources().getStringArray(R.array.single_drug_compatibility_titles);
        multiTitles = getResources().getStringArray(R.array.multi_drug_compatibility_titles);

        // When extras are missing, the defaults apply: single mode, no guide, and null result and
        // title.
        if (getIntent() != null) {
            isSingle = getIntent().getBooleanExtra("intent_key_is_single", true);
            // Chosen before the adapter exists, because getCount and getPageTitle read titles
            // directly.
            titles = isSingle ? singleTitles : multiTitles;
            result = getIntent().getParcelableExtra("intent_key_single_compatibility_data");
            title = getIntent().getStringExtra("intent_key_single_title");
            showGuide = getIntent().getBooleanExtra("intent_key_open_guide", false);
        }
    }


    private void setupViewPager() {
        viewPager.setAdapter(new CompatibilityPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // position comes from a pager with titles.length pages, so the index is
                        // always within the array.
                        Analytics.trackEventWithLabel(context, pageName, "click_compatibility_list_tab_switch",
                                "", titles[position]);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                }
        );
        // Called after the adapter is set, so the tab strip takes its tabs and labels from
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Creates each tab's fragment from the matching section of result, with the boolean argument
     * repeating the current mode.
     */
    private class CompatibilityPagerAdapter extends FragmentPagerAdapter {

        public CompatibilityPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Single mode maps 0 to solution, 1 to ysite and 2 to admix; multi mode maps 0 to
            // ysite and 1 to admix. For example, position 1 gives ysite in single mode but admix
            // in multi mode.
            if (isSingle) {
                switch (position) {
                    case 0:
                        return CompatibilityFragment.newInstance(result.solution, true);
                    case 1:
                        return CompatibilityFragment.newInstance(result.ysite, true);
                    case 2:
                        return CompatibilityFragment.newInstance(result.admix, true);
                }
            } else {
                switch (position) {
                    case 0:
                        return CompatibilityFragment.newInstance(result.ysite, false);
                    case 1:
                        return CompatibilityFragment.newInstance(result.admix, false);
                }
            }
            // Reached only for positions outside the cases above.
            return null;
        }

        @Override
        public int getCount() {
            return titles.length;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

    }

    private void initToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Built with the value 21, as on the interaction detail screen, and overrides
        // onInfoExplainClick as well as back.
        toolbarHelper = new ToolbarHelper(
                this,
                21
        ) {
            @Override
            protected void onBackClick() {
                finish();
            }

            @Override
            protected void onInfoExplainClick() {
                Analytics.trackEvent(CompatibilityResultListActivity.this.context,
                        CompatibilityResultListActivity.this.pageName, "click_compatibility_list_level_description");
                startActivity(new Intent(CompatibilityResultListActivity.this.context, CompatibilityLevelDescriptionActivity.class));
            }
        };
        // A specific title appears only in single mode with a non-empty drug title. For example,
        // isSingle true with title "X" formats compatibility_title with X, while multi mode or an
        // empty title falls back to the generic string.
        toolbarHelper.setTitle(
                7,
                isSingle && !TextUtils.isEmpty(title) ? getString(R.string.compatibility_title, title) :
                        getString(R.string.drug_compatibility_title)
        );
        super.setupToolbar(toolbar, toolbarHelper);
    }
}
