/*
 * Lists the drug interactions passed in the intent and shows one interaction's reaction text and
 * mechanism in a detail panel that replaces the list. Tapping a row hides the list, clears and
 * titles the panel, and asks the data repository for that interaction's strings. Tapping the panel
 * title, or a failed query, brings the list back. The row labels depend on a flag computed once
 * from the first two interactions.
 */
package cn.sylatec.medicinehelper.drug.biz.mutual.interaction;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.common.model.DrugInteraction;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.drug.DrugResources;

import java.util.ArrayList;

public class InteractionActivity extends BaseSwipeBackActivity {

    /**
     * Stays null if the intent lacks the "drug_action" extra.
     */
    private ArrayList<DrugInteraction> interactions;
    private LinearLayout detailLayout ;
    private RecyclerView recyclerView ;

    private TextView reactionTitleView;
    private TextView reactionView;
    private TextView mechanismView;
    /**
     * Chosen once in initIntentData from the first two items only, and applied to every row the
     * adapter binds.
     */
    private boolean hasDistinctNames = false;

    /**
     * Not used to load data here; it is only sent with the analytics event when a row is tapped.
     */
    private String interactionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(DrugResources.Layout.activity_drug_interaction);
        pageName = "drug_interaction";
        // Must come before initViews, because the adapter is built from interactions and binds
        // rows using hasDistinctNames.
        initIntentData();

        setupToolbar();

        // setContentView has to come first, or the findViewById calls inside would find nothing.
        initViews();

    }

    private void initIntentData() {
        if (getIntent() != null) {
            interactionId = getIntent().getStringExtra("id");
            interactions = getIntent().getParcelableArrayListExtra("drug_action");
            //前两项 name1 不同但显示名相同时，列表改为显示 name1 以作区分
            if (interactions != null && interactions.size() > 1) {
                DrugInteraction it1 = interactions.get(0);
                DrugInteraction it2 = interactions.get(1);
                // Example: two items with different name1 but the same showName both label their
                // rows with name1. If the name1 values match, or the showName values differ, rows
                // keep showName.
                if (!TextUtils.equals(it1.name1, it2.name1)) {
                    if (TextUtils.equals(it1.showName, it2.showName)) {
                        hasDistinctNames = true;
                    }
                }
            }

        } else {
            interactions = new ArrayList<>();
        }
    }


    private void initViews() {

        recyclerView = (RecyclerView) findViewById(DrugResources.Id.rv_drug_interactions);
        detailLayout = (LinearLayout) findViewById(DrugResources.Id.ll_detail_layout);
        // The detail panel and the list are shown one at a time. The panel starts hidden, and the
        // row and title click handlers swap the two.
        detailLayout.setVisibility(View.GONE);
        reactionTitleView = (TextView) findViewById(DrugResources.Id.tv_reaction_title);
        reactionView = (TextView) findViewById(DrugResources.Id.tv_reaction);
        mechanismView = (TextView) findViewById(DrugResources.Id.tv_mechanism);

        reactionTitleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                detailLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        InteractionAdapter adapter = new InteractionAdapter(this, interactions);
        recyclerView.setAdapter(adapter);

    }

    private void setupToolbar() {
        Toolbar        toolbar     = (Toolbar) findViewById(DrugResources.Id.toolbar);
        DrugsToolbarView toolbarView = new DrugsToolbarView(this);
        toolbarView.setTitle(getString(DrugResources.string.menu_drug_interaction));
        initToolbar(toolbar, toolbarView);
    }

    private class InteractionAdapter extends BaseRecyclerAdapter<DrugInteraction> {

        InteractionAdapter(Context cxt, ArrayList<DrugInteraction> list) {
            super(cxt, list, DrugResources.Layout.layout_drg_interact_parent_item);
        }

        @Override
        public void bindItem(ItemViewHolder holder, int position) {
            // The final local lets the click listener below capture this row's item.
            final DrugInteraction interaction = (DrugInteraction) getItem(position);
            if (!hasDistinctNames) {
                holder.setText(DrugResources.Id.tv_drug_cate_name, interaction.showName);
            } else {
                holder.setText(DrugResources.Id.tv_drug_cate_name, interaction.name1);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    recyclerView.setVisibility(View.GONE);
                    detailLayout.setVisibility(View.VISIBLE);
                    loadDetail(interaction);
                    // Sends the tapped interaction's id together with the id taken from the
                    // intent.
                    AnalyticsUtils.trackPageView(context, "show_interaction", "", interaction.id, interactionId);
                }
            });

        }

    }

    /**
     * The panel is cleared before the query, so an item never shows another item's text. Responses
     * with fewer than two strings leave it empty; an error goes back to the list with a toast.
     */
    private void loadDetail(final DrugInteraction interaction) {
        reactionTitleView.setText(interaction.showName);
        reactionView.setText("");
        mechanismView.setText("");
        //返回数组第一项为反应描述，其中 {A}、{B} 替换为两个药品名；第二项为作用机制
        addDisposable(DataRepository.getInstance().loadDrugAction(interaction.id, new ResultCallback<String[]>() {

            @Override
            public void onSuccess(String[] strings) {

                // A null array or one with fewer than two strings returns early, leaving the panel
                // cleared with only its title.
                if (strings == null || strings.length <= 1) {
                    return;
                }
                // A missing row gives null strings, shown as empty text.
                String reaction = strings[0] == null ? "" : strings[0];
                String mechanism = strings[1];
                // Each placeholder is padded with spaces, so "{A}+{B}" with names X and Y becomes
                // " X + Y ".
                reaction = reaction.replace("{A}", " " + interaction.name1 + " ");
                reaction = reaction.replace("{B}", " " + interaction.showName + " ");
                reactionTitleView.setText(interaction.showName);
                if (!TextUtils.isEmpty(reaction)) {
                    reactionView.setText(reaction);
                }

                // TextUtils.isEmpty also covers a null mechanism, so a null second string leaves
                // the view cleared.
                if (!TextUtils.isEmpty(mechanism)) {
                    mechanismView.setText(mechanism);
                }

            }

            @Override
            public void onError(Throwable e) {
                detailLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                ToastUtil.showError(mContext);
            }
        }));
    }



}
