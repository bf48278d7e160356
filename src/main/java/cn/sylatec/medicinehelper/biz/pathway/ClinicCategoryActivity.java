/*
 * Shows the clinical pathway categories as a list and opens the pathway list of the category the
 * user taps. onCreate binds the RecyclerView to an adapter over an empty list and then calls
 * loadCategories. That method's subscriber swaps in the list once DataService delivers it, and a
 * null result, an empty result and an error all end in the same toast. The toolbar offers back and
 * a search icon that opens SearchPathWayActivity, and a row click starts ClinicListActivity with
 * that category's title and id.
 */
package cn.sylatec.medicinehelper.biz.pathway;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.common.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.c.DataService;
import cn.sylatec.medicinehelper.j.RecyclerViewHolder;
import cn.sylatec.medicinehelper.model.PathwayCategoryBean;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;

import rx.Subscriber;

/**
 * 临床路径分类界面
 */
public class ClinicCategoryActivity extends BaseActivity2 {

    /**
     * Created in onCreate before loadCategories runs, so the subscriber's onNext always finds it
     * set.
     */
    private CategoryAdapter categoryAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pathway_list);
        pageName = "clinical_category";
        setupToolbar();
        initBaseView();

        RecyclerView mRvClinic = (RecyclerView) findViewById(R.id.rv_clinic);
        ArrayList<PathwayCategoryBean> dataList = new ArrayList<>();
        // The adapter starts with no rows; rows appear only after onNext passes a non-empty list
        // to setData.
        categoryAdapter = new CategoryAdapter(this, dataList);
        mRvClinic.setLayoutManager(new LinearLayoutManager(this));
        mRvClinic.setAdapter(categoryAdapter);

        loadCategories();
    }

    @SuppressWarnings("unchecked")
    private void loadCategories() {
        DataService.getInstance().getCategories(new Subscriber<ArrayList<PathwayCategoryBean>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                ToastUtil.showToast(context, "数据库异常, 请稍后重试！");
            }

            @Override
            public void onNext(ArrayList<PathwayCategoryBean> list) {
                // A null or empty list is treated as a failure: the same toast as onError is shown
                // and the list on screen stays empty.
                if (list == null || list.isEmpty()) {
                    ToastUtil.showToast(context, "数据库异常, 请稍后重试！");
                    return;
                }
                categoryAdapter.setData(list);
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 10) {
            @Override
            protected void onBackClick() {
                ClinicCategoryActivity.this.finish();
            }

            @Override
            protected void onSearchClick() {
                Analytics.trackClick(ClinicCategoryActivity.this.context, ClinicCategoryActivity.this.pageName,
                        "open_clinical_search");
                // Search opens its own screen; the click is logged under this page's name before
                // the activity starts.
                Intent intent = new Intent(ClinicCategoryActivity.this, SearchPathWayActivity.class);
                ClinicCategoryActivity.this.startActivity(intent);
            }
        };
        toolbarHelper.setMainSearchIconVisibility(View.VISIBLE);
        toolbarHelper.setTitle(0, getString(R.string.tab_pathway));
        super.attachToolbar(toolbar, toolbarHelper);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, so coming back from a child screen records another page view.
        Analytics.trackPageView(this, "list_category-pathway", "", "", "");
    }

    /**
     * 临床路径分类列表适配器
     */
    private class CategoryAdapter extends BaseRecyclerAdapter<PathwayCategoryBean> {

        CategoryAdapter(Context context, ArrayList<PathwayCategoryBean> dataList) {
            super(context, dataList, R.layout.layout_guide_cat_item);
        }

        @Override
        public void bindItem(RecyclerViewHolder holder, int parentPosition) {
            // The final local fixes the bean for this binding, so the listener set below opens the
            // category of the row as it was bound.
            final PathwayCategoryBean category = getItem(parentPosition);
            holder.setText(R.id.tv_cate_title, category.title);
            // The count goes through String.valueOf and is passed as a String argument to the
            // related_clinic_process format string.
            holder.setText(R.id.tv_guide_cate_desc,
                    String.format(getString(R.string.related_clinic_process), String.valueOf(category.count)));
            holder.setImageResource(R.id.iv_guide_icon, R.drawable.list_clinic);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.trackEvent(context, pageName, "click_pathway_subcategory",
                            String.valueOf(category.id), category.title);
                    Intent intent = new Intent(context, ClinicListActivity.class);
                    // ClinicListActivity reads these back as "title" and a long "id", and falls
                    // back to -1 when the id is absent.
                    intent.putExtra("title", category.title);
                    intent.putExtra("id", category.id);
                    startActivity(intent);
                }
            });
        }
    }

}
