/*
 * Shows one topic: a header with banner image, title and description above a paged list of its
 * articles, with pull-to-refresh, load-more, a share action and a toolbar that turns opaque once
 * the banner has scrolled away. Topic text and image come from intent extras written by
 * createIntent. If any of them is empty, they are fetched with getArticleGroupDetail and parsed
 * before the header is added. loadArticles resets or advances pageBean and requests a filtered
 * page, and handleArticleResponse appends the results to articleList, which the adapter shares. A
 * scroll listener adds up scroll deltas into scrollY and compares the sum with headerHeight, which
 * is measured from the header image after layout, to choose the toolbar style.
 */
package cn.sylatec.medicinehelper.article.biz.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sylatec.medicinehelper.article.R;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.dialog.ShareDialog;
import cn.sylatec.medicinehelper.common.image.ImageLoader;
import cn.sylatec.medicinehelper.common.model.CommonPageBean;
import cn.sylatec.medicinehelper.common.model.NewsItem;
import cn.sylatec.medicinehelper.common.model.NewsListResponse;
import cn.sylatec.medicinehelper.common.model.ShareBean;
import cn.sylatec.medicinehelper.common.network.api.NewsService;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.FragmentUtils;
import cn.sylatec.medicinehelper.common.util.StatusBarUtil;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.CustomLinearLayoutManager;
import cn.sylatec.medicinehelper.common.widgets.NewsItemView;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.alibaba.android.arouter.facade.annotation.Route;

@Route(path = "/article/news/speciallist")
public class TopicListActivity extends BaseSwipeBackActivity {

    /**
     * Topic tag id from the "topic_tag_id" extra; list loading is skipped while it is empty, and
     * it is put into the share link.
     */
    private String tagId;
    private String title;
    /**
     * Description, title and picUrl start from extras and may be replaced by values parsed from
     * the group detail response.
     */
    private String description;
    private String picUrl;

    private SwipeRefreshLayout refreshLayout;

    private TopicListAdapter adapter;
    private boolean hasLoaded;
    private StatusController loadingHelper;
    private ArrayList<NewsItem> articleList = new ArrayList<>();
    /**
     * Running sum of every vertical scroll delta reported by the list, standing in for the list's
     * scroll offset.
     */
    private int scrollY = 0;
    /**
     * Starts at 480 pixels and is replaced by the bottom of the header image once the header has
     * been laid out; with no header it stays 480.
     */
    private int headerHeight = 480;
    private CommonPageBean pageBean = new CommonPageBean();

    /**
     * The extra keys written here must match those read in readIntentExtras.
     */
    public static Intent createIntent(Context context, String tagId, String name, String describe, String path) {
        Intent intent = new Intent(context, TopicListActivity.class);
        intent.putExtra("topic_tag_id", tagId);
        intent.putExtra("topic_tag_name", name);
        intent.putExtra("topic_tag_desc", describe);
        intent.putExtra("topic_pic_url", path);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar is made transparent so the banner can draw behind it; setupToolbar then
        // pushes the toolbar below it.
        StatusBarUtil.setTransparentStatusBar(this);
        setRootView(true);
        setContentView(R.layout.activity_topic_list);
        pageName = "news_topic_container";
        readIntentExtras();
        setupToolbar();
        initList();
        // loadTopicInfo runs after initList because addHeaderView needs the adapter that initList
        // creates.
        loadTopicInfo();
    }

    private void loadTopicInfo() {
        // If any of image, title or description is empty, all three are fetched again; otherwise
        // the header is built at once from the extras. A failed fetch adds no header.
        if(TextUtils.isEmpty(picUrl) || TextUtils.isEmpty(title) || TextUtils.isEmpty(description)){
            addDisposable(NewsService.getInstance().getArticleGroupDetail(tagId, new ResultCallback<JsonObject>() {
                @Override
                public void onSuccess(JsonObject json) {
                    parseTopicInfo(json);
                }

                @Override
                public void onError(Throwable error) {

                }
            }));
        }else{
            addHeaderView();
        }
    }

    private void parseTopicInfo(JsonObject json) {
        // Each level of message.data is checked before it is read, and a missing level leaves the
        // fields unchanged with no header added.
        if(json == null || json.get("message") == null || !json.get("message").isJsonObject()){
            return;
        }
        JsonObject message = json.getAsJsonObject("message");
        if(message == null || !message.get("data").isJsonObject()){
            return;
        }
        JsonObject data = message.getAsJsonObject("data");
        if(data == null){
            return;
        }
        // Only keys present in data overwrite a field, so a missing key keeps the value from the
        // intent.
        if(data.get("bannerPath") != null){
            picUrl = data.get("bannerPath").getAsString();
        }

        if(data.get("articleGroupTitle") != null){
            title = data.get("articleGroupTitle").getAsString();
        }

        if(data.get("description") != null){
            description = data.get("description").getAsString();
        }
        addHeaderView();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        tagId = intent.getStringExtra("topic_tag_id");
        picUrl = intent.getStringExtra("topic_pic_url");
        title = intent.getStringExtra("topic_tag_name");
        description = intent.getStringExtra("topic_tag_desc");
    }

    private void setupToolbar(){
        //填充toolbar2
        mDrugsToolbarView = (DrugsToolbarView) findViewById(R.id.drugsToolbarView);
        mDrugsToolbarView.setToolbarIcon(R.drawable.tool_share);
        mDrugsToolbarView.setTitle(getString(R.string.news_topic));
        mDrugsToolbarView.setToolbarBackground(Color.TRANSPARENT);
        mDrugsToolbarView.setUnderlineVisible(false);
        // The status bar height is used as the top margin, so the toolbar sits below the
        // transparent status bar instead of under it.
        int statusBarHeight = StatusBarUtil.getStatusBarHeight(mContext);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = statusBarHeight;
        mDrugsToolbarView.setLayoutParams(layoutParams);
        // The toolbar starts in its transparent style because the list begins at the top, over the
        // banner.
        applyToolbarStyle(false);
        mDrugsToolbarView.setToolbarListener(this);

    }

    @Override
    public void onToolbarClick(DrugsToolbarView.ToolbarTarget target) {
        super.onToolbarClick(target);
        // RIGHT_IMAGE_1 is the share icon set in setupToolbar and applyToolbarStyle; other targets
        // are left to the base class.
        if(target == DrugsToolbarView.ToolbarTarget.RIGHT_IMAGE_1){
            ShareDialog shareDialog = ShareDialog.newInstance(6, buildShareBean());
            shareDialog.setChannelClickListener(new ShareDialog.OnChannelClickListener() {
                @Override
                public void onClickChannel(int channelId) {
                    // Each chosen share channel is logged with its channel id as an extra, keyed
                    // by the topic's tag id.
                    Map<String, Object> extraInfo = new HashMap<>();
                    extraInfo.put("channel", channelId);
                    AnalyticsUtils.trackEventWithIdsAndExtra( mContext,
                                    pageName,
                                    "info_share",
                                    String.valueOf(tagId),
                                    "",
                                    extraInfo
                    );
                }
            });
            FragmentUtils.addDialogFragment(this, shareDialog, "");
        }

    }

    private ShareBean buildShareBean(){
        ShareBean shareBean = new ShareBean();
        shareBean.id = tagId;
        shareBean.title = title;
        shareBean.description = description;
        shareBean.imageUrl = picUrl;
        // The tag id is formatted into the link with %s, so a null tagId appears as the text
        // "null".
        shareBean.shareUrl = String.format("http://topics.example/html/drugsTopic.html?tags=%s&mtags=53114&specialArticle=true", tagId);

        // For example title "A" and description null give "A", two spaces, nothing, two spaces,
        // the link, one space, then the share_at text.
        String shareAt = getString(R.string.share_at);
        // A null title or description is replaced by an empty string.
        shareBean.weiboContent = (shareBean.title == null ? "" : shareBean.title) + "  " + (shareBean.description == null ? "" : shareBean.description) + "  " + shareBean.shareUrl + " " + shareAt;
        shareBean.shareIconId = R.drawable.icon_120;
        shareBean.shareAppName = getString(R.string.app_name);
        shareBean.shareAppSiteUrl = getString(R.string.app_site_url);
        return shareBean;
    }

    private void initList() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.topic_list_swipe_refresh);
        refreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.colorAccent)
        );
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadArticles(true);
            }
        });

        // Posted so the spinner and the first page start once the layout is attached; setting
        // refreshing in code does not fire onRefresh.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadArticles(true);
            }
        });

        RecyclerView rvNewsList = (RecyclerView) findViewById(R.id.rv_topic_list);
        rvNewsList.setLayoutManager(new CustomLinearLayoutManager(this));
        adapter = new TopicListAdapter(articleList);
        rvNewsList.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                // Rows whose data is gone, such as after a refresh cleared the list, are ignored;
                // valid taps are logged before the article opens.
                if (position < articleList.size() && articleList.get(position) != null) {
                    NewsItem item = articleList.get(position);
                    AnalyticsUtils.trackEventWithIds(mContext,
                            pageName,
                            "read_news_topic",
                            String.valueOf(item.id),
                            item.title);
                    Intent intent = ArticleDetailActivity.createIntent(TopicListActivity.this, item.id, "topic_list");
                    startActivity(intent);
                }
            }
        });
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // Load-more is ignored until one request has succeeded, and ends in the no-more
                // footer once pageBean reports the last page.
                if (!hasLoaded) {
                    return;
                }
                if (!pageBean.isLastPage()) {
                    loadArticles(false);
                } else {
                    adapter.loadMoreEnd();
                }
            }
        }, rvNewsList);
        rvNewsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: with headerHeight 480, scrolls of 200, 200 and 200 give 600, which is
                // at least 480, so the opaque style applies; scrolling back 200 gives 400 and the
                // transparent style returns. The style is reapplied on every scroll event.
                scrollY = scrollY + dy;
                if(scrollY >= headerHeight){
                    applyToolbarStyle(true);
                }else{
                    applyToolbarStyle(false);
                }
            }
        });
        // The retry action shows the swipe spinner instead of a loading view and reloads from page
        // 1.
        loadingHelper = StatusController.wrap(refreshLayout, new StatusProvider() {
            @Override
            public boolean isRefreshable() {
                return true;
            }

            @Override
            public void onNetworkRefresh(View retryView) {
                super.onNetworkRefresh(retryView);
                refreshLayout.setRefreshing(true);
                loadArticles(true);
            }
        });
    }

    /**
     * true gives a white toolbar with dark title, icons, underline and dark status bar icons;
     * false gives a transparent toolbar with white icons and light status icons to sit over the
     * banner.
     */
    private void applyToolbarStyle(boolean night){
        if(night){
            mDrugsToolbarView.setToolbarBackground(Color.WHITE);
            mDrugsToolbarView.setTitleTextColor(ContextCompat.getColor(mContext, R.color.color_333333));
            mDrugsToolbarView.setBackIcon(R.drawable.arrow_back);
            mDrugsToolbarView.setToolbarIcon(R.drawable.tool_share);
            mDrugsToolbarView.setUnderlineVisible(true);
            StatusBarUtil.setDarkStatusIcon(this);
            setStatusBar(true);
        }else{
            mDrugsToolbarView.setToolbarBackground(Color.TRANSPARENT);
            mDrugsToolbarView.setTitleTextColor(Color.WHITE);
            mDrugsToolbarView.setBackIcon(R.drawable.arrow_back_w);
            mDrugsToolbarView.setToolbarIcon(R.drawable.tool_share_w);
            mDrugsToolbarView.setUnderlineVisible(false);
            StatusBarUtil.setLightStatusIcon(this);
            StatusBarUtil.setTransparentStatusBar(this);
        }
    }

    private void addHeaderView() {
        // A new header is inflated on each call, and removeAllHeaderView below keeps only one in
        // the list.
        View headView = LayoutInflater.from(this).inflate(R.layout.layout_topic_list_head, null, false);
        TextView tvTopicTitle = (TextView) headView.findViewById(R.id.tv_topic_title);
        tvTopicTitle.setText(title);
        TextView tvTopicDescribe = (TextView) headView.findViewById(R.id.tv_topic_desc);
        tvTopicDescribe.setText(description);
        final ImageView ivTopic = (ImageView) headView.findViewById(R.id.iv_topic_pic);
        if(!TextUtils.isEmpty(picUrl)){
            ImageLoader.loadImage(this, picUrl, ivTopic);
        }
        headView.post(new Runnable() {
            @Override
            public void run() {
                // Measured after the header is laid out, so the bottom of the image is known;
                // scrolling this far has moved the banner out of view.
                headerHeight = ivTopic.getBottom();
            }
        });
        adapter.removeAllHeaderView();
        adapter.addHeaderView(headView);

    }

    /**
     * refresh true clears the list and restarts at page 1; false asks for the next page, which is
     * appended.
     */
    private void loadArticles(final boolean refresh) {
        if (refresh) {
            articleList.clear();
            adapter.notifyDataSetChanged();
            pageBean.setCurrent(1);
        } else {
            pageBean.getNextPage();
        }
        // Without a tag id no request is sent and the spinner is stopped, leaving the list as
        // reset above.
        if(TextUtils.isEmpty(tagId)){
            refreshLayout.setRefreshing(false);
            return;
        }
        // The fixed strings, including "true", "1" and the numeric code, are passed to the
        // filtered request exactly as given.
        addDisposable(NewsService.getInstance().subscribeNewsListFiltered(String.valueOf(pageBean.getCurrent()),
                String.valueOf(pageBean.getSize()),
                "true",
                tagId,
                "1",
                "53114",
                "",
                new ResultCallback<NewsListResponse>() {
            @Override
            public void onError(Throwable error) {
                // Every failure shows a network toast. A refresh leaves the error view to
                // StatusController, and a load-more steps the page back so the same page is asked
                // for again.
                refreshLayout.setRefreshing(false);
                ToastUtil.showNetworkError(mContext);
                if (refresh) {
                    StatusController.handleError(loadingHelper, error);
                } else {
                    pageBean.setCurrent(pageBean.getCurrent() - 1);
                    adapter.loadMoreFail();
                }
            }

            @Override
            public void onSuccess(NewsListResponse response) {
                // The spinner is stopped only after the response is handled, so it stays visible
                // while rows are added.
                hasLoaded = true;
                handleArticleResponse(response, refresh);
                refreshLayout.setRefreshing(false);
            }

        }));
    }


    /**
     * An empty or missing page on refresh still hands the now empty list to the adapter and shows
     * content; both cases end load-more so the footer stops asking.
     */
    private void handleArticleResponse(NewsListResponse response, boolean refresh) {
        if (response == null || response.message == null || response.message.list == null
                || response.message.list.isEmpty()) {
            if (refresh) {
                adapter.setNewData(articleList);
                loadingHelper.showContent();
            }
            adapter.loadMoreEnd();
            return;
        }
        pageBean.setTotal(response.message.total);
        ArrayList<NewsItem> dataList = response.message.list;
        for (NewsItem item : dataList) {
            // Each item's labelType is set from its QATag flag, 17 when true and 20 when false,
            // before the rows are bound.
            item.labelType = item.QATag ? 17 : 20;
        }
        articleList.addAll(dataList);
        // A refresh hands the list to the adapter again and shows content. A later page notifies
        // the inserted rows and ends the load-more footer state.
        if (refresh) {
            adapter.setNewData(articleList);
            loadingHelper.showContent();
        } else {
            // Adapter positions count the header, so the first new row sits after it. Example: one
            // header, 20 old items and 10 new make articleList 30, so the range starts at 1 + 30 -
            // 10 = 21 and covers 10 rows.
            adapter.notifyItemRangeInserted(adapter.getHeaderLayoutCount() + articleList.size() - dataList.size(), dataList.size());
            adapter.loadMoreComplete();
        }
    }

    /**
     * Binds each article into the same NewsItemView row layout that the news list uses; its data
     * is the activity's articleList.
     */
    private class TopicListAdapter extends BaseQuickAdapter<NewsItem, BaseViewHolder> {
        private TopicListAdapter(List<NewsItem> data) {
            super(R.layout.view_news_list_item, data);
        }

        @Override
        protected void convert(BaseViewHolder holder, final NewsItem item) {
            ((NewsItemView) holder.getView(R.id.news_item)).setNewsItem(item);
        }
    }

}
