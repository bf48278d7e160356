/*
 * Lists the disease subcategories of one category. The category id and title come from the intent,
 * DataService supplies the subcategories, and each row opens DiseaseDetailActivity for that
 * disease. The list is filled only when the request delivers a non-empty list; an error or empty
 * result leaves it blank.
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
import cn.sylatec.medicinehelper.data.DataService;
import cn.sylatec.medicinehelper.model.DiseaseCategory;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.ListUtil;
import cn.sylatec.medicinehelper.viewholder.RecyclerViewHolder;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;

import rx.Subscriber;

/**
 * 疾病分类列表
 */
public class DiseaseListActivity extends BaseActivity2 {

    private int categoryId;
    private String title;

    public static Intent newIntent(Context context, int id, String title) {
        Intent intent = new Intent(context, DiseaseListActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        pageName = "disease_list";
        if (getIntent() != null) {
            // A missing id extra gives -1, which is still sent to the data request, as the string
            // "-1".
            categoryId = getIntent().getIntExtra("id", -1);
            title = getIntent().getStringExtra("title");
        }
        // A null title becomes empty, so the toolbar never receives null.
        title = TextUtils.isEmpty(title) ? "" : title;

        setupToolbar();

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rcl_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // categoryId is passed as a string. The raw subscriber's onNext casts the result to a list
        // of DiseaseCategory.
        DataService.getInstance().getDiseaseCategories(String.valueOf(categoryId), new Subscriber() {
            @Override
            public void onNext(Object object) {
                handleCategories((ArrayList<DiseaseCategory>) object);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            public void handleCategories(ArrayList<DiseaseCategory> categories) {
                if (categories == null || categories.isEmpty())
                    return;

                // The adapter is created only here, once data exists, so the RecyclerView has no
                // adapter until a non-empty list arrives.
                recyclerView.setAdapter(new BaseRecyclerAdapter<DiseaseCategory>(context, categories,
                        R.layout.layout_simple_list_item) {
                    @Override
                    public void bindItem(RecyclerViewHolder holder, int position) {
                        final DiseaseCategory category = getItem(position);
                        holder.setText(R.id.tv_item_name, category.disease_name_cn);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onCategoryClick(category);
                            }
                        });
                    }
                });

                // Logs the shown subcategories joined with commas.
                Analytics.logEvent(context, "list_indication", "", ListUtil.join(",", categories), "");
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(context, 10) {
            @Override
            protected void onBackClick() {
                finish();
            }
        };
        toolbarHelper.setTitle(0, title);
        super.setToolbar(toolbar, toolbarHelper);
    }

    private void onCategoryClick(DiseaseCategory category) {
        Analytics.logEvent(context, "indication_category", "adaption_subcategory");
        // The id is handed on as a string to match DiseaseDetailActivity.newIntent, which parses
        // it back to a number.
        startActivity(DiseaseDetailActivity.newIntent(context,
                String.valueOf(category.id), category.disease_name_cn));
    }
}
