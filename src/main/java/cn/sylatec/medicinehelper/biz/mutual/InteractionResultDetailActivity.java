/*
 * Shows the full detail of one drug interaction, fetched from the network by the interaction's id.
 * newIntent attaches the DrugInteraction, and onCreate reads it along with the level name arrays,
 * shows the progress bar and starts the request. The first item of the response fills the title,
 * adverse reactions, interaction level text and bar, literature level, mechanism and measures. Any
 * section with an empty value is hidden together with its label. An error or an empty item list
 * shows the no-result view instead, and the toolbar info button opens the interaction level
 * description screen.
 */
package cn.sylatec.medicinehelper.biz.mutual;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.network.ApiService;
import cn.sylatec.medicinehelper.model.CommonResults;
import cn.sylatec.medicinehelper.model.DrugInteraction;
import cn.sylatec.medicinehelper.model.DrugInteractionResultItem;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.LogUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.widgets.RangeLevelBar;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.Map;

import rx.Subscriber;

public class InteractionResultDetailActivity extends BaseActivity2 {

    private DrugInteraction interaction;
    private LinearLayout contentLayout;
    private ProgressBar progressBar;
    private TextView noResultView;

    /**
     * Looked up by levelText and by literatureLevel; both arrays are loaded in onCreate before any
     * response can arrive.
     */
    private String[] levelNames;
    private String[] literatureLevelNames;

    private RangeLevelBar literatureLevelBar;
    private RangeLevelBar interactionLevelBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_interaction_result_detail);
        pageName = "interaction_detail";
        initToolbar();
        initAfterToolbar();

        Intent intent = getIntent();
        // The request reads interaction.id, so the extra must be present, as newIntent ensures.
        interaction = intent.getParcelableExtra("intent_key_interaction_detail");
        levelNames = getResources().getStringArray(R.array.drug_interaction_levels);
        literatureLevelNames = getResources().getStringArray(R.array.drug_interaction_literature_levels);

        initLoadingViews();
        loadDetailFromNet();

        noResultView = (TextView) findViewById(R.id.tv_no_result);
    }

    private void initLoadingViews() {
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        // Content stays hidden behind the progress bar until a response decides between showDetail
        // and the no-result view.
        contentLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void loadDetailFromNet() {
        final Map<String, String> params = RequestParams.getBaseParams(context);
        // ids carries only this one interaction's id, which is why only the first returned item is
        // used.
        params.put("ids", interaction.id);

        ApiService.getInstance().fetchInteractionDetail(new Subscriber<CommonResults<DrugInteractionResultItem>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                LogUtil.log("loadInteractionDetailFromNet error: " + e.getMessage());
                // On error the content layout stays hidden and the no-result view replaces the
                // progress bar.
                noResultView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onNext(CommonResults<DrugInteractionResultItem> results) {
                handleResults(results);
            }

            private void handleResults(CommonResults<DrugInteractionResultItem> results) {
                // Only the first item is shown; an empty list gives null and takes the same
                // no-result path as an error.
                DrugInteractionResultItem item = results.results.items.isEmpty() ? null : results.results.items.get(0);

                if (item != null) {
                    showDetail(item);
                } else {
                    noResultView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }, params);
    }

    private void showDetail(DrugInteractionResultItem item) {
        TextView interactionTitleView = (TextView) findViewById(R.id.tv_interaction_title);
        TextView adverseReactionView = (TextView) findViewById(R.id.tv_adverse_reactions);
        TextView seriousLevelView = (TextView) findViewById(R.id.tv_serious_level);
        interactionLevelBar = (RangeLevelBar) findViewById(R.id.level_bar_interaction);
        TextView literatureLevelView = (TextView) findViewById(R.id.tv_literature_level);
        literatureLevelBar = (RangeLevelBar) findViewById(R.id.level_bar_literature);
        TextView mechanismView = (TextView) findViewById(R.id.tv_maybe_mechanism);
        TextView treatmentView = (TextView) findViewById(R.id.tv_treatment);

        TextView reactionsLabel = (TextView) findViewById(R.id.tv_reactions_label);
        TextView seriousLevelLabel = (TextView) findViewById(R.id.tv_serious_level_label);
        TextView literatureLabel = (TextView) findViewById(R.id.tv_literature_label);
        TextView mechanismLabel = (TextView) findViewById(R.id.tv_mechanism_label);
        TextView treatmentLabel = (TextView) findViewById(R.id.tv_treatment_label);
        LinearLayout literatureLayout = (LinearLayout) findViewById(R.id.ll_literature);

        // Progress and content swap only here, once an item is known to exist.
        progressBar.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);

        // The title combines both drug names from the intent's interaction, not from the fetched
        // item.
        interactionTitleView.setText(String.format(getString(R.string.interaction_title),
                interaction.name1, interaction.name2));

        // 不良反应
        if (TextUtils.isEmpty(item.influence)) {
            // An empty influence hides both the value and its label.
            adverseReactionView.setVisibility(View.GONE);
            reactionsLabel.setVisibility(View.GONE);
        } else {
            adverseReactionView.setText(item.influence);
        }

        //相互作用等级
        seriousLevelView.setText(levelText(item.level));
        interactionLevelBar.setActiveColorResId(R.color.color_fc7075);
        // Clamps level minus one at zero. For example, level 3 gives 2 active segments, while
        // levels 1 and 0 both give 0, matching levelText, which gives 0 and 1 the same name.
        int activeCount = (item.level - 1) > 0 ? item.level - 1 : 0;
        interactionLevelBar.setActiveCount(activeCount);

        //文献等级
        if (item.literatureLevel < 0) {
            // A negative literature level hides the label, layout, text and bar. The visibility
            // check before refresh below relies on this.
            literatureLabel.setVisibility(View.GONE);
            literatureLayout.setVisibility(View.GONE);
            literatureLevelView.setVisibility(View.GONE);
            literatureLevelBar.setVisibility(View.GONE);
        } else {
            // The level indexes the names directly and lights one more segment than its value. For
            // example, level 0 shows the first name with 1 active segment, and level 2 shows the
            // third name with 3.
            literatureLevelView.setText(literatureLevelNames[item.literatureLevel]);
            literatureLevelBar.setActiveColorResId(R.color.color_58cc79);
            literatureLevelBar.setActiveCount(item.literatureLevel + 1);
        }

        // 相互作用机制
        if (TextUtils.isEmpty(item.mechanism)) {
            mechanismLabel.setVisibility(View.GONE);
            mechanismView.setVisibility(View.GONE);
        } else {
            mechanismView.setText(item.mechanism);
        }

        //监测与处理
        if (TextUtils.isEmpty(item.measures)) {
            treatmentLabel.setVisibility(View.GONE);
            treatmentView.setVisibility(View.GONE);
        } else {
            // Unlike the other fields, measures is parsed as HTML before display.
            treatmentView.setText(Html.fromHtml(item.measures));
        }

        // Bars are refreshed only after their color and active count are set. The literature bar
        // is refreshed only when it was left visible, that is, when literatureLevel is zero or
        // more.
        interactionLevelBar.refresh();
        if (literatureLevelBar.getVisibility() == View.VISIBLE) {
            literatureLevelBar.refresh();
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Built with 21, as on the compatibility result list, and overrides onInfoExplainClick as
        // well as back.
        ToolbarHelper toolbarHelper = new ToolbarHelper(this,
                21) {
            @Override
            protected void onBackClick() {
                finish();
            }

            @Override
            protected void onInfoExplainClick() {
                Analytics.trackEvent(InteractionResultDetailActivity.this.context,
                        InteractionResultDetailActivity.this.pageName, "click_interaction_detail_level_description");

                startActivity(new Intent(InteractionResultDetailActivity.this.context, InteractionLevelDescriptionActivity.class));
            }
        };

        toolbarHelper.setTitle(7, getString(R.string.tab_interaction));

        super.setupToolbar(toolbar, toolbarHelper);
    }

    /**
     * The extra key must match the one read in onCreate.
     */
    public static Intent newIntent(Context context, DrugInteraction interaction) {
        Intent intent = new Intent(context, InteractionResultDetailActivity.class);
        intent.putExtra("intent_key_interaction_detail", interaction);
        return intent;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    // levels 0 and 1 share the first name
    private String levelText(int level) {
        // Above 1, the name index is level minus one. For example, level 3 gives levelNames[2],
        // the same value as the bar's active count for that level.
        return level == 0 || level == 1 ? levelNames[0] : levelNames[level - 1];
    }
}
