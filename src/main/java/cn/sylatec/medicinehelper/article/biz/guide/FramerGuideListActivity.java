/*
 * Lists the guides of one maker, given by the id and name that start puts in the intent, and opens
 * a guide's summary on tap. onCreate reads the extras and builds the toolbar, list and status
 * wrapper in initViews. It calls loadGuides last, because loadGuides uses loadingHelper and
 * adapter. loadGuides fetches the list on the IO scheduler and, inside map, stores the items and
 * sets each one's download flag. The adapter and status layout are then updated on the main
 * thread. The status layout's refresh action calls loadGuides again.
 */
package cn.sylatec.medicinehelper.article.biz.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.sylatec.medicinehelper.article.ArticleResources.ArticleId;
import cn.sylatec.medicinehelper.article.ArticleResources.ArticleLayout;
import cn.sylatec.medicinehelper.common.CommonApplication.CacheUtil;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.GuideItem;
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi;
import cn.sylatec.medicinehelper.common.network.callback.ErrorConsumer;
import cn.sylatec.medicinehelper.common.network.callback.NextConsumer;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.common.widgets.standard.GuideItemView;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * 特定药企的指南列表页
 */
public class FramerGuideListActivity extends BaseSwipeBackActivity {
    private int framerId;
    private String framerName;
    private ArrayList<GuideItem> guideItems = new ArrayList<>();
    private BaseRecyclerAdapter<GuideItem> adapter;
    private StatusController loadingHelper;
    private boolean clicked;

    /**
     * Puts both values under the extra keys that onCreate reads back.
     */
    public static void start(Context context, int framerId, String framerName) {
        Intent intent = new Intent(context, FramerGuideListActivity.class);
        intent.putExtra("framerId", framerId);
        intent.putExtra("framerName", framerName);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ArticleLayout.activity_simple_loading_list);
        pageName = "maker_guide_list";
        // Defaults to 1 when the intent has no "framerId" extra.
        framerId = getIntent().getIntExtra("framerId", 1);
        framerName = getIntent().getStringExtra("framerName");
        initViews();
        loadGuides();
    }

    private void loadGuides() {
        // The loading state is shown here, so both the first load and a refresh start from it.
        showLoading();
        addDisposable(ProDrugApi.getInstance()
                .fetchGuideList(framerId, 2, 10)
                .map(new Function<CommonResults<GuideItem>, Boolean>() {
                    @Override
                    public Boolean apply(CommonResults<GuideItem> result) {
                        // map turns the response into a flag. It returns true after storing the
                        // items and marking downloads, and false when resultsValid fails, so the
                        // subscriber only replaces data on true.
                        boolean resultValid = result.resultsValid();
                        if (resultValid) {
                            guideItems = result.results.items;
                            // Runs before the items reach the adapter, so each item's download
                            // field is already set when it is bound.
                            markDownloaded();
                            return true;
                        }
                        return false;
                    }

                }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NextConsumer<Boolean>() {
                    @Override
                    public void accept(Boolean valid) {
                        super.accept(valid);
                        if (valid) {
                            adapter.replaceData(guideItems);
                        }
                        // Content is shown on both outcomes; for an invalid result the previous
                        // items stay on screen instead of an error state.
                        hideLoading();
                    }

                }, new ErrorConsumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        super.accept(throwable);
                        // Stream errors go to StatusController.handleError, which picks the state
                        // to show.
                        StatusController.handleError(loadingHelper, throwable);
                    }
                }));
    }

    private void markDownloaded() {
        for (GuideItem item : guideItems) {
            // download becomes 1 when CacheUtil reports the item's guideId as downloaded,
            // otherwise 0.
            item.download = CacheUtil.isDownloaded(item.guideId) ? 1 : 0;
        }
    }

    private void initViews() {
        setupToolbar();
        RecyclerView recyclerView = (RecyclerView) findViewById(ArticleId.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Bound to the initial empty list; loadGuides later swaps data in through replaceData.
        adapter = new BaseRecyclerAdapter<GuideItem>(mContext, guideItems, ArticleLayout.layout_guide_item) {
            @Override
            public void bindItem(ItemViewHolder holder, int position) {
                final GuideItem item = getItem(position);
                GuideItemView itemView = (GuideItemView) holder.findView(ArticleId.GuideItemView);
                itemView.bindGuideItem(item);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tracks the tap with the guideId turned into a string before the summary
                        // is opened.
                        AnalyticsUtils.trackEventWithIds(context, pageName,
                                "click_guide", item.guideId + "", "");
                        Navigator.openGuideSummaryWithIndex(item.guideId, item.title, item.fileType);
                        clicked = true;
                    }
                });
            }
        };
        recyclerView.setAdapter(adapter);
        loadingHelper = StatusController.wrap(recyclerView, true, new StatusProvider() {
            @Override
            public void onNetworkRefresh(View refresh) {
                super.onNetworkRefresh(refresh);
                // No showLoading call is needed here, because loadGuides switches to loading
                // itself.
                loadGuides();
            }

            @Override
            public boolean isRefreshable() {
                return true;
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(ArticleId.toolbar);
        DrugsToolbarView toolbarView = new DrugsToolbarView(mContext);
        toolbarView.setTitle(framerName);
        initToolbar(toolbar, toolbarView);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void showLoading() {
        loadingHelper.showLoading();
    }

    private void hideLoading() {
        loadingHelper.showContent();
    }
}
