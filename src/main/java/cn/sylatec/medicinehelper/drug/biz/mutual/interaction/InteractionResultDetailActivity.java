/*
 * Shows the full result for one drug interaction identified by the DrugAction in the intent.
 * onCreate wraps the content in a status controller, then either shows the empty state for a
 * missing id or starts the fetch and records a history entry. The first returned item fills title,
 * reaction, severity, literature level, mechanism and treatment sections, each hidden when its
 * data is absent, and two level bars animate their counts. The toolbar text button opens the level
 * description page.
 */
package cn.sylatec.medicinehelper.drug.biz.mutual.interaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.DrugAction;
import cn.sylatec.medicinehelper.common.model.DrugInteractionResultItem;
import cn.sylatec.medicinehelper.common.model.HistoryItem;
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.provider.history.HistoryValues;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.widgets.RangeLevelBar;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.drug.DrugResources;

public class InteractionResultDetailActivity extends BaseSwipeBackActivity {

    /**
     * The extra key must match the one onCreate reads back with getParcelableExtra.
     */
    public static Intent createIntent(Context cxt, DrugAction action) {
        Intent intent = new Intent(cxt, InteractionResultDetailActivity.class);
        intent.putExtra("intent_key_interaction_detail", action);
        return intent;
    }

    private DrugAction action;
    /**
     * Both arrays are loaded once in onCreate and indexed by the level values of the fetched item,
     * so their length bounds the levels that can be shown.
     */
    private String[]   levels;
    private String[]   literatureLevels;

    private StatusController stateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(DrugResources.Layout.activity_drug_interaction_result_detail);
        pageName = "interaction_detail";
        setupToolbar();
        action = (DrugAction) getIntent().getParcelableExtra("intent_key_interaction_detail");
        levels = getResources().getStringArray(DrugResources.Array.drug_interaction_levels);
        literatureLevels = getResources().getStringArray(DrugResources.Array.drug_interaction_literature_levels);

        // The refresh callback shows loading and runs the same fetch again, so a retry follows the
        // same success and error path as the first load.
        stateView = StatusController.wrap(findViewById(DrugResources.Id.ll_content), true, new StatusProvider() {
            @Override
            public void onNetworkRefresh(View v) {
                super.onNetworkRefresh(v);
                stateView.showLoading();
                loadDetail();
            }

            @Override
            public boolean isRefreshable() {
                return true;
            }

            @Override
            public String getEmptyText() {
                return "暂无相互作用数据";
            }
        });

        // An empty id shows the empty state with no request and no history entry.
        if (TextUtils.isEmpty(action.drugActionId)) {
            stateView.showEmpty();

        } else {
            loadDetail();
            //历史记录
            saveHistory(action.innName1 + " & " + action.innName2, Long.valueOf(action.drugActionId));
        }
    }

    /**
     * Writes one row through the content resolver, typed as an interaction, under a name like "A &
     * B".
     */
    private void saveHistory(String name, long id) {
        HistoryValues values = new HistoryValues();
        values.putName(name);
        values.putId(id);
        values.putType(HistoryItem.TYPE_INTERACTION);
        values.insert(getContentResolver());
    }

    private void loadDetail() {
        addDisposable(ProDrugApi.getInstance().fetchInteractions(action.drugActionId, new ResultCallback<CommonResults<DrugInteractionResultItem>>() {
            @Override
            public void onError(Throwable e) {
                // Leaves the choice of error view to the shared status controller.
                StatusController.handleError(stateView, e);
            }

            @Override
            public void onSuccess(CommonResults<DrugInteractionResultItem> results) {
                // Only the first result item is shown. If there is none or it is null, the empty
                // state is shown.
                DrugInteractionResultItem interaction = results.results.items.isEmpty() ? null : results.results.items.get(0);
                if (interaction != null) {
                    showResult(interaction);
                    stateView.showContent();
                } else {
                    stateView.showEmpty();
                }
            }
        }));
    }


    private void showResult(DrugInteractionResultItem interaction) {
        TextView titleView = (TextView) findViewById(DrugResources.Id.tv_interaction_title);
        TextView reactionView = (TextView) findViewById(DrugResources.Id.tv_adverse_reactions);
        TextView seriousLevelView = (TextView) findViewById(DrugResources.Id.tv_serious_level);
        RangeLevelBar interactionBar = (RangeLevelBar) findViewById(DrugResources.Id.level_bar_interaction);
        TextView literatureLevelView = (TextView) findViewById(DrugResources.Id.tv_literature_level);
        RangeLevelBar literatureBar = (RangeLevelBar) findViewById(DrugResources.Id.level_bar_literature);
        TextView maybeMechanismView = (TextView) findViewById(DrugResources.Id.tv_maybe_mechanism);
        TextView treatmentView = (TextView) findViewById(DrugResources.Id.tv_treatment);
        TextView reactionsLabelView = (TextView) findViewById(DrugResources.Id.tv_reactions_label);
        TextView literatureLabelView = (TextView) findViewById(DrugResources.Id.tv_literature_label);
        TextView mechanismLabelView = (TextView) findViewById(DrugResources.Id.tv_mechanism_label);
        TextView treatmentLabelView = (TextView) findViewById(DrugResources.Id.tv_treatment_label);
        LinearLayout literatureLayout = (LinearLayout) findViewById(DrugResources.Id.ll_literature);

        titleView.setText(action.innName1 + "与" + action.innName2);
        // Each optional section hides both its label and its body when its text is empty, so no
        // heading appears without content.
        if (TextUtils.isEmpty(interaction.influence)) {
            reactionView.setVisibility(View.GONE);
            reactionsLabelView.setVisibility(View.GONE);
        } else {
            reactionView.setText(interaction.influence);
        }

        seriousLevelView.setText(getLevelLabel(interaction.level));
        interactionBar.setActiveColorResId(DrugResources.ResColor.color_fc7075);
        // The bar lights one segment fewer than the level, never below zero. Level 3 lights 2
        // segments, and levels 0 and 1 light none.
        interactionBar.setActiveCount(interaction.level - 1 > 0 ? interaction.level - 1 : 0);
        // A negative literature level hides all four literature views. Otherwise the level indexes
        // literatureLevels directly, and the bar lights level+1 segments; for example, level 0
        // lights 1.
        if (interaction.literatureLevel < 0) {
            literatureLabelView.setVisibility(View.GONE);
            literatureLayout.setVisibility(View.GONE);
            literatureLevelView.setVisibility(View.GONE);
            literatureBar.setVisibility(View.GONE);
        } else {
            literatureLevelView.setText(literatureLevels[interaction.literatureLevel]);
            literatureBar.setActiveColorResId(DrugResources.ResColor.color_58cc79);
            literatureBar.setActiveCount(interaction.literatureLevel + 1);
        }

        if (TextUtils.isEmpty(interaction.mechanism)) {
            mechanismLabelView.setVisibility(View.GONE);
            maybeMechanismView.setVisibility(View.GONE);
        } else {
            maybeMechanismView.setText(interaction.mechanism);
        }
        if (TextUtils.isEmpty(interaction.measures)) {
            treatmentLabelView.setVisibility(View.GONE);
            treatmentView.setVisibility(View.GONE);
        } else {
            // Treatment text is parsed as HTML so its markup renders as styled text.
            treatmentView.setText(Html.fromHtml(interaction.measures));
        }

        // Animations start after the active counts are set. The literature bar is skipped when the
        // negative-level branch hid it.
        interactionBar.startAnimation();
        if (literatureBar.getVisibility() == View.VISIBLE) {
            literatureBar.startAnimation();
        }

    }

    /**
     * Levels 0 and 1 share the first label, and any higher level n uses index n-1. For example,
     * level 3 reads levels[2].
     */
    private String getLevelLabel(int level) {
        if (level == 0 || level == 1) {
            return levels[0];
        }
        return levels[level - 1];
    }

    private void setupToolbar() {
        Toolbar        toolbar     = (Toolbar) findViewById(DrugResources.Id.toolbar);
        // The TEXT button style gives the toolbar the right-hand text that onToolbarClick reports
        // as RIGHT_TEXT_1.
        DrugsToolbarView toolbarView = new DrugsToolbarView(this, DrugsToolbarView.ToolbarButton.TEXT);
        toolbarView.setTitle("相互作用详情");
        toolbarView.setToolbarText("分级说明");
        initToolbar(toolbar, toolbarView);
    }

    @Override
    public void onToolbarClick(DrugsToolbarView.ToolbarTarget target) {
        super.onToolbarClick(target);
        // Only the right text button is handled here. Other targets get only the base class
        // behaviour.
        if (target == DrugsToolbarView.ToolbarTarget.RIGHT_TEXT_1) {
            AnalyticsUtils.trackEvent(mContext, pageName, "click_interaction_detail_level_description");
            startActivity(new Intent(mContext, InteractionLevelDescriptionActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
