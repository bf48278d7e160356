/*
 * Shows a drug's prices grouped by package standard. The Parcelable list in the "price_list" extra
 * is split by each price's standard; the header shows one selected standard and the lower list
 * shows its shop prices. Tapping the header opens or closes a dropdown of the other standards.
 * Picking one makes it the header, rebuilds remainingStandards without it and swaps in that
 * group's prices. parseIntentData must run before onCreate reads standards.get(0).
 */
package cn.sylatec.medicinehelper.biz.drugdis;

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
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.holder.RecyclerViewHolder;
import cn.sylatec.medicinehelper.model.DrugPrice;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DrugPriceActivity extends BaseActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drg_price_detail);

        pageName = "drug_price";

        // Must run before the views are filled, because the header text and the first price list
        // come from the groups built here.
        parseIntentData();

        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);

        standardText = (TextView) findViewById(R.id.tv_standard);
        arrowIcon = (ImageView) findViewById(R.id.iv_arrow_up);
        underline = findViewById(R.id.underline);
        parentList = (RecyclerView) findViewById(R.id.rv_parent);
        RecyclerView childList = (RecyclerView) findViewById(R.id.rv_child);
        underline.setVisibility(View.GONE);

        // The first key of the HashMap's key set becomes the initial standard; HashMap has no
        // defined iteration order, so this need not be the first standard in the input.
        standardText.setText(String.format("规格： %s", standards.get(0)));
        arrowIcon.setImageResource(R.drawable.arrow_over);

        arrowIcon.setVisibility(View.VISIBLE);

        // With only one standard there is nothing to switch to, so the arrow is hidden and the
        // header ignores taps.
        if (standards.size() < 2) {
            arrowIcon.setVisibility(View.GONE);
            standardText.setClickable(false);
            standardText.setEnabled(false);
        }

        currentPrices = new ArrayList<>();
        // Shows a copy of the first group; the group itself stays in priceGroups.
        currentPrices.addAll(priceGroups.get(standards.get(0)));

        standardAdapter = new StandardAdapter(this, remainingStandards);
        priceAdapter = new PriceAdapter(this, currentPrices);

        parentList.setLayoutManager(new LinearLayoutManager(this));
        childList.setLayoutManager(new LinearLayoutManager(this));

        parentList.setAdapter(standardAdapter);
        childList.setAdapter(priceAdapter);

        // The dropdown starts closed, matching expanded being false and the arrow_over icon.
        parentList.setVisibility(View.GONE);

        initToolbar();
        initListeners();
    }

    private void initListeners() {
        // Toggles the list of the other standards
        standardText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing hides the dropdown and its underline. Opening also reloads the adapter
                // with remainingStandards, which a pick may have rebuilt.
                if (expanded) {
                    expanded = false;
                    parentList.setVisibility(View.GONE);
                    underline.setVisibility(View.GONE);
                    arrowIcon.setImageResource(R.drawable.arrow_over);
                } else {
                    expanded = true;
                    arrowIcon.setImageResource(R.drawable.arrow_up);
                    parentList.setVisibility(View.VISIBLE);
                    underline.setVisibility(View.VISIBLE);
                    standardAdapter.setData(remainingStandards);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit animation with push_up_out, the counterpart of the
        // push_down_in used on entry.
        overridePendingTransition(0, R.anim.push_up_out);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 17) {

            @Override
            protected void onBackClick() {
                isExiting = true;
                finish();
                // Same exit animation as the system back path.
                overridePendingTransition(0, R.anim.push_up_out);
            }
        };

        toolbarHelper.setItemText(5, getString(R.string.price));

        toolbarHelper.setUnderLineVisibility(View.VISIBLE);
        super.bindToolbar(toolbar, toolbarHelper);
    }

    /**
     * Maps each standard to its prices, kept in the order they arrived.
     */
    private Map<String, ArrayList<DrugPrice>> priceGroups;
    private ArrayList<String> standards;
    /**
     * Every standard except the one in the header; this is the list the dropdown shows.
     */
    private ArrayList<String> remainingStandards;
    private TextView standardText;
    private ImageView arrowIcon;
    private View underline;
    private RecyclerView parentList;
    private boolean expanded = false;
    private StandardAdapter standardAdapter;
    private PriceAdapter priceAdapter;
    private ArrayList<DrugPrice> currentPrices;

    // Groups the prices by standard
    private void parseIntentData() {
        ArrayList<DrugPrice> priceList = getIntent().getParcelableArrayListExtra("price_list");
        priceGroups = new HashMap<>();
        standards = new ArrayList<>();
        remainingStandards = new ArrayList<>();

        // Each price joins the list for its standard, and the list is created the first time that
        // standard is seen. For example, prices with standards A, B, A give {A: [1st, 3rd], B:
        // [2nd]}.
        for (DrugPrice price : priceList) {
            if (priceGroups.containsKey(price.standard)) {
                priceGroups.get(price.standard).add(price);
            } else {
                ArrayList<DrugPrice> list = new ArrayList<>();
                list.add(price);
                priceGroups.put(price.standard, list);
            }
        }
        standards.addAll(priceGroups.keySet());
        remainingStandards.addAll(standards);
        // remove(0) drops the first standard by index, the same one onCreate puts in the header
        // through standards.get(0).
        remainingStandards.remove(0);
    }

    public static Intent newIntent(Context context, ArrayList<DrugPrice> priceList) {
        Intent intent = new Intent(context, DrugPriceActivity.class);
        intent.putParcelableArrayListExtra("price_list", priceList);
        return intent;
    }

    private class StandardAdapter extends BaseRecyclerAdapter<String> {
        StandardAdapter(Context context, ArrayList<String> infos) {
            super(context, infos, R.layout.layout_drg_price_standard_item);
        }

        @Override
        public void bindView(RecyclerViewHolder holder, int position) {
            // Every row sets its divider explicitly, hidden on the last row and shown on the
            // others, because rows are reused for different positions.
            if (position == getItemCount() - 1) {
                View underline = holder.itemView.findViewById(R.id.underline);
                if (underline != null) {
                    underline.setVisibility(View.GONE);
                }
            } else {
                View underline = holder.itemView.findViewById(R.id.underline);
                if (underline != null) {
                    underline.setVisibility(View.VISIBLE);
                }
            }
            final String standard = getItem(position);
            holder.setText(R.id.tv_standard, String.format("规格： %s", standard));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A pick closes the dropdown the same way the header toggle does. The
                    // underline hidden here is the activity's field, since the row-local variables
                    // above exist only inside their if blocks.
                    expanded = false;
                    standardText.setText(String.format("规格： %s", standard));
                    parentList.setVisibility(View.GONE);
                    underline.setVisibility(View.GONE);
                    arrowIcon.setImageResource(R.drawable.arrow_over);
                    // Rebuilt as the full list minus the pick; remove(Object) drops it by value.
                    // For example, standards [A, B, C] and a pick of B leave [A, C].
                    remainingStandards.clear();
                    remainingStandards.addAll(standards);
                    remainingStandards.remove(standard);
                    // currentPrices now refers to the group list held in priceGroups rather than a
                    // copy.
                    DrugPriceActivity.this.currentPrices = priceGroups.get(standard);
                    priceAdapter.setData(currentPrices);
                }
            });
        }
    }

    private class PriceAdapter extends BaseRecyclerAdapter<DrugPrice> {

        PriceAdapter(Context context, ArrayList<DrugPrice> priceList) {
            super(context, priceList, R.layout.layout_simple_item);
        }

        @Override
        public void bindView(RecyclerViewHolder holder, int position) {
            DrugPrice price = getItem(position);
            holder.setText(R.id.tv_shop, price.shop);
            // The price is shown through String.valueOf, with no currency formatting.
            holder.setText(R.id.tv_price, String.valueOf(price.price));
        }
    }
}
