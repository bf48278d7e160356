/*
 * Lists the diseases under one category chosen in DiseaseCategoryFragment. newInstance stores the
 * category id and title in the arguments; onCreateView reads them before building the toolbar and
 * list, and loadData later asks DataRepository for that category's entries by id. Tapping a row
 * opens DiseaseDetailActivity for that entry.
 */
package cn.sylatec.medicinehelper.drug.biz.disease;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sylatec.medicinehelper.common.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.fragment.BaseFragment2;
import cn.sylatec.medicinehelper.common.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.common.model.DiseaseCategory;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.ListJoiner;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.drug.DrugResources;

import java.util.ArrayList;

public class DiseaseListFragment extends BaseFragment2 {

    /**
     * Stays 0 when there are no arguments and becomes -1 when the arguments lack the "id" key; it
     * is sent to the repository as a string.
     */
    private int categoryId;
    private String title;

    /**
     * Starts empty and is handed to the adapter at construction; a successful load replaces this
     * reference with the returned list.
     */
    private ArrayList<DiseaseCategory> categories = new ArrayList<>();
    private BaseRecyclerAdapter<DiseaseCategory> listAdapter;

    public static DiseaseListFragment newInstance(int id, String title) {
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putString("title", title);

        DiseaseListFragment fragment = new DiseaseListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        pageName = "disease_list";
        View root = inflater.inflate(DrugResources.Layout.fragment_disease_list, container, false);
        // Must run before initViews, since setupToolbar reads title.
        readArguments();
        initViews(root);
        return wrapContentView(root);
    }

    @Override
    protected void loadData() {
        super.loadData();
        loadDiseases();
    }

    private void loadDiseases() {
        // Queries the same repository method as the category screen, but with this category's id
        // as a string, e.g. 7 becomes "7".
        addDisposable(
                DataRepository.getInstance().loadDiseaseCategories(String.valueOf(categoryId),
                        new ResultCallback<ArrayList<DiseaseCategory>>() {

                            @Override
                            public void onSuccess(ArrayList<DiseaseCategory> diseaseBeen) {
                                // Null or empty results change nothing and log no page view.
                                if (diseaseBeen != null && !diseaseBeen.isEmpty()) {
                                    categories = diseaseBeen;
                                    listAdapter.replaceData(categories);
                                    // This local string shadows the categories field inside the
                                    // callback; it holds the returned entries joined with commas
                                    // for the page-view event.
                                    String categories = ListJoiner.join(",", diseaseBeen);
                                    AnalyticsUtils.trackPageView(mContext, "list_indication", "",
                                            categories, "");
                                }
                            }

                            // Errors show a toast, and the list keeps whatever it showed before.
                            @Override
                            public void onError(Throwable e) {
                                ToastUtil.showToast(mContext, "数据库异常, 请稍后重试！");
                            }
                        }));
    }

    private void initViews(View v) {
        setupToolbar(v);
        RecyclerView recyclerView = (RecyclerView) v.findViewById(DrugResources.Id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        listAdapter = new BaseRecyclerAdapter<DiseaseCategory>(mContext, categories,
                DrugResources.Layout.layout_one_line_text_with_icon) {
            @Override
            public void bindItem(ItemViewHolder holder, int position) {
                // The click listener is reattached on every bind and captures the item at that
                // position, so a recycled row opens the entry it currently shows.
                final DiseaseCategory category = getItem(position);
                holder.setText(DrugResources.Id.tv_title, category.disease_name_cn);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDiseaseDetail(category);
                    }
                });
            }
        };
        recyclerView.setAdapter(listAdapter);
    }

    private void openDiseaseDetail(DiseaseCategory category) {
        // Logged under the category page's labels rather than this fragment's pageName.
        AnalyticsUtils.trackEvent(mContext, "indication_category", "adaption_subcategory");
        Intent intent = DiseaseDetailActivity.buildIntent(mContext, String.valueOf(category.id),
                category.disease_name_cn);
        startActivity(intent);
    }

    private void setupToolbar(View v) {
        DrugsToolbarView toolbar = (DrugsToolbarView) v.findViewById(DrugResources.Id.DrugsToolbarView);
        toolbar.setTitle(title);
        // initToolbarView from BaseFragment2 finishes the toolbar setup after the title is set.
        initToolbarView(toolbar);
    }

    private void readArguments() {
        if (getArguments() != null) {
            categoryId = getArguments().getInt("id", -1);
            title = getArguments().getString("title");
        }
        // A null or empty title becomes "", so the toolbar never receives null.
        title = TextUtils.isEmpty(title) ? "" : title;
    }
}
