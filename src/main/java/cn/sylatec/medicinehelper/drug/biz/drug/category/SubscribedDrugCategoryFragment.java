/*
 * Lists the drug categories the user has followed and opens a drug screen when one is tapped.
 * After the view is created, FavoriteManager supplies the followed ids, which are joined into a
 * comma-separated string; DataRepository returns those categories, which replace the contents of
 * the shared categories list shown by the adapter, and StatusController switches between content
 * and an empty view. Between onStart and onStop the fragment is registered on EventBus, so a
 * FavoriteChangeEvent of type 6 reloads the list; onStop also syncs favorites for that same type.
 * Pull to refresh redisplays the current list without fetching it again.
 */
package cn.sylatec.medicinehelper.drug.biz.drug.category;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sylatec.medicinehelper.common.adapter.BaseLoadMoreAdapter;
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.event.FavoriteChangeEvent;
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager;
import cn.sylatec.medicinehelper.common.model.DrugCategoryBean;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.util.FragmentUtils;
import cn.sylatec.medicinehelper.drug.DrugResources;

import java.util.ArrayList;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SubscribedDrugCategoryFragment extends BaseFragment {

    /**
     * The adapter is given the same categories list each time through setNewData, so the rows and
     * the click positions always index one list.
     */
    private BaseLoadMoreAdapter<DrugCategoryBean, BaseViewHolder> categoryAdapter;
    /**
     * Shared by the adapter, the click listener and the refresh handler; only loadCategories
     * changes its contents.
     */
    private ArrayList<DrugCategoryBean> categories = new ArrayList<>();
    /**
     * Created in onViewCreated by wrapping refreshLayout, so it depends on initViews having run
     * first.
     */
    private StatusController statusView;
    private SwipeRefreshLayout refreshLayout;

    public static SubscribedDrugCategoryFragment newInstance() {
        Bundle args = new Bundle();
        SubscribedDrugCategoryFragment fragment = new SubscribedDrugCategoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        pageName = "subscribe_drug_category";
        View rootView = inflater.inflate(DrugResources.Layout.fragment_sub_drug_cate, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // refreshLayout is already assigned by initViews in onCreateView; the provider supplies
        // the text shown in the empty state.
        statusView = StatusController.wrap(refreshLayout, new StatusProvider() {
            @Override
            public String getEmptyText() {
                return "空空如也，快去关注吧";
            }
        });
    }

    @Override
    protected void onViewCreatedDelayed() {
        super.onViewCreatedDelayed();
        // Both calls depend on refreshLayout and statusView, which were set in the earlier
        // lifecycle steps.
        loadCategories();
        setupRefresh();
    }

    private void initViews(final View rootView) {
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(DrugResources.Id.srl_sub_drug_cate);

        // orientation vertical
        RecyclerView categoryRecyclerView = (RecyclerView) rootView.findViewById(DrugResources.Id.rv_drug_cate);
        categoryAdapter = new BaseLoadMoreAdapter<DrugCategoryBean, BaseViewHolder>(DrugResources.Layout.layout_one_line_text_with_icon,
            categories) {
            @Override
            protected void convert(BaseViewHolder holder, DrugCategoryBean item) {
                // Each row shows only the category's Chinese name.
                holder.setText(DrugResources.Id.tv_title, item.cnName);
            }
        };

        categoryAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Navigation happens only when this fragment is nested inside a parent fragment.
                if (getParentFragment() != null) {
                    // position indexes categories directly, which is valid because the adapter
                    // displays that same list.
                    DrugCategoryBean category = categories.get(position);
                    // isTraChnMed picks the destination, so true can be passed as a constant to
                    // DrugListFragment in this branch.
                    if (category.isTraChnMed) {
                        FragmentUtils.addFragmentWithAnimation(getFragmentManager(), DrugResources.Id.fl_container,
                            DrugListFragment.newInstance(category.id,
                                category.cnName, category.ATC, true),
                            DrugListFragment.class.getName(), true, true);
                    } else {
                        FragmentUtils.addFragmentWithAnimation(getFragmentManager(), DrugResources.Id.fl_container,
                            DrugComponentListFragment.newInstance(category.id,
                                category.cnName, category.ATC),
                            DrugComponentListFragment.class.getName(), true, true);
                    }
                }
            }
        });

        categoryRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        categoryRecyclerView.setAdapter(categoryAdapter);
    }

    private void loadCategories() {
        // The followed ids are joined with commas, so ids "12" and "34" become "12,34" and the
        // request asks for both at once.
        String catelIds = TextUtils.join(",", FavoriteManager.getFavoriteBodies(context, 6, 1));
        addDisposable(DataRepository.getInstance().loadCategoriesByIds(catelIds,
            new ResultCallback<ArrayList<DrugCategoryBean>>() {
                @Override
                public void onSuccess(ArrayList<DrugCategoryBean> result) {
                    // Cleared when the response arrives so a reload triggered by onEvent replaces the
                    // list instead of appending to it.
                    categories.clear();
                    // With a null or empty result the cleared list is still pushed to the adapter,
                    // so old rows vanish before the empty view shows.
                    if (result == null || result.isEmpty()) {
                        categoryAdapter.setNewData(categories);
                        statusView.showEmpty();
                    } else {
                        categories.addAll(result);
                        categoryAdapter.setNewData(categories);
                        statusView.showContent();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // An error is shown the same way as an empty result: no rows and the empty
                    // view.
                    categories.clear();
                    categoryAdapter.setNewData(categories);
                    statusView.showEmpty();
                }
            }));
    }

    /**
     * 下拉刷新事件
     */
    private void setupRefresh() {
        // The refresh handler does no network call; it only redisplays what categories already
        // holds.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is switched on and then off within the same call, so it stops as
                // soon as the redisplay ends.
                refreshLayout.setRefreshing(true);
                if (!categories.isEmpty()) {
                    categoryAdapter.setNewData(categories);
                    statusView.showContent();
                } else {
                    statusView.showEmpty();
                }
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Syncs the favorites of type 6, the same type this fragment loads and listens for.
        FavoriteManager.syncFavorites(context, 6, false);
        // Paired with the register call in onStart, so events are received only while the fragment
        // is started.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    /*******************
     * 本地数据变化
     ******************/

    @Subscribe
    public void onEvent(FavoriteChangeEvent event) {
        // Only favorite changes of type 6 trigger a reload; every other type is ignored.
        if (event.type == 6) {
            loadCategories();
        }
    }
}
