/*
 * Search screen for news articles. The toolbar's search field sends a nonblank keyword to the
 * presenter, which calls back through the NewsSearchView methods to show one of five states:
 * loading, no result, no network, the result list or the search history. The result list asks the
 * presenter for further pages on load-more. The history list, read from HistoryItem storage,
 * appears when the keyword is cleared or when there is no search yet. onCreate sets the layout
 * before initViews, because initViews looks its views up by id. Tapping a result opens
 * ArticleDetailActivity for that item.
 */
package cn.sylatec.medicinehelper.article.biz.news.search;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.sylatec.medicinehelper.article.ArticleResources.ArticleId;
import cn.sylatec.medicinehelper.article.ArticleResources.ArticleLayout;
import cn.sylatec.medicinehelper.article.biz.news.ArticleDetailActivity;
import cn.sylatec.medicinehelper.common.adapter.BaseLoadMoreAdapter;
import cn.sylatec.medicinehelper.common.adapter.HistoryAdapter;
import cn.sylatec.medicinehelper.common.base.mvp.BaseMvpActivity;
import cn.sylatec.medicinehelper.common.model.HistoryItem;
import cn.sylatec.medicinehelper.common.model.NewsItem;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.medicinehelper.common.widgets.NewsItemView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;

/**
 * 文章搜索
 */
public class NewsSearchActivity extends BaseMvpActivity<NewsSearchPresenter>
        implements NewsSearchContract.NewsSearchView {

    /**
     * Launches the screen with an explicit intent that carries no extras.
     */
    public static void start(Activity act) {
        Intent starter = new Intent(act, NewsSearchActivity.class);
        act.startActivity(starter);
    }

    private RecyclerView historyList;
    private RecyclerView resultList;
    private NewsListAdapter resultAdapter;
    private DrugsSearchView searchView;
    private HistoryAdapter historyAdapter;
    private StatusController stateLayout;
    /**
     * Holds the list last read by loadHistory. loadHistory replaces this reference, so each later
     * list reaches the adapter only through updateHistory.
     */
    private ArrayList<HistoryItem> historyItems = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupFadeTransition();
        setContentView(ArticleLayout.activity_search_news);
        // Set before any analytics call, because the search event and the result-click event both
        // report it as the page.
        pageName = "search_news";
        injectDependencies();
        initViews();
    }

    @Override
    protected boolean useDefaultTransformAnim() {
        return false;
    }

    @Override
    protected View createToolbarView() {
        // Builds the custom toolbar with a back button and the search field. The search listener
        // installed here is where every new search starts.
        View toolbarView = getLayoutInflater()
                .inflate(ArticleLayout.toolbar_search_style, null, false);
        toolbarView.findViewById(ArticleId.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchView = (DrugsSearchView) toolbarView.findViewById(ArticleId.search);
        searchView.setHint("布洛芬");
        searchView.setSearchListener(new DrugsSearchView.OnSearchListener() {
            @Override
            public void onSearch(String keyword, boolean btnSearch) {
                // Blank input, for example only spaces, does not search: it empties the result
                // list and falls back to history. A real keyword is tracked and starts a page-1
                // search.
                if (!TextUtils.isEmpty(keyword.trim())) {
                    AnalyticsUtils
                            .trackEventWithIds(mContext, pageName, "news_search", "", keyword);
                    // false marks a fresh search, so the presenter resets to page 1 and shows the
                    // loading state.
                    presenter.search(keyword, false);
                } else {
                    resultAdapter.setNewData(new ArrayList<NewsItem>());
                    loadHistory();
                }
            }
        });
        return toolbarView;
    }

    private void injectDependencies() {
        DaggerNewsSearchComponent.builder()
                .appComponent(createAppComponent())
                .module(new NewsSearchModule(this))
                .build()
                .inject(this);
    }

    private void initViews() {
        initResultList();
        initHistoryList();
        // Wraps the content area so that loading, empty and no-network views can overlay it. A
        // network refresh shows loading and repeats the last keyword from page 1.
        stateLayout = StatusController.wrap(findViewById(ArticleId.fl_content), new StatusProvider() {
            @Override
            public void onNetworkRefresh(View view) {
                super.onNetworkRefresh(view);
                stateLayout.showLoading();
                presenter.search(presenter.getKeyword(), false);
            }

            @Override
            public boolean isRefreshable() {
                return true;
            }
        });
        // The screen starts on history, or on the empty result list when no history is stored.
        loadHistory();
    }

    private void initResultList() {
        resultList = (RecyclerView) findViewById(ArticleId.sch_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        resultAdapter = new NewsListAdapter(new ArrayList<NewsItem>());
        resultList.setLayoutManager(layoutManager);
        resultList.setAdapter(resultAdapter);
        // Load-more goes to the presenter. The presenter ignores it when no keyword is set or a
        // request is in flight, and reports the end of paging after the last page.
        resultAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                presenter.loadNextPage();
                hideKeyboard();
            }
        }, resultList);
    }

    private void initHistoryList() {
        //历史记录
        historyList = (RecyclerView) findViewById(ArticleId.rv_sch_history);
        historyAdapter = new HistoryAdapter(this, historyItems);
        historyAdapter.setListener(new HistoryAdapter.HistoryItemListener() {
            @Override
            public void onClearAll() {
                // Clearing asks for confirmation first. Only the positive button empties the
                // adapter, deletes the stored history and hides the list.
                new AlertDialog.Builder(mContext)
                        .setTitle("提示")
                        .setMessage("您确定清除搜索记录吗？")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (historyItems != null) {
                                    historyAdapter.clearHistory();
                                    HistoryItem.clearHistory(mContext, 6);
                                    historyList.setVisibility(View.GONE);
                                }
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }

            @Override
            public void onItemClick(HistoryItem item) {
                // Puts the chosen past keyword back into the search field.
                if (item != null) {
                    searchView.setText(item.name);
                }
            }

            @Override
            public void onItemDelete(HistoryItem item) {
                // Deletes the entry from storage by its id, using the same type value 6 as
                // loadHistory and the presenter.
                HistoryItem.removeHistory(NewsSearchActivity.this, item.id, 6);
            }
        });
        historyList.setLayoutManager(new LinearLayoutManager(this));
        historyList.setAdapter(historyAdapter);
        // Any change in scroll state on the history list dismisses the keyboard.
        historyList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                hideKeyboard();
            }
        });
    }

    private void loadHistory() {
        //加载历史
        historyItems = HistoryItem.getHistoryMap(mContext, 6, 10);
        if (historyItems == null || historyItems.isEmpty()) {
            switchState("state_show_result");
        } else {
            historyAdapter.updateHistory(mContext, historyItems);
            switchState("state_show_history");
        }
    }

    /**
     * Returns the six characters after the first '#', or an empty string when hasColorTag fails.
     * For the title <font color="#ff0000">x</font> it returns ff0000. The slice always fits,
     * because hasColorTag requires that '#' to come before '</font>', which is itself seven
     * characters long.
     */
    private String extractColor(String value) {
        return hasColorTag(value) ? value.substring(value.indexOf("#") + 1, value.indexOf("#") + 7)
                : "";
    }

    /**
     * Requires a '<font color=' opening, the first '#' after it, and a '</font>' after that '#'. A
     * title such as '#1 <font color=...' fails, because its first '#' comes before the tag.
     */
    private boolean hasColorTag(String value) {
        int start = value.indexOf("<font color=");
        int colorIndex = value.indexOf("#");
        int end = value.indexOf("</font>");
        return value.contains("<font color=") && value.contains("</font>")
                && value.contains("#") && -1 < start && start < colorIndex && colorIndex < end;
    }

    private void hideKeyboard() {
        // Without a focused view there is no window token to pass, so nothing is hidden.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager
                        .hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void showLoading() {
        switchState("state_loading");
    }

    @Override
    public void showNoResult() {
        switchState("state_no_result");
    }

    @Override
    public void showNoNetwork() {
        switchState("state_no_network");
    }

    @Override
    public void onDataLoaded() {
        // Ends the adapter's current load-more so that another page can be requested.
        resultAdapter.loadMoreComplete();
    }

    @Override
    public void onLoadMoreEnd() {
        // Marks load-more as finished for the current results.
        resultAdapter.loadMoreEnd();
    }

    @Override
    public void showResults(ArrayList<NewsItem> newsItems) {
        // The presenter passes its accumulated list, so each page replaces the adapter data with
        // every item loaded so far.
        switchState("state_show_result");
        resultAdapter.setNewData(newsItems);
        resultAdapter.loadMoreComplete();
    }

    /**
     * Only the result and history states toggle the two lists. The other states change the status
     * overlay alone, and an unknown name does nothing.
     */
    private void switchState(String state) {
        switch (state) {
            case "state_show_result":
                stateLayout.showContent();
                resultList.setVisibility(View.VISIBLE);
                historyList.setVisibility(View.GONE);
                break;
            case "state_show_history":
                stateLayout.showContent();
                resultList.setVisibility(View.GONE);
                historyList.setVisibility(View.VISIBLE);
                break;
            case "state_loading":
                stateLayout.showLoading();
                break;
            case "state_no_result":
                stateLayout.showNoSearchResult();
                break;
            case "state_no_network":
                stateLayout.showNoNetwork();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity directly, without the superclass handling.
        finish();
    }


    /**
     * Binds search results and recolors the title's first highlight color to a fixed blue before
     * display.
     */
    private class NewsListAdapter extends BaseLoadMoreAdapter<NewsItem, BaseViewHolder> {

        NewsListAdapter(ArrayList<NewsItem> result) {
            super(ArticleLayout.view_news_list_item, result);
        }

        @Override
        protected void convert(BaseViewHolder holder, final NewsItem item) {
            if (item == null) {
                return;
            }
            holder.setGone(ArticleId.holder, false);
            holder.setIsRecyclable(false);
            String color = "4169e2"; //蓝色
            String colorHead = String.format("<font color=\"#%s\">", color);

            if (!TextUtils.isEmpty(item.title)) {
                String otherColor = extractColor(item.title);
                String otherColorHead = String.format("<font color=\"#%s\">", otherColor);
                // Replaces every header equal to the first tag's header. With no tag, otherColor
                // is empty and only a literal <font color="#"> would match. The title changes on
                // the item itself, so a later rebind finds the blue header and changes nothing,
                // and the click event reports the recolored title.
                if (item.title.contains(otherColorHead)) {
                    item.title = item.title.replaceAll(otherColorHead, colorHead);
                }
            }
            NewsItemView newsItemView = holder.getView(ArticleId.news_item);
            newsItemView.setNewsItemWithQaTag(item, true);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtils.trackEventWithIds(mContext, pageName,
                            "click_news_search_result", String.valueOf(item.id),
                            item.title);
                    // Opens the article detail, passing 'new_search' along with the article id.
                    Intent intent = ArticleDetailActivity
                            .createIntent(mContext, item.id, "new_search");
                    startActivity(intent);
                }
            });
        }
    }
}
