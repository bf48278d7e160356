/*
 * Lists the drugs that interact with one drug and shows the details for a chosen pair in place of
 * that list. loadIntentData reads the drug id and the DrugToActionBean list packed by newIntent,
 * and decides whether rows are labelled by name1 or by showName. Tapping a row hides the list,
 * fills the detail panel from the local database through showInteractionDetail and logs the
 * action. Tapping the detail title hides the panel and shows the list again. List and detail share
 * one screen and are switched only by visibility.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.model.DrugToActionBean;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;

public class DrugInteractionActivity extends BaseActivity {
	private RecyclerView interactionList;
	private LinearLayout detailLayout;
	private TextView reactionTitleView, reactionView, mechanismView;
	private ArrayList<DrugToActionBean> actionBeans;
	private String drugId;
	/**
	 * Set once in loadIntentData from the first two items only, then read by the adapter for every
	 * row.
	 */
	private boolean useName1Label = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drug_interaction);
		context = this;

		loadIntentData();
		initToolbar();
		initViews();
	}

	private void loadIntentData() {
		if (getIntent() != null) {
			drugId = getIntent().getStringExtra("id");
			actionBeans = (ArrayList<DrugToActionBean>) getIntent().getParcelableArrayListExtra("drug_action");
			// The check needs at least two items. Example: two items with name1 "A" and "B" but
			// showName "X" for both would otherwise show two rows both labelled "X".
			if (actionBeans != null && actionBeans.size() > 1) {
				DrugToActionBean bean1 = actionBeans.get(0);
				DrugToActionBean bean2 = actionBeans.get(1);
				// Same display name but different name1: label the items by name1 instead
				if (!TextUtils.equals(bean1.name1, bean2.name1) && TextUtils.equals(bean1.showName, bean2.showName)) {
					useName1Label = true;
				}
			}
		} else {
			actionBeans = new ArrayList<DrugToActionBean>();
		}
	}

	private void initViews() {
		interactionList = (RecyclerView) findViewById(R.id.rv_drug_interactions);
		detailLayout = (LinearLayout) findViewById(R.id.ll_detail_layout);
		// The detail panel starts hidden; only the list is visible until a row is tapped.
		detailLayout.setVisibility(View.GONE);
		reactionTitleView = (TextView) findViewById(R.id.tv_reaction_title);
		reactionView = (TextView) findViewById(R.id.tv_reaction);
		mechanismView = (TextView) findViewById(R.id.tv_mechanism);
		reactionTitleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				detailLayout.setVisibility(View.GONE);
				interactionList.setVisibility(View.VISIBLE);
			}
		});

		interactionList.setLayoutManager(new LinearLayoutManager(this));
		DrugInteractionAdapter adapter = new DrugInteractionAdapter(this, actionBeans);
		interactionList.setAdapter(adapter);
	}

	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		ToolbarHelper helper = new ToolbarHelper(this, 10) {
			@Override
			protected void onBackClick() {
				finish();
			}
		};
		helper.setItemText(0, getString(R.string.menu_drug_interaction));
		super.setupToolbar(toolbar, helper);
	}

	/**
	 * Packs the extras under the keys loadIntentData reads: "drug_action" for the list and "id"
	 * for the drug id.
	 */
	public static Intent newIntent(Context context, ArrayList<DrugToActionBean> actionBeans, String drugId) {
		Intent intent = new Intent(context, DrugInteractionActivity.class);
		intent.putParcelableArrayListExtra("drug_action", actionBeans);
		intent.putExtra("id", drugId);
		return intent;
	}

	/**
	 * Reads the first row of the interaction record for bean.id and fills {A} with name1 and {B}
	 * with showName, each padded by spaces. Example: "{A}raises{B}" with name1 "X" and showName
	 * "Y" becomes " X raises Y ".
	 */
	private void showInteractionDetail(DrugToActionBean bean) {
		String mechanism = null;
		String reaction = null;
		Cursor cursor = MyApplication.getInstance().getDbHelper().queryInteraction(bean.id);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			reaction = MyApplication.getInstance().getDbHelper().getString(cursor, "influence");
			reaction = reaction.replace("{A}", " " + bean.name1 + " ");
			reaction = reaction.replace("{B}", " " + bean.showName + " ");
			mechanism = MyApplication.getInstance().getDbHelper().getString(cursor, "mechanism");
		}
		// The cursor is closed whether or not it held rows.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		reactionTitleView.setText(bean.showName);
		// An empty value clears the view, so no text from an earlier item remains.
		if (!TextUtils.isEmpty(reaction)) {
			reactionView.setText(reaction);
		} else {
			reactionView.setText("");
		}

		if (!TextUtils.isEmpty(mechanism)) {
			mechanismView.setText(mechanism);
		} else {
			mechanismView.setText("");
		}
	}

	private class DrugInteractionAdapter extends BaseRecyclerAdapter<DrugToActionBean> {
		public DrugInteractionAdapter(Context context, ArrayList<DrugToActionBean> dataList) {
			super(context, dataList, R.layout.layout_drg_ctg_parent_item);
		}

		@Override
		public void convert(ItemViewHolder holder, final int position) {
			final DrugToActionBean bean = getItem(position);

			if (!useName1Label) {
				holder.setText(R.id.tv_drug_cate_name, bean.showName);
			} else {
				holder.setText(R.id.tv_drug_cate_name, bean.name1);
			}

			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					interactionList.setVisibility(View.GONE);
					detailLayout.setVisibility(View.VISIBLE);

					showInteractionDetail(bean);
					// Logs the interaction record id together with the drug id this screen was
					// opened for.
					AnalyticsUtil.trackAction(DrugInteractionAdapter.this.context, "show_interaction", "", bean.id, drugId);
				}
			});
		}
	}
}
