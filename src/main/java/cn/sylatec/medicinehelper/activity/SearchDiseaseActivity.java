/*
 * Searches the local disease table by keyword and lists matches 20 per page, loading more rows as
 * the user scrolls. Before the first search, saved search history is shown. When a search finds
 * nothing, a no-result panel with a feedback link appears. Toolbar keyword changes schedule
 * startSearch, which resets to page 1 and runs DiseaseSearchTask in replace mode. Scrolling to the
 * end calls loadMore, which advances the PageBean and runs the task in append mode. The task fills
 * page.count and one page of rows in the background. onPostExecute then updates diseaseList, the
 * adapter and analytics on the UI thread.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import cn.sylatec.medicinehelper.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.model.DiseaseBean;
import cn.sylatec.medicinehelper.model.HistoryItem;
import cn.sylatec.medicinehelper.model.PageBean;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.SchNoRstLayout;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

public class SearchDiseaseActivity extends BaseActivity2 {

    /**
     * Built in the constructor so it exists before any search; holds the page index and total
     * count that the search task and loadMore share.
     */
    private PageBean page;
    private BaseListAdapter<DiseaseBean> diseaseAdapter;
    /**
     * The same list instance backs the adapter, so clearing or appending it changes what the
     * adapter shows.
     */
    private ArrayList<DiseaseBean> diseaseList;
    /**
     * Written in onScrolled and read when scrolling settles, to decide whether to load the next
     * page.
     */
    private int lastVisiblePosition;
    private String keyword;
    private LinearLayoutManager layoutManager;
    private SchNoRstLayout noResultLayout;
    private RecyclerView historyRecycler;
    private HistoryAdapter historyAdapter;
    private String pageName;

    public SearchDiseaseActivity() {
        page = new PageBean();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_guide);
        context = this;
        pageName = "search_indication";
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final ToolbarHelper helper = new ToolbarHelper(this, 15) {
            @Override
            protected void onBackClick() {
                SearchDiseaseActivity.this.finish();
            }

            @Override
            protected void onDismissInput() {
                hideKeyboard();
            }

            @Override
            protected void onKeywordChanged(String k) {
                // The keyword is stored at once, but each change posts its own search 500 ms
                // later, and that search reads whatever keyword is current when it runs.
                SearchDiseaseActivity.this.keyword = k;
                // wait briefly before searching the new keyword
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startSearch();
                    }
                }, 500);
            }
        };

        helper.init(6, getString(R.string.search_disease));
        super.bindToolbar(toolbar, helper);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.sch_rv);
        layoutManager = new LinearLayoutManager(this);
        diseaseList = new ArrayList<>();
        diseaseAdapter = new DiseaseAdapter(this, diseaseList);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(diseaseAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int state) {
                super.onScrollStateChanged(recyclerView, state);
                // Loads more once scrolling stops with the last visible position at or past the
                // adapter's data count, e.g. position 20 with 20 rows triggers it and position 19
                // does not.
                if (state == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition >= diseaseAdapter.getDataCount()) {
                    loadMore();
                }
                // Any scroll state change also hides the keyboard.
                hideKeyboard();
            }


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });

        historyRecycler = (RecyclerView) findViewById(R.id.rv_sch_history);
        // The 2 passed here must match the one given to clearHistory below, so both work on the
        // same stored history.
        ArrayList<HistoryItem> historyData = HistoryItem.getHistoryMap(this, 2);
        // With no saved history, the list is hidden and historyAdapter stays null, so the clear
        // and click listeners are never set.
        if (!historyData.isEmpty()) {
            historyAdapter = new HistoryAdapter<HistoryItem>(this, historyData);
            final LinearLayoutManager manager = new LinearLayoutManager(this);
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
            historyAdapter.setOnHistoryActionListener(new HistoryAdapter.HistoryActionListener() {
                @Override
                public void onClearClick() {
                    new AlertDialog.Builder(SearchDiseaseActivity.this)
                            .setTitle("提示")
                            .setMessage("您确定清除搜索记录吗？")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Both the shown rows and the stored history are cleared, so
                                    // the entries do not return on the next visit.
                                    historyAdapter.clear();
                                    HistoryItem.clearHistory(SearchDiseaseActivity.this, 2);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                }

                @Override
                public void onItemClick(HistoryItem item, int pos) {
                    // A history entry opens the disease detail directly without running a search.
                    Intent intent = DiseaseDetailActivity.newIntent(SearchDiseaseActivity.this.context, String.valueOf(item.id), item.name);
                    startActivity(intent);
                }
            });
        } else {
            historyRecycler.setVisibility(View.GONE);
        }

        noResultLayout = (SchNoRstLayout) findViewById(R.id.sch_no_rst);
        // The "lack_information" template is filled with the word for disease to build the panel
        // hint.
        noResultLayout.setTextHint(String.format(getString(R.string.lack_information), "疾病"));
        noResultLayout.setVisibility(View.GONE);
        noResultLayout.setOnFeedBackClickListener(new SchNoRstLayout.OnFeedBackClickListener() {
            @Override
            public void onFeedBackClick() {
                AnalyticsUtil.trackPageEvent(SearchDiseaseActivity.this, pageName, "open_disease_feedback");
                Intent intent = new Intent(SearchDiseaseActivity.this, FeedbackDrug.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A move gesture that reaches the activity is consumed after hiding the keyboard.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            hideKeyboard();
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    private void hideKeyboard() {
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private void loadMore() {
        // Without a keyword there is nothing to page through, so neither loading state is changed.
        if (!TextUtils.isEmpty(keyword)) {
            if (!page.isLastPage()) {
                // The page is advanced before the task starts, so its getPageStart call reads the
                // next offset.
                page.getNextPage();
                new DiseaseSearchTask(true).execute();
                diseaseAdapter.startLoadMore();
            } else {
                // On the last page, loading is finished instead of starting another query.
                diseaseAdapter.finishLoadMore();
            }
        }
    }

    private void startSearch() {
        if (!TextUtils.isEmpty(keyword)) {
            // History is hidden on the first search and nothing here shows it again.
            historyRecycler.setVisibility(View.GONE);
            AnalyticsUtil.trackEvent(this, pageName, "adaption_search", "", keyword);
            SearchLogger.log(SearchDiseaseActivity.class.getName(), "User Search Indication", keyword);
            // Resetting to page 1 makes the task query from the first offset, so a new keyword
            // never continues an old page.
            page.pageIndex = 1;
            new DiseaseSearchTask(false).execute();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsUtil.onPageStart(this, pageName);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsUtil.onPageEnd(this, pageName);
    }

    private class DiseaseSearchTask extends AsyncTask<Void, Void, List<DiseaseBean>> {

        private boolean append;
        /**
         * Set on the background thread and read in onPostExecute to tell a database error from an
         * empty result.
         */
        private boolean searchFailed = false;

        public DiseaseSearchTask(boolean append) {
            this.append = append;
        }

        @Override
        protected List<DiseaseBean> doInBackground(Void... params) {
            List<DiseaseBean> rst = null;
            try {
                // The total count is refreshed on every run, before the page query.
                page.count = MyApplication.getInstance().getDbHelper().countDiseases(keyword);
                // Fetches 20 rows from the page's start offset.
                rst = MyApplication.getInstance().getDbHelper().searchDiseases(keyword, page.getPageStart(), 20);
            } catch (Exception e) {
                searchFailed = true;
                // An empty list sends onPostExecute into the empty branch, where searchFailed
                // turns it into an error toast.
                rst = new ArrayList<>();
            }
            return rst;
        }

        @Override
        protected void onPostExecute(List<DiseaseBean> searchResult) {
            super.onPostExecute(searchResult);
            // The panel is hidden first and shown again only for an empty result without an error.
            noResultLayout.setVisibility(View.GONE);
            if (searchResult != null) {
                if (searchResult.size() <= 0) {
                    // On an error, only a toast is shown and the current rows are left as they
                    // were.
                    if (searchFailed) {
                        ToastUtil.show(SearchDiseaseActivity.this, "数据库错误，请稍后再试！");
                    } else {
                        // An empty fresh search clears old results; an empty appended page keeps
                        // the rows already shown, and the panel appears in both cases.
                        if (!append) {
                            diseaseList.clear();
                            diseaseAdapter.notifyDataSetChanged();
                        }
                        noResultLayout.setVisibility(View.VISIBLE);
                        AnalyticsUtil.trackList(SearchDiseaseActivity.this.context, "list_search-indication", "", "", keyword);
                    }
                } else {
                    // A fresh search replaces the rows, while an appended page adds to them.
                    if (!append) {
                        diseaseList.clear();
                    }
                    diseaseList.addAll(searchResult);
                    diseaseAdapter.finishLoadMore();

                    // Only this page's ids are reported, e.g. ids 4 and 9 give "4,9" with the
                    // keyword.
                    ArrayList<String> l = new ArrayList<>();
                    for (DiseaseBean disease : searchResult) {
                        l.add(String.valueOf(disease.id));
                    }
                    String ids = TextUtils.join(",", l);
                    AnalyticsUtil.trackList(SearchDiseaseActivity.this.context, "list_search-indication", "", ids, keyword);
                }
            }
        }
    }

    private class DiseaseAdapter extends BaseListAdapter<DiseaseBean> {

        public DiseaseAdapter(Context context, ArrayList<DiseaseBean> list) {
            super(context, list, R.layout.layout_simple_list_item);
        }

        @Override
        public void bindItem(ItemViewHolder holder, int pos) {
            final DiseaseBean disease = getItem(pos);
            holder.setText(R.id.tv_item_name, disease.disease_name_cn);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click logs the disease id and Chinese name, then opens its detail screen
                    // with the same values.
                    AnalyticsUtil.trackEvent(SearchDiseaseActivity.this, pageName, "click_adaption_search_result", String.valueOf(disease.id), disease.disease_name_cn);
                    Intent intent = DiseaseDetailActivity.newIntent(SearchDiseaseActivity.this.context, String.valueOf(disease.id), disease.disease_name_cn);
                    startActivity(intent);
                }
            });
        }
    }
}
