/*
 * Shows the signed-in user's favorited news articles as a paged, pull-to-refresh list and keeps
 * the local favorite store for type 5 in step with the server. Each load goes from loadNews to the
 * news service, and handleNewsResponse merges the page into newsItems, which the adapter shares,
 * then sets the empty or content state and sends page-view tracking. When the local favorite count
 * is below the server total, it either rewrites the store from the current page or sends a sync
 * request that fetches every favorite as one page. Removals come from a confirmed long-press
 * delete or from a FavoriteChangeEvent received between onStart and onStop, and both go through
 * removeNewsById.
 */
package cn.sylatec.medicinehelper.user.biz;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.adapter.BaseLoadMoreAdapter;
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager;
import cn.sylatec.medicinehelper.common.event.FavoriteChangeEvent;
import cn.sylatec.medicinehelper.common.model.CommonPageBean;
import cn.sylatec.medicinehelper.common.model.HttpStatus;
import cn.sylatec.medicinehelper.common.model.NewsItem;
import cn.sylatec.medicinehelper.common.model.NewsListResponse;
import cn.sylatec.medicinehelper.common.network.api.NewsService;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.util.ListJoiner;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.widgets.NewsItemView;
import cn.sylatec.medicinehelper.user.R2;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Desc:我的收藏-资讯
 */
public class FavorNewsFragment extends BaseFragment {
    /**
     * Backing list given to the adapter once data arrives. A refresh clears and refills it,
     * load-more appends to it, and removals delete from it in place.
     */
    private ArrayList<NewsItem> newsItems = new ArrayList<>();
    /**
     * Ten blank items shown before the first successful response, so the list draws placeholder
     * rows.
     */
    private ArrayList<NewsItem> placeholderItems = new ArrayList<>();
    /**
     * Paging state: current page, page size and server total. Load-more advances it, and a failed
     * load-more steps it back.
     */
    private CommonPageBean pageInfo = new CommonPageBean();
    private FavorNewsAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * Stays false until a request succeeds. While it is false, load-more requests are ignored and
     * the adapter shows the placeholder layer.
     */
    private boolean hasLoaded;
    private StatusController loadingHelper;
    /**
     * Comma-joined ids of the last page loaded, sent with page-view tracking. Because it is
     * static, every instance of the fragment shares it.
     */
    private static String newsIds = "";
    /**
     * Static count of refreshed pages across all instances. Refresh tracking fires only when it
     * equals 1, so a second pull-to-refresh on page 1 brings it to 2 and tracks nothing.
     */
    private static int refreshCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R2.Layout.fragment_favor_news, container, false);
        // Reset so a recreated view shows placeholders again until data returns.
        hasLoaded = false;
        pageName = "my_favorite_news";
        initViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The wrapper lets StatusController swap the refresh layout for empty or no-network views.
        // A network retry reloads pageInfo's current page as a refresh.
        loadingHelper = StatusController.wrap(refreshLayout,
                new StatusProvider() {
                    @Override
                    public boolean isRefreshable() {
                        return true;
                    }

                    @Override
                    public String getEmptyText() {
                        return "空空如也，快去收藏吧";
                    }

                    @Override
                    public void onNetworkRefresh(View v) {
                        super.onNetworkRefresh(v);
                        refreshLayout.setRefreshing(true);
                        loadingHelper.showContent();
                        loadNews(true, pageInfo.getCurrent(), pageInfo.getSize(), false);
                    }
                });
    }

    private void initViews(View view) {
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R2.Id.swipe_refresh);
        recyclerView = (RecyclerView) view.findViewById(R2.Id.rv_load_more);
        refreshLayout.setColorSchemeColors(getResources().getColor(R2.Color2.colorAccent));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always restarts from page 1 and replaces the list.
                pageInfo.setCurrent(1);
                loadNews(true, pageInfo.getCurrent(), pageInfo.getSize(), false);
            }
        });

        // Posted so the spinner is set once the layout is attached. The first load requests
        // pageInfo's current page as a refresh.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadNews(true, pageInfo.getCurrent(), pageInfo.getSize(), false);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new FavorNewsAdapter(newsItems);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Before the first load, newsItems is empty while the adapter shows placeholders,
                // so this check ignores taps on placeholder rows.
                if (position < newsItems.size() && newsItems.get(position) != null) {
                    NewsItem newsItem = newsItems.get(position);
                    AnalyticsUtils.trackEventWithIds(context, pageName,
                            "read_news_favorite", String.valueOf(newsItem.id), newsItem.title);
                    Navigator.openArticleDetail(newsItem.id, "news_favor");
                }
            }
        });

        adapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // Same guard. Returning false leaves the long press unconsumed when no real item
                // is there.
                if (position < newsItems.size() && newsItems.get(position) != null) {
                    final NewsItem newsItem = newsItems.get(position);
                    showDeleteDialog(newsItem.id);
                    return true;
                }
                return false;
            }
        });

        for (int i = 0; i < 10; i++) {
            placeholderItems.add(new NewsItem());
        }
        // The adapter starts on the placeholder list; the first refresh swaps in newsItems.
        adapter.setNewData(placeholderItems);

        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // Placeholder rows can trigger load-more before any data exists, so nothing is
                // requested until a load has succeeded.
                if (!hasLoaded) {
                    return;
                }

                if (!pageInfo.isLastPage()) {
                    // The page is advanced before the request; onError rolls it back if the
                    // request fails.
                    pageInfo.getNextPage();
                    loadNews(false, pageInfo.getCurrent(), pageInfo.getSize(), false);
                } else {
                    adapter.loadMoreEnd();
                }
            }
        }, recyclerView);

    }

    /**
     * Only the positive button deletes; the negative button just dismisses.
     */
    private void showDeleteDialog(final int newsId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R2.String.delete))
                .setMessage(getString(R2.String.whether_delete_favorite));
        builder.setPositiveButton(getString(R2.String.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteFavorite(newsId);
            }
        });
        builder.setNegativeButton(getString(R2.String.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * refresh replaces the list instead of appending to it; sync means the response only rewrites
     * the local favorite store. current and size are sent as strings alongside fixed arguments.
     */
    private void loadNews(final boolean refresh, final int current, final int size, final boolean sync) {
        addDisposable(NewsService.getInstance().listLikedArticles(CommonApplication.ssoUserId,
                "4", "1", String.valueOf(current), String.valueOf(size), "1",
                new ResultCallback<NewsListResponse>() {
                    @Override
                    public void onError(Throwable t) {
                        // The no-network view is used only when a refresh fails. Other failures
                        // show a toast, and the current list stays in place.
                        if (NetworkUtils.isNetworkException(t) && refresh) {
                            loadingHelper.showNoNetwork();
                        } else {
                            ToastUtil.showError(context);
                        }
                        // Undoes the page advance made for load-more, so a retry asks for the same
                        // page. For example, a failed page 3 sets current back to 2.
                        if (!refresh && !sync) {
                            pageInfo.setCurrent(current - 1);
                            adapter.loadMoreFail();
                        }
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onSuccess(NewsListResponse resp) {
                        // Set on any success, including empty and sync responses.
                        hasLoaded = true;
                        refreshLayout.setRefreshing(false);
                        // Only sync responses return true, which skips empty-list tracking.
                        if (handleNewsResponse(resp, sync, refresh, current)) return;
                        trackEmptyList();
                    }
                }));
    }

    /**
     * Sends a page view with no ids when the list ended up empty, a case handleNewsResponse does
     * not track.
     */
    private void trackEmptyList() {
        if (newsItems.isEmpty()) {//空列表
            newsIds = "";
            AnalyticsUtils.trackPageView(context, "list_fav", "news",
                    newsIds, "");
        }
    }

    private boolean handleNewsResponse(NewsListResponse resp, boolean sync, boolean refresh, int current) {
        // A null or empty page shows the empty view and disables pull-to-refresh.
        if (resp == null
                || resp.message == null
                || resp.message.list == null
                || resp.message.list.isEmpty()) {
            disableRefresh();
        } else {//正常列表
            enableRefresh();
            // A sync response was requested as page 1 with size equal to the total. Its ids
            // replace every stored type 5 favorite, and the list is left untouched.
            if (sync) {
                FavoriteManager.clearFavorites(context, 5);
                String[] ids = new String[resp.message.list.size()];
                for (int i = 0; i < resp.message.list.size(); i++) {
                    ids[i] = String.valueOf(resp.message.list.get(i).id);
                }
                FavoriteManager.addFavorites(context, 5, ids);
                return true;
            }
            // The total drives isLastPage for load-more.
            pageInfo.setTotal(resp.message.total);
            if (refresh) {
                refreshCount += 1;
                newsItems.clear();
            }
            // Read after a possible clear, so when appending it is the first new index; the header
            // count turns it into an adapter position. For example, 20 items, no header and 10 new
            // ones insert at positions 20 to 29.
            int start = newsItems.size();
            newsItems.addAll(resp.message.list);
            if (refresh) {
                // Rebinding matters on the first refresh, when the adapter still holds the
                // placeholder list.
                adapter.setNewData(newsItems);
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemRangeInserted(start + adapter.getHeaderLayoutCount(),
                        resp.message.list.size());
                adapter.loadMoreComplete();
            }
            newsIds = ListJoiner.join(",", resp.message.list);
            // Page views are tracked for the first refresh and for every page after the first.
            if ((refresh && refreshCount == 1) || current > 1) {
                AnalyticsUtils.trackPageView(context, "list_fav", "news",
                        newsIds, "");
            }

            // When the store is behind the server and the total is below the page size, this page
            // already holds every favorite, so the store is rewritten from it. For example, with
            // size 10, a total of 7 rewrites from 7 ids, while a total of 25 calls loadNews(false,
            // 1, 25, true).
            if (FavoriteManager.getFavoriteCount(context, 5) < resp.message.total) {
                if (resp.message.total < pageInfo.getSize()) {
                    FavoriteManager.clearFavorites(context, 5);
                    String[] ids = new String[resp.message.list.size()];
                    for (int i = 0; i < resp.message.list.size(); i++) {
                        ids[i] = String.valueOf(resp.message.list.get(i).id);
                    }
                    FavoriteManager.addFavorites(context, 5, ids);
                } else {
                    loadNews(false, 1, pageInfo.getTotal(), true);
                }
            }
        }
        return false;
    }

    /**
     * Empty view; pull-to-refresh is turned off because there is nothing to refresh.
     */
    private void disableRefresh() {
        loadingHelper.showEmpty();
        refreshLayout.setEnabled(false);
    }

    private void enableRefresh() {
        loadingHelper.showContent();
        refreshLayout.setEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only while started; changes made while stopped are not applied to
        // this list.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(FavoriteChangeEvent event) {
        // Only type 5 events are handled. The id is parsed as an integer, so a non-numeric id
        // throws NumberFormatException.
        if (event.type == 5) {
            removeNewsById(Integer.valueOf(event.id));
            adapter.setNewData(newsItems);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes only the first item with a matching id. A list that becomes empty switches to the
     * empty view.
     */
    private void removeNewsById(int id) {
        Iterator<NewsItem> iterator = newsItems.iterator();
        while (iterator.hasNext()) {
            NewsItem newsItem = iterator.next();
            if (newsItem.id == id) {
                iterator.remove();
                break;
            }
        }

        if (newsItems.isEmpty()) {
            disableRefresh();
        }
    }

    private void deleteFavorite(final int id) {
        // The item is removed locally only after the server answers and handleDeleteResult accepts
        // the status.
        addDisposable(NewsService.getInstance().unlikeArticle(CommonApplication.ssoUserId, String.valueOf(id), "4", "1", "1", new ResultCallback<JsonObject>() {
            @Override
            public void onError(Throwable t) {
                ToastUtil.showError(context);
            }

            @Override
            public void onSuccess(JsonObject res) {
                handleDeleteResult(id, false, res);
            }
        }));
    }

    /**
     * The JsonObject goes through Gson into HttpStatus; a syntax error shows a toast and stops. A
     * null response, or a status that is neither a success nor 10030, changes nothing.
     */
    private void handleDeleteResult(int id, boolean refresh, JsonObject res) {
        HttpStatus status = null;
        if (res != null) {
            try {
                String json = new Gson().toJson(res);
                status = new Gson().fromJson(json, HttpStatus.class);
            } catch (JsonSyntaxException e) {
                ToastUtil.show(context, "操作失败，稍后重试");
                return;
            }
        }
        if (status != null) {
            boolean isSuccess = status.isSuccess();
            int statusCode = status.status;
            if (isSuccess || statusCode == 10030) {
                // The id is removed from the local store and from the list, then the adapter is
                // rebound to the list.
                FavoriteManager.removeFavorite(context, 5, String.valueOf(id));
                removeNewsById(id);
                adapter.setNewData(newsItems);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private class FavorNewsAdapter extends BaseLoadMoreAdapter<NewsItem, BaseViewHolder> {

        public FavorNewsAdapter(List<NewsItem> data) {
            super(R2.Layout.view_news_list_item, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, NewsItem item) {
            // The holder layer shows before any load or while the list is empty, which covers
            // every placeholder row.
            if (!hasLoaded || newsItems == null || newsItems.isEmpty()) {
                helper.setVisible(R2.Id.holder, true);
            } else {
                helper.setVisible(R2.Id.holder, false);
                // Before each bind, collects and shares are copied into numOfCollects and
                // numOfShared, and the item is then handed to NewsItemView.
                item.numOfCollects = item.collects;
                item.numOfShared = item.shares;
                NewsItemView newsItemView = (NewsItemView) helper.getView(R2.Id.news_item);
                newsItemView.setNewsItem(item);
            }
        }

    }

}
