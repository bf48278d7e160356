/*
 * Lets the user search clinical pathways by keyword and page through the matches, 20 rows per
 * request. The toolbar's onSearch stores the keyword and, half a second later, search() resets
 * pageInfo to the first page and calls loadResults. The subscriber in loadResults either fills the
 * shared items list through showResults or shows the no-result panel. Scrolling past the last data
 * row calls loadNextPage, which advances pageInfo and appends to items. Saved history entries are
 * listed until the first search hides them, and tapping a history entry or a result opens
 * SimpleClinicActivity with its id and title.
 */
package cn.sylatec.medicinehelper.biz.pathway;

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
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter2;
import cn.sylatec.medicinehelper.adapter.HistoryAdapter;
import cn.sylatec.medicinehelper.biz.drugdis.DrugFeedbackActivity;
import cn.sylatec.medicinehelper.data.DataService;
import cn.sylatec.medicinehelper.model.DBQueryResult;
import cn.sylatec.medicinehelper.model.FavoriteBean;
import cn.sylatec.medicinehelper.model.HistoryItem;
import cn.sylatec.medicinehelper.model.PageBean;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.EventTracker;
import cn.sylatec.medicinehelper.util.ListUtil;
import cn.sylatec.medicinehelper.viewholder.RecyclerViewHolder;
import cn.sylatec.medicinehelper.widgets.SchNoRstLayout;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;

import rx.Subscriber;

public class SearchPathWayActivity extends BaseActivity2 {

    /**
     * Backing list shared with the adapter; showResults clears or appends to it and then calls
     * notifyDataChanged, so the adapter always renders this same list.
     */
    private ArrayList<FavoriteBean> items;
    private LinearLayoutManager layoutManager;
    /**
     * Page cursor: search() sets pageIndex to 1, loadNextPage advances it before requesting, and a
     * failed later page decrements it again.
     */
    private PageBean pageInfo = new PageBean();
    /**
     * Refreshed on every scroll event and read when scrolling stops to decide whether to fetch the
     * next page.
     */
    private int lastVisiblePosition;
    /**
     * Null until the first onSearch; search() and loadNextPage both return early while it is
     * empty.
     */
    private String keyword;
    private BaseRecyclerAdapter2<FavoriteBean> adapter;
    private RecyclerView historyRecyclerView;
    private HistoryAdapter historyAdapter;
    private SchNoRstLayout noResultLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_guide);
        pageName = "search_clinical";
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 15) {
            @Override
            protected void onBack() {
                finish();
            }

            @Override
            protected void onHideKeyboard() {
                hideKeyboard();
            }

            @Override
            protected void onSearch(String keyword) {
                // The keyword is stored at once, but the search runs 500 ms later and reads
                // whatever keyword is current then; each call posts its own delayed search and
                // none is cancelled.
                SearchPathWayActivity.this.keyword = keyword;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        search();
                    }
                }, 500);
            }
        };
        toolbarHelper.setText(6, getString(R.string.pathway_search_hint));
        super.setupToolbar(toolbar, toolbarHelper);
        RecyclerView rv = (RecyclerView) findViewById(R.id.sch_rv);
        layoutManager = new LinearLayoutManager(this);
        items = new ArrayList<>();
        adapter = new PathwayAdapter(this, items);
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(adapter);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Paging only starts once scrolling has stopped with a position at or past the
                // data count visible: with 20 data rows at positions 0–19, the last visible
                // position must be 20 or more, so a row after the data must be on screen.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition >= adapter.getDataCount()) {
                    loadNextPage();
                }
                // Any change of scroll state, including the start of a drag, dismisses the soft
                // keyboard.
                hideKeyboard();
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });
        historyRecyclerView = (RecyclerView) findViewById(R.id.rv_sch_history);
        // With no stored history the list is hidden and historyAdapter stays null.
        ArrayList<HistoryItem> histories = HistoryItem.getHistoryMap(this, 5);

        if (!histories.isEmpty()) {
            historyAdapter = new HistoryAdapter<>(this, histories);
            LinearLayoutManager historyLayoutManager = new LinearLayoutManager(this);
            historyRecyclerView.setAdapter(historyAdapter);
            historyRecyclerView.setLayoutManager(historyLayoutManager);
            historyRecyclerView.setItemAnimator(new DefaultItemAnimator());
            historyRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    hideKeyboard();
                }
            });
            historyAdapter.setOnHistoryListener(new HistoryAdapter.HistoryListener() {
                @Override
                public void onClearClick() {
                    // Confirming clears both the visible entries and the stored history;
                    // cancelling leaves both untouched.
                    new AlertDialog.Builder(context).setTitle("提示")
                            .setMessage("您确定清除搜索记录吗？")
                            .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //点击“确定”后的操作
                            historyAdapter.clear();
                            HistoryItem.clearHistory(context, 5);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //点击“返回”后的操作,这里不设置没有任何操作
                        }
                    }).show();
                }

                @Override
                public void onItemClick(HistoryItem item, int position) {
                    // A history entry opens the pathway summary directly, using its stored id and
                    // name instead of running a search.
                    Intent intent = SimpleClinicActivity.newIntent(context, String.valueOf(item.id), item.name);
                    startActivity(intent);
                }
            });
        } else {
            historyRecyclerView.setVisibility(View.GONE);
        }
        noResultLayout = (SchNoRstLayout) findViewById(R.id.sch_no_rst);
        // The hint is built by substituting the pathway label into the lack_information format
        // string.
        noResultLayout.setTextHint(String.format(getString(R.string.lack_information), "临床路径"));
        noResultLayout.setVisibility(View.GONE);
        noResultLayout.setOnFeedBackClickListener(new SchNoRstLayout.FeedbackListener() {
            @Override
            public void onFeedbackClick() {
                Analytics.logEvent(context, pageName, "open_clinic_feedback");
                Intent intent = new Intent(context, DrugFeedbackActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Move events that no child view consumed reach the activity; they close the keyboard and
        // are consumed here.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            hideKeyboard();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Does nothing when no view has focus, because the window token needed to hide the keyboard
     * comes from the focused view.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void loadNextPage() {
        // Without a keyword there is no query to continue, so scrolling to the end before any
        // search does nothing.
        if (TextUtils.isEmpty(keyword)) return;
        if (!pageInfo.isLastPage()) {
            // The page index is advanced before the request so getPageStart returns the next
            // offset; onError rolls it back if the request fails.
            pageInfo.getNextPage();
            loadResults(true);
            adapter.showLoadMore();
        } else {
            // On the last page no request is made; only the list is refreshed.
            adapter.notifyDataChanged();
        }
    }

    private void search() {
        if (TextUtils.isEmpty(keyword)) return;
        // History stays hidden after the first search for the rest of this screen's life.
        historyRecyclerView.setVisibility(View.GONE);
        Analytics.logDetailEvent(this, pageName, "clinical_search", "", keyword);
        EventTracker et = new EventTracker();
        et.track("SearchPathWayActivity", "User Search Pathway", keyword);
        // Resetting to page 1 makes getPageStart return the first page's offset, and
        // loadResults(false) replaces the current rows instead of appending.
        pageInfo.pageIndex = 1;
        loadResults(false);
    }

    private void loadResults(final boolean loadMore) {

        // Requests 20 rows starting at the page offset; loadMore decides whether the answer
        // replaces or extends items.
        DataService.getInstance().searchPathways(keyword, pageInfo.getPageStart(), 20, new Subscriber() {
            @Override
            public void onCompleted() {

            }

            // On error the list and the no-result panel keep their current state; a failed page is
            // rolled back so it can be requested again.
            @Override
            public void onError(Throwable throwable) {
                if (loadMore) {
                    pageInfo.pageIndex--;
                }
                // Refreshes the list even when nothing changed, so a load-more state started by
                // loadNextPage does not linger.
                adapter.notifyDataChanged();
                Toast.makeText(context, "加载失败，请检查网络", Toast.LENGTH_SHORT).show();
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onNext(final Object o) {
                // The subscriber is raw, so the emitted value is cast to the expected result type
                // here.
                DBQueryResult<FavoriteBean> results = (DBQueryResult<FavoriteBean>) o;
                handleResult(results);
            }

            public void handleResult(final DBQueryResult<FavoriteBean> results) {
                // An empty answer for any page, including a later one, shows the no-result panel.
                // Rows already listed are kept for a later page and cleared for a new search.
                if (null == results || !results.hasData()) {
                    if (!loadMore) {
                        items.clear();
                        adapter.notifyDataChanged();
                    }
                    noResultLayout.setVisibility(View.VISIBLE);
                    Analytics.logEvent(context, "list_search-pathway", "", "", keyword);
                } else {
                    noResultLayout.setVisibility(View.GONE);
                    showResults(results.data, loadMore);
                }
            }
        });
    }

    /**
     * Replaces the rows for a new search or appends for a later page: a new search returning 3
     * rows leaves 3 rows, and a next page of 2 then gives 5.
     */
    private void showResults(ArrayList<FavoriteBean> results, boolean loadMore) {
        // An empty list leaves the current rows unchanged and only shows the no-result panel.
        if (null == results || results.isEmpty()) {
            noResultLayout.setVisibility(View.VISIBLE);
            Analytics.logEvent(context, "list_search-pathway", "", "", keyword);
            return;
        }

        if (!loadMore) {
            items.clear();
        }

        // The returned rows are joined with commas into one value for the analytics event.
        String ids = ListUtil.join(",", results);
        Analytics.logEvent(context, "list_search-pathway", "", ids, keyword);
        items.addAll(results);
        adapter.notifyDataChanged();
    }

    /**
     * Binds each FavoriteBean to the guide item layout and opens its summary screen on tap.
     */
    private class PathwayAdapter extends BaseRecyclerAdapter2<FavoriteBean> {
        PathwayAdapter(Context context, ArrayList<FavoriteBean> items) {
            super(context, items, R.layout.layout_guide_item);
        }

        @Override
        public void bindItem(RecyclerViewHolder helper, int position) {
            final FavoriteBean item = getItem(position);
            helper.setText(R.id.tv_title, item.title);
            // The icon marks whether the pathway's content is already cached on the device.
            if (item.isCached) {
                helper.setImageResource(R.id.iv_guide_icon, R.drawable.list_clinic_down);
            } else {
                helper.setImageResource(R.id.iv_guide_icon, R.drawable.list_clinic_small);
            }
            helper.setText(R.id.tv_description, "年份：" + item.year);

            helper.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click is logged with the item's id and title before the summary screen
                    // opens.
                    Analytics.logDetailEvent(context, pageName, "click_clinic_search_result", String.valueOf(item.id), item.title);
                    Intent intent = SimpleClinicActivity.newIntent(context, String.valueOf(item.id), item.title);
                    startActivity(intent);
                }
            });
        }
    }
}
