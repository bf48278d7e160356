/*
 * Lists the interactions of one drug passed in the intent and shows a chosen interaction's text in
 * a detail panel on the same screen. readIntentData takes the drug id and the list, and compares
 * the first two entries to decide sameNameMode. The adapter then labels each row with showName or
 * name1 according to that flag. Tapping a row hides the list, shows the detail panel and loads its
 * reaction and mechanism text through DataService. Tapping the detail title, or a failed load,
 * switches back to the list, since the two views share the screen by toggling visibility.
 */
package cn.sylatec.medicinehelper.biz.mutual;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.data.DataService;
import cn.sylatec.medicinehelper.viewholder.RecyclerViewHolder;
import cn.sylatec.medicinehelper.model.DrugInteraction;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;

import rx.Subscriber;

public class InteractionActivity extends BaseActivity2 {

    private RecyclerView interactionList;
    private String drugId;
    private ArrayList<DrugInteraction> interactions;
    /**
     * When true, every row is labelled with name1 instead of showName.
     */
    private boolean sameNameMode = false;

    private LinearLayout detailLayout;
    private TextView reactionTitleView;
    private TextView reactionView;
    private TextView mechanismView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_interaction);
        pageName = "drug_interaction";
        readIntentData();
        initToolbar();
        initViews();
    }

    private void readIntentData() {
        if (getIntent() != null) {
            drugId = getIntent().getStringExtra("id");
            interactions = getIntent().getParcelableArrayListExtra("drug_action");

            // different name1 with the same showName: list items show name1 instead
            if (interactions != null && interactions.size() > 1) {
                // Only the first two entries are compared, and the result applies to every row.
                // For example, name1 values "X" and "Y" with the same showName "Z" set the flag,
                // so the rows read X and Y rather than Z twice.
                DrugInteraction interaction1 = interactions.get(0);
                DrugInteraction interaction2 = interactions.get(1);
                if (!(TextUtils.equals(interaction1.name1, interaction2.name1))) {
                    if (TextUtils.equals(interaction1.showName, interaction2.showName)) {
                        sameNameMode = true;
                    }
                }
            }
        } else {
            // The empty list is used only when there is no intent at all; with an intent,
            // interactions holds whatever the extra returned.
            interactions = new ArrayList<>();
        }
    }

    private void initViews() {
        interactionList = (RecyclerView) findViewById(R.id.rv_drug_interactions);
        detailLayout = (LinearLayout) findViewById(R.id.ll_detail_layout);
        // The detail panel starts hidden. The list and the panel are shown one at a time, swapped
        // by row clicks and by the title click below.
        detailLayout.setVisibility(View.GONE);

        reactionTitleView = (TextView) findViewById(R.id.tv_reaction_title);
        reactionView = (TextView) findViewById(R.id.tv_reaction);
        mechanismView = (TextView) findViewById(R.id.tv_mechanism);

        // Reverses a row click: hides the detail panel and brings the list back without reloading
        // it.
        reactionTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailLayout.setVisibility(View.GONE);
                interactionList.setVisibility(View.VISIBLE);
            }
        });

        interactionList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter shares the same list object read from the intent.
        InteractionAdapter adapter = new InteractionAdapter(this, interactions);
        interactionList.setAdapter(adapter);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 10) {
            @Override
            protected void onBackClick() {
                finish();
            }
        };
        toolbarHelper.setTitle(0, getString(R.string.menu_drug_interaction));
        super.setupToolbar(toolbar, toolbarHelper);
    }

    private class InteractionAdapter extends BaseRecyclerAdapter<DrugInteraction> {


        InteractionAdapter(Context mContext, ArrayList<DrugInteraction> datasource) {
            super(mContext, datasource, R.layout.layout_drg_interact_parent_item);
        }

        @Override
        public void bindItem(RecyclerViewHolder holder, int position) {
            final DrugInteraction interaction = getItem(position);

            // sameNameMode is fixed before the adapter is created, so all rows use the same field.
            if (!sameNameMode) {
                holder.setText(R.id.tv_drug_cate_name, interaction.showName);
            } else {
                holder.setText(R.id.tv_drug_cate_name, interaction.name1);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The panel is shown before the load finishes, so loadInteractionDetail first
                    // clears any text left from an earlier row. The event records both the
                    // interaction id and the drugId from the intent.
                    interactionList.setVisibility(View.GONE);
                    detailLayout.setVisibility(View.VISIBLE);
                    loadInteractionDetail(interaction);
                    Analytics.trackItemEvent(InteractionAdapter.this.context, "show_interaction", "", interaction.id, drugId);
                }
            });

        }
    }

    /**
     * The title is set at once and the two text views are emptied, so the panel never shows
     * another interaction's text while the query is running.
     */
    private void loadInteractionDetail(final DrugInteraction interaction) {
        reactionTitleView.setText(interaction.showName);
        reactionView.setText("");
        mechanismView.setText("");
        DataService.getInstance().queryInteraction(interaction.id, new Subscriber<String[]>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // A failed query returns to the list and shows an error toast, leaving the panel
                // hidden.
                detailLayout.setVisibility(View.GONE);
                interactionList.setVisibility(View.VISIBLE);
                ToastUtil.showError(InteractionActivity.this);
            }

            @Override
            public void onNext(String[] strings) {
                showText(strings);
            }

            private void showText(String[] strings) {
                // Expects at least two strings: the reaction template first and the mechanism
                // second. With fewer, the fields stay cleared.
                if (strings != null && strings.length > 1) {
                    String reaction = strings[0];
                    final String mechanism = strings[1];

                    // Fills the placeholders with space-padded names. For example, "{A} increases
                    // {B}" with name1 "X" and showName "Y" becomes " X  increases  Y ".
                    final String replacedReaction = reaction.replace("{A}",
                            " " + interaction.name1 + " ")
                            .replace("{B}", " " + interaction.showName + " ");

                    reactionTitleView.setText(interaction.showName);
                    // Empty values keep the cleared text rather than showing an empty string.
                    if (!TextUtils.isEmpty(replacedReaction))
                        reactionView.setText(replacedReaction);
                    if (!TextUtils.isEmpty(mechanism))
                        mechanismView.setText(mechanism);
                }
            }
        });
    }
}
