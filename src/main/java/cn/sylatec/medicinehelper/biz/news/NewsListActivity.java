/*
 * Shows a paged list of news items for one tag, with pull-to-refresh and loading of further pages
 * when scrolling stops at the end. refresh resets pageBean to page 1 and asks for data with
 * isRefresh set, so a successful reply replaces the list. loadNextPage moves pageBean forward and
 * the reply is appended. pageBean, newsItems and isLoadingMore are shared by the scroll listener,
 * the request callbacks and handleResponse, and isLoadingMore allows only one next-page request at
 * a time. When no tag id arrives, nothing is requested and the spinner stays off.
 */
package cn.sylatec.medicinehelper.biz.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter2;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.api.ApiClient;
import cn.sylatec.medicinehelper.holder.RecyclerViewHolder;
import cn.sylatec.medicinehelper.model.CommonPageBean;
import cn.sylatec.medicinehelper.model.NewsItem;
import cn.sylatec.medicinehelper.model.NewsListResponse;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;
import java.util.Map;

import rx.Subscriber;

public class NewsListActivity extends BaseActivity2 {

    /**
     * The tag id is stored under "tag_id", which onCreate reads back before initViews decides
     * whether to load anything.
     */
    public static Intent createIntent(Context context, String tagId) {
        Intent intent = new Intent(context, NewsListActivity.class);
        intent.putExtra("tag_id", tagId);
        return intent;
    }

    private SwipeRefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager;
    private ArrayList<NewsItem> newsItems = new ArrayList<>();
    private BaseRecyclerAdapter2<NewsItem> adapter;

    private CommonPageBean pageBean;
    private String tagId;
    /**
     * Updated on every scroll callback from the layout manager and read only when scrolling stops,
     * to decide whether the end of the data has been reached.
     */
    private int lastVisiblePosition;
    /**
     * Set in loadNextPage and cleared in handleResponse or onError for next-page requests. Refresh
     * requests never touch it.
     */
    private boolean isLoadingMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);
        pageName = "news_list";
        // Must be read before initViews, which uses tagId both to start the first request and to
        // decide whether the spinner shows.
        tagId = getIntent().getStringExtra("tag_id");
        initViews();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 10) {
            @Override
            protected void onBackClick() {
                finish();
            }
        };
        toolbarHelper.addMenuItem(0, getString(R.string.news_layout_title));
        super.setupToolbar(toolbar, toolbarHelper);
    }

    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        RecyclerView loadMoreList = (RecyclerView) findViewById(R.id.rv_load_more);
        loadMoreList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // A last visible position at or past getDataCount means the user has scrolled
                    // beyond the final data row. With 20 loaded items, position 20 becomes visible
                    // and a next page is requested.
                    if (lastVisiblePosition >= adapter.getDataCount()) {
                        loadNextPage();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        pageBean = new CommonPageBean();
        layoutManager = new LinearLayoutManager(context);
        adapter = new NewsListAdapter(context, newsItems);
        loadMoreList.setLayoutManager(layoutManager);
        loadMoreList.setAdapter(adapter);
        // Posting makes setRefreshing take effect after the layout has been attached. The spinner
        // shows only when a tag id exists, which is also the only case where refresh is called
        // below.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(!TextUtils.isEmpty(tagId));
            }
        });
        if (!TextUtils.isEmpty(tagId)) {
            refresh();
        }
    }

    /**
     * Returns at once while a next-page request is still running. Otherwise it either requests the
     * following page and shows the loading footer, or, when pageBean reports the last page, shows
     * the no-more footer without a request.
     */
    private void loadNextPage() {
        if (isLoadingMore) {
            return;
        }
        if (!pageBean.isLastPage()) {
            pageBean.getNextPage();
            isLoadingMore = true;
            requestNews(false, pageBean.getCurrent(), pageBean.getSize());
            adapter.showLoading();
        } else {
            adapter.showNoMore();
        }
    }

    /**
     * Keeps the current items on screen until the reply arrives; handleResponse clears them only
     * when the refresh returns a non-empty list.
     */
    private void refresh() {
        pageBean.setCurrent(1);
        requestNews(true, pageBean.getCurrent(), pageBean.getSize());
    }

    /**
     * Sends the page number, page size and tag id, along with a fixed mtags value. The anonymous
     * Subscriber captures isRefresh, so each reply is handled as a refresh or as an append
     * according to the request that produced it.
     */
    private void requestNews(final boolean isRefresh, int pge, int limit) {
        Map<String, String> params = RequestParams.create(context);
        params.put("pge", String.valueOf(pge));
        params.put("limit", String.valueOf(limit));
        params.put("tags", tagId);
        params.put("mtags", String.valueOf(53114));
        ApiClient.getInstance().request(new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // This runs for both refresh and next-page requests. In both cases it hides the
                // spinner and shows an error toast. A failed next page also hides the footer.
                refreshLayout.setRefreshing(false);
                if (!isRefresh) {
                    isLoadingMore = false;
                    // Lowers the page back after a failed next page so the next idle scroll asks
                    // for the same page again. If page 3 fails, current returns to 2 and the retry
                    // requests 3.
                    pageBean.setCurrent(pageBean.getCurrent() - 1);
                    adapter.hideLoading();
                }
                ToastUtil.showError(context);
            }

            @Override
            public void onNext(Object newsListResponse) {
                onResponse((NewsListResponse) newsListResponse);
            }

            public void onResponse(NewsListResponse response) {
                handleResponse(response, isRefresh);
            }
        }, params);
    }

    /**
     * Only a reply with a non-empty list updates the total and the items. On refresh the old items
     * are cleared first, so an empty refresh reply leaves the previous list showing. After any
     * reply a refresh stops the spinner, while a next page clears isLoadingMore and shows the
     * no-more footer once pageBean reports the last page.
     */
    private void handleResponse(NewsListResponse response, boolean isRefresh) {
        if (response != null && response.message != null && response
                .message.list != null && !response.message.list.isEmpty()) {
            pageBean.setTotal(response.message.total);
            if (isRefresh) {
                newsItems.clear();
            }
            newsItems.addAll(response.message.list);
            adapter.notifyDataSetChanged();
        }
        if (isRefresh) {
            refreshLayout.setRefreshing(false);
        } else {
            isLoadingMore = false;
            if (pageBean.isLastPage()) {
                adapter.showNoMore();
            }
        }
    }

    /**
     * Binds each NewsItem to the item layout's news_item view. A click opens the article detail
     * screen with the item's id and the "drug_related" source.
     */
    private class NewsListAdapter extends BaseRecyclerAdapter2<NewsItem> {

        NewsListAdapter(Context context, ArrayList<NewsItem> list) {
            super(context, list, R.layout.view_news_list_item);
        }

        @Override
        public void onBind(RecyclerViewHolder holder, int position) {
            // Captured as final for this bind, so a click opens the item bound at that moment even
            // after the holder is rebound later.
            final NewsItem item = getItem(position);
            holder.setData(R.id.news_item, item);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = ArticleDetailActivity.newIntent(context, item.id, "drug_related");
                    startActivity(intent);
                }
            });
        }

    }

}
