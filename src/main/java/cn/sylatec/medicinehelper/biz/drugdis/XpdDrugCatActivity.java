/*
 * Shows the subcategories under one drug category and opens the one the user chooses. The category
 * id, name and Chinese-medicine flag come from the extras that createIntent sets. onCreate titles
 * the toolbar with the name and, unless the id is -1, fetches subcategories from DataService:
 * getChnMedSubCategories when the flag is set, getSubCategories otherwise. A non-empty result
 * fills the list through setupList. A tap on a row goes to openCategory, which logs it and uses
 * the same flag to choose the next screen.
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
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.data.DataService;
import cn.sylatec.medicinehelper.viewholder.RecyclerViewHolder;
import cn.sylatec.medicinehelper.model.DrugCategoryBean;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;

import rx.Subscriber;

public class XpdDrugCatActivity extends BaseActivity2 {

    private long cateId;
    private String cateName;
    /**
     * Read once from the intent. It selects both the data source in onCreate and the target screen
     * in openCategory.
     */
    private boolean isChn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xpd_drug_cate);
        this.pageName = "drug_sub_category";
        if (getIntent() != null) {
            Intent intent = getIntent();
            // -1 marks a missing id, in which case onCreate loads nothing and the list stays
            // blank.
            cateId = intent.getLongExtra("cate_id", -1);
            cateName = intent.getStringExtra("cate_name");
            isChn = intent.getBooleanExtra("is_chn", false);
        }
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_drg_expand);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarHelper = new ToolbarHelper(context, 10) {
            @Override
            protected void onNavigationClick() {
                finish();
            }
        };
        toolbarHelper.setTitle(0, cateName);
        super.initToolbar(toolbar, toolbarHelper);
        // Captured by both subscribers. Each onNext appends to it and installs a fresh adapter
        // over the whole list.
        final ArrayList<DrugCategoryBean> items = new ArrayList<>();
        if (cateId != -1) {
            if (!isChn) {
                DataService.getInstance().getSubCategories(cateId, new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Object o) {
                        handleCategories((ArrayList<DrugCategoryBean>) o);
                    }

                    public void handleCategories(ArrayList<DrugCategoryBean> categories) {
                        // A null or empty result sets no adapter, so the screen shows only the
                        // toolbar.
                        if (categories != null && !categories.isEmpty()) {
                            items.addAll(categories);
                            setupList(recyclerView, items);
                        }
                    }
                });
            } else {
                DataService.getInstance().getChnMedSubCategories(cateId, new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Object o) {
                        handleCategories((ArrayList<DrugCategoryBean>) o);
                    }

                    public void handleCategories(ArrayList<DrugCategoryBean> categories) {
                        if (categories != null && !categories.isEmpty()) {
                            items.addAll(categories);
                            setupList(recyclerView, items);
                        }
                    }
                });
            }
        }
    }

    private void setupList(RecyclerView recyclerView, ArrayList<DrugCategoryBean> items) {
        recyclerView.setAdapter(new BaseRecyclerAdapter<DrugCategoryBean>(context, items, R.layout.layout_simple_list_item) {

            @Override
            public void bindItem(RecyclerViewHolder holder, int position) {
                final DrugCategoryBean category = getItem(position);
                holder.setText(R.id.tv_item_name, category.cnName);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCategory(category);
                    }
                });
            }
        });
    }

    private void openCategory(DrugCategoryBean bean) {
        Analytics.trackClick(context, pageName, "classification_subcategory", String.valueOf(bean.id), bean.cnName);
        // Regular categories open the component list. Chinese medicine subcategories open the drug
        // list, passing each item's own isTraChnMed value rather than the activity's flag.
        Intent intent = !isChn ?
                DrugComponentListActivity.newIntent(context, bean.id, bean.cnName, bean.ATC) :
                DrugListActivity.newIntent(context, bean.id, bean.cnName, bean.ATC, bean.isTraChnMed);
        startActivity(intent);
    }

    /**
     * Uses the same keys that onCreate reads. For example, createIntent(context, 42, name, true)
     * shows the Chinese medicine subcategories of category 42.
     */
    public static Intent createIntent(Context context, long cateId, String cateName, boolean isChn) {
        Intent intent = new Intent(context, XpdDrugCatActivity.class);
        intent.putExtra("cate_id", cateId);
        intent.putExtra("cate_name", cateName);
        intent.putExtra("is_chn", isChn);
        return intent;
    }

}
