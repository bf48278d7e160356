/*
 * Runs a news keyword search with paged results and a stored search history. A toolbar search
 * stores the keyword and runs doSearch 500 ms later; a history tap runs it at once. doSearch
 * resets pageBean to page 1 and calls requestNews, whose response goes to showNews, which fills
 * newsList, the list shared with SearchResultAdapter. When a scroll stops at the last item,
 * loadMore advances pageBean and requests the next page, and a failed request moves the page back.
 * The first non-empty page of a new search saves the keyword under history type 6, the same value
 * used to read and clear the history.
 */
package cn.sylatec.medicinehelper.biz.news;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter2;
import cn.sylatec.medicinehelper.adapter.HistoryAdapter;
import cn.sylatec.medicinehelper.model.CommonPageBean;
import cn.sylatec.medicinehelper.model.HistoryItem;
import cn.sylatec.medicinehelper.model.NewsItem;
import cn.sylatec.medicinehelper.model.NewsListResponse;
import cn.sylatec.medicinehelper.network.ApiClient;
import cn.sylatec.medicinehelper.provider.record.BrowseRecord;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.EventTracker;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.viewholder.RecyclerViewHolder;
import cn.sylatec.medicinehelper.widgets.NewsItemView;
import cn.sylatec.medicinehelper.widgets.SchNoRstLayout;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;
import java.util.Map;

import rx.Subscriber;

/**
 * 搜索新闻
 */
public class SearchNewsActivity extends BaseActivity2 {

    /**
     * Shown at start only if stored history exists; it is hidden for good by the first search or
     * by clearing the history.
     */
    private RecyclerView historyRecycler;
    /**
     * Stays null when no history existed at creation; it is only touched from its own listener, so
     * that case never reaches it.
     */
    private HistoryAdapter<HistoryItem> historyAdapter;
    private SchNoRstLayout noResultLayout;
    private LinearLayoutManager layoutManager;
    private SearchResultAdapter resultAdapter;
    /**
     * The same list instance is given to resultAdapter, and showNews changes it in place, so it
     * must never be reassigned.
     */
    private ArrayList<NewsItem> newsList;
    /**
     * Written by onScrolled and read when scrolling goes idle, to decide whether the end of the
     * list was reached.
     */
    private int lastVisiblePosition;    // 列表最后可见的item的position
    /**
     * Set by a toolbar search or a history tap. requestNews reads it when a request is built, so
     * load-more pages use whatever keyword is current at that moment.
     */
    private String keyword;
    /**
     * Holds current page, page size and total. doSearch sets page 1, loadMore advances it, and a
     * failed load-more rolls it back.
     */
    private CommonPageBean pageBean = new CommonPageBean();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_guide);

        pageName = "search_news";

        // toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 15) {
            @Override
            protected void onBack() {
                SearchNewsActivity.this.finish();
            }

            @Override
            protected void onHideSoftInput() {
                hideKeyboard();
            }

            @Override
            protected void onSearch(final String view) {
                // The keyword is stored at once, but the search runs 500 ms later. doSearch reads
                // the field when it runs, so two quick searches both use the newest keyword.
                keyword = view;

                // 搜索
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doSearch();
                    }
                }, 500);
            }
        };
        toolbarHelper.setupSearch(6, getString(R.string.search_news_hint));
        super.setupToolbar(toolbar, toolbarHelper);

        // 搜索结果相关
        RecyclerView searchRecycler = (RecyclerView) findViewById(R.id.sch_rv);
        layoutManager = new LinearLayoutManager(this);
        newsList = new ArrayList<>();
        resultAdapter = new SearchResultAdapter(this, newsList);
        searchRecycler.setLayoutManager(layoutManager);
        searchRecycler.setAdapter(resultAdapter);
        searchRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 0 is RecyclerView.SCROLL_STATE_IDLE. More is loaded only once the finger has
                // lifted and the last visible row has reached the adapter's last item position.
                if (newState == 0) { // 手势停止
                    if (lastVisiblePosition >= resultAdapter.getLastItemPosition()) {
                        loadMore();
                    }
                }
                // Runs on every scroll state change, not only on idle, so the keyboard closes as
                // soon as the user starts scrolling.
                hideKeyboard();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });

        // 历史记录相关
        historyRecycler = (RecyclerView) findViewById(R.id.rv_sch_history);
        // History is read once here. Keywords saved later by saveSearchHistory are not added to
        // this list while the screen stays open.
        ArrayList<HistoryItem> list = HistoryItem.getHistoryMap(this, 6);
        if (!list.isEmpty()) {
            historyAdapter = new HistoryAdapter<>(this, list);
            historyAdapter.setListener(new HistoryAdapter.HistoryListener() {
                @Override
                public void onClearHistory() { // 清除历史记录
                    new AlertDialog.Builder(SearchNewsActivity.this.context)
                            .setTitle("提示")
                            .setMessage("您确定清除搜索记录吗？")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Empties the shown list and the stored type-6 history, then
                                    // hides the list so no empty frame remains.
                                    historyAdapter.clear();
                                    HistoryItem.clearHistory(SearchNewsActivity.this.context, 6);
                                    historyRecycler.setVisibility(View.GONE);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }

                @Override
                public void onItemClick(HistoryItem item, int action) {
                    // A history tap skips the 500 ms delay used by toolbar searches.
                    keyword = item.name;
                    doSearch();
                }
            });
            LinearLayoutManager manager = new LinearLayoutManager(this);
            historyRecycler.setAdapter(historyAdapter);
            historyRecycler.setLayoutManager(manager);
            historyRecycler.setItemAnimator(new DefaultItemAnimator());
            historyRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    hideKeyboard();
                }
            });
        } else {
            // 无历史数据隐藏历史界面
            historyRecycler.setVisibility(View.GONE);
        }

        // 搜索无结果界面
        noResultLayout = (SchNoRstLayout) findViewById(R.id.sch_no_rst);
        noResultLayout.setTextHint(getString(R.string.lack_news));
        // Starts hidden. onNext hides it on every response, and showNews shows it only when a new
        // search returns nothing.
        noResultLayout.setSubmitBtnVisibility(View.GONE);
        noResultLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no child view consumed reach this method; a drag there closes the
        // keyboard and consumes the event.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            hideKeyboard();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 隐藏软键盘
     */
    private void hideKeyboard() {
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 从字符串中提取出关键词的颜色
     *
     * @param str 字符串
     * @return 关键词的颜色值（"#" 之后的 6 位），无高亮标签时为空串
     */
    private String extractHighlightColor(String str) {
        // Takes the six characters after the first '#'. For example, 'a<font
        // color="#ff0000">b</font>' gives "ff0000". The substring cannot run past the end, because
        // hasHighlightTag places the 7-character "</font>" after that '#'.
        String lightStr = "";
        // 搜索关键词前后有此标签
        if (hasHighlightTag(str)) {
            lightStr = str.substring(str.indexOf("#") + 1, str.indexOf("#") + 7);
        }
        return lightStr;
    }

    /**
     * True only when "<font color=", '#' and "</font>" all appear, with their first occurrences in
     * that order. A '#' that comes earlier in the text than the opening tag makes this false.
     */
    private boolean hasHighlightTag(String str) {
        int index_start = str.indexOf("<font color=");
        int index_color = str.indexOf("#");
        int index_end = str.indexOf("</font>");
        return str.contains("<font color=") && str.contains("</font>") && str.contains("#")
                && -1 < index_start && index_start < index_color && index_color < index_end;
    }

    private void loadMore() {
        // An empty keyword means no search has run yet, so idle scrolls on an empty list do
        // nothing.
        if (!TextUtils.isEmpty(keyword)) {
            if (!pageBean.isLastPage()) {
                // The page is advanced before the request, so requestNews asks for the new page;
                // onError undoes this if the request fails.
                pageBean.getNextPage(); // 页码+1
                requestNews(true, pageBean.getCurrent(), pageBean.getSize());   // 加载更多数据
                resultAdapter.showLoading();
            } else {
                // On the last page no request is sent; the adapter is only told that loading has
                // finished.
                resultAdapter.loadComplete(); // 加载完成
            }
        }
    }

    /**
     * 搜索
     */
    private void doSearch() {
        // 搜索关键词不空
        if (!TextUtils.isEmpty(keyword)) {
            // 隐藏搜索历史
            historyRecycler.setVisibility(View.GONE);
            Analytics.trackEvent(SearchNewsActivity.this, pageName, "news_search", "", keyword);

            EventTracker tacker = new EventTracker();
            tacker.track("SearchNewsActivity", "User Search News", keyword);

            // Every new search starts from page 1, so a later loadMore asks for page 2 of the new
            // keyword.
            pageBean.setCurrent(1);
            requestNews(false, pageBean.getCurrent(), pageBean.getSize());
        }
    }

    /**
     * 请求新闻
     *
     * @param isLoadMore true 为加载更多；false 为进行新的搜索
     * @param pge        页码
     * @param size       数量
     */
    private void requestNews(final boolean isLoadMore, final int pge, int size) {
        // The page is sent as "pge" and the size as "limit", together with the common request
        // parameters.
        Map<String, String> params = RequestParams.getCommonParams(this.context);
        params.put("keyword", keyword);
        params.put("pge", String.valueOf(pge));
        params.put("limit", String.valueOf(size));

        ApiClient.getInstance().searchNews(new Subscriber<NewsListResponse>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onNext(NewsListResponse rsp) {
                // Any response clears an earlier no-result view; showNews may show it again if
                // this page is empty.
                noResultLayout.setVisibility(View.GONE);
                showNews(rsp, isLoadMore);
            }

            @Override
            public void onError(Throwable e) {
                // The page is rolled back only if it still equals the failed page. For example, if
                // page 3 fails, current goes back to 2, so the next loadMore asks for 3 again. If
                // a new search has reset the page to 1 meanwhile, it is left alone.
                if (isLoadMore && pageBean.getCurrent() == pge) {
                    pageBean.setCurrent(pge - 1); // 页码回退
                }
                // Every failure shows the same error toast, and the current results and views stay
                // as they were.
                ToastUtil.showError(SearchNewsActivity.this.context);
            }
        }, params);
    }

    /**
     * 显示数据
     *
     * @param rsp        响应内容
     * @param isLoadMore true 为加载更多；false 为进行新的搜索
     */
    private void showNews(NewsListResponse rsp, boolean isLoadMore) {
        // An empty or missing page on load-more changes nothing here. On a new search it drops
        // the old results and reveals the no-result layout.
        if (rsp != null && rsp.message != null && rsp.message.list != null && !rsp.message.list.isEmpty()) {
            // 第一页数据并且搜索词不在历史记录中，则存储
            if (!isLoadMore) {
                // Saved only for a new search's first non-empty page, and only when the exact
                // keyword is not already stored, so repeated searches add no duplicates.
                if (!TextUtils.isEmpty(keyword) && isNotInHistory(keyword)) {
                    saveSearchHistory(keyword.hashCode(), keyword);
                }
            }
            // The total is refreshed with every page, so isLastPage reflects the latest server
            // count.
            pageBean.setTotal(rsp.message.total);
            if (!isLoadMore) {
                // On a new search the old results are dropped only once the first page has arrived.
                newsList.clear();
            }
            newsList.addAll(rsp.message.list);
            resultAdapter.loadComplete();
        } else {
            if (!isLoadMore) {
                // An empty first page of a new search must clear the old results. The adapter is
                // notified here because this path skips loadComplete.
                newsList.clear();
                resultAdapter.notifyDataSetChanged();
                // 显示无结果布局
                noResultLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 保存搜索历史记录
     *
     * @param id        id
     * @param keyWord   关键词
     */
    private void saveSearchHistory(int id, String keyWord) {
        // The id is the keyword's hashCode, so the same keyword always maps to the same id; the
        // name and type 6 match what getHistoryMap reads back.
        BrowseRecord record = new BrowseRecord();
        record.setId((long) id);
        record.setName(keyWord);
        record.setType(6);
        record.insert(getContentResolver());
    }

    /**
     * 搜索词去重
     *
     * @param keyword 搜索词
     * @return true: 不存在
     */
    private boolean isNotInHistory(String keyword) {
        // Reads the stored history on each call, so keywords saved earlier in this session are
        // found. TextUtils.equals makes the match exact and case-sensitive.
        ArrayList<HistoryItem> historyItems = HistoryItem.getHistoryMap(this, 6);
        for (HistoryItem item : historyItems) {
            if (TextUtils.equals(item.name, keyword)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Renders newsList and rewrites keyword highlight markup in each item before it is shown.
     */
    private class SearchResultAdapter extends BaseRecyclerAdapter2<NewsItem> {

        SearchResultAdapter(Context c, ArrayList<NewsItem> list) {
            super(c, list, R.layout.view_news_list_item);
        }

        @Override
        public void onBindItem(RecyclerViewHolder holder, int position) {
            // The holder is never returned to the recycled pool, so every row is bound in its own
            // view.
            holder.setIsRecyclable(false);
            final NewsItem item = getItem(position);
            // The colour that replaces the server's highlight colour.
            String highlightOrigin = String.format("<font color=\"#%s\">", "3260a8");

            if (item != null && !TextUtils.isEmpty(item.title)) {
                // Builds the opening tag with the colour found in the title. It is then used as a
                // replaceAll pattern; the quotes, '#' and hex digits in it are literal in a regex.
                // The NewsItem itself is changed, so a later bind finds the new colour already in
                // place. The description is rewritten with the title's colour.
                String highlightResult = String.format("<font color=\"#%s\">", extractHighlightColor(item.title));
                if (item.title.contains(highlightResult)) item.title = item.title.replaceAll(highlightResult, highlightOrigin);
                if (!TextUtils.isEmpty(item.description) && item.description.contains(highlightResult)) {
                    item.description = item.description.replaceAll(highlightResult, highlightOrigin);
                }
            }

            if (item != null) {
                NewsItemView newsItemView = (NewsItemView) holder.itemView.findViewById(R.id.news_item);
                newsItemView.setNews(item);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Records the click with the item's id and title, then opens the article
                        // with source "new_search".
                        Analytics.trackEvent(SearchResultAdapter.this.context, SearchNewsActivity.this.pageName,
                                "click_news_search_result", String.valueOf(item.id), item.title);
                        Intent intent = ArticleDetailActivity.newIntent(SearchResultAdapter.this.context, item.id,
                                "new_search");
                        SearchNewsActivity.this.startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Carries no extras; the screen starts with its stored history and an empty result list.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, SearchNewsActivity.class);
    }
}
