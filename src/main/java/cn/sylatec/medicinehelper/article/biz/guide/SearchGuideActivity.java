/*
 * Guide search screen that switches between a search-history list and a paged result list. A
 * search from the toolbar stores the keyword and calls performSearch. performSearch resets to page
 * 1 and calls fetchGuides, which queries SubjectGuideApi off the main thread. On that thread a
 * non-empty response records the keyword in history and marks each item's downloaded state.
 * Results are delivered on the main thread and appended to the list. Scrolling to the end calls
 * loadNextPage, which advances the shared PageBean and fetches again. showState chooses between
 * the history, results, no-result and loading views. onResume refreshes the downloaded flag of the
 * last tapped result.
 */
package cn.sylatec.medicinehelper.article.biz.guide;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.sylatec.medicinehelper.article.ArticleResources;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.adapter.HistoryAdapter;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.model.CommonRspGuide;
import cn.sylatec.medicinehelper.common.model.GuideItem;
import cn.sylatec.medicinehelper.common.model.HistoryItem;
import cn.sylatec.medicinehelper.common.model.PageBean;
import cn.sylatec.medicinehelper.common.network.api.SubjectGuideApi;
import cn.sylatec.medicinehelper.common.network.callback.ErrorConsumer;
import cn.sylatec.medicinehelper.common.provider.history.HistoryValues;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.ListJoiner;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.medicinehelper.common.widgets.standard.GuideItemView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.disposables.Disposable;

public class SearchGuideActivity extends BaseSwipeBackActivity {

    /**
     * Starts with a shared-element transition that pairs the caller's search view with the name
     * "search".
     */
    public static void start(Activity context, View searchView) {
        context.startActivity(new Intent(context, SearchGuideActivity.class),
                ActivityOptionsCompat.makeSceneTransitionAnimation(context, searchView, "search").toBundle());
    }

    private DrugsSearchView searchView;
    /**
     * Holds the current pageIndex and the count from the latest response. loadNextPage moves it
     * forward, and a failed load-more moves it back.
     */
    private PageBean page = new PageBean();
    private String keyword;
    private ArrayList<HistoryItem> historyItems = new ArrayList<>();
    private HistoryAdapter historyAdapter;
    private RecyclerView historyList;
    private RecyclerView resultList;
    /**
     * The same list is given to the adapter and passed again to setNewData, so results.get(i) in
     * the click handler reads the row the adapter shows.
     */
    private ArrayList<GuideItem> results;
    private ResultAdapter resultAdapter;
    private StatusController stateLayout;
    /**
     * The request in flight; fetchGuides disposes it before starting another, so a stale response
     * cannot add rows to a newer search.
     */
    private Disposable searchDisposable;
    /**
     * Index of the last tapped result, 0 until a tap; onResume uses it.
     */
    private int clickedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupFadeTransition();

        setContentView(ArticleResources.ArticleLayout.activity_search_guides);
        pageName = "search_guide";

        setupSearchToolbar();

        // The retry path shows loading and reruns performSearch with the stored keyword.
        stateLayout = StatusController.wrap(findViewById(ArticleResources.ArticleId.fl_content), new StatusProvider() {
            @Override
            public void onNetworkRefresh(View view) {
                super.onNetworkRefresh(view);
                stateLayout.showLoading();
                performSearch();
            }

            @Override
            public boolean isRefreshable() {
                return true;
            }
        });

        // The result list is built first because initHistoryList calls loadHistory, and showState
        // then sets the visibility of resultList.
        initResultList();
        initHistoryList();
    }

    private void initHistoryList() {
        historyList = (RecyclerView) findViewById(ArticleResources.ArticleId.rv_sch_history);
        historyAdapter = new HistoryAdapter(this, historyItems);
        historyAdapter.setListener(new HistoryAdapter.HistoryItemListener() {
            @Override
            public void onClearAll() {
                new AlertDialog.Builder(SearchGuideActivity.this)
                        .setTitle("提示")
                        .setMessage("您确定清除搜索记录吗？")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clears both the adapter's rows and the stored history of type 4,
                                // the type saveSearchRecord writes.
                                historyAdapter.clearHistory();
                                HistoryItem.clearHistory(SearchGuideActivity.this, 4);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            }

            @Override
            public void onItemClick(HistoryItem item) {
                if (item != null) {
                    searchView.setText(item.name);
                }
            }

            @Override
            public void onItemDelete(HistoryItem item) {
                // Deletes the stored record by its id; for keyword searches that id is the
                // keyword's hashCode.
                HistoryItem.removeHistory(SearchGuideActivity.this, item.id, 4);
            }
        });

        historyList.setLayoutManager(new LinearLayoutManager(this));
        historyList.setAdapter(historyAdapter);
        historyList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any change in scroll state hides the soft keyboard.
                hideKeyboard();
            }
        });
        loadHistory();
    }

    private void loadHistory() {
        // Reads stored history of type 4. A null or empty result shows the result list instead of
        // the history.
        historyItems = HistoryItem.getHistoryMap(mContext, 4, 10);
        if (historyItems != null && !historyItems.isEmpty()) {
            historyAdapter.updateHistory(mContext, historyItems);
            showState("state_show_history");
        } else {
            showState("state_show_result");
        }
    }

    private void initResultList() {
        resultList = (RecyclerView) findViewById(ArticleResources.ArticleId.sch_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        results = new ArrayList<>();
        resultAdapter = new ResultAdapter(results);
        resultAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int i) {
                // Remembered so onResume can refresh this row's downloaded flag after the guide
                // screen returns.
                clickedPosition = i;
                GuideItem item = results.get(i);
                AnalyticsUtils.trackEventWithIds(mContext, pageName, "click_guide_search_result", String.valueOf(item.id),
                        item.title);
                Navigator.openGuideSummaryWithIndex(item.id, item.title, item.fileType);
            }
        });
        resultList.setLayoutManager(layoutManager);
        resultList.setAdapter(resultAdapter);
        // The load-more listener is tied to resultList, and each request also hides the keyboard.
        resultAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadNextPage();
                hideKeyboard();
            }
        }, resultList);
    }

    private void setupSearchToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(ArticleResources.ArticleId.toolbar);
        View toolbarView = getLayoutInflater().inflate(ArticleResources.ArticleLayout.toolbar_search_style, null, false);
        toolbarView.findViewById(ArticleResources.ArticleId.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchView = (DrugsSearchView) toolbarView.findViewById(ArticleResources.ArticleId.search);
        searchView.setHint("搜指南");
        searchView.setDefaultKeyWord("高血压");
        searchView.setSearchListener(new DrugsSearchView.OnSearchListener() {
            @Override
            public void onSearch(String keyword, boolean inputDone) {
                // A keyword of only spaces counts as empty and brings back the history view. A
                // non-blank keyword is stored untrimmed, so " abc " is searched and saved with its
                // spaces.
                if (!TextUtils.isEmpty(keyword.trim())) {
                    SearchGuideActivity.this.keyword = keyword;
                    performSearch();
                } else {
                    results.clear();
                    resultAdapter.setNewData(results);
                    loadHistory();
                }
            }
        });
        initToolbar(toolbar, toolbarView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A drag that reaches the activity itself hides the keyboard and is consumed.
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            hideKeyboard();
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private void hideKeyboard() {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    /**
     * On the last page it only ends load-more. Otherwise it advances the page and fetches it as a
     * load-more request.
     */
    private void loadNextPage() {
        if (!page.isLastPage()) {
            page.getNextPage();
            fetchGuides(true, page.pageIndex);
        } else {
            resultAdapter.loadMoreEnd();
        }
    }

    /**
     * An empty keyword does nothing. Otherwise it logs the search, goes back to page 1 and empties
     * the list before the first-page fetch.
     */
    private void performSearch() {
        if (!TextUtils.isEmpty(keyword)) {
            AnalyticsUtils.trackEventWithIds(this, pageName, "guide_search", "", keyword);
            page.pageIndex = 1;
            results.clear();
            resultAdapter.setNewData(results);
            fetchGuides(false, page.pageIndex);
        }
    }

    /**
     * hasResult is true for load-more requests on an existing list and false for a new first-page
     * search, which shows the loading view.
     */
    private void fetchGuides(final boolean hasResult, int requestPage) {
        if (!hasResult) {
            showState("state_loading");
        }
        if (searchDisposable != null) {
            searchDisposable.dispose();
        }
        // A one-element array lets the map step pass the whole response, including count, to the
        // subscriber, because a lambda-captured local cannot be reassigned.
        final CommonRspGuide<?>[] response = new CommonRspGuide<?>[1];

        searchDisposable = SubjectGuideApi.getInstance().queryGuideItems(keyword, String.valueOf(requestPage))
                .map(new Function<CommonRspGuide<GuideItem>, ArrayList<GuideItem>>() {
                    @Override
                    public ArrayList<GuideItem> apply(CommonRspGuide<GuideItem> guideItemCommonRspGuide) throws Exception {
                        if (guideItemCommonRspGuide != null && guideItemCommonRspGuide.data != null && !guideItemCommonRspGuide.data.isEmpty()) {
                            // Runs on the io thread for every non-empty page. The keyword's
                            // hashCode is the record id, so repeating a search reuses the same id.
                            saveSearchRecord(keyword.hashCode(), keyword);
                            response[0] = guideItemCommonRspGuide;
                            for (GuideItem guideItem : guideItemCommonRspGuide.data) {
                                // Sets download to 1 or 0 from the local cache, for the row view
                                // to show.
                                guideItem.download = CommonApplication.CacheUtil.isDownloaded(guideItem.id) ? 1 : 0;
                            }
                            return guideItemCommonRspGuide.data;
                        } else {
                            // An empty first page sends the subscriber to the no-result state;
                            // an empty later page ends load-more.
                            return new ArrayList<>();
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ArrayList<GuideItem>>() {
                    @Override
                    public void accept(ArrayList<GuideItem> guideItems) throws Exception {
                        if (guideItems != null && !guideItems.isEmpty()) {
                            // response[0] is set whenever the list is non-empty, so count comes
                            // from the response that was just mapped.
                            page.count = response[0].count;
                            // A first-page response clears the list once more before adding its
                            // rows.
                            if (!hasResult) {
                                results.clear();
                                resultAdapter.setNewData(results);
                            }
                            showResults(guideItems);
                        } else if (hasResult) {
                            resultAdapter.loadMoreEnd();
                        } else {
                            showState("state_no_result");
                            AnalyticsUtils.trackPageView(mContext, "list_search-guide", "", "", keyword);
                        }
                    }
                }, new ErrorConsumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        super.accept(throwable);
                        if (hasResult) {
                            // Steps back the page loadNextPage advanced, so the retry asks for it
                            // again.
                            page.getPrevPage();
                            resultAdapter.loadMoreFail();
                        } else {
                            StatusController.handleError(stateLayout, throwable);
                        }
                    }
                });
        addDisposable(searchDisposable);
    }

    /**
     * Shows the result view, appends the rows and marks load-more complete. Load-more is disabled
     * when the rows do not fill the screen, and the page view is logged with the rows joined by
     * commas.
     */
    private void showResults(ArrayList<GuideItem> guideItems) {
        showState("state_show_result");
        resultAdapter.addData(guideItems);
        resultAdapter.loadMoreComplete();
        resultAdapter.disableLoadMoreIfNotFullPage(resultAdapter.getRecyclerView());
        AnalyticsUtils.trackPageView(mContext, "list_search-guide", "", ListJoiner.join(",", guideItems), keyword);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Writes a type-4 history row through the content resolver, the same type that loadHistory
     * reads.
     */
    private void saveSearchRecord(int id, String keyword) {
        HistoryValues historyValues = new HistoryValues();
        historyValues.putId(id);
        historyValues.putName(keyword);
        historyValues.putType(4);
        historyValues.insert(mContext.getContentResolver());
    }

    /**
     * An unrecognised state string changes nothing.
     */
    private void showState(String state) {
        switch (state) {
            case "state_show_history":
                stateLayout.showContent();
                historyList.setVisibility(View.VISIBLE);
                resultList.setVisibility(View.GONE);
                break;
            case "state_show_result":
                stateLayout.showContent();
                historyList.setVisibility(View.GONE);
                resultList.setVisibility(View.VISIBLE);
                break;
            case "state_no_result":
                stateLayout.showNoSearchResult();
                break;
            case "state_loading":
                stateLayout.showLoading();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guards against a stale index. With an empty list and clickedPosition 0, 0 < 0 is false
        // and nothing is refreshed.
        if (clickedPosition < resultAdapter.getItemCount()) {
            GuideItem item = resultAdapter.getItem(clickedPosition);
            if (item != null) {
                item.download = CommonApplication.CacheUtil.isDownloaded(item.id) ? 1 : 0;
                resultAdapter.notifyItemChanged(clickedPosition);
            }
        }
    }

    @Override
    protected boolean useDefaultTransformAnim() {
        return false;
    }

    /**
     * Binds each GuideItem to the layout's GuideItemView.
     */
    private class ResultAdapter extends BaseQuickAdapter<GuideItem, BaseViewHolder> {
        ResultAdapter(ArrayList<GuideItem> data) {
            super(ArticleResources.ArticleLayout.layout_guide_item, data);
        }

        @Override
        protected void convert(BaseViewHolder holder, GuideItem guideItem) {
            GuideItemView itemView = (GuideItemView) holder.getView(ArticleResources.ArticleId.GuideItemView);
            itemView.bindGuideItem(guideItem);
        }
    }
}
