/*
 * Shows a one-level list of drug categories and opens a sub-category screen when a category is
 * tapped. The type read from the arguments decides which repository call fills the list once
 * onViewCreatedDelayed runs. A successful call replaces the categories field and pushes that same
 * list into the adapter. The click handler reads categories by adapter position, so the field and
 * the adapter's data must hold the same items.
 */
package cn.sylatec.medicinehelper.drug.biz.drug.category;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.model.DrugCategoryBean;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.FragmentUtils;
import cn.sylatec.medicinehelper.drug.DrugResources;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;

/**
 * 药品目录
 */

public class DrugCategoryFragment2 extends BaseFragment {
    private RecyclerView recyclerView;
    /**
     * Binds each category's cnName into a one-line row; it is created in setupList, which must run
     * before any load callback calls replaceData on it.
     */
    private BaseQuickAdapter<DrugCategoryBean, BaseViewHolder> categoryAdapter;
    //typeId : {17:中医}
    private int type;
    /**
     * Starts empty and is replaced as a whole by each successful load; item clicks index into it,
     * so it has to match what the adapter shows.
     */
    private ArrayList<DrugCategoryBean> categories = new ArrayList<>();

    /**
     * Keeps the type id in the argument bundle under "type", and onCreateView reads it back from
     * there.
     */
    public static DrugCategoryFragment2 newInstance(int typeId) {
        Bundle args = new Bundle();
        args.putInt("type", typeId);

        DrugCategoryFragment2 fragment = new DrugCategoryFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(DrugResources.Layout.layout_recyclerview, container, false);
        recyclerView = (RecyclerView) view.findViewById(DrugResources.Id.recyclerView);
        // Without arguments, type stays 0, which sends loadData down the non-17 branch.
        if (getArguments() != null) {
            type = getArguments().getInt("type");
        }
        // Arguments are read before setupList, so the click handler and later loadData see the
        // final type.
        setupList();
        return view;
    }

    private void setupList() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        categoryAdapter = new BaseQuickAdapter<DrugCategoryBean, BaseViewHolder>(DrugResources.Layout.layout_one_line_text_with_icon) {
            @Override
            protected void convert(BaseViewHolder helper, DrugCategoryBean item) {
                helper.setText(DrugResources.Id.tv_title, item.cnName);
            }
        };
        recyclerView.setAdapter(categoryAdapter);

        categoryAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The position comes from the adapter, which was filled from this same list, so
                // the index lines up; a null entry is skipped.
                DrugCategoryBean category = categories.get(position);
                if (category == null) return;
                // Both branches log the same page view and event, with the category id as a
                // string, and push the same DrugSubCategoryFragment built from id, cnName and
                // isTraChnMed.
                if (type == 17) {//中医
                    AnalyticsUtils.trackPageView(context, "list_category-drug", String.valueOf(category.id), "", "");
                    AnalyticsUtils.trackEvent(context, pageName, "click_drug_category");
                    // getFragmentManager returns null once the fragment is detached; the tap is
                    // then still logged, but no screen is opened.
                    if (getFragmentManager() != null) {
                        FragmentUtils.addFragmentWithAnimation(getFragmentManager(), DrugResources.Id.fl_container,
                                DrugSubCategoryFragment.newInstance(category.id, category.cnName, category.isTraChnMed),
                                DrugSubCategoryFragment.class.getName(), true, true);
                    }
                } else {
                    AnalyticsUtils.trackPageView(context, "list_category-drug", String.valueOf(category.id), "", "");
                    AnalyticsUtils.trackEvent(context, pageName, "click_drug_category");
                    if (getFragmentManager() != null) {
                        FragmentUtils.addFragmentWithAnimation(getFragmentManager(), DrugResources.Id.fl_container,
                                DrugSubCategoryFragment.newInstance(category.id, category.cnName, category.isTraChnMed),
                                DrugSubCategoryFragment.class.getName(), true, true);
                    }
                }
            }
        });
    }

    @Override
    protected void onViewCreatedDelayed() {
        super.onViewCreatedDelayed();
        loadData();
    }

    private void loadData() {
        // Type 17 goes to loadChineseCategories; any other value, including the default 0, goes to
        // loadCategories.
        if (type == 17) {//中医
            loadChineseCategories();
        } else {
            loadCategories();
        }
    }

    private void loadCategories() {
        // The request is handed to addDisposable, and -1 is passed through as given; a null or
        // empty result leaves the list and adapter unchanged.
        addDisposable(DataRepository.getInstance()
                .loadChineseMedicineCategories(-1, new ResultCallback<ArrayList<DrugCategoryBean>>() {
                    @Override
                    public void onSuccess(ArrayList<DrugCategoryBean> result) {
                        if (result != null && !result.isEmpty()) {
                            categories = result;
                            categoryAdapter.replaceData(categories);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // A failure only shows a toast, and whatever the list showed before stays
                        // on screen.
                        showLoadError();
                    }
                }));
    }

    //中医
    private void loadChineseCategories() {
        addDisposable(DataRepository.getInstance()
                .loadWesternCategories(-1, new ResultCallback<ArrayList<DrugCategoryBean>>() {
                    @Override
                    public void onSuccess(ArrayList<DrugCategoryBean> result) {
                        if (result != null && !result.isEmpty()) {
                            categories = result;
                            categoryAdapter.replaceData(categories);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Same handling as the other loader: a null or empty success changes
                        // nothing, and an error only shows a toast.
                        showLoadError();
                    }
                }));
    }

    /**
     * The toast is skipped when the fragment has no activity, as when a response arrives after it
     * was detached.
     */
    private void showLoadError() {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), "加载失败", Toast.LENGTH_SHORT).show();
        }
    }


}
