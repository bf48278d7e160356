/*
 * Lists the drugs linked to one component, read synchronously from the local database in onCreate,
 * and opens a detail screen when a row is tapped. Which query runs depends on whether a second id
 * came with the intent; an empty component id leaves the list without an adapter. Tapping a drug
 * shows an activation dialog, starts SimpleDrugInfo, or does nothing, based on checks on its drug
 * type. Page timing is reported to analytics from onResume to onStop.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.dialog.ActiveCodeDialog;
import cn.sylatec.medicinehelper.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.model.DrugBean;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;

/**
 * 成分相关药品列表页面
 */

public class ComponentDrugListActivity extends BaseActivity2 {

    private String statPageName;

    /**
     * The key names are crossed: the r_id argument goes under "id" and id goes under "r_id".
     * onCreate reads them back crossed the same way, so each local ends up holding the argument of
     * the same name.
     */
    public static Intent newIntent(Context context, String r_id, String id, String nm) {
        Intent intent = new Intent(context, ComponentDrugListActivity.class);
        intent.putExtra("id", r_id);
        intent.putExtra("r_id", id);
        intent.putExtra("nm", nm);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_list);
        statPageName = "drug_component";
        Intent intent = getIntent();
        String title = intent.getStringExtra("nm");
        String r_id = intent.getStringExtra("id");
        String id = intent.getStringExtra("r_id");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper helper = new ToolbarHelper(this, 10) {
            @Override
            protected void onNavigationClick() {
                ComponentDrugListActivity.this.finish();
            }
        };
        helper.setTitle(0, title);
        helper.setUnderLineVisibility(View.VISIBLE);
        super.setToolbar(toolbar, helper);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_drug);

        // Without a component id no query runs and no adapter is attached, so the list stays
        // blank.
        if (TextUtils.isEmpty(r_id)) {
            return;
        }

        Cursor cursor = null;
        ArrayList<DrugBean> drugBeens = new ArrayList<>();
        try {
            // A non-empty id narrows the query to both ids; otherwise only the component id is
            // used.
            if (!TextUtils.isEmpty(id))
                cursor = MyApplication.getInstance().getDbHelper().queryDrugsByComponent(r_id, id);
            else
                cursor = MyApplication.getInstance().getDbHelper().queryDrugsByComponentId(r_id);
            // An empty result shows a toast, but an adapter with no rows is still attached.
            if (cursor != null && cursor.getCount() < 1) {
                ToastUtil.show(ComponentDrugListActivity.this, "暂无此成分相关药品信息");
            }
            drugBeens.addAll(DrugBean.getVipBeanList(cursor));
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        } catch (SQLiteException exc) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }

        DrugAdapter adapter = new DrugAdapter(this, drugBeens);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private class DrugAdapter extends BaseRecyclerAdapter<DrugBean> {

        DrugAdapter(Context context, ArrayList<DrugBean> list) {
            super(context, list, R.layout.layout_drug_item);
        }

        @Override
        public void bindView(ItemViewHolder holder, int position) {
            final DrugBean drug = getItem(position);
            holder.setText(R.id.tv_drug_name, drug.showName);
            holder.setText(R.id.tv_drug_producer, drug.companyName);
            // drugType 1 gets the vip icon; any other value gets the plain one.
            if (drug.drugType == 1) {
                holder.setImageResource(R.id.iv_drug_icon, R.drawable.list_drug_vip);
            } else {
                holder.setImageResource(R.id.iv_drug_icon, R.drawable.list_drug);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDrugDetail(drug);
                }
            });
        }
    }

    /**
     * When isActivationRequired is true, the dialog is shown and intent stays null, so nothing is
     * started. When hasNoDetailPage is true, nothing happens at all.
     */
    private void openDrugDetail(DrugBean drug) {
        Intent intent = null;
        if (isActivationRequired(drug.drugType)) {
            ActiveCodeDialog activeCodeDialog = ActiveCodeDialog.newInstance();
            FragmentUtil.showDialog(this, activeCodeDialog, "NeedActive");
        } else if (!hasNoDetailPage(drug.drugType)) {
            intent = new Intent(this, SimpleDrugInfo.class);
        }
        if (intent == null) return;
        intent.putExtra("title", drug.showName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("id", drug.id);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens the page timer on resume; it is closed in onStop rather than onPause.
        AnalyticsUtil.onPageStart(this, statPageName);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsUtil.onPageEnd(this, statPageName);
    }
}
