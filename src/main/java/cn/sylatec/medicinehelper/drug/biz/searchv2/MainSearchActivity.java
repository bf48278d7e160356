/*
 * Runs the home search screen: a toolbar search box, a history list, a loading view, a no-result
 * layout and a container whose result fragments are pushed onto the fragment back stack. Typing
 * and submits go to the injected presenter, which calls back through the SearchView methods to
 * show history, completions, drug lists, disease results or mixed results. Fragments call back
 * through SearchListView for paging, item picks and dosage searches. Each of showInitialLoading,
 * showStatus, showResults and the no-argument showHistory leaves only one of those four areas
 * visible. currentSearchPage is shared analytics state: trackPage and trackSearch close the
 * previous page before opening the next, and onResume, onStop and openIntent reopen or close it.
 */
package cn.sylatec.medicinehelper.drug.biz.searchv2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.adapter.HistoryAdapter;
import cn.sylatec.medicinehelper.common.base.mvp.BaseMvpActivity;
import cn.sylatec.medicinehelper.common.model.DiseaseBean;
import cn.sylatec.medicinehelper.common.model.HistoryItem;
import cn.sylatec.medicinehelper.common.model.SearchItemEntity;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.DensityUtil;
import cn.sylatec.medicinehelper.common.util.FragmentUtils;
import cn.sylatec.medicinehelper.common.util.IntentFilterUtils;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.CustomLinearLayoutManager;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.medicinehelper.common.widgets.SchNoRstLayout;
import cn.sylatec.medicinehelper.drug.R;
import cn.sylatec.medicinehelper.drug.biz.drug.DrugDetailActivity;
import cn.sylatec.medicinehelper.drug.biz.drug.NewDrugFeedbackActivity;
import cn.sylatec.medicinehelper.drug.biz.searchv2.fragment.BaseSearchFragment;
import cn.sylatec.medicinehelper.drug.biz.searchv2.fragment.DiseaseGuideFragment;
import cn.sylatec.medicinehelper.drug.biz.searchv2.fragment.DiseaseResultFragment;
import cn.sylatec.medicinehelper.drug.biz.searchv2.fragment.InnComponentDosageFragment;
import cn.sylatec.medicinehelper.drug.biz.searchv2.fragment.InnComponentFragment;
import cn.sylatec.medicinehelper.drug.biz.searchv2.fragment.SearchCompletionFragment;
import cn.sylatec.medicinehelper.drug.biz.searchv2.fragment.SearchDrugListFragment;
import cn.sylatec.medicinehelper.drug.biz.searchv2.fragment.SearchListView;
import cn.sylatec.medicinehelper.drug.biz.searchv2.fragment.SearchMixedFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @desc 主页搜索
 */
public class MainSearchActivity extends BaseMvpActivity<SearchPresenter> implements SearchListView, SearchContract.SearchView {

    /**
     * Holds the result fragments' back stack; it stays null until onCreate sets it, which is why
     * the back and pop helpers check it.
     */
    private FragmentManager fragmentManager;
    private FrameLayout container;
    private DrugsSearchView searchView;
    private TextView cancelButton;
    private RecyclerView historyList;
    private LinearLayout loadingView;
    private SchNoRstLayout noResultLayout;
    /**
     * Last query typed or submitted; getTrackParams sends it as "query", and feedback opens with
     * it. It stays null until the first search.
     */
    private String keyword;
    /**
     * Name of the page currently being tracked; empty until the first trackPage or trackSearch
     * call.
     */
    private String currentSearchPage;
    /**
     * Set only when the device was offline during initViews; otherwise networkReceiver also stays
     * null, and onDestroy skips unregistering.
     */
    private View noNetworkView;
    private BroadcastReceiver networkReceiver;

    public static void start(Context context) {
        Intent starter = new Intent(context, MainSearchActivity.class);
        context.startActivity(starter);
    }

    /**
     * The caller's search box and hint views are paired with the transition names "search" and
     * "search_hint", which the animation matches to views in this screen carrying the same names.
     */
    public static void startWithTransition(Activity activity, View searchBox, View hintView) {
        Intent starter = new Intent(activity, MainSearchActivity.class);
        ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(
                activity,
                Pair.create(searchBox, "search"),
                Pair.create(hintView, "search_hint"));
        activity.startActivity(starter, activityOptions.toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupFadeTransition();
        setContentView(R.layout.activity_main_search);
        setStatusBar(false);
        // Injection must finish before initViews and the delayed task, because both reach
        // presenter.
        DaggerMainSearchComponent.builder()
                .appComponent(createAppComponent())
                .module(new SearchViewModule(this))
                .build()
                .inject(this);
        fragmentManager = getSupportFragmentManager();
        initViews();
        // History loads 500 ms later rather than at once; the task only reaches presenter.
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                presenter.loadHistory();
            }
        }, 500);
    }

    @Override
    protected void onSwipeBackClosed() {
        // The page name comes from the fragment on top of the back stack, so swipe-back is logged
        // against whatever screen was showing.
        AnalyticsUtils.trackEventWithExtra(mContext, getCurrentPageName(), "slide_right_return", getTrackParams());
    }

    private void initViews() {
        container = findViewById(R.id.inherited_content);
        historyList = findViewById(R.id.rl_history);

        historyList.setLayoutManager(new CustomLinearLayoutManager(mContext));
        // Any change in scroll state hides the keyboard, including the start of a drag.
        historyList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                hideSoftKeyboard();
            }
        });
        noResultLayout = findViewById(R.id.ll_no_result);
        noResultLayout.setTextHint("尚未收录此数据");
        noResultLayout.setVisibility(View.GONE);
        noResultLayout.setOnFeedBackClickListener(new SchNoRstLayout.FeedBackListener() {
            @Override
            public void onFeedBackClick() {
                AnalyticsUtils.trackEvent(mContext, "home_search_query_completion ", "open_home_search_feedback");
                NewDrugFeedbackActivity.start(mContext, keyword);
                // Closes the current analytics page, because the feedback screen now covers this
                // one.
                AnalyticsUtils.trackPageName(mContext, currentSearchPage);
            }
        });
        loadingView = findViewById(R.id.loading);
        // Network is checked only once here; if the device is online at start, no banner or
        // receiver is set up.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            noNetworkView = findViewById(R.id.no_network);
            noNetworkView.setVisibility(View.VISIBLE);
            findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    noNetworkView.setVisibility(View.GONE);
                }
            });
            registerNetworkReceiver();
        }
    }

    private void registerNetworkReceiver() {
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver only hides the banner when the network returns; nothing here shows
                // it again.
                if (NetworkUtils.isNetworkAvailable(context)) {
                    noNetworkView.setVisibility(View.GONE);
                }
            }
        };
        registerReceiver(networkReceiver, IntentFilterUtils.networkFilter());
    }

    @Override
    public void onBackPressed() {
        // super handles the press first, popping a fragment when the back stack has one. If the
        // stack is then empty, the text is cleared and the screen closes with the return
        // transition.
        super.onBackPressed();
        if (fragmentManager != null && fragmentManager.getBackStackEntryCount() <= 0) {
            searchView.clearText();
            supportFinishAfterTransition();
        }
    }

    /**
     * Handles the toolbar arrow. From three entries it pops to two and changes nothing else; from
     * two it pops to one and hides the cancel button. With one or zero entries it does not pop but
     * clears the text and closes the screen.
     */
    private void handleBack() {
        if (fragmentManager == null) {
            return;
        }
        if (fragmentManager.getBackStackEntryCount() > 1) {
            boolean removed = fragmentManager.popBackStackImmediate();
            int count = fragmentManager.getBackStackEntryCount();
            if (removed && count == 1) {
                hideCancelButton();
            } else if (count == 0) {
                searchView.clearText();
                showHistory();
            }
        } else {
            searchView.clearText();
            supportFinishAfterTransition();
        }
    }

    @Override
    protected View createToolbarView() {
        View toolbarView = getLayoutInflater().inflate(R.layout.toolbar_search_style, null, false);
        toolbarView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorAccent));
        ImageView back = toolbarView.findViewById(R.id.iv_back);
        back.setImageResource(R.drawable.arrow_back_w);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEventWithIdsAndExtra(mContext, getCurrentPageName(), "click_home_search_return", "", "", getTrackParams());
                handleBack();
            }
        });

        searchView = toolbarView.findViewById(R.id.search);
        searchView.setSearchViewBackgroundDrawable(R.color.white);
        cancelButton = toolbarView.findViewById(R.id.search_cancel);
        // ARGB 0xFFFFFFFF is opaque white.
        cancelButton.setTextColor(0xFFFFFFFF);
        searchView.setHint("搜药品，搜疾病");
        searchView.setDefaultKeyWord("布洛芬");
        searchView.setSearchListener(new DrugsSearchView.OnSearchListener() {
            @Override
            public void onSearch(String keyword, boolean reportEvent) {
                // reportEvent false means the text changed. Non-blank text asks the presenter for
                // completions and stores the keyword; blank or whitespace-only text reloads
                // history and leaves keyword unchanged.
                if (!reportEvent) {
                    if (!TextUtils.isEmpty(keyword.trim())) {
                        MainSearchActivity.this.keyword = keyword;
                        presenter.searchKeyword(keyword);
                    } else {
                        presenter.loadHistory();
                    }
                } else {
                    hideSoftKeyboard();
                    // On submit, an empty box falls back to the same default drug name set above.
                    // That name is written into the box and the full drug page loads for it.
                    if (TextUtils.isEmpty(searchView.getText())) {
                        MainSearchActivity.this.keyword = "布洛芬";
                        presenter.loadDrugPage(MainSearchActivity.this.keyword, false);
                        searchView.setTextQuietly(MainSearchActivity.this.keyword);
                    } else {
                        MainSearchActivity.this.keyword = searchView.getText();
                        presenter.loadDrugPage(MainSearchActivity.this.keyword, false);
                    }
                    // searchButton "keyboard" tells this submit apart from the footer's
                    // "searchALL" submit, which logs the same event.
                    HashMap<String, Object> params = getTrackParams();
                    params.put("searchButton", "keyboard");
                    AnalyticsUtils.trackEventWithIdsAndExtra(mContext, currentSearchPage, "click_home_search_keyboard_search", "", "", params);
                }
            }
        });
        searchView.setOnClearListener(new DrugsSearchView.OnClearListener() {
            @Override
            public void onClear() {
                AnalyticsUtils.trackEventWithIdsAndExtra(mContext, currentSearchPage, "click_home_search_clear_search_content", "", "", getTrackParams());
                // A null name with the inclusive flag pops the whole back stack, so clearing
                // returns to history.
                popFragment(null);
                showSoftKeyboard(searchView.getEditTextView());
            }
        });
        return toolbarView;
    }

    /**
     * With a name, pops that entry and all above it; with null, pops everything. After any pop the
     * cancel button is hidden, and history shows if the stack is empty. It returns true whenever
     * the stack had entries, even if the named entry was absent and nothing was popped. It returns
     * false for an empty stack or unset manager, so the cancel button can close the screen
     * instead.
     */
    private boolean popFragment(String name) {
        if (fragmentManager == null) {
            return false;
        }
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            hideCancelButton();
            if (fragmentManager.getBackStackEntryCount() == 0) {
                showHistory();
            }
            return true;
        }
        return false;
    }

    private void showFragment(BaseSearchFragment fragment) {
        // The listener is set before the fragment is added, so the fragment can call back from its
        // first lifecycle step. The tag is the class's simple name, the same name showSearchResult
        // and showSearchAll pop by.
        fragment.setListener(this);
        FragmentUtils.addFragmentToBackStack(this, R.id.inherited_content, fragment, fragment.getClass().getSimpleName());
        showResults();
    }

    @Override
    public void cancelSearch() {
        presenter.cancelSearch();
    }

    public void showCancelButton() {
        cancelButton.setVisibility(View.VISIBLE);
        // The listener is replaced each time the button is shown. A click clears the text and pops
        // every fragment, or closes the screen when there was none. The log uses pageName, the
        // field set through setPageName.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.clearText();
                boolean backHandled = popFragment(null);
                if (!backHandled) {
                    supportFinishAfterTransition();
                }
                AnalyticsUtils.trackEventWithExtra(mContext, pageName, "click_home_search_cancel", getTrackParams());
            }
        });
    }

    public void hideCancelButton() {
        cancelButton.setVisibility(View.GONE);
    }

    @Override
    public void hideKeyboard() {
        hideSoftKeyboard();
    }

    @Override
    public void trackPage(String pageName) {
        // Ends the old page before starting the new one. For example, from "home_search_history"
        // to "home_search", the history page is closed and home_search becomes current.
        if (!TextUtils.isEmpty(currentSearchPage)) {
            AnalyticsUtils.trackPageName(this, currentSearchPage);
        }
        AnalyticsUtils.trackPage(this, pageName);
        currentSearchPage = pageName;
    }

    /**
     * Like trackPage, but records the page with a referrer. The remembered page becomes fromPage,
     * not searchPage.
     */
    private void trackSearch(String fromPage, String searchPage, String fromId) {
        if (!TextUtils.isEmpty(currentSearchPage)) {
            AnalyticsUtils.trackPageName(this, currentSearchPage);
        }
        AnalyticsUtils.trackPageWithRef(this, fromPage, searchPage, fromId);
        currentSearchPage = fromPage;
    }

    @Override
    public HashMap<String, Object> getTrackParams() {
        HashMap<String, Object> params = new HashMap<>();
        // Before the first search keyword is null, so the map holds a null query; every call
        // returns a fresh map that callers may add to.
        params.put("query", keyword);
        return params;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the page that onStop or openIntent closed when this screen comes back into view.
        if (!TextUtils.isEmpty(currentSearchPage)) {
            AnalyticsUtils.trackPage(this, currentSearchPage);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!TextUtils.isEmpty(currentSearchPage)) {
            AnalyticsUtils.trackPageName(this, currentSearchPage);
        }
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered, so the exception is
        // swallowed.
        try {
            if (networkReceiver != null) {
                unregisterReceiver(networkReceiver);
            }
        } catch (Exception e) {
            // suppress
        }
        super.onDestroy();
    }

    @Override
    public void showInitialLoading() {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
        if (historyList != null) {
            historyList.setVisibility(View.GONE);
        }
        if (noResultLayout != null) {
            noResultLayout.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showStatus(int status) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
        if (historyList != null) {
            historyList.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (noResultLayout != null) {
            noResultLayout.setVisibility(View.VISIBLE);
        }
        // Status -1 shows the no-result layout without logging. Any other status, for example 2,
        // is sent as fromId "2" with the presenter's keyword, and "home_search_no_result" becomes
        // the current page.
        if (status != -1) {
            trackSearch("home_search_no_result", presenter.getKeyword(), status + "");
        }
    }

    @Override
    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    private String getCurrentPageName() {
        // With no fragment on top, or a type not listed here such as SearchMixedFragment, the name
        // falls back to "home_search_history".
        Fragment fragment = FragmentUtils.getTopFragment(fragmentManager);
        if (fragment instanceof SearchCompletionFragment) {
            return "home_search_query_completion";
        } else if (fragment instanceof InnComponentFragment) {
            return "home_search_innComponent_list";
        } else if (fragment instanceof DiseaseResultFragment) {
            return "home_search_disease_drug";
        } else if (fragment instanceof DiseaseGuideFragment) {
            return "home_search_disease";
        } else if (fragment instanceof InnComponentDosageFragment) {
            return "home_search_innComponent_dosage";
        } else if (fragment instanceof SearchDrugListFragment) {
            return "home_search_drugList";
        }
        return "home_search_history";
    }

    @Override
    public void showResults() {
        if (container != null) {
            container.setVisibility(View.VISIBLE);
        }
        if (historyList != null) {
            historyList.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (noResultLayout != null) {
            noResultLayout.setVisibility(View.GONE);
        }
    }

    public void showHistory() {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (noResultLayout != null) {
            noResultLayout.setVisibility(View.GONE);
        }
        if (historyList != null) {
            historyList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void cancelPendingSearch() {
        cancelSearch();
    }

    @Override
    protected boolean useDefaultTransformAnim() {
        return false;
    }

    @Override
    public SearchPresenter getPresenter() {
        return presenter;
    }

    @Override
    public void showHistory(ArrayList<HistoryItem> historyItems) {
        // A null or empty list is tracked as "home_search", and a non-empty one as
        // "home_search_history"; the adapter is built either way.
        if (historyItems != null && !historyItems.isEmpty()) {
            trackPage("home_search_history");
        } else {
            trackPage("home_search");
        }
        final HistoryAdapter adapter = new HistoryAdapter(mContext, historyItems);
        adapter.setListener(new HistoryAdapter.HistoryItemListener() {
            @Override
            public void onClearAll() {
                new AlertDialog.Builder(mContext)
                        .setTitle("提示")
                        .setMessage("您确定清除搜索记录吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button clears, emptying the adapter and the
                                // stored drug-type history; the negative button does nothing.
                                adapter.clearHistory();
                                HistoryItem.clearHistory(mContext, HistoryItem.TYPE_DRUG);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                // Logged as soon as the dialog opens, whichever button is then pressed.
                AnalyticsUtils.trackEvent(mContext, "home_search_history", "click_home_search_delete_whole_search_history");
            }

            @Override
            public void onItemClick(HistoryItem item) {
                Intent intent = DrugDetailActivity.createIntent(
                        mContext,
                        item.id,
                        item.name
                );
                openIntent(intent);
                AnalyticsUtils.trackEventWithIds(mContext, "home_search_history", "click_home_search_history", String.valueOf(item.id), "");
            }

            @Override
            public void onItemDelete(HistoryItem item) {
                // Removes the stored entry by id for the drug history type.
                HistoryItem.removeHistory(mContext, item.id, HistoryItem.TYPE_DRUG);
                AnalyticsUtils.trackEventWithIds(mContext, "home_search_history", "click_home_search_history_list_delete", String.valueOf(item.id), "");
            }
        });
        if (historyList != null) {
            historyList.setAdapter(adapter);
        }
        showHistory();
        hideCancelButton();
    }

    @Override
    public void showSearchResult(ArrayList<SearchItemEntity> results, boolean showAll) {
        SearchCompletionFragment f = SearchCompletionFragment.createWithCompletions(results, showAll);
        // Popping by class name drops the previous completion list and anything above it before
        // the new one is pushed, so repeated typing keeps one completion screen. If none is on the
        // stack, nothing is popped.
        popFragment(SearchCompletionFragment.class.getSimpleName());
        showFragment(f);
        hideCancelButton();
    }

    @Override
    public void setSearchText(String text) {
        searchView.setTextQuietly(text);
    }

    @Override
    public void loadSearchPage(String keyword, int type, long id, boolean isLoadMore) {
        presenter.loadSearchPage(keyword, type, id, isLoadMore);
    }

    @Override
    public void showItem(SearchItemEntity item) {
        presenter.selectDrugEntity(item);
    }

    @Override
    public View createSearchAllFooter() {
        TextView guideText = new TextView(this);
        // The footer text is built from the presenter's keyword at creation time, not from later
        // typing.
        guideText.setText(String.format("查看 「%s」的搜索结果", presenter.getKeyword()));
        guideText.setTextColor(getResources().getColor(R.color.colorAccent));
        guideText.setTextSize(16);
        guideText.setBackgroundColor(getResources().getColor(R.color.white));
        guideText.setGravity(Gravity.CENTER);
        guideText.setPadding(0, DensityUtil.dip2px(this, 10), 0, DensityUtil.dip2px(this, 10));
        guideText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, Object> params = getTrackParams();
                params.put("searchButton", "searchALL");
                AnalyticsUtils.trackEventWithIdsAndExtra(mContext, currentSearchPage, "click_home_search_keyboard_search", "", "", params);
                // Same load as a keyboard submit, but logged with searchButton "searchALL".
                presenter.loadDrugPage(presenter.getKeyword(), false);
            }
        });
        return guideText;
    }

    @Override
    public void showDrugList(ArrayList<SearchItemEntity> drugItems) {
        InnComponentFragment fragment = (InnComponentFragment) InnComponentFragment.createWithData(drugItems, InnComponentFragment.class);
        showFragment(fragment);
        showResults();
        showCancelButton();
    }

    @Override
    public void showDiseaseList(ArrayList<SearchItemEntity> diseaseItems) {
        DiseaseGuideFragment diseaseFragment = (DiseaseGuideFragment) DiseaseGuideFragment.createWithData(diseaseItems, DiseaseGuideFragment.class);
        showFragment(diseaseFragment);
        showCancelButton();
    }

    @Override
    public String getKeyword() {
        return presenter.getKeyword();
    }

    @Override
    public void showSearchResultPage(ArrayList<SearchItemEntity> results, boolean showAll, boolean append) {
        if (append) {
            // On append, the next page goes into the SearchDrugListFragment already on top. If
            // another fragment is on top, a new list is pushed with its append flag set. Without
            // append, a fresh list is always pushed.
            Fragment f = FragmentUtils.getTopFragment(fragmentManager);
            if (f != null && f instanceof SearchDrugListFragment) {
                ((SearchDrugListFragment) f).appendDrugs(results);
            } else {
                SearchDrugListFragment drugList = SearchDrugListFragment.newInstance(results, showAll, true);
                showFragment(drugList);
            }
        } else {
            SearchDrugListFragment drugList = SearchDrugListFragment.newInstance(results, showAll, false);
            showFragment(drugList);
        }
        showCancelButton();
    }

    @Override
    public void showDiseaseResult(DiseaseBean bean, ArrayList<SearchItemEntity> drugItems, int currentPage, boolean append) {
        if (append) {
            // Same paging rule as the drug list: add to the DiseaseResultFragment on top, or push
            // a new one with currentPage and the append flag.
            Fragment f = FragmentUtils.getTopFragment(fragmentManager);
            if (f != null && f instanceof DiseaseResultFragment) {
                ((DiseaseResultFragment) f).appendResults(drugItems);
            } else {
                DiseaseResultFragment drugList = DiseaseResultFragment.createWithResults(bean, drugItems, currentPage, true);
                showFragment(drugList);
            }
        } else {
            DiseaseResultFragment drugList = DiseaseResultFragment.createWithResults(bean, drugItems, currentPage, false);
            showFragment(drugList);
        }
        showCancelButton();
    }

    @Override
    public void showSearchAll(ArrayList<SearchItemEntity> drugs, ArrayList<SearchItemEntity> categories, ArrayList<SearchItemEntity> diseases) {
        // Removes any earlier mixed result screen and everything above it, so only one stays on
        // the stack.
        popFragment(SearchMixedFragment.class.getSimpleName());
        SearchMixedFragment drugList = SearchMixedFragment.newInstance(drugs, categories, diseases);
        showFragment(drugList);
        showCancelButton();
    }

    @Override
    public void showCategoryItems(ArrayList<SearchItemEntity> result) {
        Fragment f = FragmentUtils.getTopFragment(fragmentManager);
        // Category items are applied only when a mixed result fragment is on top; otherwise they
        // are dropped.
        if (f != null && f instanceof SearchMixedFragment) {
            SearchMixedFragment mixed = (SearchMixedFragment) f;
            mixed.appendItems(result);
        }
    }

    @Override
    public void showSearchResults(ArrayList<SearchItemEntity> searchResults, ArrayList<SearchItemEntity> similar, ArrayList<SearchItemEntity> categories) {
        SearchMixedFragment drugList = SearchMixedFragment.newInstance(searchResults, similar, categories);
        showFragment(drugList);
        showCancelButton();
    }

    @Override
    public void showDosageChoices(ArrayList<SearchItemEntity> items) {
        InnComponentDosageFragment fragment = (InnComponentDosageFragment) InnComponentDosageFragment.createWithData(items, InnComponentDosageFragment.class);
        showFragment(fragment);
        showResults();
        showCancelButton();
    }

    @Override
    public void searchInnDosageDrugs(String keyword, String innId, String dosage) {
        presenter.searchInnDosageDrugs(keyword, innId, dosage);
    }

    @Override
    public void openIntent(Intent intent) {
        // Closes the current analytics page before leaving; onResume reopens it on return.
        AnalyticsUtils.trackPageName(this, currentSearchPage);
        startActivity(intent);
    }

    @Override
    public void showDownloadDialog() {
        ToastUtil.show(this);
    }

}
