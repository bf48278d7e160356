/*
 * Drives a drug search screen: typing schedules a search 500 ms later, and DrugQueryTask queries
 * the local database on a background thread. It hands off to requestDrugs for a network query when
 * nothing is found locally, a query fails, a known disease matches, or paging follows a
 * network-served search. Replies pass through parseDrugs, parseDisease and handleResult, and
 * failed disease searches go to handleFailure. The show* methods choose which of several result
 * views is visible. All paths share the drugs list, the page counter and flags such as
 * isDiseaseSearch and isRequesting, and doSearch resets them before each first-page query.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.h.k;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.common.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.a.BaseRecyclerAdapter2;
import cn.sylatec.medicinehelper.a.ListSpinnerAdapter;
import cn.sylatec.medicinehelper.d.ActiveCodeDialog;
import cn.sylatec.medicinehelper.i.HeaderHolder;
import cn.sylatec.medicinehelper.common.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.model.DiseaseBean;
import cn.sylatec.medicinehelper.model.DrugBean;
import cn.sylatec.medicinehelper.model.DrugListResponse;
import cn.sylatec.medicinehelper.model.DrugNetworkBean;
import cn.sylatec.medicinehelper.model.HistoryItem;
import cn.sylatec.medicinehelper.model.PageBean;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.ApiClient;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.ApiService;
import cn.sylatec.medicinehelper.util.FontScaleUtil;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.util.LanguageUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.FlowLayout;
import cn.sylatec.medicinehelper.widgets.SchNoRstLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 搜索药品
 */
public class SearchDrugActivity extends BaseActivity2 {

    /**
     * Mirrors the spinner position: 0 for the first entry and 1 for the second. The value 1 sends
     * DrugQueryTask to the English-name query and skips all disease handling, and handleResult
     * only considers disease views when it is 0.
     */
    private int languageIndex = 0;
    private EditText searchInput;
    private RecyclerView multiResultView;
    private LinearLayoutManager multiLayoutManager;
    private LinearLayout noDrugLayout;
    private DiseaseDrugAdapter multiAdapter;
    /**
     * Last visible adapter position in multiResultView, refreshed on every scroll. When scrolling
     * stops it is compared with the adapter's last item position to decide whether to call
     * loadMoreSuggestions.
     */
    private int multiLastVisible;
    private LinearLayout clearHistoryLayout;
    private RecyclerView drugListView;
    private LinearLayoutManager drugLayoutManager;
    private DrugAdapter drugAdapter;
    /**
     * Written by scheduleSearch and read by doSearch and both load-more methods, so paging always
     * continues the latest typed text.
     */
    private String searchText;
    /**
     * The one list instance handed to both drugAdapter and multiAdapter. The show* methods and
     * selectSuggestion clear it or append to it. It must exist before either adapter is
     * constructed.
     */
    private ArrayList<DrugBean> drugs;
    private RecyclerView tipListView;
    /**
     * Same role as multiLastVisible, but for drugListView and loadMoreDrugs.
     */
    private int drugLastVisible;
    private LinearLayout clearHistoryButton;
    private FlowLayout historyFlowLayout;
    /**
     * Rebuilt by showDrugList each time suggestion rows are shown; selectSuggestion reads the
     * tapped row from it.
     */
    private BaseRecyclerAdapter<DrugBean> nameAdapter;
    private LinearLayout loadingLayout;
    private SchNoRstLayout noResultLayout;
    /**
     * True when the current search is tied to a disease, either matched locally by queryDisease or
     * reported by the server in parseDisease. It chooses between the disease views and the plain
     * list, and it sends load-more for Chinese keywords straight to the network.
     */
    private boolean isDiseaseSearch = false;
    /**
     * Disease matched locally or reported by the server. parseDisease reuses and overwrites it,
     * and the disease panels and openDiseaseDetail read it.
     */
    private DiseaseBean disease;
    /**
     * diseaseKeyword is the locally matched disease name, or empty when there is none, and
     * buildParams sends it in place of the typed text. diseaseName is the server-reported name,
     * which handleResult prefers as the header label.
     */
    private String diseaseKeyword, diseaseName;
    /**
     * Created while the activity is constructed on the main thread, so the delayed searches posted
     * through it run doSearch on that thread.
     */
    private Handler handler = new Handler();
    private TextView diseaseInfoText, diseaseGuideText;
    private String statsPage;
    /**
     * Paging state shared by first-page and load-more queries. doSearch resets pageIndex to 1,
     * load-more calls getNextPage, and count is overwritten by whichever query ran last.
     */
    private PageBean page = new PageBean();
    /**
     * Set by retryNetworkSearch while a network request is pending, and cleared in either Retrofit
     * callback. While it is set, showDrugList leaves the result views alone.
     */
    private boolean isRequesting = false;
    /**
     * Set once a search has gone to the network, so later load-more tasks skip the local database
     * and page through the network instead. doSearch clears it.
     */
    private boolean searchedFromCache = false;
    /**
     * Network retries made by handleFailure for the current first-page query. One retry is allowed
     * before it falls back to showDiseaseView.
     */
    private int retryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_drug);
        context = this;
        statsPage = "drug_search";
        // Must run first: it creates the drugs list and assigns the history views that the adapter
        // below and bindListeners rely on.
        initSearchBar();
        multiResultView = (RecyclerView) findViewById(R.id.sch_multi_rst_rcl_view);
        multiLayoutManager = new LinearLayoutManager(this);
        multiResultView.setLayoutManager(multiLayoutManager);
        multiResultView.setItemAnimator(new DefaultItemAnimator());
        // Receives the same drugs list as drugAdapter. The empty header name is replaced through
        // updateData once disease results arrive.
        multiAdapter = new DiseaseDrugAdapter(this, "", drugs);
        multiResultView.setAdapter(multiAdapter);
        noDrugLayout = (LinearLayout) findViewById(R.id.multi_rst_dis_no_drg);
        noDrugLayout.setVisibility(View.GONE);
        RelativeLayout diseaseInfoLayout = (RelativeLayout) findViewById(R.id.rl_dis_info);
        RelativeLayout diseaseGuideLayout = (RelativeLayout) findViewById(R.id.rl_dis_guide);
        diseaseInfoText = (TextView) findViewById(R.id.tv_dis_info);
        diseaseGuideText = (TextView) findViewById(R.id.tv_dis_guide);
        // Shared by the info and guide rows of noDrugLayout. Without a known disease name it only
        // shows a toast instead of opening DiseaseDetailActivity.
        View.OnClickListener diseaseClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (disease != null && !TextUtils.isEmpty(disease.disease_name_cn)) {
                    Intent intent = DiseaseDetailActivity.newIntent(context, String.valueOf(disease.id), disease.disease_name_cn);
                    startActivity(intent);
                } else {
                    ToastUtil.show(context, "暂无该疾病信息！");
                }
            }
        };
        diseaseInfoLayout.setOnClickListener(diseaseClickListener);
        diseaseGuideLayout.setOnClickListener(diseaseClickListener);
        tipListView = (RecyclerView) findViewById(R.id.rv_search_tip);
        tipListView.setVisibility(View.GONE);
        noResultLayout = (SchNoRstLayout) findViewById(R.id.search_no_result);
        noResultLayout.setTextHint(String.format(getString(R.string.lack_information), "药品"));
        noResultLayout.setVisibility(View.GONE);
        noResultLayout.setOnFeedBackClickListener(new SchNoRstLayout.OnFeedBackClickListener() {
            @Override
            public void onFeedBackClick() {
                AnalyticsUtil.onEvent(context, statsPage, "open_drug_feedback");
                Intent intent = new Intent(context, FeedbackDrug.class);
                startActivity(intent);
            }
        });
        // Returning true consumes every touch on the no-result panel once the keyboard is hidden.
        noResultLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard();
                return true;
            }
        });
        loadingLayout = (LinearLayout) findViewById(R.id.search_load_layout);
        loadingLayout.setVisibility(View.GONE);
        // Called last because it attaches listeners to views assigned both in initSearchBar and
        // earlier in this method.
        bindListeners();
    }

    private void initSearchBar() {
        // The search bar layout is inflated detached from any parent and handed to setupToolbar
        // below.
        final View view = getLayoutInflater().inflate(R.layout.layout_main_search_action_bar, null,
                false);
        List<String> spinnerList = new ArrayList<>();
        spinnerList.add("中文");
        spinnerList.add("英文");
        AppCompatSpinner search_act_spinner = (AppCompatSpinner) view.findViewById(R.id.spinner);
        search_act_spinner.setAdapter(new ListSpinnerAdapter(this, spinnerList));
        // Position 0 maps to languageIndex 0 and any other position to 1. Only the hint is
        // refreshed and no search is started, so the new mode applies from the next query.
        search_act_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if (position == 0) {
                    languageIndex = 0;
                    AnalyticsUtil.onEventWithValue(context, statsPage, "search_chinese", "",
                            "中文");
                } else {
                    languageIndex = 1;
                    AnalyticsUtil.onEventWithValue(context, statsPage, "search_english", "",
                            "英文");
                }
                updateHint();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Assigns searchInput, which updateHint in the spinner listener needs before any selection
        // is reported.
        bindSearchView(view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        super.setupToolbar(toolbar, view);
        drugListView = (RecyclerView) findViewById(R.id.search_drug);
        drugLayoutManager = new LinearLayoutManager(this);
        drugs = new ArrayList<>();
        drugAdapter = new DrugAdapter(this, drugs);
        drugListView.setLayoutManager(drugLayoutManager);
        drugListView.setAdapter(drugAdapter);
        clearHistoryLayout = (LinearLayout) findViewById(R.id.layout_clear_history);
        clearHistoryButton = (LinearLayout) findViewById(R.id.rl_clear_sch_hst);
        historyFlowLayout = (FlowLayout) findViewById(R.id.fl_sch_drug_his);
        // Stored search history. When there is none, both the clear button and the flow layout are
        // hidden.
        ArrayList<HistoryItem> mHistoryDrugs = HistoryItem.getHistoryMap(this, 1);
        if (mHistoryDrugs == null || mHistoryDrugs.isEmpty()) {
            clearHistoryButton.setVisibility(View.GONE);
            historyFlowLayout.setVisibility(View.GONE);
        } else {
            // Nameless entries are dropped through the iterator, because removing from the list
            // inside a for-each loop would throw ConcurrentModificationException.
            Iterator<HistoryItem> itr = mHistoryDrugs.iterator();
            while (itr.hasNext()) {
                HistoryItem mHistory = itr.next();
                if (mHistory == null || TextUtils.isEmpty(mHistory.name)) {
                    itr.remove();
                }
            }
            historyFlowLayout.setHorizontalSpacing(FontScaleUtil.dpToPx(this, 8.0F));
            historyFlowLayout.setVerticalSpacing(FontScaleUtil.dpToPx(this, 2.0F));
            historyFlowLayout.setShowLine(4);
            // Each chip is inserted at the position indexOf reports, which is the first equal
            // entry, so the chips follow the stored order.
            historyFlowLayout.removeAllViews();
            for (HistoryItem drug : mHistoryDrugs) {
                addHistoryItem(drug, mHistoryDrugs.indexOf(drug));
            }
        }
    }

    private void bindSearchView(View mSearchView) {
        searchInput = (EditText) mSearchView.findViewById(R.id.et_input_word);
        final ImageView clear = (ImageView) mSearchView.findViewById(R.id.iv_clear);
        // The clear icon is only visible while the field holds text; afterTextChanged toggles it.
        clear.setVisibility(View.GONE);
        updateHint();
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Both branches schedule a search. For empty text, doSearch clears the shared list
                // instead of querying.
                if (!TextUtils.isEmpty(editable)) {
                    clear.setVisibility(View.VISIBLE);
                    scheduleSearch(editable.toString());
                } else {
                    clear.setVisibility(View.GONE);
                    scheduleSearch(editable.toString());
                }
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Enter or the IME Done action only hides the keyboard and consumes the event,
                // because the text watcher already schedules the search.
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo
                        .IME_ACTION_DONE)) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Footers are hidden before the text is cleared. Clearing fires afterTextChanged,
                // which schedules the empty search that empties the list.
                if (!TextUtils.isEmpty(searchInput.getText().toString())) {
                    drugAdapter.hideFooter();
                    multiAdapter.hideFooter();
                    searchInput.getEditableText().clear();
                    clear.setVisibility(View.GONE);
                }
            }
        });
        mSearchView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtil.onEvent(context, statsPage, "cancel_search");
                finish();
            }
        });
    }

    /**
     * The text is stored now but read only when the Runnable fires 500 ms later, so doSearch uses
     * whatever searchText holds at that moment. For example, typing "ab" quickly posts two runs
     * that both search "ab".
     */
    private void scheduleSearch(String searchText) {
        this.searchText = searchText;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doSearch();
            }
        }, 500);
    }

    /**
     * A drag that reaches the activity itself hides the keyboard and is consumed. All other
     * actions get the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            hideKeyboard();
            result = true;
        } else {
            result = super.onTouchEvent(event);
        }
        return result;
    }

    private void hideKeyboard() {
        // The window token comes from the focused view, so nothing happens when no view has focus.
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager inputManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private void updateHint() {
        if (languageIndex == 0) {
            searchInput.setHint(getString(R.string.search_medicine_hint));
        } else if (languageIndex == 1) {
            searchInput.setHint(getString(R.string.search_medicine_hint_en));
        }
    }

    /**
     * The chip shows the name cut at the first "(", so "ABC(10mg)" becomes "ABC". Tapping the chip
     * opens the full stored entry.
     */
    private void addHistoryItem(final HistoryItem historyItem, int index) {
        View view = getLayoutInflater().inflate(R.layout.view_sch_hst_item, null, false);
        TextView title = (TextView) view.findViewById(R.id.tv_sch_hst_item);
        String historyName = historyItem.name;
        if (!TextUtils.isEmpty(historyName) && historyName.contains("(")) {
            historyName = historyName.substring(0, historyName.indexOf("("));
        }
        title.setText(historyName);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHistoryDrug(historyItem);
            }
        });
        historyFlowLayout.addView(view, index);
    }

    private void bindListeners() {
        clearHistoryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showClearHistoryDialog();
            }
        });
        drugListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The position recorded in onScrolled is compared with the adapter's last item
                    // position. Reaching it once scrolling settles requests the next page.
                    if (drugLastVisible >= drugAdapter.getLastItemPosition()) {
                        loadMoreDrugs();
                    }
                }
                // Every scroll state change hides the keyboard, not only the idle state.
                hideKeyboard();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                drugLastVisible = drugLayoutManager.findLastVisibleItemPosition();
            }
        });
        multiResultView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (multiLastVisible >= multiAdapter.getLastItemPosition()) {
                        loadMoreSuggestions();
                    }
                }
                hideKeyboard();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                multiLastVisible = multiLayoutManager.findLastVisibleItemPosition();
            }
        });
        clearHistoryLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard();
                return true;
            }
        });
        tipListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                hideKeyboard();
            }
        });
        noDrugLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard();
                return true;
            }
        });
    }

    /**
     * Opens SimpleDrugInfo with the stored id and full name. Unlike result rows, no vsName extra
     * is passed.
     */
    private void openHistoryDrug(HistoryItem drug) {
        AnalyticsUtil.onEventWithValue(context, statsPage, "click_drug_search_history",
                String.valueOf(drug.id), drug.name);
        Intent intent = new Intent(context, SimpleDrugInfo.class);
        intent.putExtra("chg_stt_clr", true);
        intent.putExtra("id", drug.id);
        intent.putExtra("title", drug.name);
        startActivity(intent);
    }

    /**
     * Only the positive button acts. It removes the chips, hides the history area and clears the
     * stored history, using the same argument that getHistoryMap was given when loading it.
     */
    private void showClearHistoryDialog() {
        new AlertDialog.Builder(context).setTitle("提示").setMessage("您确定清除搜索记录吗？").setIcon(android.R
                .drawable.ic_dialog_alert).setPositiveButton("确定",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        historyFlowLayout.removeAllViews();
                        clearHistoryButton.setVisibility(View.GONE);
                        historyFlowLayout.setVisibility(View.GONE);
                        HistoryItem.clearHistory(context, 1);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    /**
     * Does nothing when searchText is empty. Otherwise the page is advanced before the task reads
     * page.pageIndex. The footer change is posted so the adapter is modified after the scroll
     * callback returns.
     */
    private void loadMoreDrugs() {
        if (!TextUtils.isEmpty(searchText)) {
            if (!page.isLastPage()) {
                page.getNextPage();
                new DrugQueryTask(true, searchText, page.pageIndex).execute();
                drugListView.post(new Runnable() {
                    @Override
                    public void run() {
                        drugAdapter.showFooter();
                    }
                });
            } else {
                drugListView.post(new Runnable() {
                    @Override
                    public void run() {
                        drugAdapter.hideFooter();
                    }
                });
            }
        }
    }

    /**
     * Forcing isDiseaseSearch makes DrugQueryTask send a Chinese keyword straight to the network,
     * where disease result pages come from. Unlike loadMoreDrugs, no footer is shown here.
     */
    private void loadMoreSuggestions() {
        if (!TextUtils.isEmpty(searchText)) {
            if (!page.isLastPage()) {
                page.getNextPage();
                isDiseaseSearch = true;
                new DrugQueryTask(true, searchText, page.pageIndex).execute();
            } else {
                multiAdapter.hideFooter();
            }
        }
    }

    /**
     * Resets paging to page 1 and clears every per-search flag, so state left by the previous
     * keyword cannot route this query. Empty text clears the shared list and refreshes drugAdapter
     * instead.
     */
    private void doSearch() {
        if (!TextUtils.isEmpty(searchText)) {
            AnalyticsUtil.onEventWithValue(context, statsPage, "drug_search", "", searchText);
            SearchLogger.log(SearchDrugActivity.class.getName(), "User Search Medicine", searchText);
            page.pageIndex = 1;
            isDiseaseSearch = false;
            isRequesting = false;
            searchedFromCache = false;
            retryCount = 0;
            new DrugQueryTask(false, searchText, 1).execute();
        } else {
            drugs.clear();
            drugAdapter.refresh();
            multiAdapter.hideFooter();
        }
    }

    /**
     * Marks the request as pending and the search as network-served before enqueuing. As a result,
     * later pages go to the network and showDrugList ignores local results while the reply is
     * outstanding. It is called from DrugQueryTask's background thread and from handleFailure.
     */
    private void retryNetworkSearch(String keyword, boolean isLoadMore, int pageIndex) {
        isRequesting = true;
        searchedFromCache = true;
        requestDrugs(keyword, isLoadMore, pageIndex);
    }

    /**
     * Local lookup at 20 rows per page, starting at page.getPageStart(). It first tries drugs
     * linked to a keyword id when one exists (id > 0), otherwise drugs matched by name. If that
     * cursor is empty, it queries drugs matched by the LanguageUtil.convert form of the keyword.
     * page.count always comes from the same query as the returned cursor, and a SQLiteException
     * yields null.
     */
    private Cursor queryLocalDrugs(String trimmedKeyword) {
        Cursor cursor = null;
        try {
            int disId = MyApplication.getInstance().getDbHelper().queryKeywordId(trimmedKeyword);
            if (disId > 0) {
                page.count = MyApplication.getInstance().getDbHelper().countDrugsByKeywordId(disId);
                cursor = MyApplication.getInstance().getDbHelper().queryDrugsByKeywordId(disId, page.getPageStart(), 20);
            } else {
                page.count = MyApplication.getInstance().getDbHelper().countDrugsByName(trimmedKeyword);
                cursor = MyApplication.getInstance().getDbHelper().queryDrugsByName(trimmedKeyword, page.getPageStart(),
                        20);
            }
            if (cursor.getCount() <= 0) {
                cursor.close();
                String traditional = LanguageUtil.convert(trimmedKeyword, "");
                page.count = MyApplication.getInstance().getDbHelper().countDrugsByConvertedName(traditional);
                cursor = MyApplication.getInstance().getDbHelper().queryDrugsByConvertedName(traditional,
                        page.getPageStart(), 20);
            }
        } catch (SQLiteException e) {
            cursor = null;
        }
        return cursor;
    }

    /**
     * Used when a disease search has no drugs to list. It shows the disease info and guide panel
     * if a disease name is known, otherwise the no-result panel, and in both cases it logs an
     * empty id list.
     */
    private void showDiseaseView(final String keyword) {
        loadingLayout.setVisibility(View.GONE);
        drugListView.setVisibility(View.GONE);
        noResultLayout.setVisibility(View.GONE);
        tipListView.setVisibility(View.GONE);
        multiResultView.setVisibility(View.GONE);
        if (disease == null || TextUtils.isEmpty(disease.disease_name_cn)) {
            showNoResult();
        } else {
            diseaseInfoText.setText(String.format("%s%s", disease.disease_name_cn, "疾病简介"));
            diseaseGuideText.setText(String.format("%s%s", disease.disease_name_cn, "相关临床指南"));
            noDrugLayout.setVisibility(View.VISIBLE);
        }
        AnalyticsUtil.onListEvent(context, "list_search-drug", "", "", keyword);
    }

    /**
     * Acts only during a disease search. A first page replaces the shared list and a later page
     * appends to it, then multiAdapter takes the header name. Shown ids are logged comma-joined,
     * so ids 12 and 34 give "12,34". An empty batch leaves multiResultView as it was.
     */
    private void showDiseaseDrugs(String keyword, List<DrugBean> drugs, String dsName, boolean
            isLoadMore) {
        loadingLayout.setVisibility(View.GONE);
        if (isDiseaseSearch) {
            drugListView.setVisibility(View.GONE);
            noResultLayout.setVisibility(View.GONE);
            tipListView.setVisibility(View.GONE);
            noDrugLayout.setVisibility(View.GONE);
            if (drugs != null && !drugs.isEmpty()) {
                if (!isLoadMore) {
                    this.drugs.clear();
                }
                multiResultView.setVisibility(View.VISIBLE);
                this.drugs.addAll(drugs);
                multiAdapter.updateData(dsName, this.drugs);
                ArrayList<String> drugIds = new ArrayList<>();
                for (DrugBean drug : drugs) {
                    drugIds.add(String.valueOf(drug.id));
                }
                String ids = TextUtils.join(",", drugIds);
                AnalyticsUtil.onListEvent(context, "list_search-drug", "", ids, keyword);
            }
            // Checked even for an empty batch, so the footer is hidden once the final page has
            // been requested.
            if (page.isLastPage()) {
                multiAdapter.hideFooter();
            }
        }
    }

    private void showDrugList(final String keyword, List<DrugBean> drugs, boolean isLoadMore) {
        loadingLayout.setVisibility(View.GONE);
        // A pending network request will render through handleResult, so here only the loading
        // view is hidden.
        if (isRequesting) {
            return;
        }
        multiResultView.setVisibility(View.GONE);
        noDrugLayout.setVisibility(View.GONE);
        if (drugs == null || drugs.isEmpty()) {
            showNoResult();
            AnalyticsUtil.onListEvent(context, "list_search-drug", "", "", keyword);
        } else {
            if (!isLoadMore) {
                this.drugs.clear();
            }
            // The first row decides the layout. Without a company name, the batch appears as plain
            // name suggestions in tipListView; otherwise it is appended to the shared list shown
            // in drugListView.
            if (TextUtils.isEmpty(drugs.get(0).companyName)) {
                // Suggestions get a fresh adapter over this batch only. On a first page the shared
                // list was cleared above but is not refilled here.
                nameAdapter = new BaseRecyclerAdapter<DrugBean>(
                        context, drugs, R.layout.layout_simple_list_item) {

                    @Override
                    public void bindItem(final ItemViewHolder holder, final int pos) {
                        holder.setText(R.id.tv_item_name, getItem(pos).showName);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                selectSuggestion(holder.getAdapterPosition());
                            }
                        });
                    }
                };
                tipListView.setLayoutManager(new LinearLayoutManager(context));
                tipListView.setAdapter(nameAdapter);
                drugListView.setVisibility(View.GONE);
                noResultLayout.setVisibility(View.GONE);
                tipListView.setVisibility(View.VISIBLE);
            } else {
                noResultLayout.setVisibility(View.GONE);
                tipListView.setVisibility(View.GONE);
                drugListView.setVisibility(View.VISIBLE);
                this.drugs.addAll(drugs);
                drugAdapter.notifyDataSetChanged();
            }
            ArrayList<String> drugIds = new ArrayList<>();
            for (DrugBean drug : drugs) {
                drugIds.add(String.valueOf(drug.id));
            }
            String ids = TextUtils.join(",", drugIds);
            AnalyticsUtil.onListEvent(context, "list_search-drug", "", ids, keyword);
        }
    }

    /**
     * Loads up to 10 local drugs with the tapped show name and replaces the shared list with them.
     * readDrugs already closes the cursor, hence the isClosed check. On an empty result or a
     * SQLiteException the list keeps its previous rows, but the drug list is shown anyway.
     */
    private void selectSuggestion(int clickedPos) {
        DrugBean drug = nameAdapter.getItem(clickedPos);
        String showName = drug.showName;
        Cursor cursor;
        List<DrugBean> drugs = null;
        try {
            cursor = MyApplication.getInstance().getDbHelper().queryDrugsByShowName(showName, 10);
            drugs = readDrugs(cursor);
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (SQLiteException e) {
        }
        if (drugs != null && !drugs.isEmpty()) {
            this.drugs.clear();
            this.drugs.addAll(drugs);
        }
        tipListView.setVisibility(View.GONE);
        drugListView.setVisibility(View.VISIBLE);
        drugAdapter.notifyDataSetChanged();
    }

    private void showNoResult() {
        loadingLayout.setVisibility(View.GONE);
        drugListView.setVisibility(View.GONE);
        tipListView.setVisibility(View.GONE);
        multiResultView.setVisibility(View.GONE);
        noDrugLayout.setVisibility(View.GONE);
        noResultLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Any successful HTTP reply reaches handleResult, with an empty list when the body is missing
     * or not marked success. An unsuccessful status is routed into onFailure.
     */
    private void requestDrugs(final String keyword, final boolean isLoadMore, final int pageIndex) {
        ApiService apiService = ApiClient.getRetrofit(ApiConfig.getBaseUrl()).create(ApiService.class);
        Call<DrugListResponse> call = apiService.searchDrugs(buildParams(keyword, pageIndex));
        call.enqueue(new Callback<DrugListResponse>() {
            @Override
            public void onResponse(Call<DrugListResponse> call,
                                   Response<DrugListResponse> response) {
                // Cleared before handleResult runs, so showDrugList is not blocked by this same
                // request.
                isRequesting = false;
                if (response != null && response.isSuccessful()) {
                    ArrayList<DrugBean> drugs = new ArrayList<>();
                    DrugListResponse body = response.body();
                    if (body != null && body.success) {
                        parseDrugs(body, drugs);
                        parseDisease(body);
                    }
                    handleResult(keyword, drugs, isLoadMore);
                } else {
                    onFailure(call, new Throwable());
                }
            }

            @Override
            public void onFailure(Call<DrugListResponse> call, Throwable t) {
                isRequesting = false;
                // Plain searches report the error here. A first page shows the no-result panel,
                // while a later page only hides the footer. Disease searches go through
                // handleFailure instead.
                if (!isDiseaseSearch) {
                    if (!isLoadMore) {
                        ToastUtil.showNetworkError(context);
                        showNoResult();
                    } else {
                        ToastUtil.show(context, "请连接网络后重试！");
                        drugAdapter.hideFooter();
                    }
                } else {
                    handleFailure(keyword, isLoadMore, pageIndex);
                }
            }
        });
    }

    /**
     * Adds fixed filter fields and the page number to the common parameters. For a disease search
     * with a locally matched disease name, that name is sent as keywords instead of the typed
     * text.
     */
    private Map<String, String> buildParams(String keyword, int pageIndex) {
        Map<String, String> params = RequestParams.getCommonParams();
        params.put("category", "1");
        params.put("type", "1");
        params.put("cateId", "");
        params.put("componentId", "");
        params.put("routeId", "");
        params.put("page", String.valueOf(pageIndex));
        if (isDiseaseSearch && !TextUtils.isEmpty(diseaseKeyword)) {
            params.put("keywords", diseaseKeyword);
        } else {
            params.put("keywords", keyword);
        }
        return params;
    }

    /**
     * page.count is updated only when the reply carries rows, so an empty page keeps the previous
     * total. A null bean in the data becomes a null entry through convertBean.
     */
    private void parseDrugs(DrugListResponse body, ArrayList<DrugBean> drugs) {
        if (body.data != null && !body.data.isEmpty()) {
            page.count = body.count;
            for (DrugNetworkBean bean : body.data) {
                drugs.add(convertBean(bean));
            }
        }
    }

    /**
     * Without a server disease, the search stays a disease search only if diseaseKeyword is set.
     * With one, the server's name and id overwrite the shared disease object, which is created on
     * first use.
     */
    private void parseDisease(DrugListResponse body) {
        if (body.disease == null || TextUtils.isEmpty(body.disease.cnName)) {
            diseaseName = "";
            isDiseaseSearch = !TextUtils.isEmpty(diseaseKeyword);
        } else {
            if (disease == null) {
                disease = new DiseaseBean();
            }
            diseaseName = body.disease.cnName;
            disease.id = body.disease.diseaseID;
            disease.disease_name_cn = diseaseName;
            isDiseaseSearch = true;
        }
    }

    /**
     * Only Chinese mode with a Chinese keyword can reach the disease views. Every other search
     * goes straight to showDrugList. With results, a server-supplied diseaseName shows drugs under
     * a disease header. A local diseaseKeyword alone labels that header instead. With no disease
     * at all, the plain list is shown.
     */
    private void handleResult(String trimmedKeyword, ArrayList<DrugBean> drugs,
                              boolean isLoadMore) {
        if (languageIndex == 0 && LanguageUtil.isChinese(trimmedKeyword)) {
            if (drugs.size() > 0) {
                if (isDiseaseSearch && !TextUtils.isEmpty(diseaseName)) {
                    showDiseaseDrugs(trimmedKeyword, drugs, diseaseName, isLoadMore);
                } else if (isDiseaseSearch && !TextUtils.isEmpty(diseaseKeyword)) {
                    showDiseaseDrugs(trimmedKeyword, drugs, diseaseKeyword, isLoadMore);
                } else if (!isDiseaseSearch) {
                    showDrugList(trimmedKeyword, drugs, isLoadMore);
                }
            } else {
                // With no rows, a plain search is logged and shows the no-result panel, while a
                // disease search still shows the disease panel.
                if (!isDiseaseSearch) {
                    SearchLogger.log(SearchDrugActivity.class.getName(), "User Search " +
                            "Medicine no Result", trimmedKeyword);
                    showNoResult();
                } else {
                    showDiseaseView(trimmedKeyword);
                }

            }
        } else {
            showDrugList(trimmedKeyword, drugs, isLoadMore);
        }
    }

    /**
     * The first first-page failure tries the local database. When that finds nothing, it makes one
     * more network request (retryCount 0 → 1), and the next failure shows showDiseaseView and
     * resets retryCount to 0. Local rows are shown under the diseaseKeyword header. Load-more
     * failures only show a toast and hide the footer.
     */
    private void handleFailure(final String keyword, final boolean isLoadMore, final int
            pageIndex) {
        if (!isLoadMore) {
            if (retryCount >= 1) {
                ToastUtil.show(context, "请连接网络后重试！");
                showDiseaseView(keyword);
                retryCount = 0;
            } else {
                Cursor c = queryLocalDrugs(keyword);
                try {
                    if (c != null && c.getCount() > 0) {
                        showDiseaseDrugs(keyword, readDrugs(c), diseaseKeyword, false);
                    } else {
                        retryNetworkSearch(keyword, false, pageIndex);
                        retryCount++;
                    }
                } catch (SQLiteException e) {
                }
            }
        } else {
            ToastUtil.show(context, "请连接网络后重试！");
            multiAdapter.hideFooter();
        }

    }

    /**
     * Copies fields one to one, mapping type to drugType and company to companyName. A null bean
     * gives null.
     */
    private DrugBean convertBean(DrugNetworkBean bean) {
        DrugBean drug = null;
        if (bean != null) {
            drug = new DrugBean();
            drug.id = bean.id;
            drug.showName = bean.showName;
            drug.drugType = bean.type;
            drug.vsName = bean.vsName;
            drug.companyName = bean.company;
        }
        return drug;
    }

    /**
     * Builds a bean per row from whichever known columns the cursor has, then closes the cursor
     * and fills company names in a second query.
     */
    private List<DrugBean> readDrugs(Cursor cursor) {
        List<DrugBean> drugs = new ArrayList<DrugBean>();
        int companyIds[] = new int[0];
        if (cursor != null && cursor.getCount() > 0) {
            companyIds = new int[cursor.getCount()];
            while (cursor.moveToNext()) {
                DrugBean bean = new DrugBean();
                // Columns are detected by substring search in the bracketed name list, for example
                // "[id, showName, companyId]".
                String names = Arrays.toString(cursor.getColumnNames());
                if (names.contains("showName")) {
                    bean.showName = cursor.getString(cursor.getColumnIndex("showName"));
                }
                if (names.contains("vsName")) {
                    bean.vsName = cursor.getString(cursor.getColumnIndex("vsName"));
                }
                if (names.contains("id")) {
                    bean.id = cursor.getLong(cursor.getColumnIndex("id"));
                }
                if (names.contains("drugType")) {
                    bean.drugType = (cursor.getInt(cursor.getColumnIndex("drugType")));
                }
                if (names.contains("companyId")) {
                    bean.companyId = cursor.getInt(cursor.getColumnIndex("companyId"));
                    // Indexed by cursor position, which runs 0 to count - 1 as moveToNext walks
                    // from before the first row, so ids line up with rows. Slots for rows without
                    // the column stay 0.
                    companyIds[cursor.getPosition()] = bean.companyId;
                }
                drugs.add(bean);
            }
            cursor.close();
        }

        // Company names are looked up in one batch. The ids are joined with commas, so companyIds
        // [3, 7] become "3,7".
        if (companyIds.length > 0) {
            StringBuilder builder = new StringBuilder();
            boolean mFirst = true;
            for (int id : companyIds) {
                if (mFirst) {
                    mFirst = false;
                } else {
                    builder.append(",");
                }
                builder.append(id);
            }
            try {
                // Each drug's companyName is filled from the returned object using its companyId.
                // A SQLiteException leaves all names unset.
                k<String> map = MyApplication.getInstance().getDbHelper().queryCompanyNames(builder.toString());
                for (DrugBean drug : drugs) {
                    drug.companyName = map.a(drug.companyId);
                }
            } catch (SQLiteException e) {
            }
        }
        return drugs;
    }

    /**
     * drugType 1 gets the vip icon. When needsActivation returns true for the drug's type, a tap
     * opens the activation dialog instead of SimpleDrugInfo.
     */
    private void bindDrugItem(ItemViewHolder holder, int pos) {
        final DrugBean drug = drugAdapter.getItem(pos);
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
                if (needsActivation(drug.drugType)) {
                    FragmentUtil.showDialog(SearchDrugActivity.this, ActiveCodeDialog.newInstance(), "NeedActive");
                } else {
                    AnalyticsUtil.onEventWithValue(context, statsPage, "click_drug_search_result",
                            String.valueOf(drug.id), drug.showName);
                    Intent intent = new Intent(context, SimpleDrugInfo.class);
                    intent.putExtra("chg_stt_clr", true);
                    intent.putExtra("id", drug.id);
                    intent.putExtra("title", drug.showName);
                    intent.putExtra("vsName", drug.vsName);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Runs one local search for a keyword and page off the main thread. When the search must go to
     * the network it returns null, and the Retrofit callbacks render the result instead.
     */
    private class DrugQueryTask extends AsyncTask<Void, Void, List<DrugBean>> {
        private boolean loadMore;
        private String keyword;
        private String trimmedKeyword;
        private int pageIndex;

        DrugQueryTask(boolean loadMore, String keyword, int pageIndex) {
            this.loadMore = loadMore;
            this.keyword = keyword;
            // Trimmed and stripped of every space for database lookups, so " a b " becomes "ab".
            // The untouched keyword is the one sent to the network.
            this.trimmedKeyword = keyword.trim().replaceAll(" ", "");
            this.pageIndex = pageIndex;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only a new search swaps in the loading view and hides history and every result view.
            // A load-more keeps the current list on screen.
            if (!loadMore) {
                clearHistoryLayout.setVisibility(View.GONE);
                drugListView.setVisibility(View.GONE);
                tipListView.setVisibility(View.GONE);
                multiResultView.setVisibility(View.GONE);
                noDrugLayout.setVisibility(View.GONE);
                noResultLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected List<DrugBean> doInBackground(Void... params) {
            List<DrugBean> drugs = null;
            Cursor cursor = null;
            // Once a search has been served from the network, later pages come from there as well.
            if (loadMore && searchedFromCache) {
                retryNetworkSearch(keyword, true, pageIndex);
                return drugs;
            }
            try {
                if (languageIndex == 1) {
                    isDiseaseSearch = false;
                    page.count = MyApplication.getInstance().getDbHelper().countDrugsByEnglishName(trimmedKeyword);
                    cursor = MyApplication.getInstance().getDbHelper().queryDrugsByEnglishName(trimmedKeyword,
                            page.getPageStart(), 20);
                } else if (LanguageUtil.isChinese(trimmedKeyword)) {
                    // Further pages of a Chinese disease search are only fetched from the network.
                    if (loadMore && isDiseaseSearch) {
                        retryNetworkSearch(keyword, true, pageIndex);
                        return drugs;
                    }
                    disease = MyApplication.getInstance().getDbHelper().queryDisease(trimmedKeyword);
                    // A locally known disease switches the search to disease mode and always goes
                    // to the network, with diseaseKeyword sent as the keyword.
                    if (disease != null && !TextUtils.isEmpty(disease.disease_name_cn)) {
                        diseaseKeyword = disease.disease_name_cn;
                        isDiseaseSearch = true;
                        retryNetworkSearch(keyword, loadMore, pageIndex);
                        return drugs;
                    } else {
                        diseaseKeyword = "";
                        isDiseaseSearch = false;
                        cursor = queryLocalDrugs(trimmedKeyword);
                    }
                } else {
                    isDiseaseSearch = false;
                    page.count = MyApplication.getInstance().getDbHelper().countDrugsByKeyword(trimmedKeyword);
                    cursor = MyApplication.getInstance().getDbHelper().queryDrugsByKeyword(trimmedKeyword,
                            page.getPageStart(), 20);
                }
                // An empty cursor is closed and replaced by a network request, and null is
                // returned.
                if (cursor != null && cursor.getCount() > 0) {
                    drugs = readDrugs(cursor);
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    retryNetworkSearch(keyword, loadMore, pageIndex);
                }
            } catch (SQLiteException e) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                retryNetworkSearch(keyword, loadMore, pageIndex);
                drugs = new ArrayList<>();
            }
            return drugs;
        }

        @Override
        protected void onPostExecute(List<DrugBean> drugs) {
            super.onPostExecute(drugs);
            // Disease searches and null results are rendered by the network callbacks, so only
            // local plain results are shown here.
            if (!isDiseaseSearch && drugs != null) {
                showDrugList(trimmedKeyword, drugs, loadMore);
            }
        }

    }

    /**
     * Passes the item, header and progress-footer layouts to BaseRecyclerAdapter2 and binds rows
     * through bindDrugItem.
     */
    private class DrugAdapter extends BaseRecyclerAdapter2<DrugBean> {

        DrugAdapter(Context context, ArrayList<DrugBean> data) {
            super(context, data, R.layout.layout_drug_item, R.layout.layout_drug_head, R.layout
                    .layout_progress_bar);
        }

        @Override
        protected void bindItem(ItemViewHolder holder, int position) {
            bindDrugItem(holder, position);
        }
    }

    private class DiseaseDrugAdapter extends BaseRecyclerAdapter2<DrugBean> {
        /**
         * Disease name placed in the header labels; updateData replaces it.
         */
        private String keyword;

        DiseaseDrugAdapter(Context context, String keyword, ArrayList<DrugBean> data) {
            super(context, data, R.layout.layout_drug_item, R.layout.layout_sch_dis_drg_head, R
                    .layout.layout_progress_bar);
            this.keyword = keyword;
        }

        /**
         * Header labels are the dis_info and dis_guide strings formatted with the current disease
         * name. Both rows open the disease detail, and the guide row asks it to scroll down.
         */
        @Override
        protected void bindHeader(HeaderHolder holder) {
            super.bindHeader(holder);
            String diseaseInfo = String.format(SearchDrugActivity.this.getString(R.string.dis_info), keyword);
            String diseaseGuide = String.format(SearchDrugActivity.this.getString(R.string.dis_guide), keyword);
            holder.setText(R.id.tv_dis_info, diseaseInfo);
            holder.setText(R.id.tv_dis_guide, diseaseGuide);
            holder.setOnClickListener(R.id.rl_dis_info, new ItemViewHolder.ItemClickListener() {
                @Override
                public void onClick(View view) {
                    openDiseaseDetail(false);
                }
            });
            holder.setOnClickListener(R.id.rl_dis_guide, new ItemViewHolder.ItemClickListener() {
                @Override
                public void onClick(View view) {
                    openDiseaseDetail(true);
                }
            });
        }

        @Override
        protected void bindItem(ItemViewHolder holder, int position) {
            // Rows here open drug details directly, without the activation check in bindDrugItem.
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
         * The keyword is set before setData, so the header formats the new disease name once it is
         * rebound.
         */
        void updateData(String diseaseName, ArrayList<DrugBean> drugs) {
            this.keyword = diseaseName;
            super.setData(drugs);
        }
    }

    /**
     * Does nothing without a known disease name. isScrollDown travels as the scr_2_gd extra.
     */
    private void openDiseaseDetail(boolean isScrollDown) {
        if (disease != null && !TextUtils.isEmpty(disease.disease_name_cn)) {
            AnalyticsUtil.onEventWithValue(context, statsPage, "click_disease_search_result_disease",
                    String.valueOf(disease.id), disease.disease_name_cn);
            Intent intent = DiseaseDetailActivity.newIntent(context, String.valueOf(disease.id),
                    disease.disease_name_cn);
            intent.putExtra("chg_stt_clr", true);
            intent.putExtra("scr_2_gd", isScrollDown);
            startActivity(intent);
        }
    }

    private void openDrugDetail(DrugBean drug) {
        AnalyticsUtil.onEventWithValue(this, statsPage, "click_disease_search_result_drug",
                String.valueOf(drug.id), drug.showName);
        Intent intent = new Intent(context, SimpleDrugInfo.class);
        intent.putExtra("chg_stt_clr", true);
        intent.putExtra("id", drug.id);
        intent.putExtra("title", drug.showName);
        intent.putExtra("vsName", drug.vsName);
        startActivity(intent);
    }

    /**
     * Starts page timing here; onStop ends it, so each visible stretch of the screen is reported
     * as one page visit.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtil.onPageStart(this, statsPage);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsUtil.onPageEnd(this, statsPage);
    }
}
