/*
 * Shows a list of drug components handed over by the caller and opens the drug list for whichever
 * component is tapped. createIntent packs the components as a Parcelable ArrayList, and onCreate
 * unpacks it. onCreate also binds a toolbar with a back button and a visible underline, then feeds
 * the list directly into a one-line-per-item adapter. A tap logs an analytics event and forwards
 * the component's id, route id and name to ComponentDrugListActivity.
 */
package cn.sylatec.medicinehelper.biz.drugdis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.model.DrugComponent;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.viewholder.RecyclerViewHolder;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;

public class ComponentListActivity extends BaseActivity2 {
    /**
     * DrugComponent must be Parcelable for putParcelableArrayListExtra, and the "components" key
     * must match the key onCreate reads.
     */
    public static Intent createIntent(Context context,
                                      ArrayList<DrugComponent> list) {
        Intent intent = new Intent(context, ComponentListActivity.class);
        intent.putParcelableArrayListExtra("components",list);
        return intent;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        mPageName = "component_list";
        // Gives null when there is no launching Intent or no "components" extra, and the value is
        // handed to the adapter as it is.
        ArrayList<DrugComponent> components =
                (getIntent() != null) ?
                        getIntent().getParcelableArrayListExtra("components") : null;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(ComponentListActivity.this, 10) {
            @Override protected void onBackClick() {
                finish();
            }
        };
        toolbarHelper.setTitle(0, getString(R.string.drug_components));
        toolbarHelper.setUnderLineVisibility(View.VISIBLE);
        super.bindToolbar(toolbar, toolbarHelper);
        RecyclerView rcl = (RecyclerView) findViewById(R.id.rcl_view);
        BaseRecyclerAdapter<DrugComponent> adapter =
                new BaseRecyclerAdapter<DrugComponent>(mContext, components,
                        R.layout.layout_simple_list_item) {
            @Override
            public void bindItem(RecyclerViewHolder holder, int position) {
                final DrugComponent component = getItem(position);
                holder.setText(R.id.tv_item_name, component.name);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        openComponentDrugList(component);
                    }
                });
            }
        };
        rcl.setLayoutManager(new LinearLayoutManager(mContext));
        rcl.setAdapter(adapter);
    }

    private void openComponentDrugList(DrugComponent component) {
        // Logs the event click_adaption_drug with the component's id and name as item details,
        // before the next screen starts.
        Analytics.logItemEvent(mContext, mPageName,"click_adaption_drug", component.componentId, component.name);
        // The route id is passed through unchanged; an empty one makes ComponentDrugListActivity
        // query by component only.
        startActivity(ComponentDrugListActivity.createIntent(mContext, component.componentId,
                component.routeId,component.name));
    }
}
