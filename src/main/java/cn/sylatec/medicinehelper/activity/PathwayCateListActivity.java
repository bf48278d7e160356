/*
 * Lists clinical pathway categories read from the local database, each with the number of pathways
 * linked to it. All category ids are gathered, joined into one comma-separated string and passed
 * to getPathwayCounts, and each category then takes its count from the returned map. Tapping a
 * category opens PathwayListActivity with the category's title and id. A database error shows a
 * toast and an empty list.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.Intent;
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
import cn.sylatec.medicinehelper.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.model.PathwayCategoryBean;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PathwayCateListActivity extends BaseActivity2 {
    private String pageName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pathway_list);
        context = this;
        pageName = "clinical_category";
        setupToolbar();
        finishSetup();
        RecyclerView rv = (RecyclerView) findViewById(R.id.rv_clinic);
        try {
            ArrayList<PathwayCategoryBean> allCates = MyApplication.getInstance().getDatabase().getPathwayCategories();
            List<Long> pathwayIds = new ArrayList<>();
            for (PathwayCategoryBean p : allCates) {
                pathwayIds.add(p.id);
            }
            Map<Long, Integer> relatedCountMap = MyApplication.getInstance().getDatabase()
                    .getPathwayCounts(TextUtils.join(",", pathwayIds));
            for (PathwayCategoryBean p : allCates) {
                // The count for each category is looked up by its own id in the returned map.
                p.count = relatedCountMap.get(p.id);
            }
            PathwayCategoryAdapter adapter = new PathwayCategoryAdapter(this, allCates);
            rv.setLayoutManager(new LinearLayoutManager(this));
            rv.setAdapter(adapter);
        } catch (SQLiteException e) {
            ToastUtil.showToast(this, "数据库异常, 请稍后重试！");
            rv.setAdapter(new PathwayCategoryAdapter(this, new ArrayList<PathwayCategoryBean>()));
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 10) {
            @Override
            protected void onBackClick() {
                finish();
            }

            // The main search icon, made visible below, opens pathway search and logs the action
            // first.
            @Override
            protected void onMainSearchClick() {
                AnalyticsUtil.onEvent(PathwayCateListActivity.this, pageName, "open_clinical_search");
                Intent intent = new Intent(PathwayCateListActivity.this, SearchPathWayActivity.class);
                startActivity(intent);
            }
        };
        toolbarHelper.setMainSearchIconVisibility(View.VISIBLE);
        toolbarHelper.setItemText(0, getString(R.string.tab_pathway));
        super.initToolbar(toolbar, toolbarHelper);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtil.onPageStart(this, pageName);
        AnalyticsUtil.trackView(this, "list_category-pathway", "", "", "");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsUtil.onPageEnd(this, pageName);
    }

    private class PathwayCategoryAdapter extends BaseRecyclerAdapter<PathwayCategoryBean> {

        public PathwayCategoryAdapter(Context mContext, ArrayList<PathwayCategoryBean> mData) {
            super(mContext, mData, R.layout.layout_guide_cat_item);
        }

        @Override
        public void bindView(ItemViewHolder h, int p) {
            final PathwayCategoryBean catItem = getItemAt(p);
            h.setText(R.id.tv_cate_title, catItem.title);
            // The count is turned into text and put into the related_clinic_process format string.
            h.setText(R.id.tv_guide_cate_desc, String.format(getString(R.string.related_clinic_process), String.valueOf(catItem.count)));
            h.setImage(R.id.iv_guide_icon, R.drawable.list_clinic);
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click is logged with the category id and title before the pathway list
                    // for that category opens.
                    AnalyticsUtil.onEventWithObject(PathwayCateListActivity.this, pageName, "click_pathway_subcategory", String.valueOf(catItem.id), catItem.title);
                    Intent intent = new Intent(PathwayCateListActivity.this, PathwayListActivity.class);
                    // PathwayListActivity receives the category through the "title" and "id"
                    // extras.
                    intent.putExtra("title", catItem.title);
                    intent.putExtra("id", catItem.id);
                    startActivity(intent);
                }
            });
        }
    }

}
