/*
 * Searches clinical pathways in the app database by keyword and shows the matches 20 rows at a
 * time, adding a page whenever the list is scrolled to its end. A toolbar submit stores the
 * keyword and runs startSearch after a short delay. startSearch resets pageBean to the first page
 * and starts a SearchTask that replaces the list, while loadNextPage advances pageBean and starts
 * a SearchTask that appends. Each SearchTask queries on a background thread and then updates the
 * shared results list on the main thread, switching to the no-result layout when nothing is found.
 * Recent history is shown until the first search and opens the same detail screen as a result row.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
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
import cn.sylatec.medicinehelper.viewholder.ItemViewHolder;
import cn.sylatec.medicinehelper.model.FavoriteBean;
import cn.sylatec.medicinehelper.model.HistoryItem;
import cn.sylatec.medicinehelper.model.PageBean;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.SchNoRstLayout;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

public class SearchPathWayActivity extends BaseActivity2 {
    private SchNoRstLayout noResultLayout;
    private RecyclerView resultRecycler;
    private RecyclerView historyRecycler;
    private HistoryAdapter historyAdapter;
    private BaseListAdapter<FavoriteBean> resultAdapter;
    private LinearLayoutManager layoutManager;

    /**
     * Shared by this activity and resultAdapter, which gets this same list in its constructor.
     * SearchTask clears or extends it on the main thread.
     */
    private ArrayList<FavoriteBean> results;
    /**
     * Holds the page index and the total row count. The count is refreshed by every query and
     * loadNextPage reads it to decide whether more pages exist.
     */
    private PageBean pageBean = new PageBean();
    private String keyword;
    private String pageKey;
    /**
     * Updated on every scroll so that the idle check below can compare it with the number of
     * loaded rows.
     */
    private int lastVisiblePosition;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_guide);
        pageKey = "search_clinical";
        activity = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper helper = new ToolbarHelper(this, 15) {
            @Override
            protected void onBackClick() {
                finish();
            }

            @Override
            protected void onSearchClick() {
                hideKeyboard();
            }

            @Override
            protected void onSearchSubmit(String text) {
                keyword = text;
                // The keyword is read when the Runnable runs, not when it is posted, so two quick
                // submits both search for the latest text.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startSearch();
                    }
                }, 500);
            }
        };
        helper.setTitle(6, getString(R.string.pathway_search_hint));
        super.setupToolbar(toolbar, helper);

        resultRecycler = (RecyclerView) findViewById(R.id.sch_rv);
        layoutManager = new LinearLayoutManager(SearchPathWayActivity.this);
        results = new ArrayList<>();
        resultAdapter = new ResultAdapter(SearchPathWayActivity.this, results);
        resultRecycler.setLayoutManager(layoutManager);
        resultRecycler.setAdapter(resultAdapter);
        resultRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // load the next page once the list has been scrolled to its end
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisiblePosition >=
                        resultAdapter.getDataCount()) {
                    loadNextPage();
                }
                hideKeyboard();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });

        historyRecycler = (RecyclerView) findViewById(R.id.rv_sch_history);
        // The history list is only built when stored history exists. Otherwise historyAdapter
        // stays null and the list is hidden.
        ArrayList<HistoryItem> histories = HistoryItem.getHistoryMap(this, 5);
        if (!histories.isEmpty()) {
            historyAdapter = new HistoryAdapter<>(SearchPathWayActivity.this, histories);
            LinearLayoutManager historyLayoutManager = new LinearLayoutManager(this);
            historyRecycler.setAdapter(historyAdapter);
            historyRecycler.setLayoutManager(historyLayoutManager);
            historyRecycler.setItemAnimator(new DefaultItemAnimator());
            historyRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    hideKeyboard();
                }
            });
            historyAdapter.setActionListener(new HistoryAdapter.HistoryActionListener() {
                @Override
                public void onClearHistory() {
                    new AlertDialog.Builder(SearchPathWayActivity.this)
                            .setTitle("提示")
                            .setMessage("您确定清除搜索记录吗？")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clears both the rows on screen and the stored history, so
                                    // the next visit starts with no history.
                                    historyAdapter.clearAll();
                                    HistoryItem.clearHistory(SearchPathWayActivity.this,
                                            5);
                                }

                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }

                @Override
                public void onHistoryItemClick(HistoryItem item, int position) {
                    // Opens the same detail screen with the same extras that a click on a search
                    // result uses.
                    Intent intent = new Intent(SearchPathWayActivity.this, SimpleClinicInfo.class);
                    intent.putExtra("id", item.id);
                    intent.putExtra("title", item.name);
                    startActivity(intent);
                }
            });
        } else {
            historyRecycler.setVisibility(View.GONE);
        }

        noResultLayout = (SchNoRstLayout) findViewById(R.id.sch_no_rst);
        noResultLayout.setTextHint(String.format(getString(R.string.lack_information), "临床路径"));
        // Hidden until a search that is not appending returns no rows.
        noResultLayout.setVisibility(View.GONE);
        noResultLayout.setOnFeedBackClickListener(new SchNoRstLayout.OnFeedBackClickListener() {
            @Override
            public void onFeedBackClick() {
                AnalyticsUtil.logClick(SearchPathWayActivity.this, pageKey, "open_clinic_feedback");
                Intent intent = new Intent(SearchPathWayActivity.this, FeedbackDrug.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only move events that no view consumed reach here. They are swallowed after the keyboard
        // is hidden.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            hideKeyboard();
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void hideKeyboard() {
        // With no focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        View v = this.getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context
                    .INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private void loadNextPage(){
        // Scrolling before any search has no keyword to page through, so it does nothing.
        if (TextUtils.isEmpty(keyword)){
            return;
        }
        // The answer depends on the count stored by the previous query. The page is advanced
        // before the task starts, so the task reads the new page start.
        if (!pageBean.isLastPage()){
            pageBean.getNextPage();
            new SearchTask(true).execute();
            resultAdapter.showFooterLoading();
        } else {
            // On the last page no query runs and only the footer is refreshed.
            resultAdapter.updateFooter();
        }
    }

  private void startSearch() {
    // An empty submit is ignored and leaves the current results and history as they are.
    if (!TextUtils.isEmpty(keyword)) {
      // Once a search runs, history stays hidden for the rest of this screen.
      historyRecycler.setVisibility(View.GONE);
      AnalyticsUtil.logPageEvent(this, pageKey, "clinical_search", "",
          keyword);
      SearchLogger
          .log(SearchPathWayActivity.class.getName(), "User Search Pathway",
              keyword);
      // A new keyword always starts from the first page, whatever page the previous search
      // reached.
      pageBean.pageIndex = 1;
      new SearchTask(false).execute();
    }
  }

    /**
     * append chooses between adding rows to results and replacing them. failed is set on the
     * background thread and read in onPostExecute.
     */
    private class SearchTask extends AsyncTask<Void, Void, List<FavoriteBean>> {

        private boolean append, failed = false;

        public SearchTask(boolean append) {
            this.append = append;
        }

        @Override
        protected List<FavoriteBean> doInBackground(Void... params) {
            return queryPage(params);
        }

        protected List<FavoriteBean> queryPage(Void... params) {
            List<FavoriteBean> result;
            try {
                // The count is stored before the page is fetched, so the next loadNextPage knows
                // whether a further page exists. An SQLiteException from either call gives an
                // empty list marked as failed.
                pageBean.count = MyApplication.getInstance().getDatabase().countPathways(keyword);
                result = MyApplication.getInstance().getDatabase().searchPathways(keyword, pageBean.getPageStart(), 20);
            } catch (SQLiteException e) {
                failed = true;
                result = new ArrayList<>();
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<FavoriteBean> result) {
            showResults(result);
        }

        protected void showResults(List<FavoriteBean> result) {
            super.onPostExecute(result);
            // The layout is hidden first and shown again only when a search that did not fail
            // returns no rows.
            noResultLayout.setVisibility(View.GONE);
            if (result != null) {
                // A failed query or an empty appended page leaves results unchanged. Any other
                // non-appending search replaces the list, also when it finds no row.
                if (result.size() <= 0) {
                    if (failed) {
                        ToastUtil.showErrorToast(SearchPathWayActivity.this, "数据库错误，请稍后再试！");
                    } else {
                        if (!append) {
                            results.clear();
                            resultAdapter.notifyDataSetChanged();
                        }
                        noResultLayout.setVisibility(View.VISIBLE);
                        // When nothing is found the event is logged with an empty id value and
                        // only the keyword.
                        AnalyticsUtil.logEvent(activity, "list_search-pathway", "", "", keyword);
                    }
                } else {
                    if (!append) {
                        // A fresh search drops the previous keyword's rows before the new rows are
                        // added. A next page keeps them.
                        results.clear();
                    }
                    results.addAll(result);
                    resultAdapter.updateFooter();
                    // Collects the ids of this page only. Rows with ids 12 and 15 are logged as
                    // "12,15".
                    ArrayList<String> ids = new ArrayList<>();
                    for (FavoriteBean item : result) {
                        ids.add(String.valueOf(item.id));
                    }
                    String value = TextUtils.join(",", ids);
                    AnalyticsUtil.logEvent(activity, "list_search-pathway", "", value, keyword);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with pageEnd in onStop to time the visit for this pageKey.
        AnalyticsUtil.pageStart(this, pageKey);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsUtil.pageEnd(this, pageKey);
    }

    /**
     * Binds each pathway row: the title, an icon chosen by isCached, the year line, and a click
     * that logs the event and opens the detail screen with id and title.
     */
    private class ResultAdapter extends BaseListAdapter<FavoriteBean> {

        public ResultAdapter(Context context, ArrayList<FavoriteBean> items) {
            super(context, items, R.layout.layout_guide_item);
        }

        @Override
        public void bindItem(ItemViewHolder holder, int position) {
            final FavoriteBean item = getItem(position);
            holder.setText(R.id.tv_title, item.title);
            if (item.isCached) {
                holder.setImageResource(R.id.iv_guide_icon, R.drawable.list_clinic_down);
            } else {
                holder.setImageResource(R.id.iv_guide_icon, R.drawable.list_clinic_small);
            }
            holder.setText(R.id.tv_description, "年份：" + item.year);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtil.logPageEvent(SearchPathWayActivity.this, pageKey, "click_clinic_search_result",
                            String.valueOf(item.id), item.title);
                    Intent intent = new Intent(SearchPathWayActivity.this, SimpleClinicInfo.class);
                    intent.putExtra("id", item.id);
                    intent.putExtra("title", item.title);
                    startActivity(intent);
                }
            });
        }
    }

}
