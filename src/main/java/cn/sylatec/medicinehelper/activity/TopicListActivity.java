/*
 * Lists news articles for one topic tag below a header with the topic's banner image, title and
 * description. Header values come from intent extras, and if any of the three is empty,
 * loadTopicInfo fetches them and redraws the adapter. refreshNews and loadMore page through a news
 * list request keyed by tagId, sharing pageBean and newsItems: a refresh replaces the list and a
 * load-more appends to it. One scroll listener adds up the scroll distance to switch the overlaid
 * toolbar from transparent to solid once the header image has scrolled past, and another calls
 * loadMore when scrolling stops at the end of the data. Analytics page timing starts in onResume
 * and ends in onStop.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter2;
import cn.sylatec.medicinehelper.event.HomeNavigateEvent;
import cn.sylatec.medicinehelper.holder.HeaderHolder;
import cn.sylatec.medicinehelper.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.model.CommonPageBean;
import cn.sylatec.medicinehelper.model.NewsItem;
import cn.sylatec.medicinehelper.model.NewsListResponse;
import cn.sylatec.medicinehelper.util.ApiClient;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.ApiService;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.widgets.NewsItemView;

import com.google.gson.m;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class TopicListActivity extends BaseActivity2 {
    private ArrayList<NewsItem> newsItems = new ArrayList<>();
    private TopicAdapter adapter;
    private LinearLayoutManager layoutManager;
    private String tagId;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout toolbarLayout;
    /**
     * Refreshed on every scroll event and compared with the data count when scrolling stops.
     */
    private int lastVisiblePosition;
    /**
     * Set only by load-more requests, and cleared when their response or failure arrives, so an
     * idle scroll cannot start a second page request while one is pending.
     */
    private boolean loadingMore;
    /**
     * Sum of all vertical scroll deltas in pixels; down adds and up subtracts.
     */
    private int scrollOffset = 0;
    /**
     * Pixel threshold for the solid toolbar; 480 applies until bindHeader measures the bottom of
     * the header image.
     */
    private int headerBottom = 480;
    private CommonPageBean pageBean;
    private String pageName;
    private String fromPage;
    private String topicName;
    private String topicDesc;
    private String topicPicUrl;

    /**
     * The extra keys must match the ones readIntent reads; leaving name, description or image URL
     * null or empty makes the screen fetch the header info itself.
     */
    public static Intent createIntent(Context context, String tagId, String tagName,
                                      String tagDesc, String tagImgUrl, String fromPage) {
        Intent intent = new Intent(context, TopicListActivity.class);
        intent.putExtra("topic_tag_id", tagId);
        intent.putExtra("topic_tag_name", tagName);
        intent.putExtra("topic_tag_desc", tagDesc);
        intent.putExtra("topic_pic_url", tagImgUrl);
        intent.putExtra("from_page", fromPage);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_list);
        context = this;
        pageName = "news_topic_container";
        // Order matters: readIntent provides tagId and the header fields, initRecyclerView creates
        // the adapter and views that initListeners and loadTopicInfo's callback use, and pageBean
        // must exist before refreshNews uses it.
        readIntent();
        initToolbar();
        initRecyclerView();
        initListeners();

        pageBean = new CommonPageBean();

        loadTopicInfo();

        refreshNews();

        ShareManager.getInstance().init(this);
    }

    // 加载头部信息
    private void loadTopicInfo() {
        // The request is skipped when all three header values came with the intent.
        if (TextUtils.isEmpty(topicPicUrl) || TextUtils.isEmpty(topicName) || TextUtils.isEmpty(topicDesc)) {
            ApiService apiService = ApiClient.createApiService(ApiConfig.getApiBaseUrl());
            Map<String, String> params = RequestParams.create();
            params.put("tagId", tagId);
            Call<m> call = apiService.getTopicInfo(params);
            call.enqueue(new retrofit2.Callback<m>() {
                @Override
                public void onResponse(Call<m> call, Response<m> response) {
                    if (response != null && response.isSuccessful()) {
                        m resp = response.body();
                        if (resp != null && resp.a("message") != null &&
                                resp.a("message").h()) {
                            m message = resp.b("message");
                            if (message != null && message.a("data") != null && message.a("data").h()) {
                                m data = message.b("data");
                                if (data != null) {
                                    if (data.a("bannerPath") != null) {
                                        topicPicUrl = data.a("bannerPath").b();
                                    }
                                    if (data.a("articleGroupTitle") != null) {
                                        topicName = data.a("articleGroupTitle").b();
                                    }
                                    if (data.a("description") != null) {
                                        topicDesc = data.a("description").b();
                                    }
                                    // Rebinding the adapter is what redraws the header with the
                                    // values just stored; each of the three fields is overwritten
                                    // only when its lookup returned non-null.
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<m> call, Throwable t) {

                }
            });
        }
    }

    private void readIntent() {
        Intent intent = getIntent();
        tagId = intent.getStringExtra("topic_tag_id");
        topicPicUrl = intent.getStringExtra("topic_pic_url");
        topicName = intent.getStringExtra("topic_tag_name");
        topicDesc = intent.getStringExtra("topic_tag_desc");
        fromPage = intent.getStringExtra("from_page");
        // Only the exact "from_home" value triggers onOpenFromHome; the back button checks the
        // same value.
        if (TextUtils.equals("from_home", fromPage)) {
            onOpenFromHome();
        }
    }

    private void initToolbar() {
        toolbarLayout = (RelativeLayout) findViewById(R.id.rl_toolbar_layout);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When opened from home, a HomeNavigateEvent is posted on the default EventBus
                // before the screen closes.
                if (!TextUtils.isEmpty(fromPage) && TextUtils.equals(fromPage, "from_home")) {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new HomeNavigateEvent());
                }
                finish();
            }
        });
    }

    private void initRecyclerView() {
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.topic_list_swipe_refresh);
        recyclerView = (RecyclerView) findViewById(R.id.rv_topic_list);
        layoutManager = new LinearLayoutManager(this);
        adapter = new TopicAdapter(this, newsItems);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        final View underlineView = findViewById(R.id.underline);
        // Hidden at start to match the transparent toolbar shown while the header is in view.
        underlineView.setVisibility(View.GONE);
        // 初始化
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //累加y值
                scrollOffset += dy;
                // With the default threshold of 480, scrolling down 300 then 200 gives 500, so the
                // toolbar turns light grey with a dark title, dark back arrow and underline;
                // scrolling back up 30 gives 470 and restores the transparent look with white
                // title and arrow.
                if (scrollOffset >= headerBottom) {
                    toolbarLayout.setBackgroundResource(R.color.color_f7f7f7);
                    ((TextView) toolbarLayout.findViewById(R.id.tv_title)).setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color
                            .color_333333));
                    ((ImageView) toolbarLayout.findViewById(R.id.iv_back)).setImageResource(R.drawable.arrow_back);
                    underlineView.setVisibility(View.VISIBLE);
                } else {
                    toolbarLayout.setBackgroundResource(0);
                    ((TextView) toolbarLayout.findViewById(R.id.tv_title)).setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color
                            .white));
                    ((ImageView) toolbarLayout.findViewById(R.id.iv_back)).setImageResource(R.drawable.arrow_back_white);
                    underlineView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void initListeners() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads the next page only once scrolling has stopped, the last visible position
                // has reached the data count, and no load-more is pending; for example with 20
                // items a last visible position of 20 or more triggers it.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition >= adapter.getDataCount()
                        && !loadingMore) {
                    loadMore();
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
                refreshNews();
            }
        });
    }

    private void loadMore() {
        // pageBean decides through isLastPage, using the total stored by the last response; on the
        // last page the loading footer is hidden instead.
        if (!pageBean.isLastPage()) {
            // The page number advances before the request, so getCurrent passes the new page.
            pageBean.getNextPage();
            if (!TextUtils.isEmpty(tagId)) {
                loadingMore = true;
                loadNewsPage(false, pageBean.getCurrent(), pageBean.getSize());
            }
            adapter.showLoading();
        } else {
            adapter.hideLoading();
        }
    }

    private void refreshNews() {
        // A refresh always restarts at page 1 and keeps the spinner and loading footer up until
        // the callback clears them.
        pageBean.setCurrent(1);
        if (!TextUtils.isEmpty(tagId)) {
            loadNewsPage(true, pageBean.getCurrent(), pageBean.getSize());
        }
        swipeRefresh.setRefreshing(true);
        adapter.showLoading();
    }

    private void loadNewsPage(final boolean refresh, int page, int limit) {
        ApiService apiService = ApiClient.createApiService(ApiConfig.getApiBaseUrl());
        Map<String, String> params = RequestParams.create();
        // Query keys as the server expects them, with the tag id and a fixed mtags value added to
        // every page request.
        params.put("pge", String.valueOf(page));
        params.put("limit", String.valueOf(limit));
        params.put("tags", tagId);
        params.put("mtags", String.valueOf(53114));
        Call<NewsListResponse> call = apiService.getNewsList(params);
        call.enqueue(new retrofit2.Callback<NewsListResponse>() {
            @Override
            public void onResponse(Call<NewsListResponse> call, Response<NewsListResponse> response) {
                // loadingMore is cleared before the body is checked, so a load-more that returns
                // nothing still lets the next idle scroll try again.
                if (!refresh) {
                    loadingMore = false;
                }
                if (response != null) {
                    NewsListResponse newsListResponse = response.body();
                    // A missing or empty list changes neither the items nor the stored total; on a
                    // refresh the old items stay on screen.
                    if (newsListResponse != null && newsListResponse.message != null
                            && newsListResponse.message.list != null
                            && !newsListResponse.message.list.isEmpty()) {
                        // The stored total is what isLastPage later reads when loadMore runs.
                        pageBean.setTotal(newsListResponse.message.total);
                        if (refresh) {
                            // Clearing only on refresh makes page 1 replace the list while later
                            // pages append to it.
                            newsItems.clear();
                        }
                        newsItems.addAll(newsListResponse.message.list);
                        adapter.setData(newsItems);
                    }
                    if (refresh) {
                        swipeRefresh.setRefreshing(false);
                    }
                    adapter.hideLoading();
                }
            }

            @Override
            public void onFailure(Call<NewsListResponse> call, Throwable t) {
                // A failed refresh stops the spinner and a failed load-more frees the guard, so
                // either can be retried.
                if (refresh) {
                    swipeRefresh.setRefreshing(false);
                } else {
                    loadingMore = false;
                }
                adapter.hideLoading();
            }
        });
    }

    /**
     * onPageStart here pairs with onPageEnd in onStop, both using the same pageName.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtil.onPageStart(this, pageName);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsUtil.onPageEnd(this, pageName);
    }

    /**
     * Built with the item, header and progress-footer layouts; bindHeader reads the activity's
     * topic fields, so rebinding picks up values set later by loadTopicInfo.
     */
    private class TopicAdapter extends BaseRecyclerAdapter2<NewsItem> {
        public TopicAdapter(Context context, ArrayList<NewsItem> items) {
            super(context, items, R.layout.view_news_list_item, R.layout.layout_topic_list_head,
                    R.layout.layout_progress_bar);
        }

        @Override
        protected void bindHeader(final HeaderHolder holder) {
            holder.setText(R.id.tv_topic_title, topicName);
            holder.setText(R.id.tv_topic_desc, topicDesc);
            if (!TextUtils.isEmpty(topicPicUrl)) {
                holder.loadImage(TopicListActivity.this.context, R.id.iv_topic_pic, topicPicUrl);
            }
            // Posting waits for layout so getBottom holds a measured value; for example an image
            // whose bottom is at 600 px moves the toolbar switch point from 480 to 600.
            holder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    headerBottom = holder.itemView.findViewById(R.id.iv_topic_pic).getBottom();
                }
            });
        }

        @Override
        protected void bindItem(ItemViewHolder holder, int position) {
            final NewsItem newsItem = getItem(position);
            NewsItemView newsItemView = (NewsItemView) holder.itemView.findViewById(R.id.news_item);
            newsItemView.bind(newsItem);

            // A tap logs the article id and title under this page name, then opens the article
            // with "topic_list" as its source.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtil.trackPageEvent(TopicListActivity.this, pageName, "read_news_topic", String.valueOf
                            (newsItem.id), newsItem.title);
                    Intent intent = ArticleDetailActivity.createIntent(TopicListActivity.this, newsItem
                            .id, "topic_list");
                    startActivity(intent);
                }
            });
        }
    }
}
