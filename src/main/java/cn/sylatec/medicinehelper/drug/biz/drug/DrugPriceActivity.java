/*
 * Shows a drug's shop prices grouped by standard. The price beans from the launching intent are
 * bucketed by their standard string, the first bucket's prices fill the lower list, and a header
 * shows the chosen standard. Tapping the header opens or closes a hidden list of the other
 * standards. Tapping one of those makes it current, swaps the price list and rebuilds the
 * other-standards list without it. The header click listener and both inner adapters share the
 * activity's fields, so loadPrices has to fill them before any view is bound.
 */
package cn.sylatec.medicinehelper.drug.biz.drug;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.common.model.DrugMedicareAndPrice;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.drug.DrugResources.Anim;
import cn.sylatec.medicinehelper.drug.DrugResources.Drawable2;
import cn.sylatec.medicinehelper.drug.DrugResources.Id;
import cn.sylatec.medicinehelper.drug.DrugResources.Layout;
import cn.sylatec.medicinehelper.drug.DrugResources.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DrugPriceActivity extends BaseSwipeBackActivity {

    /**
     * Buckets keyed by standard. This is a HashMap, so the order of standards is unspecified and
     * the standard shown on open is whichever key the map yields first.
     */
    private Map<String, ArrayList<DrugMedicareAndPrice.DrugPriceBean>> pricesByStandard;
    /**
     * Every distinct standard, in the map's iteration order; the one at index 0 is shown on open.
     */
    private ArrayList<String> standards;
    /**
     * Prices for the selected standard. It starts as a fresh list holding the first bucket's
     * beans, but choosing a standard later makes it refer to the map's own bucket.
     */
    private ArrayList<DrugMedicareAndPrice.DrugPriceBean> currentPrices;
    /**
     * Standards offered in the drop-down: all of standards except the selected one, rebuilt on
     * each selection.
     */
    private ArrayList<String> otherStandards;
    private TextView standardText;
    private ImageView arrowIcon;
    private View underlineView;
    private RecyclerView parentList;
    private DrugPriceAdapter priceAdapter;
    private StandardAdapter standardAdapter;
    /**
     * Whether the drop-down is open; the header click flips it, and choosing a standard resets it
     * to false.
     */
    private boolean expanded = false;

    /**
     * Builds the launch intent. The list goes under the "price_list" key that loadPrices reads,
     * and it must hold at least one bean.
     */
    public static Intent createIntent(Context context,
                                      ArrayList<DrugMedicareAndPrice.DrugPriceBean> priceList) {
        Intent intent = new Intent(context, DrugPriceActivity.class);
        intent.putParcelableArrayListExtra("price_list", priceList);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layout.activity_drg_price_detail);

        pageName = "drug_price";

        // Runs before any view is bound, because the header text, the arrow rule and both adapters
        // read the fields it fills.
        loadPrices();

        overridePendingTransition(Anim.push_down_in, Anim.push_down_out);

        standardText = (TextView) findViewById(Id.tv_standard);
        arrowIcon = (ImageView) findViewById(Id.iv_arrow_up);
        underlineView = findViewById(Id.underline);
        parentList = (RecyclerView) findViewById(Id.rv_parent);
        RecyclerView childList = (RecyclerView) findViewById(Id.rv_child);

        underlineView.setVisibility(View.GONE);
        // Shows the first standard on open, which needs standards to be non-empty.
        standardText.setText(String.format("规格： %s", standards.get(0)));

        arrowIcon.setImageResource(Drawable2.arrow_over);
        arrowIcon.setVisibility(View.VISIBLE);

        // With only one standard there is nothing to switch to, so the arrow is hidden and the
        // header is disabled.
        if (standards.size() < 2) {
            arrowIcon.setVisibility(View.GONE);
            standardText.setClickable(false);
            standardText.setEnabled(false);
        }

        currentPrices = new ArrayList<DrugMedicareAndPrice.DrugPriceBean>();
        currentPrices.addAll(pricesByStandard.get(standards.get(0)));

        standardAdapter = new StandardAdapter(this, otherStandards);
        priceAdapter = new DrugPriceAdapter(this, currentPrices);

        parentList.setLayoutManager(new LinearLayoutManager(this));
        childList.setLayoutManager(new LinearLayoutManager(this));

        // The upper list holds the other standards and starts hidden; the lower list holds the
        // prices.
        parentList.setAdapter(standardAdapter);
        childList.setAdapter(priceAdapter);
        parentList.setVisibility(View.GONE);

        setupToolbar();

        // Wired last so the toggle only touches views and adapters that already exist.
        initStandardToggle();
    }

    /**
     * The header tap alternates between two states. Closed hides the drop-down and its underline
     * and shows the down arrow; open shows both with the up arrow and reloads the standard adapter
     * from otherStandards.
     */
    private void initStandardToggle() {
        standardText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 展开 or 收起 选项
                if (expanded) {
                    expanded = false;

                    parentList.setVisibility(View.GONE);
                    underlineView.setVisibility(View.GONE);
                    arrowIcon.setImageResource(Drawable2.arrow_over);
                } else {
                    expanded = true;

                    arrowIcon.setImageResource(Drawable2.arrow_up);
                    parentList.setVisibility(View.VISIBLE);
                    underlineView.setVisibility(View.VISIBLE);

                    standardAdapter.replaceData(otherStandards);
                }
            }
        });
    }

    /**
     * Groups the intent's beans by standard. For example, beans with standards 10mg, 20mg and 10mg
     * give two buckets, with two beans under 10mg; standards then lists both keys in map order and
     * otherStandards all but the first. The extra must be present and non-empty: a null list fails
     * the loop, and an empty one makes remove(0) throw IndexOutOfBoundsException.
     */
    private void loadPrices() {
        ArrayList<DrugMedicareAndPrice.DrugPriceBean> data = getIntent()
                .getParcelableArrayListExtra("price_list");

        pricesByStandard = new HashMap<String, ArrayList<DrugMedicareAndPrice.DrugPriceBean>>();
        standards = new ArrayList<String>();
        otherStandards = new ArrayList<String>();

        for (DrugMedicareAndPrice.DrugPriceBean bean : data) {
            if (pricesByStandard.containsKey(bean.standard)) {
                pricesByStandard.get(bean.standard).add(bean);
            } else {
                ArrayList<DrugMedicareAndPrice.DrugPriceBean> list =
                        new ArrayList<DrugMedicareAndPrice.DrugPriceBean>();
                list.add(bean);
                pricesByStandard.put(bean.standard, list);
            }
        }

        standards.addAll(pricesByStandard.keySet());

        // 除第一个元素之外的所有元素
        otherStandards.addAll(standards);
        // remove(int) drops by position here, unlike the remove(Object) used when a standard is
        // chosen.
        otherStandards.remove(0);
    }

    @Override
    public void onBackPressed() {
        // Sets the exit animation after super so the closing activity slides out upward, the same
        // as the toolbar close button.
        super.onBackPressed();

        overridePendingTransition(0, Anim.push_up_out);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(Id.toolbar);
        DrugsToolbarView toolbarView = new DrugsToolbarView(this);

        toolbarView.setTitle(getString(Strings.price));
        toolbarView.setBackIcon(Drawable2.top_close);
        initToolbar(toolbar, toolbarView);
    }

    /**
     * Only the back target is handled; it closes with the same upward exit as the back key.
     */
    @Override
    public void onToolbarClick(DrugsToolbarView.ToolbarTarget target) {
        if (target == DrugsToolbarView.ToolbarTarget.BACK) {
            finish();
            overridePendingTransition(0, Anim.push_up_out);
        }
    }

    /**
     * Drop-down adapter over otherStandards; its rows write back into the activity's fields to
     * change the selection.
     */
    private class StandardAdapter extends BaseRecyclerAdapter<String> {
        StandardAdapter(Context context, ArrayList<String> data) {
            super(context, data, Layout.layout_drg_price_standard_item);
        }

        @Override
        public void bindItem(ItemViewHolder holder, int position) {
            // The last row hides its divider, so no line is drawn below the final option; a reused
            // row elsewhere shows it again.
            View view = holder.itemView.findViewById(Id.underline);
            if (view != null) {
                view.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);
            }
            final String standard = getItem(position);

            holder.setText(Id.tv_standard, String.format("规格： %s", standard));
            // Each bind makes a new listener that captures that row's standard string.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 选中规格后，收起展开的选项
                    expanded = false;
                    standardText.setText(String.format("规格： %s", standard));
                    parentList.setVisibility(View.GONE);
                    underlineView.setVisibility(View.GONE);
                    arrowIcon.setImageResource(Drawable2.arrow_over);

                    // Rebuilds the options as all standards minus the chosen one, so the
                    // previously shown standard returns to the list; remove(Object) drops the
                    // equal string.
                    otherStandards.clear();
                    otherStandards.addAll(standards);
                    otherStandards.remove(standard);

                    // From here currentPrices refers to the map's bucket itself rather than a
                    // copy.
                    currentPrices = pricesByStandard.get(standard);
                    priceAdapter.replaceData(currentPrices);
                }
            });
        }
    }

    /**
     * Price rows for the current standard, each showing the shop name and the price turned into
     * text with String.valueOf.
     */
    private class DrugPriceAdapter
            extends BaseRecyclerAdapter<DrugMedicareAndPrice.DrugPriceBean> {
        DrugPriceAdapter(Context context,
                         ArrayList<DrugMedicareAndPrice.DrugPriceBean> data) {
            super(context, data, Layout.layout_simple_item);
        }

        @Override
        public void bindItem(ItemViewHolder holder, int position) {
            DrugMedicareAndPrice.DrugPriceBean priceBean = getItem(position);
            holder.setText(Id.tv_shop, priceBean.shop);
            holder.setText(Id.tv_price, String.valueOf(priceBean.price));
        }
    }
}
