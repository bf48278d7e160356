/*
 * Shows the list of guide framers fetched from the server and opens a chosen framer's guide list.
 * onCreate sets the layout, builds the list and its status layer in initViews, then calls
 * loadData, which fills the shared items list through the adapter. Tapping a row opens that
 * framer's guides and logs an analytics event carrying the name. The status layer calls loadData
 * again on a network refresh, so a failed load can be retried from the error view.
 */
package cn.sylatec.medicinehelper.article.biz.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.sylatec.medicinehelper.article.ArticleResources;
import cn.sylatec.medicinehelper.common.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.GuideFramerItem;
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 指南页面，显示制定者相关的信息
 */
public class GuideFramersListActivity extends BaseSwipeBackActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, GuideFramersListActivity.class));
    }

    /**
     * Starts empty so the adapter has a list to hold before the first response; a successful load
     * replaces it with the server's list rather than adding to it.
     */
    private ArrayList<GuideFramerItem> items = new ArrayList<>();
    private BaseRecyclerAdapter<GuideFramerItem> adapter;
    /**
     * Set in initViews; showLoading and hideLoading both go through it, so it must exist before
     * loadData runs.
     */
    private StatusController stateLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ArticleResources.ArticleLayout.activity_simple_loading_list);
        pageName = "maker_list";
        // initViews has to come first: loadData calls showLoading on stateLayout and later
        // replaceData on adapter, and both are created in initViews.
        initViews();
        loadData();
    }

    /**
     * Switches to the loading view, then fetches. An error is handed to
     * StatusController.handleError, and a valid result replaces the list and shows the content.
     */
    private void loadData() {
        showLoading();
        ProDrugApi.getInstance().fetchFramer(new ResultCallback<CommonResults<GuideFramerItem>>() {
            @Override
            public void onError(Throwable e) {
                StatusController.handleError(stateLayout, e);
            }

            @Override
            public void onSuccess(CommonResults<GuideFramerItem> items) {
                if (items.resultsValid()) {
                    // The field and the adapter get the same list reference from the response.
                    GuideFramersListActivity.this.items = items.results.items;
                    adapter.replaceData(GuideFramersListActivity.this.items);
                    hideLoading();
                }
            }
        });
    }

    private void initViews() {
        setupToolbar();
        RecyclerView recyclerView = (RecyclerView) findViewById(ArticleResources.ArticleId.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BaseRecyclerAdapter<GuideFramerItem>(mContext, items,
                ArticleResources.ArticleLayout.layout_one_line_text_with_icon) {
            @Override
            public void bindItem(ItemViewHolder holder, final int position) {
                // data and context used here belong to BaseRecyclerAdapter; position is captured
                // when the row is bound.
                holder.setText(ArticleResources.ArticleId.tv_title, data.get(position).name);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The id and name of the tapped row are passed on to
                        // FramerGuideListActivity, and the same name is sent as the "maker" value
                        // of the click event.
                        FramerGuideListActivity.start(context, data.get(position).id, data.get(position).name);
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("maker", data.get(position).name);
                        AnalyticsUtils.trackEventWithExtra(context, GuideFramersListActivity.this.pageName, "click_guide_maker", params);
                    }
                });
            }
        };
        recyclerView.setAdapter(adapter);
        // Wraps the RecyclerView so loading, error and content views swap in its place; a network
        // refresh reruns loadData.
        stateLayout = StatusController.wrap(recyclerView, true, new StatusProvider() {
            @Override
            public void onNetworkRefresh(View view) {
                super.onNetworkRefresh(view);
                loadData();
            }

            @Override
            public boolean isRefreshable() {
                return true;
            }
        });
    }

    /**
     * Builds a DrugsToolbarView with a fixed title and hands it to the base class's initToolbar
     * together with the layout's Toolbar.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(ArticleResources.ArticleId.toolbar);
        DrugsToolbarView toolbarView = new DrugsToolbarView(mContext);
        toolbarView.setTitle("制定者");
        initToolbar(toolbar, toolbarView);
    }

    private void showLoading() {
        stateLayout.showLoading();
    }

    private void hideLoading() {
        stateLayout.showContent();
    }

}
