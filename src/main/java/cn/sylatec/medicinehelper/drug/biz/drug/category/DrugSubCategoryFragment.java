/*
 * Shows the child categories of one drug category as a tappable list and opens the matching drug
 * screen for the chosen child. newInstance stores the parent id, name and a Chinese-medicine flag
 * in the arguments, and onCreateView reads them back before building the toolbar.
 * onViewCreatedDelayed fetches the children from DataRepository, and the flag picks the western or
 * Chinese medicine loader; the adapter is installed only after a non-empty result. A tap goes to
 * openCategory, which logs an analytics event and adds either DrugComponentListFragment or
 * DrugListFragment to fl_container, again chosen by the flag.
 */
package cn.sylatec.medicinehelper.drug.biz.drug.category;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sylatec.medicinehelper.common.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.common.model.DrugCategoryBean;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.FragmentUtils;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.drug.DrugResources;

import java.util.ArrayList;

public class DrugSubCategoryFragment extends BaseFragment {

    /**
     * Argument keys; newInstance writes and readArguments reads these same keys, so they must stay
     * in step.
     */
    private static final String PARAM_CATE_ID = "cate_id";
    private static final String PARAM_CATE_NAME = "cate_name";
    private static final String PARAM_CHN = "is_chn";

    /**
     * Stays at the field default of 0 when there is no arguments bundle, and becomes -1 when the
     * bundle lacks the id; loadSubCategories skips loading only for -1.
     */
    private long categoryId;
    private String categoryName;
    /**
     * Chooses both the loader used in loadSubCategories and the screen opened in openCategory.
     */
    private boolean isChnMed = false;

    /**
     * Kept as a field so the asynchronous load callbacks can attach the adapter once data arrives.
     */
    private RecyclerView recyclerView;

    public static DrugSubCategoryFragment newInstance(long id, String name, boolean isChnMed) {
        Bundle args = new Bundle();
        args.putLong(PARAM_CATE_ID, id);
        args.putString(PARAM_CATE_NAME, name);
        args.putBoolean(PARAM_CHN, isChnMed);
        DrugSubCategoryFragment fragment = new DrugSubCategoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // pageName is also used as the page label of the analytics event sent in openCategory.
        pageName = "drug_sub_category";
        View rootView = inflater.inflate(DrugResources.Layout.fragment_xpd_drug_category, container, false);
        // Must run before initViews, because setupToolbar uses categoryName as the title and would
        // otherwise get null.
        readArguments();
        initViews(rootView);
        return wrapContentView(rootView);
    }

    @Override
    protected void onViewCreatedDelayed() {
        super.onViewCreatedDelayed();
        // Loading starts here, after onCreateView has assigned recyclerView, because the callbacks
        // call setupAdapter on that field.
        loadSubCategories();
    }

    private void initViews(View rootView) {
        setupToolbar(rootView);
        recyclerView = (RecyclerView) rootView.findViewById(DrugResources.Id.rv_drg_expand);
        // A layout manager must be set before the RecyclerView can lay out any rows.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

    private void setupToolbar(View rootView) {
        // drugsToolbarView is an inherited field; setDrugsToolbarView passes the configured
        // toolbar to the base class.
        drugsToolbarView = (DrugsToolbarView) rootView.findViewById(DrugResources.Id.DrugsToolbarView);
        drugsToolbarView.setTitle(categoryName);
        setDrugsToolbarView(drugsToolbarView);
    }

    private void readArguments() {
        if (getArguments() != null) {
            // -1 is the default that marks a missing id.
            categoryId = getArguments().getLong(PARAM_CATE_ID, -1);
            categoryName = getArguments().getString(PARAM_CATE_NAME);
            isChnMed = getArguments().getBoolean(PARAM_CHN, false);
        }
    }

    private void loadSubCategories() {
        // A new list is built on each call, and the adapter receives this list only after a
        // successful load.
        final ArrayList<DrugCategoryBean> subDrugCategories = new ArrayList<>();
        if (categoryId != -1) {
            if (!isChnMed) {
                DataRepository.getInstance().loadWesternCategories(categoryId, new ResultCallback<ArrayList<DrugCategoryBean>>() {
                    @Override
                    public void onSuccess(ArrayList<DrugCategoryBean> result) {
                        // A null or empty result leaves no adapter attached, so the list stays
                        // blank and no empty state is shown.
                        if (result != null && !result.isEmpty()) {
                            subDrugCategories.addAll(result);
                            setupAdapter(recyclerView, subDrugCategories);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
            } else {
                // In this branch the returned handle is registered with addDisposable.
                addDisposable(
                        DataRepository.getInstance().loadChineseMedicineCategories(categoryId, new ResultCallback<ArrayList<DrugCategoryBean>>() {

                            @Override
                            public void onSuccess(ArrayList<DrugCategoryBean> result) {
                                if (result != null && !result.isEmpty()) {
                                    subDrugCategories.addAll(result);
                                    setupAdapter(recyclerView, subDrugCategories);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {

                            }
                        }));
            }
        }
    }

    private void openCategory(DrugCategoryBean category) {
        // Navigation is skipped when the fragment has no manager, for example after it has been
        // detached.
        if (getFragmentManager() == null) {
            return;
        }
        // Sends the category id as a string together with its Chinese name.
        AnalyticsUtils.trackEventWithIds(context, pageName, "classification_subcategory",
                String.valueOf(category.id), category.cnName);
        // Western children open a component list; Chinese medicine children open a drug list and
        // pass the child's own isTraChnMed value.
        if (!isChnMed) {
            FragmentUtils.addFragmentWithAnimation(getFragmentManager(), DrugResources.Id.fl_container,
                    DrugComponentListFragment.newInstance(category.id, category.cnName, category.ATC),
                    DrugComponentListFragment.class.getName(), true, true);
        } else {
            FragmentUtils.addFragmentWithAnimation(getFragmentManager(), DrugResources.Id.fl_container,
                    DrugListFragment.newInstance(category.id, category.cnName, category.ATC, category.isTraChnMed),
                    DrugListFragment.class.getName(), true, true);
        }
    }

    private void setupAdapter(RecyclerView recyclerView, final ArrayList<DrugCategoryBean> list) {
        recyclerView.setAdapter(new BaseRecyclerAdapter<DrugCategoryBean>(context, list,
                DrugResources.Layout.layout_one_line_text_with_icon) {
            @Override
            public void bindItem(ItemViewHolder holder, int position) {
                // bean is final so that the click listener can capture it; the listener is set
                // again on every bind, so a recycled row opens its current item.
                final DrugCategoryBean bean = getItem(position);
                holder.setText(DrugResources.Id.tv_title, bean.cnName);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCategory(bean);
                    }
                });
            }
        });
    }

}
