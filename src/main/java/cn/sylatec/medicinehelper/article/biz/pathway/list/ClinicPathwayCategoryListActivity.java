/*
 * Shows the clinical pathway categories as a list and gates each category behind the member's pro
 * status. onCreate injects a PathwayListPresenter through DaggerPathwayListComponent, builds the
 * search box and an empty list, then asks the presenter for categories. The presenter answers
 * through showCategories, which fills the adapter, or through showError, which shows a toast. The
 * isPro field is shared between the activity and its adapter: it decides whether each row shows a
 * lock and whether a click opens the pathway list or the pro payment flow, and a finished purchase
 * updates it and redraws the rows.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.sylatec.medicinehelper.article.R;
import cn.sylatec.medicinehelper.article.biz.pathway.search.ClinicPathwaySearchActivity;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.common.base.mvp.BaseMvpActivity;
import cn.sylatec.medicinehelper.common.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.common.model.FavoriteBean;
import cn.sylatec.medicinehelper.common.model.PathwayCategoryBean;
import cn.sylatec.medicinehelper.common.service.ProPayService;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 临床路径分类页面
 */
public class ClinicPathwayCategoryListActivity extends BaseMvpActivity<PathwayListPresenter> implements PathwayListContract.PathwayListView {

    /**
     * Snapshot of the member's pro status taken in onCreate; rows read it when they bind and when
     * they are clicked, and the payment callback overwrites it with the purchase result.
     */
    private boolean isPro;

    private PathwayCategoryAdapter pathwayAdapter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pathway_category_list);
        pageName = "clinical_category";

        // Injection has to finish before presenter is used below; the module carries this activity
        // as the view the presenter reports to.
        DaggerPathwayListComponent.builder()
                .setAppComponent(createAppComponent())
                .setModule(new PathwayListModule(this))
                .build()
                .inject(this);
        initView();

        // Read after initView, but the adapter starts empty and gets rows only through
        // showCategories, so no row is bound before this value is set.
        isPro = CommonApplication.MemberUtil.isPro();
        presenter.loadCategories();
    }

    private void initView() {
        final DrugsSearchView searchView =
                (DrugsSearchView) findViewById(R.id.drugSearchView);
        searchView.setHint("搜疾病");
        // The field cannot be typed into here; tapping it only opens the search page, and the
        // search view itself is passed along to that page.
        searchView.setEditTextEnable(false);
        searchView.setOnClickSearchListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ClinicPathwaySearchActivity.start(ClinicPathwayCategoryListActivity.this,
                        searchView);
                AnalyticsUtils.trackEvent(mContext, pageName, "open_clinical_search");
            }
        });

        RecyclerView recyclerList = (RecyclerView) findViewById(R.id.rv_clinic);

        // Starts empty; showCategories later replaces its contents with the loaded categories.
        ArrayList<PathwayCategoryBean> clinicPathwayList = new ArrayList<>();
        pathwayAdapter = new PathwayCategoryAdapter(this, clinicPathwayList);
        recyclerList.setLayoutManager(new LinearLayoutManager(this));
        recyclerList.setAdapter(pathwayAdapter);
    }

    @Override protected View createToolbarView() {
        DrugsToolbarView toolbar = new DrugsToolbarView(mContext);
        toolbar.setTitle("临床路径");

        return toolbar;
    }

    @Override public void showError(String error) {
        ToastUtil.showToast(mContext, error);
    }

    /**
     * This page never asks the presenter for favorites, so this callback has nothing to do.
     */
    @Override public void showFavorites(ArrayList<FavoriteBean> favorites) {

    }

    @Override public void showCategories(ArrayList<PathwayCategoryBean> categories) {
        pathwayAdapter.replaceData(categories);
    }

    @Override protected void onResume() {
        super.onResume();

        AnalyticsUtils.trackPageView(this, "list_category-pathway", "", "", "");
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, ClinicPathwayCategoryListActivity.class);
    }

    /**
     * 临床路径分类列表adapter
     */
    private class PathwayCategoryAdapter extends BaseRecyclerAdapter<PathwayCategoryBean> {
        PathwayCategoryAdapter(Context context, ArrayList<PathwayCategoryBean> list) {
            super(context, list, R.layout.layout_path_cat_item);
        }

        @Override public void bindItem(ItemViewHolder holder, int position) {
            final PathwayCategoryBean category = getItem(position);
            holder.setText(R.id.tv_cate_title, category.title);
            // The count is shown with a suffix, so a count of 12 displays as "12篇".
            holder.setText(R.id.tv_guide_cate_desc, category.count + "篇");
            // The lock icon shows only for non-pro members; it disappears from every row once
            // isPro turns true and the adapter redraws.
            holder.setVisibility(R.id.iv_lock, isPro ? View.GONE : View.VISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Map<String, Object> dataMap = new HashMap<>();
                    // Pro members go straight to the pathways of this category, identified by its
                    // title and id; the analytics event is recorded in both branches, with extra
                    // "pro" set to 1 here and 0 below.
                    if (isPro) {
                        startActivity(
                                ClinicPathwaySpecificListActivity.createIntent(context,
                                        category.title, category.id));
                        dataMap.put("pro", 1);
                        AnalyticsUtils.trackEventWithIdsAndExtra(context,
                                pageName,
                                "click_pathway_subcategory",
                                String.valueOf(category.id),
                                category.title,
                                dataMap);
                    } else {
                        dataMap.put("pro", 0);
                        // Non-pro clicks also tag the event with entrance "4", the same value
                        // passed to the payment page.
                        dataMap.put("entrance", "4");
                        Navigator.openProPay(ClinicPathwayCategoryListActivity.this, "4",
                                new ProPayService.ProPayCallback() {
                                    @Override public void onResult(boolean buy) {
                                        // isPro takes the purchase result as it is, so a false
                                        // result keeps the rows locked; only a true result redraws
                                        // the list to drop the lock icons.
                                        isPro = buy;
                                        if (isPro) {
                                            pathwayAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                        AnalyticsUtils.trackEventWithIdsAndExtra(context,
                                pageName,
                                "click_pathway_subcategory",
                                String.valueOf(category.id),
                                category.title,
                                dataMap);
                    }
                }
            });
        }
    }
}
