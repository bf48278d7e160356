/*
 * Shows shop prices for a drug grouped by package standard, with a drop-down to switch between
 * standards. parseIntentPrices groups the parceled DrugPrice list from newIntent by standard into
 * pricesByStandard, and builds the list of standards plus otherStandards, which holds the ones not
 * on show. onCreate shows the first standard's prices. Tapping the standard text expands or
 * collapses the other standards; picking one updates the header, rebuilds otherStandards without
 * it and swaps the price list. The expanded flag, otherStandards and currentPrices are shared
 * between the header listener and StandardAdapter's item clicks.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.model.DrugPrice;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DrugPriceActivity extends BaseActivity {

	private ArrayList<DrugPrice> currentPrices;

	private Map<String, ArrayList<DrugPrice>> pricesByStandard;

	private ArrayList<String> standards;
	private ArrayList<String> otherStandards;

	private TextView standardText;
	private ImageView arrowIcon;
	private View standardDivider;
	private RecyclerView standardList;

	private PriceAdapter priceAdapter;
	private StandardAdapter standardAdapter;
	/**
	 * True while the list of other standards is visible; both the header click and a pick of a
	 * standard reset it.
	 */
	private boolean expanded = false;

	/**
	 * The key "price_list" must match the one parseIntentPrices reads.
	 */
	public static Intent newIntent(Context context, ArrayList<DrugPrice> prices) {
		Intent intent = new Intent(context, DrugPriceActivity.class);
		intent.putParcelableArrayListExtra("price_list", prices);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drg_price_detail);
		parseIntentPrices();
		overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
		standardText = (TextView) findViewById(R.id.tv_standard);
		arrowIcon = (ImageView) findViewById(R.id.iv_arrow_up);
		standardDivider = findViewById(R.id.underline);
		standardList = (RecyclerView) findViewById(R.id.rv_parent);
		RecyclerView priceList = (RecyclerView) findViewById(R.id.rv_child);
		standardDivider.setVisibility(View.GONE);
		// The intent must carry at least one price, because the first standard is read
		// unconditionally here and in parseIntentPrices.
		standardText.setText(String.format("规格： %s", standards.get(0)));

		arrowIcon.setImageResource(R.drawable.arrow_over);
        arrowIcon.setVisibility(View.VISIBLE);
		// With a single standard there is nothing to switch to, so the arrow is hidden and the
		// header is disabled.
		if (standards.size() < 2) {
			arrowIcon.setVisibility(View.GONE);
			standardText.setClickable(false);
			standardText.setEnabled(false);
		}
		// The first standard's prices are copied into a new list here; a later pick passes the
		// map's own list instead.
		currentPrices = new ArrayList<>();
		currentPrices.addAll(pricesByStandard.get(standards.get(0)));
		standardAdapter = new StandardAdapter(this, otherStandards);
		priceAdapter = new PriceAdapter(this, currentPrices);
		standardList.setLayoutManager(new LinearLayoutManager(this));
		priceList.setLayoutManager(new LinearLayoutManager(this));
		standardList.setAdapter(standardAdapter);
		priceList.setAdapter(priceAdapter);
		standardList.setVisibility(View.GONE);

		initToolbar();
		initListeners();
	}

	private void initListeners() {
		standardText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (expanded) {
					expanded = false;
					standardList.setVisibility(View.GONE);
					standardDivider.setVisibility(View.GONE);
					arrowIcon.setImageResource(R.drawable.arrow_over);
				} else {
					expanded = true;
					arrowIcon.setImageResource(R.drawable.arrow_up);
					standardList.setVisibility(View.VISIBLE);
					standardDivider.setVisibility(View.VISIBLE);
					// The adapter is refreshed on each expand because a pick may have changed
					// otherStandards.
					standardAdapter.setData(otherStandards);
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void parseIntentPrices() {
		ArrayList<DrugPrice> prices = getIntent().getParcelableArrayListExtra("price_list");
		pricesByStandard = new HashMap<>();
		standards = new ArrayList<>();
		otherStandards = new ArrayList<>();
		// Prices with the same standard go into one list in the order received. Example: standards
		// "10mg", "20mg", "10mg" give two keys, with "10mg" holding two prices.
		for (DrugPrice price : prices) {
			if (pricesByStandard.containsKey(price.standard)) {
				pricesByStandard.get(price.standard).add(price);
			} else {
				ArrayList<DrugPrice> array = new ArrayList<>();
				array.add(price);
				pricesByStandard.put(price.standard, array);
			}
		}
		// The order of standards follows the HashMap's key order, not the order in the intent, so
		// the first standard shown is whichever key the map yields first.
		standards.addAll(pricesByStandard.keySet());
		otherStandards.addAll(standards);
		// remove(0) drops the first standard by index, the one shown at start, so the drop-down
		// lists only the others.
		otherStandards.remove(0);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.push_up_out);
	}

	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		ToolbarHelper helper = new ToolbarHelper(this, 17) {
			@Override
			protected void onBackClick() {
				// Sets the inherited customExitAnimation flag before finishing, then uses the same
				// push-up exit animation as onBackPressed.
				DrugPriceActivity.this.customExitAnimation = true;
				finish();
				overridePendingTransition(0, R.anim.push_up_out);
			}
		};
		helper.setItemText(5, getString(R.string.price));
		helper.setUnderLineVisibility(View.VISIBLE);
		super.setupToolbar(toolbar, helper);
	}

	private class PriceAdapter extends BaseRecyclerAdapter<DrugPrice> {
		public PriceAdapter(Context context, ArrayList<DrugPrice> dataList) {
			super(context, dataList, R.layout.layout_simple_item);
		}

		@Override
		public void convert(ItemViewHolder holder, int position) {
			DrugPrice price = getItem(position);
			holder.setText(R.id.tv_shop, price.shop);
			holder.setText(R.id.tv_price, String.valueOf(price.price));
		}
	}

	private class StandardAdapter extends BaseRecyclerAdapter<String> {
		public StandardAdapter(Context context, ArrayList<String> dataList) {
			super(context, dataList, R.layout.layout_drg_price_standard_item);
		}

		@Override
		public void convert(ItemViewHolder holder, int position) {
			// The last row hides its underline so the list does not end with a divider.
			if (position == getItemCount() - 1) {
				View view = holder.itemView.findViewById(R.id.underline);
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
			final String standard = getItem(position);
			holder.setText(R.id.tv_standard, String.format("规格： %s", standard));
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					expanded = false;
					standardText.setText(String.format("规格： %s", standard));
					standardList.setVisibility(View.GONE);
					standardDivider.setVisibility(View.GONE);
					arrowIcon.setImageResource(R.drawable.arrow_over);
					otherStandards.clear();
					otherStandards.addAll(standards);
					// remove(Object) drops only the picked string and leaves standards unchanged.
					// Example: standards [A, B, C] with B picked leave otherStandards as [A, C].
					otherStandards.remove(standard);
					// currentPrices now refers directly to the map's list for this standard.
					currentPrices = pricesByStandard.get(standard);
					priceAdapter.setData(currentPrices);
				}
			});
		}
	}
}
