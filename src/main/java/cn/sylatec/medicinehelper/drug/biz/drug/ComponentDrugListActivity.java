/*
 * Shows the drugs that contain one ingredient, optionally narrowed to one administration route, in
 * a vertical list. `newIntent` packs the ingredient id, route id and title into extras, and
 * `onCreate` reads them back, builds an empty list, then fills it from one of two `DataRepository`
 * queries. Both queries end the same way: results replace the adapter's data, while an empty
 * result or an error only shows a tip. Tapping a row opens the drug's detail page through
 * `openDrugDetail`.
 */
package cn.sylatec.medicinehelper.drug.biz.drug;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import cn.sylatec.medicinehelper.common.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.common.model.DrugBean;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.drug.R;

import java.util.ArrayList;

public class ComponentDrugListActivity extends BaseSwipeBackActivity {

    /**
     * The extra keys "id", "r_id" and "nm" must match the ones `onCreate` reads. Pass a null or
     * empty `routeId` to list every drug for the ingredient; pass a non-empty one to filter by
     * route as well.
     */
    public static Intent newIntent(Context context, String componentId, String routeId, String title) {
        Intent intent = new Intent(context, ComponentDrugListActivity.class);
        intent.putExtra("id", componentId);
        intent.putExtra("r_id", routeId);
        intent.putExtra("nm", title);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_list);
        pageName = "drug_component";

        // Any of these can be null if the activity was started without `newIntent`; only the
        // ingredient id is checked before use.
        Intent intent = getIntent();
        String componentName = intent.getStringExtra("nm");
        String componentId = intent.getStringExtra("id");
        String routeId = intent.getStringExtra("r_id");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        DrugsToolbarView drugsToolbarView = new DrugsToolbarView(mContext);
        drugsToolbarView.setTitle(componentName);
        initToolbar(toolbar, drugsToolbarView);

        RecyclerView rvDrug = (RecyclerView) findViewById(R.id.rv_drug);
        // The adapter starts with an empty list so the page can draw at once; the results arrive
        // later through `replaceData` in the callbacks.
        ArrayList<DrugBean> drugList = new ArrayList<>();
        final DrugListAdapter adapter = new DrugListAdapter(this, drugList);
        rvDrug.setLayoutManager(new LinearLayoutManager(this));
        rvDrug.setAdapter(adapter);

        // With no ingredient id there is nothing to query, so the page stays an empty list with a
        // title and no request is made.
        if (TextUtils.isEmpty(componentId)) {
            return;
        }
        // An empty route id picks the ingredient-only query; otherwise the route-and-ingredient
        // query runs. For example, `r_id` "" loads by ingredient, while `r_id` "3" loads by
        // ingredient plus route "3".
        if (TextUtils.isEmpty(routeId)) {
            addDisposable(DataRepository.getInstance().loadDrugsByIngredient(
                    componentId, new ResultCallback<ArrayList<DrugBean>>() {
                        @Override
                        public void onSuccess(ArrayList<DrugBean> data) {
                            // A null or empty list is treated like "no data": the tip shows and
                            // the current list is left unchanged.
                            if (data == null || data.isEmpty()) {
                                ToastUtil.showTip(mContext, "暂无此成分相关药品信息");
                            } else {
                                adapter.replaceData(data);
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // A failed request shows the same "no drugs for this ingredient" tip
                            // as an empty result, so the user sees no difference between the two.
                            ToastUtil.showTip(mContext, "暂无此成分相关药品信息");
                        }
                    }));
        } else {
            addDisposable(DataRepository.getInstance().loadDrugsByRouteAndInn(
                    componentId, routeId, new ResultCallback<ArrayList<DrugBean>>() {
                        @Override
                        public void onSuccess(ArrayList<DrugBean> data) {
                            if (data == null || data.isEmpty()) {
                                ToastUtil.showTip(mContext, "暂无此成分相关药品信息");
                            } else {
                                adapter.replaceData(data);
                            }

                        }

                        @Override
                        public void onError(Throwable throwable) {
                            ToastUtil.showTip(mContext, "暂无此成分相关药品信息");
                        }
                    }));
        }
    }

    /**
     * Passes the drug's display name as the detail title and its id as the key. The activity is
     * started with `FLAG_ACTIVITY_NEW_TASK`.
     */
    private void openDrugDetail(DrugBean drug) {
        Intent intent = new Intent(this, SimpleDrugActivity.class);
        intent.putExtra("title", drug.showName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("id", drug.id);
        startActivity(intent);
    }

    private class DrugListAdapter extends BaseRecyclerAdapter<DrugBean> {

        DrugListAdapter(Context context, ArrayList<DrugBean> data) {
            super(context, data, R.layout.layout_drug_list_item);
        }

        @Override
        public void bindItem(ItemViewHolder holder, int position) {
            // Every row gets the same fixed gray icon whatever the drug. The click listener
            // captures this row's drug, so a tap opens the detail page for the item bound here.
            final DrugBean drug = getItem(position);
            holder.setText(R.id.tv_drug_name, drug.showName);
            holder.setText(R.id.tv_drug_producer, drug.companyName);
            holder.setImageRes(R.id.iv_drug_icon, R.drawable.drug_western_gray);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDrugDetail(drug);
                }
            });
        }
    }
}
