/*
 * Shows a paged list of news items for a tag id taken from the launching intent, with
 * pull-to-refresh, load-more paging and a no-network retry view. onCreate reads the extras and
 * builds the views, and initViews posts a first refresh load. loadNews either resets pageBean to
 * page 1 or advances it, then requests that page from NewsService. handleNewsResponse appends the
 * results to newsList, which the adapter also uses as its data, so every change to it is followed
 * by a notify or setNewData call. hasLoaded blocks load-more until one request has succeeded, and
 * tapping a row opens ArticleDetailActivity for that item.
 */
package cn.sylatec.medicinehelper.article.biz.news;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import cn.sylatec.medicinehelper.article.R;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.model.CommonPageBean;
import cn.sylatec.medicinehelper.common.model.NewsItem;
import cn.sylatec.medicinehelper.common.model.NewsListResponse;
import cn.sylatec.medicinehelper.common.network.api.NewsService;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.widgets.NewsItemView;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;
import com.alibaba.android.arouter.facade.annotation.Route;

/**
 * 资讯列表页面。
 */
@Route(path = "/article/news/simplelist")
public class NewsListActivity extends BaseSwipeBackActivity {

    /**
     * Read from the "tag_id" extra and passed unchanged to every list request; it is null when the
     * extra is absent.
     */
    private String tagId;
    /**
     * Toolbar title from the "title" extra; a null or empty value falls back to the
     * news_layout_title string.
     */
    private String title;

    private SwipeRefreshLayout refreshLayout;

    private NewsListAdapter adapter;
    /**
     * Set true on the first successful response and never reset, so the load-more footer cannot
     * ask for a second page before the first refresh has returned.
     */
    private boolean hasLoaded;
    private StatusController loadingHelper;
    /**
     * The same list instance is handed to the adapter, so clearing or appending here changes what
     * the adapter shows once it is notified.
     */
    private ArrayList<NewsItem> newsList = new ArrayList<>();
    /**
     * Holds the current page number and page size sent with each request, and the total from the
     * last response, which isLastPage uses to stop paging.
     */
    private CommonPageBean pageBean = new CommonPageBean();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);
        pageName = "news_list";

        // The extras are read before initViews, so the first load posted there already sees tagId.
        tagId = getIntent().getStringExtra("tag_id");
        title = getIntent().getStringExtra("title");

        initViews();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        DrugsToolbarView drugsToolbarView = new DrugsToolbarView(this);
        drugsToolbarView.setTitle(
                TextUtils.isEmpty(title) ? getString(R.string.news_layout_title) : title
        );
        super.initToolbar(toolbar, drugsToolbarView);
    }

    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        refreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.colorAccent)
        );
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNews(true);
            }
        });

        // Posting waits until the layout is attached. Setting refreshing in code does not fire
        // onRefresh, so loadNews is called explicitly alongside the spinner.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadNews(true);
            }
        });

        RecyclerView rvNewsList = (RecyclerView) findViewById(R.id.rv_load_more);
        rvNewsList.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new NewsListAdapter(newsList);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                // The position check skips taps on rows whose data is gone, for example after a
                // refresh has cleared newsList.
                if (position < newsList.size() && newsList.get(position) != null) {
                    NewsItem item = newsList.get(position);
                    Intent intent = ArticleDetailActivity.createIntent(mContext, item.id, "drug_related");
                    startActivity(intent);
                }
            }
        });
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                if (!hasLoaded) {
                    return;
                }
                // When pageBean reports the last page, no request is made and the footer switches
                // to its no-more state.
                if (!pageBean.isLastPage()) {
                    loadNews(false);
                } else {
                    adapter.loadMoreEnd();
                }
            }
        }, rvNewsList);
        rvNewsList.setAdapter(adapter);

        // The refresh layout is wrapped so the status views can replace it; the retry action shows
        // loading and reloads from page 1.
        loadingHelper = StatusController.wrap(refreshLayout, new StatusProvider() {
            @Override
            public boolean isRefreshable() {
                return true;
            }

            @Override
            public void onNetworkRefresh(View retryView) {
                super.onNetworkRefresh(retryView);
                loadingHelper.showLoading();
                loadNews(true);
            }
        });
    }

    /**
     * refresh true restarts at page 1 with an empty list; false requests the page after the
     * current one and appends to it.
     */
    private void loadNews(final boolean refresh) {
        if (refresh) {
            // The list is emptied and the adapter notified before the request, so stale rows are
            // not shown or tapped while it runs.
            newsList.clear();
            adapter.notifyDataSetChanged();
            pageBean.setCurrent(1);
        } else {
            pageBean.getNextPage();
        }
        // Page and size are sent as strings; the empty strings and the fixed code are passed
        // exactly as given.
        NewsService.getInstance().subscribeNewsListPaged(
                String.valueOf(pageBean.getCurrent()),
                String.valueOf(pageBean.getSize()),
                tagId,
                "",
                "53114",
                "",
                new ResultCallback<NewsListResponse>() {

                    @Override
                    public void onError(Throwable e) {
                        // Only a network failure during a refresh switches to the no-network view.
                        // Other errors only stop the spinner. A failed load-more steps the page
                        // number back and marks the footer as failed.
                        if (NetworkUtils.isNetworkException(e)) {
                            if (refresh) {
                                loadingHelper.showNoNetwork();
                            }
                        }
                        if (!refresh) {
                            // getNextPage ran before the request, so stepping back makes the next
                            // load-more ask for the same page again.
                            pageBean.setCurrent(pageBean.getCurrent() - 1);
                            adapter.loadMoreFail();
                        }
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onSuccess(NewsListResponse newsListResponse) {
                        hasLoaded = true;
                        refreshLayout.setRefreshing(false);
                        handleNewsResponse(newsListResponse, refresh);
                    }
                }
        );
    }

    private void handleNewsResponse(NewsListResponse newsListResponse, boolean refresh) {
        // For a missing or empty page the total and the list are left as they are. A refresh
        // shows the content view and a load-more ends the footer.
        if (newsListResponse == null || newsListResponse.message == null || newsListResponse.message.list == null
                || newsListResponse.message.list.isEmpty()) {
            if (refresh) {
                loadingHelper.showContent();
            } else {
                adapter.loadMoreEnd();
            }
            return;
        }
        // The total is updated before the rows are added, so the next isLastPage check uses the
        // server's latest count.
        pageBean.setTotal(newsListResponse.message.total);
        newsList.addAll(newsListResponse.message.list);
        if (refresh) {
            // On a refresh the list was cleared in loadNews, so it now holds only this first page.
            adapter.setNewData(newsList);
            loadingHelper.showContent();
        } else {
            // Later pages are appended to the shared list, so a full notify redraws every row
            // before the footer is reset.
            adapter.notifyDataSetChanged();
            adapter.loadMoreComplete();
        }
    }

    /**
     * Binds each NewsItem into the NewsItemView of the shared row layout; the list passed in is
     * the activity's newsList.
     */
    private class NewsListAdapter extends BaseQuickAdapter<NewsItem, BaseViewHolder> {

        private NewsListAdapter(List<NewsItem> data) {
            super(R.layout.view_news_list_item, data);
        }

        @Override
        protected void convert(BaseViewHolder holder, final NewsItem item) {
            ((NewsItemView) holder.getView(R.id.news_item)).setNewsItem(item);
        }
    }

}
