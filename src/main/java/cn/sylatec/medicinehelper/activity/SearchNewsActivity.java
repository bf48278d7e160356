/*
 * Searches news articles by keyword against the news API base URL and pages through the results
 * with CommonPageBean, storing each keyword that returns articles as search history. A toolbar
 * search sets keyword and 500 ms later search() resets the current page to 1. An idle scroll at
 * the end of the list runs loadMore for the next page. The Retrofit callback replaces or extends
 * newsList, which NewsAdapter renders. Tapping a history entry reruns the search with its stored
 * name, and saveHistory/isNotInHistory read and write the same type-6 history that the list shows.
 */
package cn.sylatec.medicinehelper.activity;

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
import cn.sylatec.medicinehelper.adapter.BaseListAdapter;
import cn.sylatec.medicinehelper.adapter.HistoryAdapter;
import cn.sylatec.medicinehelper.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.model.CommonPageBean;
import cn.sylatec.medicinehelper.model.HistoryItem;
import cn.sylatec.medicinehelper.model.NewsTopicItem;
import cn.sylatec.medicinehelper.model.TopicArticleResponse;
import cn.sylatec.medicinehelper.provider.history.DownloadRecord;
import cn.sylatec.medicinehelper.util.ApiClient;
import cn.sylatec.medicinehelper.util.ApiService;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.NewsItemView;
import cn.sylatec.medicinehelper.widgets.SchNoRstLayout;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 资讯搜索
 */
public class SearchNewsActivity extends BaseActivity2 {

  private String keyword;
  private LinearLayoutManager layoutManager;
  private ArrayList<NewsTopicItem> newsList;
  private NewsAdapter newsAdapter;
  private RecyclerView historyView;
  private HistoryAdapter<HistoryItem> historyAdapter;
  private SchNoRstLayout noResultLayout;
  private int lastVisiblePosition;
  /**
   * Holds the current page, the page size and the total reported by the server.
   */
  private CommonPageBean pageBean = new CommonPageBean();
  private String pageName;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Reuses the guide search layout, so the toolbar, result list, history list and no-result view
    // are found under the same ids.
    setContentView(R.layout.activity_search_guide);
    context = this;
    pageName = "search_news";

    //toolbar
    Toolbar toolbar = findViewById(R.id.toolbar);
    ToolbarHelper helper = new ToolbarHelper(this, 15) {
      @Override protected void onBackClick() {
        finish();
      }

      @Override protected void onSearch(String content) {
        keyword = content;
        // search() reads keyword when the runnable fires, so any pending run searches the latest
        // value.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            search();
          }
        }, 500);
      }

      @Override protected void onContentClick() {
        hideKeyboard();
      }
    };
    helper.setupSearchView(6, getString(R.string.search_news_hint));
    super.setupToolbar(toolbar, helper);

    //列表
    RecyclerView recyclerView = findViewById(R.id.sch_rv);
    layoutManager = new LinearLayoutManager(this);
    newsList = new ArrayList<>();
    newsAdapter = new NewsAdapter(this, newsList);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(newsAdapter);
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
      }

      @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (newState == RecyclerView.SCROLL_STATE_IDLE
            && lastVisiblePosition >= newsAdapter.getDataCount()) {
          loadMore();
        }
        hideKeyboard();
      }
    });

    // 搜索历史
    historyView = findViewById(R.id.rv_sch_history);
    // Type 6 is the same value used by clearHistory, saveHistory and isNotInHistory, so all of
    // them act on one history set.
    ArrayList<HistoryItem> histories = HistoryItem.getHistoryMap(this, 6);
    if (!histories.isEmpty()) {
      historyAdapter = new HistoryAdapter<>(this, histories);
      historyAdapter.setHistoryActionListener(new HistoryAdapter.HistoryActionListener() {
        @Override public void onItemClick(HistoryItem item, int position) {
          // A history tap searches at once with the stored name, without the 500 ms delay.
          keyword = item.name;
          search();
        }

        @Override public void onClearClick() {
          new AlertDialog.Builder(context).setTitle("提示")
              .setMessage("您确定清除搜索记录吗？")
              .setIcon(android.R.drawable.ic_dialog_alert)
              .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                  historyAdapter.clearAll();
                  HistoryItem.clearHistory(context, 6);
                  // The history list is hidden once it is emptied.
                  historyView.setVisibility(View.GONE);
                }
              }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {

            }
          }).show();
        }
      });
      LinearLayoutManager manager = new LinearLayoutManager(this);
      historyView.setAdapter(historyAdapter);
      historyView.setLayoutManager(manager);
      historyView.setItemAnimator(new DefaultItemAnimator());
      historyView.addOnScrollListener(new RecyclerView.OnScrollListener() {
        @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
          super.onScrollStateChanged(recyclerView, newState);
          hideKeyboard();
        }
      });
    } else {
      historyView.setVisibility(View.GONE);
    }

    noResultLayout = findViewById(R.id.sch_no_rst);
    noResultLayout.setTextHint(getString(R.string.lack_news));
    // Only the hint is shown. The feedback button is hidden and no feedback listener is set.
    noResultLayout.setSubmitBtnVisibility(View.GONE);
    noResultLayout.setVisibility(View.GONE);
  }

  @Override public boolean onTouchEvent(MotionEvent ev) {
    boolean result = false;
    if (ev.getAction() == MotionEvent.ACTION_MOVE) {
      hideKeyboard();
      result = true;
    } else {
      result = super.onTouchEvent(ev);
    }
    return result;
  }

  private void hideKeyboard() {
    View view = getCurrentFocus();
    if (view != null) {
      InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  private void loadMore() {
    // With an empty keyword no page is requested.
    if (!TextUtils.isEmpty(keyword)) {
      if (!pageBean.isLastPage()) {
        // The page advances before the request is sent. A failed request steps it back.
        pageBean.getNextPage();
        loadNews(true, pageBean.getCurrent(), pageBean.getSize());
        newsAdapter.showLoadMore();
      } else {
        newsAdapter.loadComplete();
      }
    }
  }

  private void search() {
    if (!TextUtils.isEmpty(keyword)) {
      historyView.setVisibility(View.GONE);
      AnalyticsUtil.onActionEvent(this, pageName, "news_search", "", keyword);
      searchLogger.log(SearchNewsActivity.class.getName(), "User Search News", keyword);
      // A new search restarts at page 1, and its response replaces the current rows.
      pageBean.setCurrent(1);
      loadNews(false, pageBean.getCurrent(), pageBean.getSize());
    }
  }

  /**
   * The page number is sent under the key "pge" as written, with limit set to the page size.
   */
  private void loadNews(final boolean loadMore, final int pageIndex, int pageSize) {
    ApiService service = ApiClient.getApiService(ApiConfig.getNewsBaseUrl());
    Map<String, String> params = RequestParams.getCommonParams();
    params.put("keyword", keyword);
    params.put("pge", String.valueOf(pageIndex));
    params.put("limit", String.valueOf(pageSize));
    service.searchNews(params).enqueue(new Callback<TopicArticleResponse>() {
      @Override
      public void onResponse(Call<TopicArticleResponse> call, Response<TopicArticleResponse> response) {
        // Every response hides the no-result view first. Only the empty-first-page branch shows it
        // again.
        noResultLayout.setVisibility(View.GONE);
        if (response != null) {
          TopicArticleResponse resp = response.body();
          if (resp == null || resp.message == null || resp.message.list == null
              || resp.message.list.isEmpty()) {
            // An empty load-more page keeps the existing rows and leaves the no-result view
            // hidden. It is shown only for an empty first page, which drops the earlier rows.
            if (!loadMore) {
              SearchNewsActivity.this.newsList.clear();
              newsAdapter.notifyDataSetChanged();
              noResultLayout.setVisibility(View.VISIBLE);
            }
          } else {
            // History is written only for a first page that has articles, so keywords with no
            // results are never stored.
            if (!loadMore && !TextUtils.isEmpty(keyword)) {
              boolean canSave = isNotInHistory(keyword);
              if (canSave) {  // 不存在才需要新增
                // The id comes from the keyword's hash code, so the same keyword always maps to
                // the same id.
                int cid = keyword.hashCode();
                saveHistory(cid, keyword);
              }
            }
            List<NewsTopicItem> list = resp.message.list;
            // total is refreshed from every non-empty response.
            pageBean.setTotal(resp.message.total);
            if (!loadMore) {
              SearchNewsActivity.this.newsList.clear();
            }
            SearchNewsActivity.this.newsList.addAll(list);
            newsAdapter.loadComplete();
          }
        }
      }

      @Override public void onFailure(Call<TopicArticleResponse> call, Throwable t) {
        // On failure a toast is shown and a failed next page is stepped back so it is asked for
        // again. The list and the no-result view are unchanged.
        if (loadMore && pageBean.getCurrent() == pageIndex) {
          pageBean.setCurrent(pageIndex - 1);
        }
        ToastUtil.showNetworkError(context);
      }
    });
  }

  /**
   * Writes one type-6 record, using the keyword's hash as id and the keyword as name, through the
   * content resolver.
   */
  private void saveHistory(int cid, String keyword) {
    DownloadRecord history = new DownloadRecord();
    history.setId((long) cid);
    history.setName(keyword);
    history.setType(6);
    history.insert(getContentResolver());
  }

  // 检测搜索内容是否在历史中不存在
  private boolean isNotInHistory(String keyword) {
    boolean result = true;
    ArrayList<HistoryItem> items = HistoryItem.getHistoryMap(this, 6);

    for (HistoryItem item : items) {
      if (TextUtils.equals(item.name, keyword)) {
        result = false;
        break;
      }
    }
    return result;
  }

  /**
   * Renders NewsTopicItem rows through NewsItemView. Before binding, it recolours the highlight
   * markup around the keyword in the title and description. A tap on a row logs the click and
   * opens the article detail.
   */
  private class NewsAdapter extends BaseListAdapter<NewsTopicItem> {

    public NewsAdapter(Context context, ArrayList<NewsTopicItem> list) {
      super(context, list, R.layout.view_news_list_item);
    }

    @Override public void bindItemView(ItemViewHolder holder, int position) {
      // Tells RecyclerView not to recycle this holder.
      holder.setIsRecyclable(false);
      final NewsTopicItem item = getItem(position);

      // Builds the font tag the server wraps around the keyword, plus a copy with the other
      // colour. For keyword "k", a title holding the first tag around "k" gets the second tag
      // instead.
      String highKeywords = String.format("<font color=\"#%s\">%s</font>", "bb8346", keyword);
      String highKeywordsLinkRep = String.format("<font color=\"#%s\">%s</font>", "3260a8", keyword);
      String descHightKeywords = String.format("<font color=\"#%s\">%s</font>", "bb8346", keyword);
      String descHightKeywordsLinkRep =
          String.format("<font color=\"#%s\">%s</font>", "3260a8", keyword);
      if (item != null && !TextUtils.isEmpty(item.title)
          && item.title.contains(highKeywords)) {
        // The item is changed in place, so on later binds contains() no longer matches and the
        // replacement runs at most once per item.
        item.title = item.title.replace(highKeywords, highKeywordsLinkRep);
      }
      if (item != null && !TextUtils.isEmpty(item.description)
          && item.description.contains(descHightKeywords)) {
        item.description = item.description.replace(descHightKeywords, descHightKeywordsLinkRep);
      }

      // A null item is skipped, so its row gets no data and no click handler.
      if (item != null) {
        NewsItemView newsItemView = holder.itemView.findViewById(R.id.news_item);
        newsItemView.bind(item);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            AnalyticsUtil.onActionEvent(SearchNewsActivity.this.context, pageName, "click_news_search_result",
                String.valueOf(item.id), item.title);

            // "new_search" is passed to ArticleDetailActivity as the source of the open.
            Intent intent = ArticleDetailActivity.createIntent(SearchNewsActivity.this.context, item.id, "new_search");
            startActivity(intent);
          }
        });
      }
    }
  }

  /**
   * Builds a plain launch intent with no extras. The search starts only when the user types.
   */
  public static Intent newIntent(Context context) {
    return new Intent(context, SearchNewsActivity.class);
  }

  @Override protected void onResume() {
    super.onResume();
    AnalyticsUtil.onPageStart(this, pageName);
  }

  @Override protected void onStop() {
    super.onStop();
    // The page session is closed in onStop, matching the start logged in onResume.
    AnalyticsUtil.onPageEnd(this, pageName);
  }
}
