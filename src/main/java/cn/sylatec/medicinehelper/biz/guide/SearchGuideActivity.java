/*
 * Runs a guide search screen. Text typed in the toolbar is debounced for 500 ms, then search()
 * asks ApiClient2 for page 1 of guides matching the keyword. Each response goes through
 * showGuides, which asks DataService for download states before addGuides appends the items to
 * guides, the list given to the adapter. Scrolling to the end while idle calls loadNextPage, which
 * requests further pages in append mode. Before the first search, stored history is listed, and an
 * empty result shows a layout that leads to feedback. keyword, pageBean and loadingNext are shared
 * by all these steps.
 */
package cn.sylatec.medicinehelper.biz.guide;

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

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.a.BaseRecyclerAdapter2;
import cn.sylatec.medicinehelper.a.HistoryAdapter;
import cn.sylatec.medicinehelper.biz.drugdis.DrugFeedbackActivity;
import cn.sylatec.medicinehelper.c.DataService;
import cn.sylatec.medicinehelper.i.ApiClient2;
import cn.sylatec.medicinehelper.j.RecyclerViewHolder;
import cn.sylatec.medicinehelper.model.CommonRspGuide;
import cn.sylatec.medicinehelper.model.GuideItem;
import cn.sylatec.medicinehelper.model.HistoryItem;
import cn.sylatec.medicinehelper.model.PageBean;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.DateUtil2;
import cn.sylatec.medicinehelper.util.EventTracker;
import cn.sylatec.medicinehelper.util.ListUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.SchNoRstLayout;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import rx.Subscriber;

/**
 * 搜索药品指南列表界面
 */
public class SearchGuideActivity extends BaseActivity2 {
    private RecyclerView historyRecycler;
    private HistoryAdapter<HistoryItem> historyAdapter;
    private SchNoRstLayout noResultLayout;

    private LinearLayoutManager layoutManager;
    private ArrayList<GuideItem> guides;
    private BaseRecyclerAdapter2<GuideItem> guideAdapter;
    /**
     * Written by onScrolled on every scroll and read when scrolling stops, to decide whether the
     * end of the data was reached.
     */
    private int lastVisiblePosition;

    /**
     * pageIndex is reset to 1 by search(), advanced by loadNextPage and stepped back on a failed
     * append; count is copied from each non-empty response.
     */
    private PageBean pageBean = new PageBean();

    /**
     * Set by the toolbar's onSearch before the delay, then read by search, loadNextPage, the
     * request parameters and analytics, so all of them use the latest text.
     */
    private String keyword;

    /**
     * Created on the main thread, so the delayed search runs there and can touch views directly.
     */
    private final Handler searchHandler = new Handler();
    /**
     * Guards against requesting a second page while one is in flight. It is set only in
     * loadNextPage and cleared on every append outcome: an empty page, added items, or an error.
     */
    private boolean loadingNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_guide);
        pageName = "search_guide";

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 15) {
            @Override
            protected void onBack() {
                SearchGuideActivity.this.finish();
            }

            @Override
            protected void onInputTouch() {
                hideKeyboard();
            }

            @Override
            protected void onSearch(String keyword) {
                SearchGuideActivity.this.keyword = keyword;
                // The keyword is stored before the delay and read only when run() fires 500 ms
                // later. A search inside that window replaces the pending one, so search() runs
                // once, with the latest keyword.
                searchHandler.removeCallbacksAndMessages(null);
                searchHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //execute the task
                        search();
                    }
                }, 500);
            }
        };
        toolbarHelper.setupSearch(6, getString(R.string.search_guide_hint));
        super.setupToolbar(toolbar, toolbarHelper);

        RecyclerView schRecycler = (RecyclerView) findViewById(R.id.sch_rv);
        layoutManager = new LinearLayoutManager(this);
        guides = new ArrayList<GuideItem>();
        guideAdapter = new GuideAdapter(this, guides);
        schRecycler.setLayoutManager(layoutManager);
        schRecycler.setAdapter(guideAdapter);
        schRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // State 0 is RecyclerView's idle state. For example, with 20 guides loaded, a next
                // page is requested only once the last visible position is 20 or more and no page
                // load is running.
                if (newState == 0 && !loadingNext && lastVisiblePosition >= guideAdapter.getDataCount()) {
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

        historyRecycler = (RecyclerView) this.findViewById(R.id.rv_sch_history);
        // When nothing is stored, the history list is hidden and historyAdapter stays null; it is
        // used only inside this branch.
        ArrayList<HistoryItem> historys = HistoryItem.getHistoryMap(this, 4);
        if (!historys.isEmpty()) {
            historyAdapter = new HistoryAdapter<HistoryItem>(this, historys);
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
            historyAdapter.setHistoryListener(new HistoryAdapter.HistoryListener() {
                @Override
                public void onClearClick() {
                    // Only the confirm button clears the history, removing it from both the
                    // adapter and storage; the cancel button just closes the dialog.
                    new AlertDialog.Builder(SearchGuideActivity.this)
                            .setTitle("提示")
                            .setMessage("您确定清除搜索记录吗？")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    historyAdapter.clear();
                                    HistoryItem.clearHistory(SearchGuideActivity.this, 4);
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }

                @Override
                public void onItemClick(HistoryItem item, int position) {
                    // Opens the same detail screen as a click on a search result, keyed by the
                    // history item's id.
                    startActivity(SimpleGuideActivity.createIntent(context, item.id));
                }
            });
        } else {
            historyRecycler.setVisibility(View.GONE);
        }

        noResultLayout = (SchNoRstLayout) findViewById(R.id.sch_no_rst);
        noResultLayout.setTextHint(String.format(getString(R.string.lack_information), "指南"));
        noResultLayout.setVisibility(View.GONE);
        noResultLayout.setOnFeedBackClickListener(new SchNoRstLayout.FeedbackListener() {
            @Override
            public void onFeedbackClick() {
                // The tap is logged before the feedback screen opens.
                Analytics.logEvent(context, pageName, "open_guide_feedback");
                Intent intent = new Intent(SearchGuideActivity.this, DrugFeedbackActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A move gesture that reaches the activity hides the keyboard and is consumed; every other
        // action goes to the default handling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                hideKeyboard();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    //软键盘消失
    private void hideKeyboard() {
        // Nothing is done when no view has focus, because the keyboard is hidden through the
        // focused view's window token.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void loadNextPage() {
        // Without a keyword there is nothing to page through, so idle scrolls before the first
        // search do nothing.
        if (!TextUtils.isEmpty(keyword)) {
            if (!pageBean.isLastPage()) {
                // The page number is advanced before the request and sent as pageBean.pageIndex,
                // so onError can step it back if the load fails.
                pageBean.getNextPage();
                loadingNext = true;
                loadGuides(true, pageBean.pageIndex);
                guideAdapter.showLoading();
            } else {
                guideAdapter.showEnd();
            }
        }
    }

    //指南搜索
    private void search() {
        // An empty keyword leaves the current results and history as they are.
        if (!TextUtils.isEmpty(this.keyword)) {
            // History is hidden for good once a search runs; nothing in this class shows it again.
            historyRecycler.setVisibility(View.GONE);
            Analytics.logSearchEvent(this, pageName, "guide_search", "", this.keyword);
            new EventTracker().track("SearchGuideActivity", "User Search Guide", this.keyword);
            // A new search always starts from page 1 and replaces the list (append is false),
            // whatever page was reached before.
            pageBean.pageIndex = 1;
            loadGuides(false, pageBean.pageIndex);
        }
    }

    private void loadGuides(final boolean append, int pageIndex) {
        Map<String, String> map = RequestParams.getBaseParams(context);
        map.put("keyword", this.keyword);
        map.put("page", String.valueOf(pageIndex));
        ApiClient2.getInstance().searchGuides(new Subscriber() {
            @Override
            public void onNext(Object o) {
                // Every response is cast to CommonRspGuide and passed on to showGuides with the
                // append flag this request was made with.
                handleResponse((CommonRspGuide<GuideItem>) o);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                ToastUtil.showError(context);
                // Only a failed append undoes state. It steps pageIndex back by one and clears
                // loadingNext, so a later idle scroll can try again; a failed first-page search
                // only shows the error toast.
                if (append) {
                    pageBean.pageIndex--;
                    guideAdapter.showEnd();
                    loadingNext = false;
                }
            }

            public void handleResponse(final CommonRspGuide<GuideItem> guideRsp) {
                // The no-result layout is hidden on every response, and showGuides shows it again
                // if the page is empty.
                noResultLayout.setVisibility(View.GONE);
                showGuides(guideRsp, append);
            }
        }, map);
    }

    private void showGuides(final CommonRspGuide<GuideItem> guideResponse, final boolean append) {
        // A null or empty page shows the no-result layout, clears the list for a new search, and
        // leaves pageBean.count unchanged.
        if (guideResponse == null || guideResponse.data == null || guideResponse.data.isEmpty()) {
            loadingNext = false;
            if (!append) {
                guides.clear();
                guideAdapter.notifyDataSetChanged();
            }
            noResultLayout.setVisibility(View.VISIBLE);
            Analytics.logEvent(context, "list_search-guide", "", "", keyword);
        } else {
            // The list is cleared for a new search before the asynchronous status query, so the
            // new items are added to an empty list in addGuides.
            pageBean.count = guideResponse.count;
            if (!append) {
                guides.clear();
            }
            DataService.getInstance().queryDownloadStatus(ListUtil.join(",", guideResponse.data), new Subscriber() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable throwable) {
                    // If the status query fails, the guides are still added, with whatever
                    // download values the response carried.
                    addGuides(guideResponse.data);
                }

                @Override
                public void onNext(Object entry) {
                    // The status result is cast and passed to handleStates, which updates the
                    // items before they are added.
                    handleStates((android.support.v4.h.f<Integer>) entry);
                }

                public void handleStates(android.support.v4.h.f<Integer> states) {
                    // The per-item lookup runs only when the result is non-null and b() is
                    // positive. For each item, a non-null a(item.id) is used; otherwise
                    // MyApplication.isDownloaded gives 1 or 0. The guides are added in either
                    // case.
                    if (states != null && states.b() > 0) {
                        for (GuideItem item : guideResponse.data) {
                            item.download = states.a(item.id) != null ? states.a(item.id) : MyApplication.isDownloaded(item.id) ? 1 : 0;
                        }
                    }
                    addGuides(guideResponse.data);
                }
            });
        }
    }

    /**
     * Both paths of the status query finish here, so loadingNext is always cleared once a
     * non-empty page has been handled.
     */
    private void addGuides(ArrayList<GuideItem> guideItems) {
        guides.addAll(guideItems);
        guideAdapter.showEnd();
        loadingNext = false;
        Analytics.logEvent(context, "list_search-guide", "", ListUtil.join(",", guideItems), keyword);
    }

    private class GuideAdapter extends BaseRecyclerAdapter2<GuideItem> {
        GuideAdapter(Context context, ArrayList<GuideItem> guides) {
            super(context, guides, R.layout.layout_guide_item);
        }

        @Override
        public void convert(RecyclerViewHolder holder, int position) {
            // The description falls back in order: maker, then author, then magazine and year
            // joined with null parts dropped. For example, a magazine "X" with a null year shows
            // "X", and with none of these set it shows empty text.
            final GuideItem item = getItem(position);
            holder.setText(R.id.tv_title, item.title);
            if (!TextUtils.isEmpty(item.maker)) {
                holder.setText(R.id.tv_description, item.maker);
            } else if (!TextUtils.isEmpty(item.author)) {
                holder.setText(R.id.tv_description, item.author);
            } else if (!TextUtils.isEmpty(item.magazine) || !TextUtils.isEmpty(item.year)) {
                holder.setText(R.id.tv_description, String.format("%s%s",
                        item.magazine == null ? "" : item.magazine, item.year == null ? "" : item.year));
            } else {
                holder.setText(R.id.tv_description, "");
            }

            // Only a download value of exactly 1 shows the downloaded icon; any other value shows
            // the plain one.
            if (item.download == 1) {
                holder.setImageResource(R.id.iv_guide_icon, R.drawable.list_guide_down);
            } else {
                holder.setImageResource(R.id.iv_guide_icon, R.drawable.list_guide_small);
            }

            // The publish date is parsed and formatted again in the same pattern, and a value
            // DateUtil2 cannot parse shows as empty text.
            Date date = DateUtil2.parse(item.publishDate, "yyyy-MM-dd");
            if (date != null) {
                holder.setText(R.id.tv_date, new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date));
            } else {
                holder.setText(R.id.tv_date, "");
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click logs the guide's id and title, then opens its detail screen.
                    Analytics.logSearchEvent(context, pageName, "click_guide_search_result",
                            String.valueOf(item.id), item.title);
                    startActivity(SimpleGuideActivity.createIntent(context, item.id));
                }
            });
        }
    }
}
