/*
 * Lists the drugs that contain one component, optionally narrowed to one route, and opens a drug's
 * detail page on tap. The caller passes the component id, route id and name as Intent extras.
 * onCreate titles the toolbar with the name and attaches an empty DrugListAdapter. It then asks
 * DataService for drugs by component alone or by component and route, depending on whether a route
 * id was given. Results arrive through an RxJava Subscriber that either fills the adapter or shows
 * a toast saying no related drug information exists.
 */
package cn.sylatec.medicinehelper.biz.drugdis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.model.DrugBean;
import cn.sylatec.medicinehelper.service.DataService;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.viewholder.RecyclerViewHolder;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;

import rx.Subscriber;

public class ComponentDrugListActivity extends BaseActivity2 {
    /**
     * The extra keys "id", "r_id" and "nm" must match those read in onCreate. An empty routeId
     * selects the component-only query.
     */
    public static Intent createIntent (Context context, String id, String routeId, String name) {
        Intent intent = new Intent(context, ComponentDrugListActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("r_id", routeId);
        intent.putExtra("nm", name);
        return intent;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_list);
        mPageName = "drug_component";

        Intent intent = getIntent();
        String componentName = intent.getStringExtra("nm");
        final String componentId = intent.getStringExtra("id");
        String routeId = intent.getStringExtra("r_id");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(ComponentDrugListActivity.this, 10) {
            @Override protected void onBackClick() {
                finish();
            }
        };
        toolbarHelper.setTitle(0,componentName);
        toolbarHelper.setUnderLineVisibility(View.VISIBLE);
        super.bindToolbar(toolbar, toolbarHelper);

        RecyclerView rvDrug = (RecyclerView) findViewById(R.id.rv_drug);
        ArrayList<DrugBean> drugBeans = new ArrayList<>();
        // Declared final so the anonymous Subscribers below can capture it and call setData when
        // results arrive.
        final DrugListAdapter drugListAdapter = new DrugListAdapter(this,drugBeans);
        rvDrug.setLayoutManager(new LinearLayoutManager(this));
        rvDrug.setAdapter(drugListAdapter);

        // With no component id, no request is made, so the list stays empty and no toast appears.
        if(!TextUtils.isEmpty(componentId)) {
            // A null or empty route id picks the component-only query; otherwise the route id is
            // sent along with the component id.
            if(TextUtils.isEmpty(routeId)) {
                DataService.getInstance().getDrugsByComponent(componentId, new Subscriber() {
                    @Override public void onCompleted() {
                    }

                    @Override public void onError(Throwable e) {
                        // An error shows the same toast as an empty result.
                        ToastUtil.show(ComponentDrugListActivity.this.mContext, "暂无此成分相关药品信息");
                    }

                    @Override public void onNext(Object o) {
                        showDrugs((ArrayList<DrugBean>) o);
                    }

                    private void showDrugs(ArrayList<DrugBean> datas) {
                        // Only a non-empty list replaces the adapter data. A null or empty list
                        // shows the toast and leaves the list empty.
                        if(datas != null && !datas.isEmpty()) {
                            drugListAdapter.setData(datas);
                        } else {
                            ToastUtil.show(ComponentDrugListActivity.this.mContext, "暂无此成分相关药品信息");
                        }
                    }
                });
            } else {
                DataService.getInstance().getDrugsByComponentAndRoute(componentId, routeId, new Subscriber() {
                    @Override public void onCompleted() {

                    }

                    // This is the same error handling as in the component-only branch, so both
                    // query paths behave alike for the user.
                    @Override public void onError(Throwable e) {
                        ToastUtil.show(ComponentDrugListActivity.this.mContext, "暂无此成分相关药品信息");
                    }

                    @Override public void onNext(Object o) {
                        showDrugs((ArrayList<DrugBean>) o);
                    }

                    private void showDrugs(ArrayList<DrugBean> drugList) {
                        if(drugList != null && !drugList.isEmpty()) {
                             drugListAdapter.setData(drugList);
                        } else {
                            ToastUtil.show(ComponentDrugListActivity.this.mContext, "暂无此成分相关药品信息");
                        }
                    }
                });
            }

        }
    }

    /**
     * Binds each DrugBean to a row that shows its display name, its producer and an icon, and
     * opens the drug's detail page on tap.
     */
    private class DrugListAdapter extends BaseRecyclerAdapter<DrugBean> {
        DrugListAdapter(Context context, ArrayList<DrugBean> data) {
            super(context, data, R.layout.layout_drug_item);
        }

        @Override public void bindItem(RecyclerViewHolder holder, int position) {
            final DrugBean drug = getItem(position);
            holder.setText(R.id.tv_drug_name, drug.showName);
            holder.setText(R.id.tv_drug_producer, drug.companyName);
            // A drugType of 1 gets the list_drug_vip icon; every other value gets the plain
            // list_drug icon.
            if(drug.drugType == 1) {
                holder.setImageResource(R.id.iv_drug_icon, R.drawable.list_drug_vip);
            } else {
                holder.setImageResource(R.id.iv_drug_icon, R.drawable.list_drug);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    openDrugDetail(drug);
                }
            });
        }
    }

    /**
     * Passes the display name as the "title" extra and the drug id as the "id" extra to
     * SimpleDrugActivity.
     */
    private void openDrugDetail(DrugBean drug) {
        Intent intent = new Intent(ComponentDrugListActivity.this, SimpleDrugActivity.class);
        intent.putExtra("title",drug.showName);
        // With FLAG_ACTIVITY_NEW_TASK, Android places the detail screen by its task affinity and
        // does not simply stack it on this activity's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("id", drug.id);
        startActivity(intent);
    }
}
