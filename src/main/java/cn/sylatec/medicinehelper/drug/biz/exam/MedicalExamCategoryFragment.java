/*
 * Shows one level of medical exam categories for the parent id passed to newInstance and lets the
 * user drill down. onCreateView reads the id and builds the list, onViewCreated wraps the list in
 * a status layout, and onViewCreatedDelayed starts the first fetch. A fetched list is stored in
 * categories and handed to the adapter. A click on a row pushes either a nested category screen or
 * an exam list into the parent fragment's container.
 */
package cn.sylatec.medicinehelper.drug.biz.exam;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.MedicalExamCategoryItem;
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.FragmentUtils;
import cn.sylatec.medicinehelper.drug.DrugResources;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;

public class MedicalExamCategoryFragment extends BaseFragment {

    private StatusController stateLayout;
    private RecyclerView categoryRecycler;
    /**
     * Holds the same list the adapter was last given, so click positions index straight into it;
     * it is null until the first successful fetch.
     */
    private ArrayList<MedicalExamCategoryItem> categories;
    /**
     * Parent category id sent to the server; it stays 0 when the fragment has no arguments,
     * because getLong returns 0 for a missing key.
     */
    private long categoryId;
    private BaseQuickAdapter<MedicalExamCategoryItem, BaseViewHolder> categoryAdapter;

    /**
     * Stores the id under "id", the key onCreateView reads back.
     */
    public static MedicalExamCategoryFragment newInstance(long id) {
        Bundle args = new Bundle();
        args.putLong("id", id);
        MedicalExamCategoryFragment fragment = new MedicalExamCategoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(DrugResources.Layout.fragment_medical_exam_category_list, container, false);
        if (getArguments() != null) {
            categoryId = getArguments().getLong("id");
        }
        bindViews(view);
        setupCategoryList();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Retry from the error view shows loading and fetches again with the same categoryId.
        stateLayout = StatusController.wrap(categoryRecycler, true, new StatusProvider() {
            @Override
            public void onNetworkRefresh(View refreshView) {
                super.onNetworkRefresh(refreshView);
                stateLayout.showLoading();
                loadCategories();
            }

            @Override
            public boolean isRefreshable() {
                return true;
            }
        });
    }

    @Override
    protected void onViewCreatedDelayed() {
        super.onViewCreatedDelayed();
        // First fetch; its callbacks call stateLayout, so they rely on onViewCreated having
        // assigned it.
        loadCategories();
    }

    private void setupCategoryList() {
        categoryRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        categoryAdapter = new BaseQuickAdapter<MedicalExamCategoryItem, BaseViewHolder>(
                DrugResources.Layout.layout_one_line_text_with_icon) {
            @Override
            protected void convert(BaseViewHolder helper, MedicalExamCategoryItem item) {
                helper.setText(DrugResources.Id.tv_title, item.name);
            }
        };
        categoryAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Rows with a non-empty children list open another category level built from those
                // children. Rows without children are leaves and open the exam list for that
                // item's id. Both kinds go into fl_container of the parent fragment's manager,
                // tagged with the class name, and log the same analytics event with the item id
                // and name.
                MedicalExamCategoryItem item = categories.get(position);
                if (item != null && getParentFragment() != null) {
                    if (item.children != null && !item.children.isEmpty()) {
                        FragmentUtils.addFragmentWithAnimation(getParentFragment().getFragmentManager(),
                                DrugResources.Id.fl_container,
                                MedicalExamCategoryFragment2.newInstance(item.name, item.children),
                                MedicalExamCategoryFragment2.class.getName(),
                                true, true);
                        AnalyticsUtils.trackEventWithIds(context, "medical_examination", "click_category",
                                String.valueOf(item.id), item.name);
                    } else {
                        FragmentUtils.addFragmentWithAnimation(getParentFragment().getFragmentManager(),
                                DrugResources.Id.fl_container,
                                MedicalExamListFragment.newInstance(item.name, item.id),
                                MedicalExamListFragment.class.getName(),
                                true, true);
                        AnalyticsUtils.trackEventWithIds(context, "medical_examination", "click_category",
                                String.valueOf(item.id), item.name);
                    }
                }
            }
        });

        categoryRecycler.setAdapter(categoryAdapter);
    }

    private void loadCategories() {
        // The request is tied to the fragment through addDisposable. A valid result replaces
        // categories and the adapter data together, so positions stay aligned. An invalid result
        // shows the empty state, and errors go to StatusController.handleError.
        addDisposable(ProDrugApi.getInstance().
                fetchExamCategory(String.valueOf(categoryId), "2",
                        new ResultCallback<CommonResults<MedicalExamCategoryItem>>() {
            @Override
            public void onSuccess(CommonResults<MedicalExamCategoryItem> results) {
                if (results.resultsValid()) {
                    categories = results.results.items;
                    categoryAdapter.setNewData(categories);
                    stateLayout.showContent();
                } else {
                    stateLayout.showEmpty();
                }
            }

            @Override
            public void onError(Throwable e) {
                StatusController.handleError(stateLayout, e);
            }
        }));
    }

    private void bindViews(View view) {
        categoryRecycler = (RecyclerView) view.findViewById(DrugResources.Id.recyclerview);
    }

}
