/*
 * Shows the drug categories the user has subscribed to, lets them unsubscribe or resubscribe each
 * one, and opens a category's drug list. Each time the screen starts, onStart clears the shared
 * categories list and reads the favorite ids of type 6. It then asks DataService for the matching
 * categories, and the result either fills categories and goes to the adapter or is replaced by the
 * empty layout. toggleFocus edits both the favorite store and categories, the pull-to-refresh
 * handler re-binds categories as they stand, and onStop syncs type 6 favorites. refreshLayout,
 * recyclerView and emptyLayout are switched together between the list state and the empty state.
 */
package cn.sylatec.medicinehelper.biz.drugdis;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.data.DataService;
import cn.sylatec.medicinehelper.viewholder.RecyclerViewHolder;
import cn.sylatec.medicinehelper.model.DrugCategoryBean;
import cn.sylatec.medicinehelper.util.FavoriteUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;

import rx.Subscriber;

public class SubDrugCateActivity extends BaseActivity2 {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * Shared list of subscribed categories. loadSubscribedCategories clears and refills it,
     * toggleFocus edits it in place, and it is handed to the adapter on load and on refresh.
     */
    private ArrayList<DrugCategoryBean> categories;
    private LinearLayout emptyLayout;
    private BaseRecyclerAdapter<DrugCategoryBean> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_drug_cate);
        this.pageName = "subscribe_drug_category";
        setupToolbar();
        initViews();
        this.categories = new ArrayList<>();
        // This only installs the swipe listener. The data is fetched in onStart, so it is reloaded
        // each time the screen becomes visible again.
        setupRefresh();

    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 10) {
            @Override
            protected void onNavigationClick() {
                finish();
            }
        };
        toolbarHelper.setTitle(0, getString(R.string.sub_drug_cate));
        super.initToolbar(toolbar, toolbarHelper);
    }

    private void initViews() {
        this.refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_sub_drug_cate);
        this.recyclerView = (RecyclerView) findViewById(R.id.rv_drug_cate);
        this.emptyLayout = (LinearLayout) findViewById(R.id.layout_empty_result);
        emptyLayout.setVisibility(View.GONE);
        this.adapter = new BaseRecyclerAdapter<DrugCategoryBean>(this, this.categories, R.layout.layout_sub_drug_cate) {

            @Override
            public void bindItem(RecyclerViewHolder holder, int position) {
                final DrugCategoryBean bean = getItem(position);
                holder.setText(R.id.tv_drug_sub_cate_name, bean.cnName);
                // Each row starts with the subscribed icon because the listed categories were
                // loaded from the favorite ids; toggleFocus swaps the icon on tap.
                holder.setImageResource(R.id.iv_sub_un_sub, R.drawable.drug_focus_ok);
                holder.setOnViewClickListener(R.id.iv_sub_un_sub, new RecyclerViewHolder.OnViewClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        toggleFocus((ImageView) v, bean);
                    }
                });
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Traditional Chinese medicine categories open the drug list directly,
                        // passing true, and other categories open the component list. Both targets
                        // get the id, the Chinese name and the ATC code.
                        Intent intent = bean.isTraChnMed ?
                                DrugListActivity.newIntent(SubDrugCateActivity.this, bean.id, bean.cnName,
                                        bean.ATC, true) :
                                DrugComponentListActivity.newIntent(SubDrugCateActivity.this, bean.id, bean
                                        .cnName, bean.ATC);
                        startActivity(intent);
                    }
                });
            }
        };
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(adapter);
    }

    private void setupRefresh() {
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh does not refetch anything. It only re-binds the in-memory list, which
                // toggleFocus may have shrunk or grown since the last load.
                refreshLayout.setRefreshing(true);
                if (!categories.isEmpty()) {
                    adapter.setData(categories);
                } else {
                    // With nothing subscribed, the swipe container itself is hidden, so no further
                    // pull is possible. It stays hidden until a later load with results makes it
                    // visible again.
                    refreshLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void toggleFocus(ImageView focusImg, DrugCategoryBean bean) {
        // The current state is read before toggling. A category that is a favorite now gets the
        // outline icon and is removed from the list; otherwise it gets the subscribed icon and is
        // re-added.
        if (FavoriteUtil.isFavorite(this, 6, String.valueOf(bean.id))) {
            focusImg.setImageResource(R.drawable.drug_focus_btn);
            categories.remove(bean);
        } else {
            focusImg.setImageResource(R.drawable.drug_focus_ok);
            categories.add(bean);
        }
        // The toggle runs after the check above, so the icon and list changes reflect the state
        // before this call. Toggling first would invert them.
        FavoriteUtil.toggleFavorite(this, 6, String.valueOf(bean.id));
    }


    @Override
    protected void onStart() {
        super.onStart();
        //LOAD Data
        loadSubscribedCategories();
    }

    /**
     * Rebuilds categories from the stored favorite ids; for example, ids 3 and 8 are sent as
     * "3,8". Clearing first keeps repeated onStart calls from duplicating entries.
     */
    private void loadSubscribedCategories() {
        if (this.categories != null) {
            this.categories.clear();
        } else {
            this.categories = new ArrayList<>();
        }
        String catesStr = TextUtils.join(",", FavoriteUtil.getFavoriteIds(this,
                6, 1));
        DataService.getInstance().getCategoriesByIds(catesStr, new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // A failed request is shown the same way as having no subscriptions.
                refreshLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNext(Object o) {
                handleCategories((ArrayList<DrugCategoryBean>) o);
            }

            public void handleCategories(ArrayList<DrugCategoryBean> categories) {
                // A null or empty result also counts as no subscriptions, so the empty layout is
                // shown instead of the list.
                if (categories != null && !categories.isEmpty()) {
                    SubDrugCateActivity.this.categories.addAll(categories);
                    SubDrugCateActivity.this.adapter.setData(SubDrugCateActivity.this.categories);
                    refreshLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    refreshLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Syncs type 6 favorites when the screen stops, after any toggles made while it was
        // visible.
        FavoriteUtil.syncFavorites(this, 6, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
