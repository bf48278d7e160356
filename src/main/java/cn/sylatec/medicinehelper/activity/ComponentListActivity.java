/*
 * Shows a disease's drug components as a tappable list and opens the drug list for whichever
 * component is tapped. A caller builds the launch Intent with newIntent, which stores the
 * component list and the disease name as extras. onCreate reads them back, sets up the toolbar and
 * binds each component's name into a RecyclerView row. A row click logs an analytics event tagged
 * with the disease name, then starts ComponentDrugListActivity with that component's ids and name.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.viewholder.ItemViewHolder;
import cn.sylatec.medicinehelper.model.DiseaseComponent;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;

public class ComponentListActivity extends BaseActivity2 {

    /**
     * Disease name taken from the launch extras; it is never null after onCreate and is sent as
     * the last analytics field on each row click.
     */
    private String disName;

    /**
     * The extra keys "components" and "dis_name" must match the keys onCreate reads, or the screen
     * opens without data; the list travels as Parcelables.
     */
    public static Intent newIntent(Context context, String disName,
            ArrayList<DiseaseComponent> components) {

        Intent intent = new Intent(context, ComponentListActivity.class);
        intent.putParcelableArrayListExtra("components", components);
        intent.putExtra("dis_name", disName);

        return intent;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        activity = this;

        // Stays null when there is no launch intent and is handed to the adapter as is.
        ArrayList<DiseaseComponent> components = null;
        if (getIntent() != null) {
            components = getIntent().getParcelableArrayListExtra("components");
            disName = getIntent().getStringExtra("dis_name");
        }
        // Replaces a null or empty name with an empty string so later analytics calls never
        // receive null.
        disName = !TextUtils.isEmpty(disName) ? disName : "";
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 10) {
            @Override protected void onNavigationClick() {
                ComponentListActivity.this.finish();
            }
        };
        toolbarHelper.setTitle(0, getString(R.string.drug_components));
        toolbarHelper.setUnderLineVisibility(0);
        super.setupToolbar(toolbar, toolbarHelper);
        RecyclerView rclView = (RecyclerView) findViewById(R.id.rcl_view);

        BaseRecyclerAdapter<DiseaseComponent> adapter = new BaseRecyclerAdapter<DiseaseComponent>(
                activity, components, R.layout.layout_simple_list_item) {
            @Override public void bindItem(ItemViewHolder holder, int position) {
                // Declared final so the click listener can capture this row's component; rebinding
                // a recycled row sets a fresh listener for its new item.
                final DiseaseComponent component = getItem(position);
                holder.setText(R.id.tv_item_name, component.name);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        ComponentListActivity.this.startDrugList(component);
                    }
                });
            }
        };
        rclView.setLayoutManager(new LinearLayoutManager(activity));
        rclView.setAdapter(adapter);
    }

    /**
     * Logs the click before navigating; componentId serves both as the analytics label and as the
     * key the drug list screen is opened with.
     */
    private void startDrugList(DiseaseComponent component) {
        AnalyticsUtil.trackEvent(activity, "indication_drug",
                "click_adaption_drug", component.componentId, disName);
        startActivity(ComponentDrugListActivity.newIntent(activity, component.componentId,
                component.routeId, component.name));
    }
}
