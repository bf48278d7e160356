/*
 * Shows one topic: a header with title, description and picture, above a paged list of news for
 * tagId. Header values come from intent extras, and the server is asked for them if any is
 * missing. onCreate's order matters: the extras must be read before loadTopicInfo and refresh use
 * tagId, and initRecyclerView must assign swipeRefresh and recyclerView before initListeners uses
 * them. refresh and loadMore both go through requestTopicNews and showTopicNews; isLoadingMore
 * keeps load-more requests from stacking, and the page is rolled back when a request fails. A
 * scroll listener switches the toolbar style once the summed scroll passes the bottom of the
 * header picture.
 */
package cn.sylatec.medicinehelper.biz.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sylatec.library.share.ShareManager;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.adapter.HeaderFooterAdapter;
import cn.sylatec.medicinehelper.event.CloseEvent;
import cn.sylatec.medicinehelper.model.CommonPageBean;
import cn.sylatec.medicinehelper.model.NewsItem;
import cn.sylatec.medicinehelper.model.NewsListResponse;
import cn.sylatec.medicinehelper.network.ApiClient;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.viewholder.CommonViewHolder;
import cn.sylatec.medicinehelper.viewholder.RecyclerViewHolder;
import cn.sylatec.medicinehelper.widgets.NewsItemView;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import rx.Subscriber;

/**
 * 话题列表界面
 */
public class TopicListActivity extends BaseActivity2 {
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TopicListAdapter adapter;

    /**
     * Created in onCreate before loadTopicInfo and refresh, and before any listener can fire.
     */
    private CommonPageBean pageBean;
    private int lastVisiblePosition; // 列表最后可见的item的position
    /**
     * The adapter shares this list. A refresh clears it only when the new first page has items.
     */
    private ArrayList<NewsItem> newsList = new ArrayList<>();
    /**
     * These three start from the extras and are overwritten by parseTopicInfo; bindHeader reads
     * them.
     */
    private String topicTitle;  // 话题标题
    private String topicDesc;   // 话题描述
    private String topicPicUrl; // 话题图片链接
    /**
     * When empty, no news request is sent at all, though the spinners are still started.
     */
    private String tagId;       // 请求话题新闻的标签id
    private String fromPage; // 进入该页面的来源
    /**
     * The running sum of every dy, used as the list's scroll position; it is never reset.
     */
    private int scrollOffset = 0;       // 滚动偏移量
    /**
     * Used until the header is bound and replaces it with the picture's measured bottom.
     */
    private int headerThreshold = 480;  // 话题图片底部的位置
    private RelativeLayout toolbarLayout;
    /**
     * Set only when a load-more request is actually sent, and cleared by the success and error
     * paths.
     */
    private boolean isLoadingMore; // 是否正在加载更多

    /**
     * The extra keys must match those read in readIntentExtras.
     */
    public static Intent newIntent(Context context, String tagId, String tagName, String tagDesc, String topicPicUrl,
                                   String fromPage) {
        Intent intent = new Intent(context, TopicListActivity.class);
        intent.putExtra("topic_tag_id", tagId);
        intent.putExtra("topic_tag_name", tagName);
        intent.putExtra("topic_tag_desc", tagDesc);
        intent.putExtra("topic_pic_url", topicPicUrl);
        intent.putExtra("from_page", fromPage);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_list);

        pageName = "news_topic_container";

        readIntentExtras();
        initToolbar();
        initRecyclerView();
        initListeners();
        pageBean = new CommonPageBean();
        loadTopicInfo();
        // The first page is requested at once with the pull-to-refresh spinner shown, so there is
        // no separate first-load path.
        refresh();

        // 初始化分享
        ShareManager.getInstance().init(TopicListActivity.this);
    }

    /**
     * 加载话题基本信息
     */
    private void loadTopicInfo() {
        // Asks the server only if any of the three header values is missing; when all three were
        // passed in, nothing is fetched.
        if (TextUtils.isEmpty(topicPicUrl) || TextUtils.isEmpty(topicTitle) || TextUtils.isEmpty(topicDesc)) {
            Map<String, String> params = RequestParams.getCommonParams(context);
            params.put("tagId", tagId);

            ApiClient.getInstance().getTopicDetail(new Subscriber<JsonObject>() {

                @Override
                public void onCompleted() {

                }

                @Override
                public void onNext(JsonObject r) {
                    parseTopicInfo(r);
                }

                // Failures are ignored; the header keeps whatever the extras gave it.
                @Override
                public void onError(Throwable e) {

                }
            }, params);
        }
    }

    private void parseTopicInfo(JsonObject jsonObject) {
        // Expects {"message":{"data":{...}}}. Each of bannerPath, articleGroupTitle and
        // description that is present overwrites its field; absent ones keep their earlier value.
        if (jsonObject == null || jsonObject.get("message") == null || !jsonObject.get("message").isJsonObject()) {
            return;
        }
        JsonObject message = jsonObject.getAsJsonObject("message");
        if (message == null || !message.get("data").isJsonObject()) {
            return;
        }
        JsonObject data = message.getAsJsonObject("data");
        if (data != null) {
            if (data.get("bannerPath") != null) {
                topicPicUrl = data.get("bannerPath").getAsString();
            }
            if (data.get("articleGroupTitle") != null) {
                topicTitle = data.get("articleGroupTitle").getAsString();
            }
            if (data.get("description") != null) {
                topicDesc = data.get("description").getAsString();
            }
            // Rebinds the whole adapter so that bindHeader shows the new values.
            adapter.notifyDataSetChanged();
        }
    }

    private void readIntentExtras() {
        Intent data = getIntent();
        tagId = data.getStringExtra("topic_tag_id");
        topicPicUrl = data.getStringExtra("topic_pic_url");
        topicTitle = data.getStringExtra("topic_tag_name");
        topicDesc = data.getStringExtra("topic_tag_desc");
        fromPage = data.getStringExtra("from_page");

        // Only the source value "from_home" marks the screen as opened from home.
        if (TextUtils.equals("from_home", fromPage)) {
            markOpenedFromHome();
        }
    }

    private void initToolbar() {
        toolbarLayout = (RelativeLayout) findViewById(R.id.rl_toolbar_layout);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When opened from home, a CloseEvent is posted before finishing, for whatever
                // listens on the default EventBus.
                if (!TextUtils.isEmpty(fromPage) && TextUtils.equals(fromPage, "from_home")) {
                    EventBus.getDefault().post(new CloseEvent());
                }
                finish();
            }
        });
    }

    private void initRecyclerView() {
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.topic_list_swipe_refresh);
        recyclerView = (RecyclerView) findViewById(R.id.rv_topic_list);
        layoutManager = new LinearLayoutManager(this);
        adapter = new TopicListAdapter(this, newsList);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        final View underline = findViewById(R.id.underline);
        underline.setVisibility(View.GONE);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // For example, with headerThreshold at 480, a total scroll of 500 gives the
                // toolbar a light background, dark title and arrow, and the underline. Scrolling
                // back below 480 restores the transparent style.
                scrollOffset = scrollOffset + dy;

                if (scrollOffset >= headerThreshold) {
                    toolbarLayout.setBackgroundResource(R.color.color_f7f7f7);
                    ((TextView) toolbarLayout.findViewById(R.id.tv_title))
                            .setTextColor(ContextCompat.getColor(context, R.color.color_333333));
                    ((ImageView) toolbarLayout.findViewById(R.id.iv_back)).setImageResource(R.drawable.arrow_back);
                    underline.setVisibility(View.VISIBLE);
                } else {
                    // Resource 0 removes the background so the header picture shows through.
                    toolbarLayout.setBackgroundResource(0);
                    ((TextView) toolbarLayout.findViewById(R.id.tv_title))
                            .setTextColor(ContextCompat.getColor(context, R.color.white));
                    ((ImageView) toolbarLayout.findViewById(R.id.iv_back)).setImageResource(R.drawable.arrow_back_white);
                    underline.setVisibility(View.GONE);
                }
            }
        });
    }

    private void initListeners() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 0 is SCROLL_STATE_IDLE. More is loaded once scrolling stops with the footer row
                // visible.
                if (newState == 0) { // 手势停止
                    if (lastVisiblePosition >= adapter.getFooterPosition()) {
                        loadMore();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    private void loadMore() {
        // Stops a second idle scroll from requesting another page while one is still loading.
        if (isLoadingMore) {
            return;
        }
        if (!pageBean.isLastPage()) {
            // The page advances even when tagId is empty. In that case no request is sent and
            // isLoadingMore stays false, but the footer loader still starts.
            pageBean.getNextPage(); // 页码+1
            if (!TextUtils.isEmpty(tagId)) {
                isLoadingMore = true;
                requestTopicNews(false, pageBean.getCurrent(), pageBean.getSize());   // 加载更多新闻
            }
            adapter.startLoadMore();
        } else {
            adapter.finishLoadMore(); // 加载完成
        }
    }

    private void refresh() {
        // Resets to page 1, so load-more after a refresh continues from page 2.
        pageBean.setCurrent(1);
        if (!TextUtils.isEmpty(tagId)) {
            requestTopicNews(true, pageBean.getCurrent(), pageBean.getSize());
        }
        swipeRefresh.setRefreshing(true);
        adapter.startLoadMore();
    }

    /**
     * refresh is true for page 1 from refresh() and false for load-more; the callbacks use it to
     * choose which indicator to stop.
     */
    private void requestTopicNews(final boolean refresh, final int pge, int limit) {
        Map<String, String> params = RequestParams.getCommonParams(context);
        params.put("pge", String.valueOf(pge));
        params.put("limit", String.valueOf(limit));
        params.put("tags", tagId);
        params.put("mtags", String.valueOf(53114));

        ApiClient.getInstance().getNewsList(new Subscriber<NewsListResponse>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onNext(NewsListResponse rsp) {
                showTopicNews(rsp, refresh);
            }

            @Override
            public void onError(Throwable e) {
                // A failed refresh only stops the spinner. A failed load-more clears the flag and
                // moves the page back if it is unchanged; for example, page 3 failing sets current
                // back to 2.
                if (refresh) {
                    swipeRefresh.setRefreshing(false);
                } else {
                    isLoadingMore = false;
                    if (pageBean.getCurrent() == pge) {
                        pageBean.setCurrent(pge - 1);
                    }
                }
                adapter.finishLoadMore();
            }
        }, params);
    }

    private void showTopicNews(NewsListResponse rsp, boolean refresh) {
        // An empty or missing page changes nothing here, even on refresh, so the old items stay
        // visible.
        if (rsp != null && rsp.message != null && rsp.message.list != null && !rsp.message.list.isEmpty()) {
            pageBean.setTotal(rsp.message.total);
            if (refresh) {
                newsList.clear();
            }
            newsList.addAll(rsp.message.list);
            // Passes the same list the adapter already holds, which lets it refresh its rows.
            adapter.setData(newsList);
        }

        // Runs whether or not the page had items, so the spinner or load flag and the footer
        // loader are always reset.
        if (refresh) swipeRefresh.setRefreshing(false);
        else isLoadingMore = false;
        adapter.finishLoadMore();
    }

    /**
     * Built from an item layout, a topic header layout, and a progress-bar layout used as the
     * footer.
     */
    private class TopicListAdapter extends HeaderFooterAdapter<NewsItem> {

        TopicListAdapter(Context c, ArrayList<NewsItem> list) {
            super(c, list, R.layout.view_news_list_item, R.layout.layout_topic_list_head,
                    R.layout.layout_progress_bar);
        }

        @Override
        protected void bindHeader(final CommonViewHolder holder) {
            // 设置header的属性
            holder.setText(R.id.tv_topic_title, topicTitle);
            holder.setText(R.id.tv_topic_desc, topicDesc);
            if (!TextUtils.isEmpty(topicPicUrl)) {
                holder.setImageUrl(TopicListActivity.this.context, R.id.iv_topic_pic, topicPicUrl);
            }
            // Posted so it runs after layout, when the picture's bottom edge has its measured
            // value; until then headerThreshold keeps its earlier value.
            holder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    // 获取图片底部的位置
                    headerThreshold = holder.itemView.findViewById(R.id.iv_topic_pic).getBottom();
                }
            });
        }

        @Override
        protected void bindItem(RecyclerViewHolder holder, int position) {
            final NewsItem item = getListItem(position);
            NewsItemView newsItemView = (NewsItemView) holder.itemView.findViewById(R.id.news_item);
            newsItemView.setNews(item);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the read with the item's id and title, then opens the article with
                    // source "topic_list".
                    Analytics.trackEvent(TopicListActivity.this.context, TopicListActivity.this.pageName,
                            "read_news_topic", String.valueOf(item.id), item.title);
                    Intent intent = ArticleDetailActivity.newIntent(TopicListActivity.this, item.id, "topic_list");
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        releaseResources();
    }

}
