/*
 * Searches guides by keyword through the remote API and shows the results as a paged list, with a
 * local search history list that is shown only when it has entries. Typing in the toolbar search
 * view sets keyword, and 500 ms later search() resets the page to 1 and calls loadGuides. When
 * scrolling stops at the end of the list, loadMore advances pageBean and requests the next page.
 * The Retrofit callback replaces or extends the guides list handed to GuideAdapter, and steps
 * pageBean.pageIndex back when a later page is empty or fails. Move touches, scrolls and taps on
 * the search content hide the soft keyboard.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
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

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.adapter.BaseListAdapter;
import cn.sylatec.medicinehelper.adapter.HistoryAdapter;
import cn.sylatec.medicinehelper.db.DiseaseDao;
import cn.sylatec.medicinehelper.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.model.GuideItem;
import cn.sylatec.medicinehelper.model.Guides;
import cn.sylatec.medicinehelper.model.HistoryItem;
import cn.sylatec.medicinehelper.model.PageBean;
import cn.sylatec.medicinehelper.util.ApiClient;
import cn.sylatec.medicinehelper.util.ApiService;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.DateUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.SchNoRstLayout;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 指南搜索
 */
public class SearchGuideActivity extends BaseActivity2 {

  private String keyword;
  private LinearLayoutManager layoutManager;
  /**
   * The same list object is given to GuideAdapter at creation, and the response handler clears and
   * fills this reference before it calls loadComplete.
   */
  private ArrayList<GuideItem> guides;
  private GuideAdapter guideAdapter;
  private RecyclerView historyView;
  private HistoryAdapter<HistoryItem> historyAdapter;
  private SchNoRstLayout noResultLayout;
  /**
   * Refreshed on every scroll and read when scrolling stops to decide whether to load the next
   * page.
   */
  private int lastVisiblePosition;
  private PageBean pageBean = new PageBean();
  private String pageName;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search_guide);
    pageName = "search_guide";
    context = this;

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    ToolbarHelper helper = new ToolbarHelper(this, 15) {
      @Override
      protected void onBackClick() {
        finish();
      }

      @Override
      protected void onSearch(String content) {
        keyword = content;
        // search() reads keyword when the runnable fires, not when it is posted, so each pending
        // run searches the latest typed value.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            search();
          }
        }, 500);
      }

      @Override
      protected void onContentClick() {
        hideKeyboard();
      }
    };
    helper.setupSearchView(6, getString(R.string.search_guide_hint));
    super.setupToolbar(toolbar, helper);

    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.sch_rv);
    layoutManager = new LinearLayoutManager(this);
    guides = new ArrayList<>();
    guideAdapter = new GuideAdapter(this, guides);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(guideAdapter);
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
      }

      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // The check is >= the data count, not the last data index. With getDataCount() 10, seeing
        // position 9 does nothing and seeing position 10 or later calls loadMore.
        if (newState == RecyclerView.SCROLL_STATE_IDLE
            && lastVisiblePosition >= guideAdapter.getDataCount()) {
          loadMore();
        }
        hideKeyboard();
      }
    });

    historyView = (RecyclerView) findViewById(R.id.rv_sch_history);
    // The same type value 4 is passed to clearHistory below, so loading and clearing act on one
    // history set.
    ArrayList<HistoryItem> histories = HistoryItem.getHistoryMap(this, 4);
    if (!histories.isEmpty()) {
      historyAdapter = new HistoryAdapter<>(this, histories);
      LinearLayoutManager manager = new LinearLayoutManager(this);
      historyView.setAdapter(historyAdapter);
      historyView.setLayoutManager(manager);
      historyView.setItemAnimator(new DefaultItemAnimator());
      historyView.addOnScrollListener(new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
          super.onScrollStateChanged(recyclerView, newState);
          hideKeyboard();
        }
      });
      historyAdapter.setHistoryActionListener(new HistoryAdapter.HistoryActionListener() {
        @Override
        public void onItemClick(HistoryItem item, int position) {
          // A history tap opens the guide detail directly from the stored id and name, without
          // running a search.
          startActivity(SimpleGuideInfo.createIntentWithTitle(context, item.id, item.name));
        }

        @Override
        public void onClearClick() {
          new AlertDialog.Builder(SearchGuideActivity.this)
              .setTitle("提示")
              .setMessage("您确定清除搜索记录吗？")
              .setIcon(android.R.drawable.ic_dialog_alert)
              .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // Both the rows on screen and the stored history are cleared. The history view
                  // itself is not hidden here.
                  historyAdapter.clearAll();
                  HistoryItem.clearHistory(SearchGuideActivity.this, 4);
                }
              })
              .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
              }).show();
        }
      });
    } else {
      historyView.setVisibility(View.GONE);
    }

    noResultLayout = (SchNoRstLayout) findViewById(R.id.sch_no_rst);
    // The shared no-result hint is formatted with "指南" as its subject. The feedback button logs an
    // event and opens FeedbackDrug.
    noResultLayout.setTextHint(String.format(getString(R.string.lack_information), "指南"));
    noResultLayout.setVisibility(View.GONE);
    noResultLayout.setOnFeedBackClickListener(new SchNoRstLayout.OnFeedBackClickListener() {
      @Override
      public void onFeedBackClick() {
        AnalyticsUtil.onEvent(SearchGuideActivity.this, pageName, "open_guide_feedback");
        Intent intent = new Intent(SearchGuideActivity.this, FeedbackDrug.class);
        startActivity(intent);
      }
    });
  }

  /**
   * ACTION_MOVE is consumed: it hides the keyboard and returns true. Every other action goes to
   * the default handling.
   */
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    boolean result = false;
    if (ev.getAction() == MotionEvent.ACTION_MOVE) {
      hideKeyboard();
      result = true;
    } else {
      result = super.onTouchEvent(ev);
    }
    return result;
  }

  /**
   * Does nothing when no view has focus, because there is no window token to pass.
   */
  private void hideKeyboard() {
    View view = getCurrentFocus();
    if (view != null) {
      InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  private void loadMore() {
    // With an empty keyword no page is requested, so scrolling before the first search loads
    // nothing.
    if (!TextUtils.isEmpty(keyword)) {
      // The page counter advances before the request is sent. If the request fails or the page is
      // empty, the response handler moves pageIndex back.
      if (!pageBean.isLastPage()) {
        pageBean.getNextPage();
        loadGuides(true, pageBean.pageIndex);
        // The request is only enqueued at this point, so the load-more state is shown before the
        // callback arrives on the main thread.
        guideAdapter.showLoadMore();
      } else {
        // On the last page no request is made. The adapter is only told loading has finished.
        guideAdapter.loadComplete();
      }
    }
  }

  /**
   * A new search always starts again at page 1. Its response replaces the list instead of adding
   * to it.
   */
  private void search() {
    if (!TextUtils.isEmpty(keyword)) {
      historyView.setVisibility(View.GONE);
      AnalyticsUtil.onActionEvent(this, pageName, "guide_search", "", keyword);
      searchLogger.log(SearchGuideActivity.class.getName(), "User Search Guide", keyword);
      pageBean.pageIndex = 1;
      loadGuides(false, pageBean.pageIndex);
    }
  }

  /**
   * Sends keyword and page as query parameters. The loadMore flag tells the callback whether to
   * append or replace rows, and whether to roll back the page on failure.
   */
  private void loadGuides(final boolean loadMore, int pageIndex) {
    ApiService service = ApiClient.getRetrofit(ApiConfig.getBaseUrl()).create(ApiService.class);
    Map<String, String> params = RequestParams.getCommonParams();
    params.put("keyword", keyword);
    params.put("page", String.valueOf(pageIndex));
    service.searchGuides(params).enqueue(new Callback<Guides>() {
      @Override
      public void onResponse(Call<Guides> call, Response<Guides> response) {
        // The no-result view is hidden on every response and shown again only when a first-page
        // body has no data.
        noResultLayout.setVisibility(View.GONE);
        // A response with an error status has a null body in Retrofit, so it takes the same branch
        // as an empty result.
        if (response != null) {
          Guides guides = response.body();
          if (guides == null || guides.data == null || guides.data.isEmpty()) {
            if (loadMore) {
              // Undoes the advance made in loadMore. With pageIndex 3 and an empty page 3, the
              // value goes back to 2.
              pageBean.pageIndex--;
            } else {
              // An empty first page clears the earlier results before the no-result view is shown.
              SearchGuideActivity.this.guides.clear();
              noResultLayout.setVisibility(View.VISIBLE);
            }
            guideAdapter.loadComplete();
            // The list event is still logged for an empty result, with an empty id string.
            String ids = "";
            AnalyticsUtil.onListEvent(context, "list_search-guide", "", ids, keyword);
          } else {
            List<GuideItem> list = guides.data;
            // count is refreshed from every non-empty response.
            pageBean.count = guides.count;
            // The first page replaces the rows and later pages append to them, in server order.
            if (!loadMore) {
              SearchGuideActivity.this.guides.clear();
            }
            SearchGuideActivity.this.guides.addAll(list);
            guideAdapter.loadComplete();

            ArrayList<String> idStrings = new ArrayList<>();
            for (GuideItem item : list) {
              idStrings.add(String.valueOf(item.id));
            }
            // Item ids 3, 7 and 12 are joined as "3,7,12".
            String ids = TextUtils.join(",", idStrings);
            AnalyticsUtil.onListEvent(context, "list_search-guide", "", ids, keyword);
          }
        }
      }

      @Override
      public void onFailure(Call<Guides> call, Throwable t) {
        // On network failure a toast appears. The current list is left as it is, and a failed
        // load-more page is moved back so it can be requested again.
        ToastUtil.showNetworkError(SearchGuideActivity.this);
        // The adapter's loading state is reset only for a load-more request.
        if (loadMore) {
          pageBean.pageIndex--;
          guideAdapter.loadComplete();
        }
      }
    });
  }

  /**
   * Binds each GuideItem to a row: title, source text, formatted creation date, and an icon chosen
   * by the local download state read through DiseaseDao. A tap on a row logs the click and opens
   * the guide detail.
   */
  private class GuideAdapter extends BaseListAdapter<GuideItem> {

    /**
     * The DAO is taken from the application instance once, when the adapter is created.
     */
    private DiseaseDao historyDao = MyApplication.getInstance().getDiseaseDao();

    public GuideAdapter(Context context, ArrayList<GuideItem> list) {
      super(context, list, R.layout.layout_guide_item);
    }

    @Override
    public void bindItemView(ItemViewHolder holder, int position) {
      final GuideItem item = getItem(position);
      holder.setText(R.id.tv_title, item.title);

      if (TextUtils.isEmpty(item.magazine)) {
        holder.setText(R.id.tv_description, item.year);
      } else {
        // Magazine and year are joined with no separator: magazine "M" and year "Y" give "MY".
        holder.setText(R.id.tv_description, String.format("%s%s", item.magazine, item.year));
      }

      // If the query throws, the value stays 0 and the row shows the plain icon after the toast.
      int downloadState = 0;
      try {
        downloadState = historyDao.getGuideDownloadState(item.id);
      } catch (SQLiteException e) {
        ToastUtil.showToast(SearchGuideActivity.this, "数据库异常, 请稍后重试！");
      }

      // 1: the guide has been downloaded
      if (downloadState == 1) {
        holder.setImageResource(R.id.iv_guide_icon, R.drawable.list_guide_down);
      } else {
        holder.setImageResource(R.id.iv_guide_icon, R.drawable.list_guide_small);
      }

      // The full timestamp is parsed and only its date part is displayed. A null parse result
      // leaves the date text blank, so an old value is not left on a reused row.
      Date date = DateUtil.parse(item.createDate, "yyyy-MM-dd hh:mm:ss");
      if (date != null) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        holder.setText(R.id.tv_date, sdf.format(date));
      } else {
        holder.setText(R.id.tv_date, "");
      }

      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AnalyticsUtil.onActionEvent(SearchGuideActivity.this, pageName,
              "click_guide_search_result", String.valueOf(item.id), item.title);
          // The detail screen gets the item's id and title, and so does the analytics event above.
          startActivity(SimpleGuideInfo.createIntentWithTitle(SearchGuideActivity.this.context, item.id, item.title));
        }
      });
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The page start is logged here and the page end in onPause, so each visible session is one
    // start/end pair.
    AnalyticsUtil.onPageStart(SearchGuideActivity.this, pageName);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Closes the page session that onResume opened.
    AnalyticsUtil.onPageEnd(this, pageName);
  }

  @Override
  protected void onStop() {
    super.onStop();
  }
}
