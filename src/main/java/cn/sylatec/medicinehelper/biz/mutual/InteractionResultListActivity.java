/*
 * Shows a list of drug interaction results passed in through an Intent, under a sticky header
 * whose colored chip and label follow the severity level of the row at the top of the list.
 * onCreate sets up the toolbar first, because loadIntentData may add a menu item through
 * toolbarHelper, and it reads the extras before initViews, which builds the adapter and header
 * from results, single and levels. While the list scrolls, the header reads each row's content
 * description and tag to pick its level and vertical offset. Tapping a row logs an event and opens
 * the detail screen, and on request a guide overlay is placed over the first row once the list has
 * laid out.
 */
package cn.sylatec.medicinehelper.biz.mutual;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.adapter.DrugInteractionAdapter;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.model.DrugInteraction;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.DensityUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;
import cn.sylatec.medicinehelper.widgets.guide.GuideBuilder;
import cn.sylatec.medicinehelper.widgets.guide.GuideController;
import cn.sylatec.medicinehelper.widgets.guide.GuideHighlightItem;
import cn.sylatec.medicinehelper.widgets.guide.GuideItem2;
import cn.sylatec.medicinehelper.widgets.guide.GuideRectItem;

import java.util.ArrayList;

public class InteractionResultListActivity extends BaseActivity2 {

    /**
     * Packs the arguments under the same keys that loadIntentData reads back. results must hold at
     * least one entry, because initViews reads results.get(0) to fill the header, and searchName
     * is used only when single is true and the name is non-empty.
     */
    public static Intent createIntent(Context context, ArrayList<DrugInteraction> results, boolean showGuide,
                                      boolean single, String searchName) {
        Intent intent = new Intent(context, InteractionResultListActivity.class);
        intent.putExtra("intent_key_interaction_result", results);
        intent.putExtra("intent_key_open_guide", showGuide);
        intent.putExtra("intent_key_is_single", single);
        intent.putExtra("intent_key_single_name", searchName);
        return intent;
    }

    private ArrayList<DrugInteraction> results;
    private RecyclerView resultList;
    private DrugInteractionAdapter adapter;
    private LinearLayoutManager layoutManager;
    private LinearLayout stickyHeader;
    private View circleView;
    private TextView labelView;
    /**
     * Indexed through getLevelColor: levels 0 and 1 map to index 0 and any level n of 2 or more
     * maps to n - 1, so level 3 gives "#3260a8" and the valid levels run from 0 to 5.
     */
    private String[] colors = {"#ffffff", "#58cc79", "#3260a8", "#fc993d", "#fc7075"};
    /**
     * Filled from a string array resource in loadIntentData and indexed the same way as colors, so
     * the array needs an entry for each level the results can carry.
     */
    private String[] levels;
    private boolean openGuide;
    private boolean single;
    private FrameLayout rootLayout;
    private ToolbarHelper toolbarHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_interaction_result);
        pageName = "interaction_list";
        // Must run before loadIntentData, which calls toolbarHelper.addMenuItem and would find
        // toolbarHelper still null.
        initToolbar();
        initData();
        // Must come before initViews, which passes results and single to the adapter and reads
        // levels for the header label.
        loadIntentData();
        initViews();
    }

    /**
     * Builds three guide items: highlights on the toolbar info-explain icon and on the row layout,
     * plus a rectangle tied to the root view. The builder is anchored to the toolbar's
     * info-explain view, to the row view passed in and to rootLayout. It is called only from the
     * runnable in initViews, with the first row's rl_drug_item layout as infoExplain.
     */
    private void showGuide(View infoExplain) {
        ArrayList<GuideItem2> items = new ArrayList<>();
        GuideHighlightItem item1 = new GuideHighlightItem(
                R.id.iv_info_explain,
                getString(R.string.interaction_guide_hint4),
                R.drawable.guide_fingure_right,
                1);
        items.add(item1);
        GuideHighlightItem item2 = new GuideHighlightItem(
                R.id.rl_drug_item,
                getString(R.string.interaction_guide_hint5),
                R.drawable.guide_fingure_right,
                4);
        items.add(item2);
        GuideRectItem item3 = new GuideRectItem(R.id.root, 0, 150);
        items.add(item3);

        GuideBuilder builder = new GuideBuilder();
        builder.setAnchor(toolbarHelper.getInfoExplainView(), infoExplain, rootLayout)
                .setFlags(true, true, false)
                .addItems(items)
                .setAlignment(1, 0, 0)
                .setFadeDuration(200)
                .setOffset(-5)
                .setDismissOnTouch(false)
                .setOverlayClickable(false);
        builder.setCallback(new GuideBuilder.GuideCallback() {
            @Override
            public void onShow() {

            }

            @Override
            public void onDismiss() {

            }
        });
        GuideController controller = builder.build();
        controller.setCancelable(true);
        controller.show(this);
    }

    private void initViews() {
        rootLayout = (FrameLayout) findViewById(R.id.root);
        stickyHeader = (LinearLayout) findViewById(R.id.fake_sticky_header);
        circleView = findViewById(R.id.view_circle);
        labelView = (TextView) findViewById(R.id.tv_label_name);
        resultList = (RecyclerView) findViewById(R.id.rv_result);
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        resultList.setLayoutManager(layoutManager);
        // The adapter and the click listener share the same results list, so the position handed
        // to onItemClick indexes straight into results for both the analytics id and the detail
        // Intent.
        adapter = new DrugInteractionAdapter(context, results, single);
        adapter.setOnInteractionClickListener(new DrugInteractionAdapter.OnInteractionClickListener() {
            @Override
            public void onItemClick(int position) {
                Analytics.onEventWithId(
                        context,
                        pageName,
                        "click_interaction_list",
                        results.get(position).id,
                        "");
                startActivity(InteractionResultDetailActivity.newIntent(context, results.get(position)));
            }
        });
        // Seeds the header with the first result's level before any scroll event has fired, so the
        // header matches the first section as soon as the screen opens.
        labelView.setText(getLevelName(results.get(0).level));
        circleView.setBackgroundDrawable(createBackground(getLevelColor(results.get(0).level)));

        resultList.setAdapter(adapter);
        resultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The topmost child carries its level in the content description
                View topChild = recyclerView.findChildViewUnder(stickyHeader.getMeasuredWidth() / 2, 5.0F);
                if (topChild != null && topChild.getContentDescription() != null) {
                    // Rows store their level as a decimal string in the content description. The
                    // value is a level, not a list position, and it goes through the same mapping
                    // as the initial header.
                    int position = Integer.valueOf(topChild.getContentDescription().toString());
                    labelView.setText(getLevelName(position));
                    circleView.setBackgroundDrawable(createBackground(getLevelColor(position)));
                }
                // Push the sticky header up while the next section header moves under it
                View child = recyclerView.findChildViewUnder(stickyHeader.getMeasuredWidth() / 2, stickyHeader.getMeasuredHeight() + 1);
                if (child != null && child.getTag() != null) {
                    int title = (Integer) child.getTag();
                    int dealtY = child.getTop() - stickyHeader.getMeasuredHeight();
                    if (title == 2) {
                        if (child.getTop() > 0) {
                            stickyHeader.setTranslationY(dealtY);
                        } else {
                            stickyHeader.setTranslationY(0);
                        }
                    } else if (title == 3) {
                        stickyHeader.setTranslationY(0);
                    }
                }
            }
        });

        if (openGuide) {
            // Posting waits until the RecyclerView has laid out its children, so
            // findViewByPosition(0) can return the first row. If it still returns null, no guide
            // is shown.
            resultList.post(new Runnable() {
                @Override
                public void run() {
                    View child = layoutManager.findViewByPosition(0);
                    if (child != null) {
                        RelativeLayout item = (RelativeLayout) child.findViewById(R.id.rl_drug_item);
                        showGuide(item);
                    }
                }
            });
        }
    }

    private void loadIntentData() {
        // The extra must be present and non-empty, because initViews reads its first element.
        // getSerializableExtra returns the list that createIntent stored under this key.
        results = (ArrayList<DrugInteraction>) getIntent().getSerializableExtra("intent_key_interaction_result");
        openGuide = getIntent().getBooleanExtra("intent_key_open_guide", false);
        levels = getResources().getStringArray(R.array.drug_interaction_levels);
        single = getIntent().getBooleanExtra("intent_key_is_single", false);
        String searchText = getIntent().getStringExtra("intent_key_single_name");
        if (single && !TextUtils.isEmpty(searchText)) {
            // In single-drug mode a second title is added, made of the searched name, the Chinese
            // possessive "的" and the interaction tab label. It is added after the generic title
            // that initToolbar adds with the same item value 7.
            toolbarHelper.addMenuItem(7, searchText + "的" + getString(R.string.tab_interaction));
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The back action closes the screen. The info-explain action logs an analytics event and
        // opens the screen that describes the interaction levels.
        toolbarHelper = new ToolbarHelper(this, 21) {
            @Override
            protected void onBackClick() {
                finish();
            }

            @Override
            protected void onInfoExplainClick() {
                Analytics.onEvent(InteractionResultListActivity.this.context, InteractionResultListActivity.this.pageName, "click_interaction_list_level_description");
                startActivity(new Intent(InteractionResultListActivity.this.context, InteractionLevelDescriptionActivity.class));
            }
        };
        toolbarHelper.addMenuItem(7, getString(R.string.tab_interaction));
        super.setupToolbar(toolbar, toolbarHelper);
    }

    /**
     * Builds the solid, rounded fill for the header's level chip. The 5 dp radius is converted to
     * pixels for the current screen density, and the color string must be one that
     * Color.parseColor accepts, as every entry in colors is.
     */
    private GradientDrawable createBackground(String color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor(color));
        drawable.setCornerRadius(DensityUtil.dp2px(context, 5.0F));
        return drawable;
    }

    // Levels 0 and 1 share the first entry
    private String getLevelColor(int level) {
        if (level == 0 || level == 1) {
            return colors[0];
        }
        return colors[level - 1];
    }

    /**
     * Maps a level to its label the same way getLevelColor maps it to a color: level 4 returns
     * levels[3], and levels 0 and 1 both return levels[0].
     */
    private String getLevelName(int level) {
        if (level == 0 || level == 1) {
            return levels[0];
        }
        return levels[level - 1];
    }
}
