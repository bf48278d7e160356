/*
 * Lists a drug's ingredients, which the caller passes in as a parcelable list, and lets the user
 * pick one. Each row shows an ingredient name. A tap logs an analytics event and opens
 * `ComponentDrugListActivity` for that ingredient. Nothing is loaded from the network here; the
 * list is exactly what arrived in the intent under the key "components".
 */
package cn.sylatec.medicinehelper.drug.biz.drug;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.sylatec.medicinehelper.common.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.common.model.DrugComponent;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.drug.R;

import java.util.ArrayList;

public class ComponentListActivity extends BaseSwipeBackActivity {
    public static Intent newIntent(Context context, ArrayList<DrugComponent> components) {
        Intent intent = new Intent(context, ComponentListActivity.class);
        intent.putParcelableArrayListExtra("components", components);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        pageName = "component_list";

        // `components` stays null if there is no intent or the extra is missing. It is handed to
        // the adapter as it is, with no fallback to an empty list.
        ArrayList<DrugComponent> components = null;
        if (getIntent() != null) {
            components = getIntent().getParcelableArrayListExtra("components");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        DrugsToolbarView drugsToolbarView = new DrugsToolbarView(this);
        drugsToolbarView.setTitle(getString(R.string.drug_components));
        initToolbar(toolbar, drugsToolbarView);

        RecyclerView rclView = (RecyclerView) findViewById(R.id.rcl_view);
        BaseRecyclerAdapter<DrugComponent> adapter = new BaseRecyclerAdapter<DrugComponent>(
                mContext, components, R.layout.layout_simple_list_item) {
            @Override
            public void bindItem(ItemViewHolder holder, int position) {
                // The listener captures this row's component, so each tap opens the list for the
                // ingredient shown in that row.
                final DrugComponent drugComponent = getItem(position);
                holder.setText(R.id.tv_item_name, drugComponent.name);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDrugList(drugComponent);
                    }
                });
            }
        };
        rclView.setLayoutManager(new LinearLayoutManager(mContext));
        rclView.setAdapter(adapter);
    }

    /**
     * The event carries the component id and name. The component's `routeId` is passed on as well;
     * if it is empty, the next page lists every drug for the ingredient, and otherwise only drugs
     * for that route.
     */
    private void openDrugList(DrugComponent drugComponent) {
        AnalyticsUtils.trackEventWithIds(mContext, pageName, "click_adaption_drug",
                drugComponent.componentId, drugComponent.name);

        startActivity(ComponentDrugListActivity.newIntent(mContext,
                drugComponent.componentId, drugComponent.routeId, drugComponent.name));
    }
}
