/*
 * Searches diseases by keyword and lists the matches page by page. The toolbar's search callback
 * stores the keyword, and 500 ms later startSearch resets paging to page 1 and calls
 * queryDiseases. Scrolling to the end calls loadNextPage, which calls paging.getNextPage and
 * queries again in append mode. Results go from onNext into showDiseases, which changes the
 * diseases list shown by DiseaseListAdapter. Saved search history is listed until the first search
 * and can be cleared or opened. Scroll, drag and toolbar events hide the soft keyboard.
 */
package cn.sylatec.medicinehelper.biz.drugdis;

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
import android.widget.Toast;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter2;
import cn.sylatec.medicinehelper.adapter.HistoryAdapter;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.data.DataService;
import cn.sylatec.medicinehelper.holder.RecyclerViewHolder;
import cn.sylatec.medicinehelper.model.DBQueryResult;
import cn.sylatec.medicinehelper.model.DiseaseBean;
import cn.sylatec.medicinehelper.model.HistoryItem;
import cn.sylatec.medicinehelper.model.PageBean;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.EventTracker;
import cn.sylatec.medicinehelper.util.ListUtil;
import cn.sylatec.medicinehelper.widgets.SchNoRstLayout;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;

import rx.Subscriber;

/**
 * 疾病（适应症）搜索页面
 */
public class SearchDiseaseActivity extends BaseActivity2 {

    private String searchKeyword;
    private RecyclerView historyRecyclerView;
    private HistoryAdapter historyAdapter;
    private SchNoRstLayout noResultLayout;

    /**
     * Last visible adapter position, updated on every scroll and checked when scrolling stops to
     * decide whether to load another page.
     */
    private int lastVisiblePosition;

    private BaseRecyclerAdapter2<DiseaseBean> diseaseAdapter;
    /**
     * The same list is handed to diseaseAdapter, and showDiseases clears or appends to it in place
     * instead of replacing it.
     */
    private ArrayList<DiseaseBean> diseases;
    private LinearLayoutManager layoutManager;
    /**
     * Paging state read by queryDiseases through getPageStart; startSearch sets pageIndex to 1 and
     * loadNextPage calls getNextPage.
     */
    private PageBean paging = new PageBean();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_guide);
        pageName = "search_indication";
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 15) {
            @Override
            protected void onBackClick() {
                SearchDiseaseActivity.this.finish();
            }

            @Override
            protected void onKeyboardHide() {
                hideKeyboard();
            }

            @Override
            protected void onSearch(String searchString) {
                // The keyword is stored now but read only when the delayed runnable runs, so two
                // searches within 500 ms both query the latest keyword.
                searchKeyword = searchString;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startSearch();
                    }
                }, 500);
            }
        };

        toolbarHelper.setStyle(6, getString(R.string.search_disease));
        super.initToolbar(toolbar, toolbarHelper);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.sch_rv);
        layoutManager = new LinearLayoutManager(this);
        diseases = new ArrayList<>();
        diseaseAdapter = new DiseaseListAdapter(this, diseases);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(diseaseAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads more only once scrolling has stopped and the last visible position is at
                // or past the data count, beyond every data row. For example, with 20 loaded items
                // the data rows are positions 0 to 19, so position 20 or later must be visible.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition >= diseaseAdapter.getDataCount()) {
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

        historyRecyclerView = (RecyclerView) findViewById(R.id.rv_sch_history);
        // History category 2 is used both here and when clearing, so the list that is read and the
        // list that is cleared are the same.
        ArrayList<HistoryItem> items = HistoryItem.getHistoryMap(this, 2);
        // With no saved history the list is hidden, historyAdapter stays null, and none of the
        // listeners below are set.
        if (!items.isEmpty()) {
            historyAdapter = new HistoryAdapter<>(this, items);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            historyRecyclerView.setAdapter(historyAdapter);
            historyRecyclerView.setLayoutManager(layoutManager);
            historyRecyclerView.setItemAnimator(new DefaultItemAnimator());
            historyRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    hideKeyboard();
                }
            });
            historyAdapter.setHistoryListener(new HistoryAdapter.HistoryListener() {
                @Override
                public void onClearClick() {
                    new AlertDialog.Builder(SearchDiseaseActivity.this).setTitle("提示")
                            .setMessage("您确定清除搜索记录吗？")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clears both the rows on screen and the stored history, so
                                    // the list does not come back on the next visit.
                                    historyAdapter.clearAll();
                                    HistoryItem.clearHistory(SearchDiseaseActivity.this, 2);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }

                @Override
                public void onItemClick(HistoryItem entry, int position) {
                    // Opens the disease detail for the history entry, passing its numeric id as a
                    // string along with its name.
                    Intent intent = DiseaseDetailActivity.newIntent(context, String.valueOf(entry.id), entry.name);
                    startActivity(intent);
                }
            });
        } else {
            historyRecyclerView.setVisibility(View.GONE);
        }

        noResultLayout = (SchNoRstLayout) findViewById(R.id.sch_no_rst);
        // The lack_information format string gets "疾病" as its argument.
        noResultLayout.setTextHint(String.format(getString(R.string.lack_information), "疾病"));
        noResultLayout.setVisibility(View.GONE);
        noResultLayout.setOnFeedBackClickListener(new SchNoRstLayout.FeedbackListener() {
            @Override
            public void onFeedBackClick() {
                Analytics.trackEvent(context, pageName, "open_disease_feedback");
                Intent intent = new Intent(SearchDiseaseActivity.this, DrugFeedbackActivity.class);
                startActivity(intent);
            }
        });
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A drag on the activity's own area hides the keyboard and consumes the event; all other
        // actions go to the default handling.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            hideKeyboard();
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    private void hideKeyboard() {
        // The keyboard is hidden through the focused view's window token; with nothing focused it
        // is left as it is.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void loadNextPage() {
        // Does nothing without a keyword. On the last page it only ends the load-more state.
        // Otherwise paging is moved on before queryDiseases, because that method reads the page
        // start when it is called.
        if (!TextUtils.isEmpty(searchKeyword)) {
            if (!paging.isLastPage()) {
                paging.getNextPage();
                queryDiseases(true);
                diseaseAdapter.startLoadMore();
            } else {
                diseaseAdapter.finishLoadMore();
            }
        }
    }

    private void startSearch() {
        if (!TextUtils.isEmpty(searchKeyword)) {
            // Once a search runs, the history list is hidden, and nothing in this activity shows
            // it again.
            historyRecyclerView.setVisibility(View.GONE);
            Analytics.trackEventWithItem(this, pageName, "adaption_search", "", searchKeyword);
            new EventTracker().logEvent("SearchDiseaseActivity", "User Search Indication", searchKeyword);
            // Resetting to page 1 before the query makes the request start at the first page, and
            // isLoadMore false makes the result replace the list rather than extend it.
            paging.pageIndex = 1;
            queryDiseases(false);
        }
    }

    private void queryDiseases(final boolean isLoadMore) {
        // Page size is 20. On failure the list stays as it was, the load-more state is finished
        // and a short message is shown.
        DataService.getInstance().searchDiseases(searchKeyword, paging.getPageStart(), 20, new Subscriber<DBQueryResult<DiseaseBean>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                diseaseAdapter.finishLoadMore();
                Toast.makeText(SearchDiseaseActivity.this, "搜索失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(DBQueryResult<DiseaseBean> diseaseBeanDBQueryResult) {
                // A null or empty first page shows the no-result layout and records a search with
                // no ids; an empty next page only finishes the load-more state.
                if (diseaseBeanDBQueryResult != null && diseaseBeanDBQueryResult.hasData()) {
                    noResultLayout.setVisibility(View.GONE);
                    showDiseases(diseaseBeanDBQueryResult.data, isLoadMore);
                } else if (isLoadMore) {
                    diseaseAdapter.finishLoadMore();
                } else {
                    noResultLayout.setVisibility(View.VISIBLE);
                    Analytics.trackSearchResult(context, "list_search-indication", "", "", searchKeyword);
                }
            }
        });
    }

    private void showDiseases(ArrayList<DiseaseBean> result, boolean append) {
        // An empty or null result shows the no-result layout and reports a search with no ids,
        // like an empty first page in onNext.
        if (result == null || result.isEmpty()) {
            noResultLayout.setVisibility(View.VISIBLE);
            Analytics.trackSearchResult(context, "list_search-indication", "", "", searchKeyword);
        } else {
            // A new search replaces the list; a next page appends to it.
            if (!append) {
                diseases.clear();
            }
            diseases.addAll(result);
            diseaseAdapter.finishLoadMore();
            // Only this page's items are joined with commas for the report, not everything shown
            // so far.
            String ids = ListUtil.join(",", result);
            Analytics.trackSearchResult(context, "list_search-indication", "", ids, searchKeyword);
        }
    }

    /**
     * Shows each disease's Chinese name in a simple list row. Tapping a row reports the click with
     * the disease id and name, then opens the disease detail.
     */
    private class DiseaseListAdapter extends BaseRecyclerAdapter2<DiseaseBean> {

        DiseaseListAdapter(Context context, ArrayList<DiseaseBean> datas) {
            super(context, datas, R.layout.layout_simple_list_item);
        }

        @Override
        public void onBind(RecyclerViewHolder holder, int position) {
            // Held in a final local so the click listener opens the disease bound to this position
            // at bind time.
            final DiseaseBean disease = getItem(position);
            holder.setText(R.id.tv_item_name, disease.disease_name_cn);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.trackEventWithItem(context, pageName, "click_adaption_search_result", disease.id + "", disease.disease_name_cn);
                    Intent intent = DiseaseDetailActivity.newIntent(context, String.valueOf(disease.id), disease.disease_name_cn);
                    startActivity(intent);
                }
            });
        }
    }
    
}
