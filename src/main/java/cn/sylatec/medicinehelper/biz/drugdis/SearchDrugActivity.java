/*
 * Runs a drug search screen. Text typed into the action-bar field is debounced and searched first
 * with local DataService queries. When those find nothing, or when a disease matches, the
 * ApiClient2 network search runs instead. Results appear in one of four lists (plain drugs, a
 * disease header with its drugs, a tip list of names or components, or component drugs), or in a
 * loading or no-result view, and each display path hides the views it does not use. The plain,
 * disease and component adapters all wrap the same drugList, while pageBean and the flags
 * searchLanguage, isDiseaseSearch, fallbackRequested and isRequesting decide which query runs for
 * the first page and for each page loaded on scroll. Saved history tags open a drug directly, and
 * plain text shared in through ACTION_SEND starts a search.
 */
package cn.sylatec.medicinehelper.biz.drugdis;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter2;
import cn.sylatec.medicinehelper.adapter.HeaderFooterAdapter;
import cn.sylatec.medicinehelper.adapter.LanguageSpinnerAdapter;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.data.DataService;
import cn.sylatec.medicinehelper.api.ApiClient2;
import cn.sylatec.medicinehelper.viewholder.CommonViewHolder;
import cn.sylatec.medicinehelper.viewholder.RecyclerViewHolder;
import cn.sylatec.medicinehelper.model.DBQueryResult;
import cn.sylatec.medicinehelper.model.DiseaseBean;
import cn.sylatec.medicinehelper.model.DrugBean;
import cn.sylatec.medicinehelper.model.DrugBeanSch;
import cn.sylatec.medicinehelper.model.DrugSchRsp;
import cn.sylatec.medicinehelper.model.HistoryItem;
import cn.sylatec.medicinehelper.model.PageBean;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.DensityUtil;
import cn.sylatec.medicinehelper.util.EventTracker;
import cn.sylatec.medicinehelper.util.ListUtil;
import cn.sylatec.medicinehelper.util.LogUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.TextUtil;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.FlowLayout;
import cn.sylatec.medicinehelper.widgets.SchNoRstLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.Subscription;

/**
 * Uses context, pageName, setupToolbar and beforeFinish from BaseActivity2.
 */
public class SearchDrugActivity extends BaseActivity2 {

    /**
     * Plain result list adapter; see drugList for the list it shares.
     */
    private DrugListAdapter drugAdapter;

    private MultiResultAdapter multiResultAdapter;

    private LinearLayout clearHistoryLayout; //清除按钮所在的线性布局
    private LinearLayout clearHistoryView; //清除图标所在的线性布局
    private LinearLayout loadingLayout;
    private FlowLayout historyFlowLayout;

    private RecyclerView multiResultRecycler;
    private LinearLayoutManager multiResultLayoutManager;
    private RecyclerView rvComponentDrug;
    private BaseRecyclerAdapter2<DrugBean> componentAdapter;
    private RecyclerView rvSearchTip;
    private TipAdapter tipAdapter;
    /**
     * Backs the tip list in both of its display modes; it is refilled by showTipResults and
     * showDrugResults.
     */
    private ArrayList<DrugBean> tipList;
    /**
     * Component id picked in the tip list, kept so that loading more component drugs asks for the
     * same component.
     */
    private String innComponentId;
    private Subscription searchSubscription;
    private SchNoRstLayout noResultLayout;
    /**
     * Set when component results are shown, so onBackPressed goes back to the tip list instead of
     * leaving the screen.
     */
    private boolean showingComponentResults = false;
    /**
     * 0 for the first spinner entry (Chinese), 1 for the second (English); it chooses the local
     * query in queryDrugPage and the hint text.
     */
    private int searchLanguage = 0;
    private EditText searchEdit;

    private RecyclerView drugRecycler;
    private LinearLayoutManager drugLayoutManager;
    /**
     * Shared by drugAdapter, multiResultAdapter and componentAdapter, so a clear or addAll here
     * changes what all three show once notified.
     */
    private ArrayList<DrugBean> drugList;

    /**
     * Written by the scroll listeners of both the plain list and the component list, and read when
     * either one stops scrolling.
     */
    private int lastVisiblePosition;
    /**
     * Last visible row of the disease result list, compared with its load-more position when
     * scrolling stops.
     */
    private int multiResultLastPosition;

    private DiseaseBean disease;
    private String keyword;
    /**
     * Value returned by queryComponentKeyword for the current text, empty when none was found;
     * searchByComponent queries with it.
     */
    private String translatedKeyword;
    /**
     * Chinese disease name from the local disease lookup; during a disease search,
     * buildSearchParams sends it in place of the typed text.
     */
    private String diseaseKeyword;
    /**
     * Label for the disease header, taken from the server response or else from diseaseKeyword.
     */
    private String diseaseName;
    //status
    private PageBean pageBean = new PageBean();
    /**
     * True while results belong to a matched disease; it selects the disease list, the keyword
     * sent to the server and which footer a network error updates.
     */
    private boolean isDiseaseSearch = false;

    private Handler handler = new Handler();
    /**
     * Set once the network search has been used for the current search, so later pages of that
     * search go straight to the network.
     */
    private boolean fallbackRequested = false;
    /**
     * True while a network search is in flight; showDrugResults ignores local results meanwhile,
     * so the network answer is what gets shown.
     */
    private boolean isRequesting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_drug);
        // Page key used by every analytics event logged from this screen.
        pageName = "drug_search";
        initActionBar();
        // Must follow initActionBar, because the listeners are attached to views that
        // initActionBar looks up.
        setupListeners();

        // Runs last because handleIntent writes into searchEdit, which initSearchView sets during
        // initActionBar.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new share while the screen is open reuses this instance and searches the new text.
        handleIntent(intent);
    }

    /**
     * Uses only a shared plain-text ACTION_SEND with non-empty text; setting the text fires the
     * debounced text listener, which runs the search.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String type = intent.getType();

            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    String stringExtra = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (!TextUtils.isEmpty(stringExtra)) {
                        // Keeps the soft keyboard hidden, since the shared text arrives already
                        // typed.
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        searchEdit.setText(stringExtra);
                    }
                }
            }

        }
    }

    /**
     * Builds the action bar with its language spinner and search field, then looks up every list
     * and state view and attaches its adapter.
     */
    private void initActionBar() {
        View actionBarCustomView = getLayoutInflater().inflate(R.layout.layout_main_search_action_bar, null, false);

        // Spinner position 0 maps to searchLanguage 0 and position 1 to searchLanguage 1.
        List<String> list = new ArrayList<>();
        list.add("中文");
        list.add("英文");

        AppCompatSpinner spinner = (AppCompatSpinner) actionBarCustomView.findViewById(R.id.spinner);
        spinner.setAdapter(new LanguageSpinnerAdapter(this, list));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    //中文
                    searchLanguage = 0;
                    Analytics.logItemEvent(context, pageName, "search_chinese", "", "中文");
                } else {
                    //英文
                    searchLanguage = 1;
                    Analytics.logItemEvent(context, pageName, "search_english", "", "英文");
                }
                // A language change only updates the hint; the current results stay until the text
                // changes.
                updateSearchHint();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // initSearchView sets searchEdit, which the spinner's selection callback changes through
        // updateSearchHint.
        initSearchView(actionBarCustomView);
        super.setupToolbar((Toolbar) findViewById(R.id.toolbar), actionBarCustomView);

        drugRecycler = (RecyclerView) findViewById(R.id.search_drug);

        drugLayoutManager = new LinearLayoutManager(this);
        drugList = new ArrayList<>();
        drugAdapter = new DrugListAdapter(this, drugList);

        drugRecycler.setLayoutManager(drugLayoutManager);
        drugRecycler.setAdapter(drugAdapter);

        clearHistoryLayout = (LinearLayout) findViewById(R.id.layout_clear_history);
        clearHistoryView = (LinearLayout) findViewById(R.id.rl_clear_sch_hst);
        historyFlowLayout = (FlowLayout) findViewById(R.id.fl_sch_drug_his);

        // The same argument 1 is passed to HistoryItem.clearHistory, so loading and clearing work
        // on the same stored history.
        ArrayList<HistoryItem> hisList = HistoryItem.getHistoryMap(this, 1);

        if (hisList != null && !hisList.isEmpty()) {
            //剔除不合法的entry
            Iterator<HistoryItem> iter=hisList.iterator();
            // Iterator.remove is used because removing from the list inside a for-each loop would
            // throw ConcurrentModificationException.
            while(iter.hasNext()){
                HistoryItem hi=iter.next();
                if (hi==null || TextUtils.isEmpty(hi.name)) {
                    iter.remove();
                }
            }

            historyFlowLayout.setHorizontalSpacing(DensityUtil.dpToPx(this, 8.0F));
            historyFlowLayout.setVerticalSpacing(DensityUtil.dpToPx(this, 2.0F));
            historyFlowLayout.setShowLine(5);

            // Starts from an empty layout so the tags match the filtered list.
            historyFlowLayout.removeAllViews();

            for (HistoryItem item : hisList) {
                // indexOf gives the item's place in the filtered list, so tags appear in list
                // order; for an item equal to an earlier one, the earlier index is used.
                addHistoryView(item, hisList.indexOf(item));
            }

        } else {
            // With no usable history, the clear icon and tag area are hidden.
            clearHistoryView.setVisibility(View.GONE);
            historyFlowLayout.setVisibility(View.GONE);
        }

        multiResultRecycler = (RecyclerView) findViewById(R.id.sch_multi_rst_rcl_view);
        multiResultLayoutManager = new LinearLayoutManager(this);

        multiResultRecycler.setLayoutManager(multiResultLayoutManager);
        multiResultRecycler.setItemAnimator(new DefaultItemAnimator());
        // Starts with an empty disease label; showMultiResult sets the real one before notifying.
        multiResultAdapter = new MultiResultAdapter(this, "", drugList);
        multiResultRecycler.setAdapter(multiResultAdapter);

        //成分药物检索
        rvComponentDrug = (RecyclerView) findViewById(R.id.rv_component_drug);
        rvComponentDrug.setVisibility(View.GONE);
        // The component list shows the same drugList, so it only shows component drugs after
        // showComponentResults refills it.
        componentAdapter = new ComponentDrugAdapter(context, drugList);
        rvComponentDrug.setLayoutManager(new LinearLayoutManager(context));
        rvComponentDrug.setAdapter(componentAdapter);

        //检索提示列表
        rvSearchTip = (RecyclerView) findViewById(R.id.rv_search_tip);
        rvSearchTip.setVisibility(View.GONE);
        tipList = new ArrayList<>();
        tipAdapter = new TipAdapter(context, tipList);
        rvSearchTip.setLayoutManager(new LinearLayoutManager(context));
        rvSearchTip.setAdapter(tipAdapter);

        noResultLayout = (SchNoRstLayout) findViewById(R.id.search_no_result);
        // Fills the message placeholder with the word for drugs.
        noResultLayout.setTextHint(String.format(getString(R.string.lack_information), "药品"));
        noResultLayout.setVisibility(View.GONE);
        noResultLayout.setOnFeedBackClickListener(new SchNoRstLayout.FeedbackListener() {
            @Override
            public void onFeedbackClick() {
                Analytics.logEvent(context, pageName, "open_drug_feedback");
                Intent intent = new Intent(context, DrugFeedbackActivity.class);
                startActivity(intent);
            }
        });
        // Returning true consumes touches on the no-result view after the keyboard is hidden.
        noResultLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return true;
            }
        });

        loadingLayout = (LinearLayout) findViewById(R.id.search_load_layout);
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Connects the search field, its clear button and the cancel button, and subscribes to text
     * changes.
     */
    private void initSearchView(View actionbarCustomView) {

        searchEdit = (EditText) actionbarCustomView.findViewById(R.id.et_input_word);
        final ImageView clearButton = (ImageView) actionbarCustomView.findViewById(R.id.iv_clear);
        clearButton.setVisibility(View.GONE);
        updateSearchHint();
        // Runs a query only after typing pauses for 300 ms; for example, four letters typed 100 ms
        // apart start one search 300 ms after the last. observeOn brings the handler back to the
        // main thread, because debounce emits on another scheduler and the handler touches views.
        searchSubscription = com.jakewharton.rxbinding.widget.RxTextView.textChangeEvents(searchEdit)
                .debounce(300L, TimeUnit.MILLISECONDS)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textViewTextChangeEvent) {
                        handleQuery(textViewTextChangeEvent);
                    }

                    public void handleQuery(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textViewTextChangeEvent) {
                        // Empty text only hides the clear button; the previous results and keyword
                        // stay as they were.
                        if (!TextUtils.isEmpty(textViewTextChangeEvent.text())) {
                            clearButton.setVisibility(View.VISIBLE);
                            // keyword keeps the raw text; every query path strips spaces from it
                            // itself.
                            keyword = textViewTextChangeEvent.text().toString();
                            searchDrugs();
                        } else {
                            clearButton.setVisibility(View.GONE);
                        }
                    }
                });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Searching already follows the text listener, so Enter or Done only closes the
                // keyboard.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    handled = true;
                }
                return handled;
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(SearchDrugActivity.this.searchEdit.getText().toString())) {
                    // Footers are set to no-more first; clearing the text then fires an empty
                    // change event, which only hides the button.
                    drugAdapter.showNoMore();
                    multiResultAdapter.showNoMore();
                    SearchDrugActivity.this.searchEdit.getEditableText().clear();
                    clearButton.setVisibility(View.GONE);
                }
            }
        });

        actionbarCustomView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(context, pageName, "cancel_search");
                // beforeFinish from the base activity runs before the screen closes.
                beforeFinish();
                finish();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A move gesture on the activity's own area hides the keyboard and is consumed; every
        // other action goes to the default handling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                hideKeyboard();
                return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Needs a focused view for its window token; with nothing focused it does nothing.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void updateSearchHint() {
        // searchLanguage values other than 0 and 1 leave the hint unchanged.
        if (searchLanguage == 0) {
            searchEdit.setHint(getString(R.string.search_hint));
        } else if (searchLanguage == 1) {
            searchEdit.setHint(getString(R.string.search_medicine_hint_en));
        }
    }

    /**
     * The item is captured for the click, so each tag opens its own drug.
     */
    private void addHistoryView(final HistoryItem item, int index) {
        View historyItemView = getLayoutInflater().inflate(R.layout.view_sch_hst_item, null, false);
        TextView tv = (TextView) historyItemView.findViewById(R.id.tv_sch_hst_item);
        tv.setText(item.name);
        historyItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHistoryItem(item);
            }
        });
        historyFlowLayout.addView(historyItemView, index);
    }

    /**
     * Attaches history, scroll and touch listeners; every scroll-state change also hides the
     * keyboard.
     */
    private void setupListeners() {

        clearHistoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClearHistoryDialog();
            }
        });

        drugRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads the next page once scrolling stops with the last visible row at or past
                // the adapter's load-more position.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition >= drugAdapter.getLoadMorePosition()) {
                    loadMoreDrugs();
                }
                hideKeyboard();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = drugLayoutManager.findLastVisibleItemPosition();
            }
        });

        //滚动加载更多
        rvComponentDrug.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads more when the last row is visible; with 20 component drugs, that means
                // position 19.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition >= componentAdapter.getItemCount() - 1) {
                    loadMoreComponentDrugs();
                }
                hideKeyboard();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Uses the same lastVisiblePosition field as the plain list, since only one of the
                // two lists is visible at a time.
                lastVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
            }
        });

        multiResultRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Same rule as the plain list, but using the disease list's own position and
                // adapter.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && multiResultLastPosition >= multiResultAdapter.getLoadMorePosition()) {
                    loadMoreMultiResults();

                }
                hideKeyboard();

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                multiResultLastPosition = multiResultLayoutManager.findLastVisibleItemPosition();

            }
        });

        // Returning true consumes touches on the history area after closing the keyboard; tag
        // clicks are handled by the tags' own listeners.
        clearHistoryLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return true;
            }
        });

        // The tip list has no paging; scrolling it only hides the keyboard.
        rvSearchTip.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                hideKeyboard();
            }
        });
    }

    /**
     * Opens SimpleDrugActivity using the history entry's id, with its name as the title and the
     * same chg_stt_clr extra as the other drug openers.
     */
    private void openHistoryItem(HistoryItem item) {
        Analytics.logItemEvent(context, pageName, "click_drug_search_history", String.valueOf(item.id), item.name);

        Intent intent = new Intent(context, SimpleDrugActivity.class);
        intent.putExtra("chg_stt_clr", true);
        intent.putExtra("id", item.id);
        intent.putExtra("title", item.name);
        startActivity(intent);
    }

    /**
     * Confirming removes the tags, hides the history area and clears the stored history;
     * cancelling does nothing.
     */
    private void showClearHistoryDialog() {
        new AlertDialog.Builder(context).setTitle("提示").setMessage("您确定清除搜索记录吗？").setIcon(
                android.R.drawable.ic_dialog_alert).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                historyFlowLayout.removeAllViews();
                clearHistoryView.setVisibility(View.GONE);
                historyFlowLayout.setVisibility(View.GONE);
                HistoryItem.clearHistory(context, 1);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * Advances the shared pageBean and asks for the next page with append set, so results are
     * added to drugList rather than replacing it.
     */
    private void loadMoreDrugs() {

        // Normalised the same way as in searchDrugs, so a query made only of spaces loads nothing.
        String query = keyword.trim().replaceAll(" ", "");
        if (!TextUtils.isEmpty(query)) {
            if (!pageBean.isLastPage()) {
                pageBean.getNextPage();
                queryDrugPage(query, true, pageBean.pageIndex);
                drugAdapter.showLoadingMore();
            } else {
                drugAdapter.showNoMore();
            }

        }
    }

    /**
     * 加载疾病“多药”
     */
    private void loadMoreMultiResults() {

        String query = keyword.trim().replaceAll(" ", "");
        if (!TextUtils.isEmpty(query)) {
            if (!pageBean.isLastPage()) {
                pageBean.getNextPage();
                isDiseaseSearch = true;
                queryDrugPage(query, true, pageBean.pageIndex);
            } else {
                multiResultAdapter.showNoMore();
            }
        }

    }

    /**
     * 加载成分检索内容
     */
    private void loadMoreComponentDrugs() {
        String query = keyword.trim().replaceAll(" ", "");
        if (!TextUtils.isEmpty(query)) {
            if (!pageBean.isLastPage()) {
                pageBean.getNextPage();
                searchByComponent(query, translatedKeyword, innComponentId, true);
            } else {
                componentAdapter.setNoMore();
            }
        }
    }

    /**
     * Starts a fresh first-page search for the current keyword, or clears the plain list when the
     * keyword holds only spaces.
     */
    private void searchDrugs() {

        // Spaces are removed, not only trimmed; for example, " a b " becomes "ab".
        String query = keyword.trim().replaceAll(" ", "");

        if (!TextUtils.isEmpty(query)) {
            Analytics.logItemEvent(context, pageName, "drug_search", "", keyword);
            EventTracker eventTracker = new EventTracker();
            eventTracker.track("SearchDrugActivity", "User Search Medicine", keyword);

            // Resets paging and the mode flags so this search picks its route from scratch.
            pageBean.pageIndex = 1;
            isDiseaseSearch = false;
            // Clearing isRequesting lets this search's local results show even while an older
            // network request is pending; that older answer is dropped by isStaleKeyword once the
            // text differs.
            isRequesting = false;
            fallbackRequested = false;
            queryDrugPage(query, false, pageBean.pageIndex);
        } else {
            // Only reached when the text holds nothing but spaces, since empty text never calls
            // searchDrugs.
            drugList.clear();
            drugAdapter.reset();
            multiResultAdapter.showNoMore();

        }

    }

    /**
     * Routes a page request. Once the network has been used, later pages go straight to it.
     * English mode runs a local English search. Chinese text goes through the disease lookup, and
     * other text runs a local search. Every local route falls back to the network when page 1
     * finds nothing.
     */
    private void queryDrugPage(final String keyword, final boolean append, final int page) {
        if (!append) {
            // The loading view replaces the lists only for a first page; appended pages keep the
            // list on screen.
            showLoading();
        }

        if (append && fallbackRequested) {
            enableFallbackQuery(keyword, true, page);
        } else if (searchLanguage == 1) {
            //英文检索
            isDiseaseSearch = false;
            // Asks for 20 rows starting at the shared pageBean's page start.
            DataService.getInstance().searchEnglish(keyword, pageBean.getPageStart(), 20, new Subscriber<DBQueryResult<DrugBean>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // A failed English query is handled like an empty one.
                    handleResult(null);
                }

                @Override
                public void onNext(DBQueryResult<DrugBean> result) {
                    handleResult(result);
                }

                public void handleResult(final DBQueryResult<DrugBean> result) {
                    if (result != null && result.hasData()) {
                        pageBean.count = result.count;
                        showDrugResults(keyword, result.data, append);
                    } else {
                        // Only an empty first page falls back to the network; an empty later page
                        // leaves the list as it is.
                        if (pageBean.pageIndex == 1) {
                            enableFallbackQuery(keyword, append, pageBean.pageIndex);
                        }
                    }
                }
            });
        } else {
            // Depends on TextUtil.isChinese accepting the keyword.
            if (TextUtil.isChinese(keyword)) {
                queryDisease(keyword, append, page);
            } else {
                isDiseaseSearch = false;
                DataService.getInstance().searchChinese(keyword, pageBean.getPageStart(), 20, new Subscriber<DBQueryResult<DrugBean>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(DBQueryResult<DrugBean> result) {
                        handleResult(result);
                    }

                    public void handleResult(final DBQueryResult<DrugBean> result) {
                        if (result != null && result.hasData()) {
                            pageBean.count = result.count;
                            showDrugResults(keyword, result.data, append);
                        } else {
                            if (pageBean.pageIndex == 1) {
                                enableFallbackQuery(keyword, append, pageBean.pageIndex);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * For a first page, looks up a local disease and sends a match to the network search;
     * otherwise it hands over to the name search. Appended pages of a disease search go straight
     * to the network.
     */
    private void queryDisease(final String keyword, final boolean append, final int page) {
        if (append && isDiseaseSearch) {
            enableFallbackQuery(keyword, true, page);
        } else {
            DataService.getInstance().queryDisease(keyword, new Subscriber<DiseaseBean>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    handleDisease(null);
                }

                @Override
                public void onNext(DiseaseBean diseaseBean) {
                    handleDisease(diseaseBean);
                }

                public void handleDisease(DiseaseBean result) {
                    // No disease, or a disease with no Chinese name, continues as a drug name
                    // search.
                    if (result == null || TextUtils.isEmpty(result.disease_name_cn)) {
                        queryDrugsByName(keyword, append);
                    } else {
                        disease = result;
                        // The matched disease's Chinese name, not the typed text, becomes the
                        // keyword the server receives.
                        diseaseKeyword = disease.disease_name_cn;
                        isDiseaseSearch = true;
                        enableFallbackQuery(keyword, append, page);
                    }
                }
            });
        }

    }

    /**
     * Searches drugs by name locally. A component keyword leads to the component tip list;
     * otherwise it tries a keyword search, then a fuzzy search, then the network.
     */
    private void queryDrugsByName(final String keyword, final boolean append) {

        // Clearing these makes buildSearchParams send the typed keyword and keeps dispatchResults
        // from treating the result as a disease.
        diseaseKeyword = "";
        isDiseaseSearch = false;
        DataService.getInstance().queryComponentKeyword(keyword, new Subscriber<String>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // On failure the keyword search runs as if no component keyword was found.
                handleKeyword("");
            }

            @Override
            public void onNext(String value) {
                handleKeyword(value);
            }

            public void handleKeyword(String value) {
                // Stored even when empty, so searchByComponent and the tip list use the value for
                // the current text.
                translatedKeyword = value;
                if (!TextUtils.isEmpty(value)) {
                    DataService.getInstance().queryComponents(value, new Subscriber<ArrayList<DrugBean>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(ArrayList<DrugBean> drugBeen) {
                            handleDrugList(drugBeen);
                        }

                        public void handleDrugList(ArrayList<DrugBean> drugs) {
                            if (drugs != null && !drugs.isEmpty()) {
                                // Shows component names (tip mode 1), and a tap lists the drugs of
                                // that component.
                                showTipResults(keyword, drugs);
                            } else {
                                // An empty component list falls back to the network only on the
                                // first page.
                                if (pageBean.pageIndex == 1) {
                                    enableFallbackQuery(keyword, append, pageBean.pageIndex);
                                }
                            }
                        }
                    });
                } else {
                    // Without a component keyword, runs a local keyword search of 20 rows; if that
                    // is empty, the fuzzy search runs next.
                    DataService.getInstance().searchByKeyword(keyword, pageBean.getPageStart(), 20,
                            new Subscriber<DBQueryResult<DrugBean>>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {

                                }

                                @Override
                                public void onNext(final DBQueryResult<DrugBean> result) {
                                    handleResult(result);
                                }

                                public void handleResult(final DBQueryResult<DrugBean> result) {

                                    if (result != null && result.hasData()) {
                                        pageBean.count = result.count;
                                        showDrugResults(keyword, result.data, append);
                                    } else {
                                        queryFuzzyDrugs(keyword, append);
                                    }

                                }
                            });
                }

            }
        });

    }

    /**
     * Last local attempt; it searches with the keyword passed through TextUtil.normalize and goes
     * to the network only for an empty first page.
     */
    private void queryFuzzyDrugs(final String keyword, final boolean append) {
        DataService.searchFuzzy(TextUtil.normalize(keyword, ""), pageBean.getPageStart(), 20,
                new Subscriber<DBQueryResult<DrugBean>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(DBQueryResult<DrugBean> result) {
                        handleResult(result);
                    }

                    public void handleResult(DBQueryResult<DrugBean> result) {
                        if (result != null && result.hasData()) {
                            pageBean.count = result.count;
                            showDrugResults(keyword, result.data, append);
                        } else {
                            if (pageBean.pageIndex == 1) {
                                enableFallbackQuery(keyword, append, pageBean.pageIndex);
                            }
                        }
                    }
                });
    }

    /**
     * Hides every list and the no-result view and shows only the loading view.
     */
    private void showLoading() {
        clearHistoryLayout.setVisibility(View.GONE);
        drugRecycler.setVisibility(View.GONE);
        rvSearchTip.setVisibility(View.GONE);
        rvComponentDrug.setVisibility(View.GONE);
        multiResultRecycler.setVisibility(View.GONE);
        noResultLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * isRequesting blocks local results until the network answers; fallbackRequested sends the
     * later pages of this search to the network too.
     */
    private void enableFallbackQuery(String keyword, boolean append, int page) {
        isRequesting = true;
        fallbackRequested = true;
        requestSearchResults(keyword, append, page);
    }

    /**
     * Shows drugs under a disease header, but only while isDiseaseSearch is set; otherwise it just
     * hides the loading view.
     */
    private void showMultiResult(String keyword, ArrayList<DrugBean> drugList, String diseaseLabel, boolean append) {

        LogUtil.log("updateMultiResult");
        loadingLayout.setVisibility(View.GONE);
        if (isDiseaseSearch) {
            drugRecycler.setVisibility(View.GONE);
            noResultLayout.setVisibility(View.GONE);
            rvSearchTip.setVisibility(View.GONE);
            rvComponentDrug.setVisibility(View.GONE);
            if (drugList != null && !drugList.isEmpty()) {

                // A first page replaces the shared list, while later pages are added to it.
                if (!append) {
                    this.drugList.clear();
                    LogUtil.logWithTag("TAG", "clear");
                }
                multiResultRecycler.setVisibility(View.VISIBLE);
                this.drugList.addAll(drugList);
                // The label must be set before notifying so that the header is bound with it.
                multiResultAdapter.setDiseaseName(diseaseLabel);
                multiResultAdapter.notifyDataSetChanged();
                // ListUtil.join builds the comma-separated value logged for the analytics list
                // event.
                String drugIdsString = ListUtil.join(",", drugList);
                Analytics.logListEvent(context, "list_search-drug", "", drugIdsString, keyword);
            }
            // When pageBean reports the last page, the footer shows no more.
            if (pageBean.isLastPage()) {
                multiResultAdapter.showNoMore();
            }
        }
    }

    /**
     * 显示成分提示列表
     *
     * @param drugList 药品列表
     */
    private void showTipResults(String keyword, ArrayList<DrugBean> drugList) {
        loadingLayout.setVisibility(View.GONE);
        multiResultRecycler.setVisibility(View.GONE);

        if (drugList != null && !drugList.isEmpty()) {
            this.tipList.clear();
            this.tipList.addAll(drugList);
            drugRecycler.setVisibility(View.GONE);
            noResultLayout.setVisibility(View.GONE);
            rvComponentDrug.setVisibility(View.GONE);
            rvSearchTip.setVisibility(View.VISIBLE);
            tipAdapter.setDisplayMode(1, keyword);
            tipAdapter.notifyDataSetChanged();
        } else {
            showNoResult();
        }

    }

    /**
     * Shows local or non-disease network results unless a network search is in flight.
     */
    private void showDrugResults(String keyword, ArrayList<DrugBean> drugList, boolean append) {
        loadingLayout.setVisibility(View.GONE);
        if (!isRequesting) {
            multiResultRecycler.setVisibility(View.GONE);
            // An empty first page shows the no-result view, while an empty later page leaves the
            // list; both cases log an empty list event.
            if (drugList == null || drugList.isEmpty()) {
                if (!append) {
                    showNoResult();
                }
                Analytics.logListEvent(context, "list_search-drug", "", "", keyword);
            } else {
                if (!append) {
                    this.drugList.clear();
                }
                this.drugList.addAll(drugList);
                // Rows without a company name are shown as a name-only tip list (mode 0), where a
                // tap searches by that name; for example, a first row with an empty companyName
                // sends the whole page to the tip list.
                if (TextUtils.isEmpty(drugList.get(0).companyName)) {
                    if (!append) {
                        tipList.clear();
                    }
                    tipList.addAll(drugList);
                    drugRecycler.setVisibility(View.GONE);
                    noResultLayout.setVisibility(View.GONE);
                    rvComponentDrug.setVisibility(View.GONE);
                    rvSearchTip.setVisibility(View.VISIBLE);
                    tipAdapter.setDisplayMode(0, keyword);
                    tipAdapter.notifyDataSetChanged();
                } else {
                    noResultLayout.setVisibility(View.GONE);
                    rvComponentDrug.setVisibility(View.GONE);
                    rvSearchTip.setVisibility(View.GONE);
                    drugRecycler.setVisibility(View.VISIBLE);
                    drugAdapter.notifyDataSetChanged();
                }
                String drugIdsString = ListUtil.join(",", drugList);
                Analytics.logListEvent(context, "list_search-drug", "", drugIdsString, keyword);
            }
        }
    }

    /**
     * 提示列表点击处理
     *
     * @param position 列表索引
     */
    private void onTipItemClick(final int position) {
        String drugName = tipAdapter.getItem(position).showName;
        DataService.getInstance().searchByName(drugName, 10, new Subscriber<ArrayList<DrugBean>>() {
            @Override
            public void onCompleted() {
            }

            // On failure, the plain list is shown with whatever drugList already holds.
            @Override
            public void onError(Throwable e) {
                rvSearchTip.setVisibility(View.GONE);
                rvComponentDrug.setVisibility(View.GONE);
                drugRecycler.setVisibility(View.VISIBLE);
                drugAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNext(ArrayList<DrugBean> drugBeen) {
                handleTipList(drugBeen);
            }

            public void handleTipList(ArrayList<DrugBean> drugBeen) {
                // An empty answer keeps the previous drugList contents.
                if (drugBeen != null && !drugBeen.isEmpty()) {
                    drugList.clear();
                    drugList.addAll(drugBeen);
                }
                rvSearchTip.setVisibility(View.GONE);
                rvComponentDrug.setVisibility(View.GONE);
                drugRecycler.setVisibility(View.VISIBLE);
                drugAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Hides the loading view and every list, and shows only the no-result view.
     */
    private void showNoResult() {
        loadingLayout.setVisibility(View.GONE);
        drugRecycler.setVisibility(View.GONE);
        rvSearchTip.setVisibility(View.GONE);
        rvComponentDrug.setVisibility(View.GONE);
        multiResultRecycler.setVisibility(View.GONE);
        noResultLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the network search; each callback first drops itself if the text has changed since the
     * request was made.
     */
    private void requestSearchResults(final String keyword, final boolean append, final int page) {
        Map<String, String> params = buildSearchParams(keyword, page);
        ApiClient2.getInstance().searchDrugs(new Subscriber<DrugSchRsp>() {
            @Override
            public void onCompleted() {
                if (isStaleKeyword(keyword)) {
                    return;
                }
                // isRequesting stays set on a stale response; searchDrugs resets it when the new
                // search starts.
                isRequesting = false;
            }

            @Override
            public void onError(Throwable e) {
                if (isStaleKeyword(keyword)) {
                    return;
                }
                isRequesting = false;
                handleNetworkError(append);
            }

            @Override
            public void onNext(DrugSchRsp schRsp) {
                if (isStaleKeyword(keyword)) {
                    return;
                }
                // Cleared before handling so that showDrugResults accepts this response.
                isRequesting = false;
                handleSchResponse(schRsp, keyword, append);
            }
        }, params);
    }

    /**
     * Compares with the current keyword normalised the same way; for example, a request for "ab"
     * still matches when the field holds "a b".
     */
    private boolean isStaleKeyword(String keyword) {
        return !keyword.equals(this.keyword.trim().replaceAll(" ", ""));
    }

    /**
     * A failed first page shows the no-result view; a failed later page marks the footer of the
     * plain or disease list as no-more.
     */
    private void handleNetworkError(boolean append) {
        if (!isDiseaseSearch) {
            if (!append) {
                ToastUtil.showNetworkError(context);
                showNoResult();
            } else {
                ToastUtil.showMessage(context, "请连接网络后重试！");
                drugAdapter.showNoMore();
            }
        } else {
            ToastUtil.showMessage(context, "请连接网络后重试！");
            if (!append) {
                showNoResult();
            } else {
                multiResultAdapter.showNoMore();
            }
        }
    }

    /**
     * A failed or unsuccessful response is passed on as an empty list, so the empty-result
     * handling in dispatchResults runs.
     */
    private void handleSchResponse(DrugSchRsp schRsp, String keyword, boolean append) {
        ArrayList<DrugBean> drugBeenList = new ArrayList<>();
        if (schRsp != null && schRsp.success) {
            collectSchDrugs(schRsp, drugBeenList);
            updateDiseaseInfo(schRsp);
        }
        dispatchResults(keyword, drugBeenList, append);
    }

    /**
     * Builds the request from the common parameters plus fixed category and type values, empty
     * filters, the page and the keyword.
     */
    private Map<String, String> buildSearchParams(final String keyword, final int page) {
        Map<String, String> params = RequestParams.getCommonParams(context);
        params.put("category", "1");
        params.put("type", "1");
        params.put("cateId", "");
        params.put("componentId", "");
        params.put("routeId", "");
        params.put("page", String.valueOf(page));
        // For example, typing a text that matched a disease whose Chinese name is "D" sends "D"; a
        // search that is not a disease search sends the typed text.
        if (!isDiseaseSearch || TextUtils.isEmpty(diseaseKeyword)) {
            params.put("keywords", keyword);
        } else {
            params.put("keywords", diseaseKeyword);
        }
        return params;
    }

    /**
     * pageBean.count is updated only when the response carries drugs, so an empty page keeps the
     * earlier count.
     */
    private void collectSchDrugs(DrugSchRsp schRsp, ArrayList<DrugBean> drugBeenList) {
        if (schRsp.data == null || schRsp.data.isEmpty()) {
            return;
        }
        pageBean.count = schRsp.count;
        for (DrugBeanSch drugBeanSch : schRsp.data) {
            drugBeenList.add(toDrugBean(drugBeanSch));
        }
    }

    /**
     * A disease name in the response switches to disease mode and creates disease if needed.
     * Without one, disease mode stays on only if the local lookup set diseaseKeyword, and that
     * local name labels the results.
     */
    private void updateDiseaseInfo(DrugSchRsp schRsp) {
        if (schRsp.disease != null && !TextUtils.isEmpty(schRsp.disease.cnName)) {
            if (disease == null) {
                disease = new DiseaseBean();
            }
            diseaseName = schRsp.disease.cnName;
            disease.id = schRsp.disease.diseaseID;
            disease.disease_name_cn = diseaseName;
            isDiseaseSearch = true;
        } else {
            // After a name search, diseaseKeyword is empty, so a response with no disease turns
            // disease mode off.
            diseaseName = diseaseKeyword;
            isDiseaseSearch = !TextUtils.isEmpty(diseaseKeyword);
        }
    }

    /**
     * Chooses how a network page is shown: the plain list, the disease list or the no-result view.
     */
    private void dispatchResults(String keyword, ArrayList<DrugBean> drugBeenList, boolean append) {
        // English mode, or a keyword that TextUtil.isChinese rejects, always uses the plain list.
        if (searchLanguage != 0 || !TextUtil.isChinese(keyword)) {
            showDrugResults(keyword, drugBeenList, append);
            return;
        }

        if (drugBeenList.size() > 0) {
            // With drugs returned, the disease view needs both isDiseaseSearch and a disease name,
            // from the server or else from the local lookup. A disease search with neither shows
            // the no-result view.
            if (!isDiseaseSearch || TextUtils.isEmpty(diseaseName)) {
                if (!isDiseaseSearch) {
                    showDrugResults(keyword, drugBeenList, append);
                } else {
                    Analytics.logListEvent(context, "list_search-drug", "", "", keyword);
                    showNoResult();
                }
            } else {
                showMultiResult(keyword, drugBeenList, diseaseName, append);
            }
        } else {
            Analytics.logListEvent(context, "list_search-drug", "", "", keyword);
            EventTracker eventTracker = new EventTracker();
            eventTracker.track("SearchDrugActivity", "User Search Medicine no Result", keyword);
            if (!append) {
                showNoResult();
            }
        }
    }

    /**
     * Copies id, name, type, vsName and company into a DrugBean, with type becoming drugType and
     * company becoming companyName; a null entry gives null.
     */
    private DrugBean toDrugBean(DrugBeanSch drugBeanSch) {
        DrugBean drugBean = null;
        if (drugBeanSch != null) {
            drugBean = new DrugBean();
            drugBean.id = drugBeanSch.id;
            drugBean.showName = drugBeanSch.showName;
            drugBean.drugType = drugBeanSch.type;
            drugBean.vsName = drugBeanSch.vsName;
            drugBean.companyName = drugBeanSch.company;
        }
        return drugBean;
    }

    /**
     * 用DrugBean绑定列表项
     */
    private void bindDrugItem(final RecyclerViewHolder viewHolder, final int position) {
        // Reads the drug through drugAdapter, so the position must be the one HeaderFooterAdapter
        // passes to bindItem.
        final DrugBean drug = drugAdapter.getItem(position);

        viewHolder.setText(R.id.tv_drug_name, drug.showName);
        viewHolder.setText(R.id.tv_drug_producer, drug.companyName);

        // drugType 1 gets the list_drug_vip icon, and any other value gets the plain icon.
        if (drug.drugType == 1) {
            viewHolder.setImageResource(R.id.iv_drug_icon, R.drawable.list_drug_vip);
        } else {
            viewHolder.setImageResource(R.id.iv_drug_icon, R.drawable.list_drug);
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logItemEvent(SearchDrugActivity.this.context, pageName, "click_drug_search_result",
                        String.valueOf(drug.id), drug.showName);

                // Opens the drug detail by id, with its name as the title and its vsName passed
                // along.
                Intent intent = new Intent(context, SimpleDrugActivity.class);
                intent.putExtra("chg_stt_clr", true);
                intent.putExtra("id", drug.id);
                intent.putExtra("title", drug.showName);
                intent.putExtra("vsName", drug.vsName);
                startActivity(intent);
            }
        });
    }


    /**
     * Does nothing until a disease with a Chinese name is set; toGuide goes into the scr_2_gd
     * extra to pick the guide entry.
     */
    private void openDiseaseDetail(boolean toGuide) {
        if (disease != null && !TextUtils.isEmpty(disease.disease_name_cn)) {
            Analytics.logItemEvent(context, pageName, "click_disease_search_result_disease",
                    String.valueOf(disease.id), disease.disease_name_cn);

            Intent intent = DiseaseDetailActivity.newIntent(context, String.valueOf(disease.id), disease.disease_name_cn);
            intent.putExtra("chg_stt_clr", true);
            intent.putExtra("scr_2_gd", toGuide);
            startActivity(intent);
        }
    }

    /**
     * Used by rows in the disease list; it logs a disease-result event and then opens the drug
     * like the plain list does.
     */
    private void openDrugDetail(DrugBean drug) {
        Analytics.logItemEvent(this, pageName, "click_disease_search_result_drug",
                String.valueOf(drug.id), drug.showName);

        Intent intent = new Intent(context, SimpleDrugActivity.class);
        intent.putExtra("chg_stt_clr", true);
        intent.putExtra("id", drug.id);
        intent.putExtra("title", drug.showName);
        intent.putExtra("vsName", drug.vsName);
        startActivity(intent);
    }

    /**
     * Queries with translatedKeyword and the component id; keyword is used only for logging the
     * results.
     */
    private void searchByComponent(final String keyword, final String translatedKeyword,
                                   final String innComponentId, final boolean append) {
        DataService.getInstance().searchByComponent(translatedKeyword, innComponentId, pageBean.getPageStart(),
                20, new Subscriber<DBQueryResult<DrugBean>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(DBQueryResult<DrugBean> result) {
                        handleResult(result);
                    }

                    public void handleResult(DBQueryResult<DrugBean> resultObj) {
                        if (resultObj != null && resultObj.hasData()) {
                            pageBean.count = resultObj.count;
                            showComponentResults(keyword, resultObj.data, append);
                        } else {
                            // No data shows the no-result view even for an appended page.
                            showNoResult();
                        }
                    }
                });
    }

    /**
     * Shows drugs of the chosen component, replacing drugList on a first page and adding to it on
     * later ones.
     */
    private void showComponentResults(String keyword, ArrayList<DrugBean> componentDrugList, boolean append) {
        loadingLayout.setVisibility(View.GONE);
        multiResultRecycler.setVisibility(View.GONE);
        if (componentDrugList == null || componentDrugList.isEmpty()) {
            if (!append) {
                showNoResult();
            }
            Analytics.logListEvent(context, "list_search-drug", "", "", keyword);
        } else {
            if (!append) {
                drugList.clear();
            }
            drugList.addAll(componentDrugList);
            drugRecycler.setVisibility(View.GONE);
            noResultLayout.setVisibility(View.GONE);
            // The tip list is made invisible here, and onBackPressed makes it visible again.
            rvSearchTip.setVisibility(View.INVISIBLE);
            rvComponentDrug.setVisibility(View.VISIBLE);
            componentAdapter.notifyDataSetChanged();
            // Marks that back should return to the tip list.
            showingComponentResults = true;
            String drugIdsString = ListUtil.join(",", componentDrugList);
            Analytics.logListEvent(context, "list_search-drug", "", drugIdsString, keyword);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaves the screen only when component results are not on display.
        if (showingComponentResults) {
            //用户点击返回按钮是隐藏成分检索结果列表而不是当前Activity
            showingComponentResults = false;
            rvComponentDrug.setVisibility(View.GONE);
            rvSearchTip.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the debounced text events from calling into a destroyed activity.
        if (searchSubscription != null) {
            searchSubscription.unsubscribe();
        }
    }

    /**
     * Plain drug list; it passes item, header and progress-bar layouts to HeaderFooterAdapter and
     * binds rows through bindDrugItem.
     */
    private class DrugListAdapter extends HeaderFooterAdapter<DrugBean> {

        DrugListAdapter(Context context,
                        ArrayList<DrugBean> datas) {
            super(context, datas, R.layout.layout_drug_item, R.layout.layout_drug_head,
                    R.layout.layout_progress_bar);
        }

        @Override
        protected void bindItem(final RecyclerViewHolder holder, int position) {
            bindDrugItem(holder, position);
        }
    }

    /**
     * Disease result list, whose header links to the disease's information and guide.
     */
    private class MultiResultAdapter extends HeaderFooterAdapter<DrugBean> {

        private String diseaseLabel;

        MultiResultAdapter(Context context, String diseaseLabel,
                           ArrayList<DrugBean> datas) {
            super(context, datas, R.layout.layout_drug_item, R.layout.layout_sch_dis_drg_head,
                    R.layout.layout_progress_bar);
            this.diseaseLabel = diseaseLabel;

        }

        @Override
        protected void bindHeader(CommonViewHolder viewHolder) {
            super.bindHeader(viewHolder);

            // Both header texts insert the current disease label into their format strings.
            String disInfoLabel = String.format(SearchDrugActivity.this.getString(R.string.dis_info), diseaseLabel);
            String disGuideLabel = String.format(SearchDrugActivity.this.getString(R.string.dis_guide), diseaseLabel);

            viewHolder.setText(R.id.tv_dis_info, disInfoLabel);
            viewHolder.setText(R.id.tv_dis_guide, disGuideLabel);

            // The information row opens the disease detail, and the guide row opens it with
            // toGuide set.
            viewHolder.setOnViewClickListener(R.id.rl_dis_info, new RecyclerViewHolder.OnViewClickListener() {
                @Override
                public void onViewClick(View v) {
                    openDiseaseDetail(false);
                }
            });
            viewHolder.setOnViewClickListener(R.id.rl_dis_guide, new RecyclerViewHolder.OnViewClickListener() {
                @Override
                public void onViewClick(View view) {
                    openDiseaseDetail(true);
                }
            });
        }

        /**
         * Binds rows like bindDrugItem does, but a click opens the drug through openDrugDetail.
         */
        @Override
        protected void bindItem(final RecyclerViewHolder holder, int position) {

            final DrugBean drug = getItem(position);
            holder.setText(R.id.tv_drug_name, drug.showName);
            holder.setText(R.id.tv_drug_producer, drug.companyName);
            if (drug.drugType == 1) {
                holder.setImageResource(R.id.iv_drug_icon, R.drawable.list_drug_vip);
            } else {
                holder.setImageResource(R.id.iv_drug_icon, R.drawable.list_drug);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openDrugDetail(drug);
                }
            });

        }

        /**
         * Takes effect at the next header bind, so the caller must notify the adapter afterwards.
         */
        void setDiseaseName(String diseaseName) {

            this.diseaseLabel = diseaseName;
        }
    }

    /**
     * Component drug list without header or footer; a click logs a result event and opens the drug
     * detail.
     */
    private class ComponentDrugAdapter extends BaseRecyclerAdapter2<DrugBean> {
        ComponentDrugAdapter(Context context, ArrayList<DrugBean> datas) {
            super(context, datas, R.layout.layout_drug_item);
        }

        @Override
        public void bindItem(final RecyclerViewHolder holder, int position) {
            final DrugBean drug = getItem(position);
            holder.setText(R.id.tv_drug_name, drug.showName);
            holder.setText(R.id.tv_drug_producer, drug.companyName);
            if (drug.drugType == 1) {
                holder.setImageResource(R.id.iv_drug_icon, R.drawable.list_drug_vip);
            } else {
                holder.setImageResource(R.id.iv_drug_icon, R.drawable.list_drug);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Analytics.logItemEvent(ComponentDrugAdapter.this.context, SearchDrugActivity.this.pageName,
                            "click_drug_search_result", String.valueOf(drug.id), drug.showName);
                    Intent intent = new Intent(ComponentDrugAdapter.this.context, SimpleDrugActivity.class);
                    intent.putExtra("chg_stt_clr", true);
                    intent.putExtra("id", drug.id);
                    intent.putExtra("title", drug.showName);
                    intent.putExtra("vsName", drug.vsName);
                    SearchDrugActivity.this.startActivity(intent);
                }
            });
        }
    }

    /**
     * Tip list in two modes: mode 0 shows drug names, and a tap searches by name; mode 1 shows
     * component names, and a tap lists that component's drugs.
     */
    private class TipAdapter extends BaseRecyclerAdapter<DrugBean> {
        private int displayMode;
        /**
         * Keyword passed to searchByComponent when a component row is tapped.
         */
        private String componentKeyword;

        TipAdapter(Context context, List<DrugBean> datas) {
            super(context, datas, R.layout.layout_simple_list_item);
        }

        private void setDisplayMode(int displayMode, String keyword) {
            this.displayMode = displayMode;
            this.componentKeyword = keyword;
        }

        @Override
        public void bindItem(final RecyclerViewHolder holder, int position) {
            final DrugBean drug = getItem(position);
            if (displayMode == 0) {
                holder.setText(R.id.tv_item_name, drug.showName);
            } else {
                if (TextUtils.isEmpty(drug.innComponentName)) {
                    // Writes the fallback name into the bean itself, so the same text is also
                    // logged when the row is tapped.
                    drug.innComponentName = "其他";
                }
                holder.setText(R.id.tv_item_name, drug.innComponentName);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (displayMode == 0) {
                        // getAdapterPosition gives the row's position at tap time rather than at
                        // bind time.
                        onTipItemClick(holder.getAdapterPosition());
                    } else {
                        Analytics.logItemEvent(TipAdapter.this.context, SearchDrugActivity.this.pageName,
                                "click_drug_search_component_item", drug.innComponentId,
                                drug.innComponentName);
                        // Stores the component and resets paging to page 1, so later scroll loads
                        // continue this component's list.
                        innComponentId = drug.innComponentId;
                        pageBean.pageIndex = 1;
                        searchByComponent(componentKeyword, translatedKeyword, drug.innComponentId, false);
                    }
                }

            });
        }
    }
}
