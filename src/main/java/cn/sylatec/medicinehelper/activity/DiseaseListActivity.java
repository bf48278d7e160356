/*
 * Lists the diseases under one category and opens DiseaseDetailActivity for the one tapped.
 * onCreate reads the category id and title from the intent and sets up the toolbar. It then
 * queries DiseaseDao for the entries, fills a RecyclerView with their names and builds a
 * comma-joined id string that onResume reports to page tracking. A failed query leaves the list
 * empty and that id string null.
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
import cn.sylatec.medicinehelper.viewholder.ItemViewHolder;
import cn.sylatec.medicinehelper.model.DiseaseCategory;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;

public class DiseaseListActivity extends BaseActivity2 {

    private int categoryId;

    private String title;

    private String categoryIds;

    /**
     * The category id travels as an int extra, unlike the String id DiseaseDetailActivity expects.
     */
    public static Intent newIntent(Context context, int categoryId, String title) {
        Intent intent = new Intent(context, DiseaseListActivity.class);
        intent.putExtra("id", categoryId);
        intent.putExtra("title", title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        activity = this;
        if (getIntent() != null) {
            // A missing id extra becomes -1 before it is used in the query.
            categoryId = getIntent().getIntExtra("id", -1);
            title = getIntent().getStringExtra("title");
        }

        // A missing title is replaced by an empty string before the toolbar shows it.
        title = TextUtils.isEmpty(title) ? "" : title;
        setupToolbar();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rcl_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        MyApplication app = MyApplication.getInstance();
        ArrayList<DiseaseCategory> categories = new ArrayList<>();
        try {
            // The DAO takes the id as a String. A SQLiteException leaves the list empty, and the
            // screen then shows no rows.
            categories.addAll(app.getDiseaseDao().getCategories(String.valueOf(this.categoryId)));
        } catch (SQLiteException e) {
            // ignore
        }

        if (!categories.isEmpty()) {
            // Joins the ids of all listed entries. For example, ids 3, 7 and 12 give "3,7,12".
            ArrayList<String> collect = new ArrayList<>();
            for (DiseaseCategory category : categories) {
                collect.add(String.valueOf(category.id));
            }
            categoryIds = TextUtils.join(",", collect);
        }

        recyclerView.setAdapter(new BaseRecyclerAdapter<DiseaseCategory>(activity, categories, R.layout.layout_simple_list_item) {

            @Override
            public void onBindItem(ItemViewHolder holder, int position) {
                final DiseaseCategory category = getItem(position);
                // Each row shows the entry's Chinese name, and tapping the row opens its detail
                // screen.
                holder.setText(R.id.tv_item_name, category.disease_name_cn);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCategoryClicked(category);
                    }
                });
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper helper = new ToolbarHelper(activity, 10) {
            @Override
            protected void onBackClick() {
                finish();
            }
        };
        helper.setTitle(0, title);
        super.setupToolbar(toolbar, helper);
    }

    private void onCategoryClicked(DiseaseCategory category) {
        // Logs the subcategory click before opening the detail screen.
        AnalyticsUtil.onEvent(activity,
                "indication_category",
                "adaption_subcategory");
        // The entry id is turned into a String because DiseaseDetailActivity.newIntent takes the
        // id in that form.
        startActivity(DiseaseDetailActivity.newIntent(activity, String.valueOf(category.id), category.disease_name_cn));
    }

    @Override
    protected void onResume() {
        // Reports the page with the joined id string, which is null if no entries were loaded.
        super.onResume();

        // 页面 tracker
        AnalyticsUtil.onPageStart(this, "list_indication", "", categoryIds, "");
    }
}
