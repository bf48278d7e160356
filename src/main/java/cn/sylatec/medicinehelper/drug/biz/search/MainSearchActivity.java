/*
 * A drug and disease search screen: the toolbar's text box and language spinner feed the
 * presenter, and the presenter answers through the SearchContract.View methods, each of which puts
 * one kind of result into the single RecyclerView. Non-empty typed text asks for completions,
 * emptied text reloads history, and Enter runs a full online or offline search. Most screens
 * refill the shared layoutHelpers list and install a new inner BaseVirtualAdapter on the
 * VirtualLayoutManager, while the two paged drug lists switch to a LinearLayoutManager and keep
 * their adapter so later pages append. Taps in the adapters put the chosen text into the box with
 * suppressTextChange set, so the text event that follows does not restart completion, and then
 * call the presenter and showLoading. Page tracking runs through pageName: switchPage ends the old
 * page before starting the new one, and onResume, onStop and startTrackedActivity restart or end
 * it.
 */
package cn.sylatec.medicinehelper.drug.biz.search;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.ArticleRouter;
import cn.sylatec.medicinehelper.common.adapter.BaseVirtualAdapter;
import cn.sylatec.medicinehelper.common.base.activity.BasePresenterActivity;
import cn.sylatec.medicinehelper.common.holder.ItemHolder;
import cn.sylatec.medicinehelper.common.model.DiseaseBean;
import cn.sylatec.medicinehelper.common.model.DrugBean;
import cn.sylatec.medicinehelper.common.model.HistoryItem;
import cn.sylatec.medicinehelper.common.model.MainSearchItem;
import cn.sylatec.medicinehelper.common.model.QueryCompleteItem;
import cn.sylatec.medicinehelper.common.util.ClickUtils;
import cn.sylatec.medicinehelper.common.util.DateUtils;
import cn.sylatec.medicinehelper.common.util.EventTracker;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.widgets.SchNoRstLayout;
import cn.sylatec.medicinehelper.drug.R;
import cn.sylatec.medicinehelper.drug.adapter.LanguageSpinnerAdapter;
import cn.sylatec.medicinehelper.drug.biz.disease.DiseaseDetailActivity;
import cn.sylatec.medicinehelper.drug.biz.drug.DrugDetailActivity;
import cn.sylatec.medicinehelper.drug.biz.drug.DrugFeedbackActivity;
import cn.sylatec.medicinehelper.drug.biz.evidence.EbmDetailActivity;

import com.alibaba.android.vlayout.VirtualLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;

/**
 * Function : 主页搜索
 */
public class MainSearchActivity extends BasePresenterActivity<SearchPresenter> implements
    SearchContract.View {

  /**
   * Set once in onCreate and used by the createHolder method of every inner BaseVirtualAdapter, so
   * no adapter can bind rows before onCreate has run.
   */
  private LayoutInflater inflater;

  /**
   * These four panes are switched as a group: showEmpty, showLoading, showResultList and
   * showNoResult each make exactly one of them VISIBLE and set the other three to GONE.
   */
  private LinearLayout coverLayout;
  private RecyclerView recyclerView;
  private LinearLayout loadLayout;
  private SchNoRstLayout noResultLayout;

  /**
   * Bound in bindSearchBar from the toolbar view, so it stays null until createToolbarView has
   * run. The adapters read its current text to choose what to highlight in their rows.
   */
  private EditText searchInput;

  /**
   * Shared by all the virtual-adapter screens. The paged lists install linearLayoutManager
   * instead, which is why each virtual screen sets this manager on the RecyclerView again before
   * it sets its adapter.
   */
  private VirtualLayoutManager layoutManager;


  /**
   * Created lazily by whichever paged list appears first and then reused by both showDrugs and
   * showDiseaseDrugs.
   */
  private LinearLayoutManager linearLayoutManager;

  /**
   * Assigned only when the text handler starts a completion request. Text placed in the box with
   * suppressTextChange set leaves it unchanged, so after a tap it still holds the last typed
   * query, and that query is what queryParams, the no-result tracking and the headers report.
   */
  private String currentQuery;

  /**
   * Screen kinds stored in searchType. The completion screen maps its results onto 19 to 22
   * through languageToSearchType, and CategoryAdapter passes the current value to
   * presenter.searchByType.
   */
  public static final int SEARCH_TYPE_HISTORY = 17;
  public static final int SEARCH_TYPE_QUERY_COMPLETION = 18;
  public static final int SEARCH_TYPE_INN_COMPONENT = 19;
  public static final int SEARCH_TYPE_DRUG_NAME = 20;
  public static final int SEARCH_TYPE_DRUG_CATEGORY = 21;
  public static final int SEARCH_TYPE_DISEASE = 22;
  public static final int SEARCH_TYPE_DRUG_LIST = 23;
  public static final int SEARCH_TYPE_DOSAGE_FROM = 24;
  public static final int SEARCH_TYPE_DRUG_SEARCH_RESULT = 25;

  /**
   * Modes for the two paged lists. finishLoadMore compares searchType with these to pick the
   * adapter whose loading state it ends.
   */
  public static final int SEARCH_TYPE_LOAD_DISEASE_DRUGS = 152;
  public static final int SEARCH_TYPE_LOAD_QUERY_RESULT = 153;


  /**
   * The screen currently shown. Each show method assigns it, and so do the completion tap and the
   * text handler before they call the presenter. DrugSearchAdapter reads it at click time to
   * choose its tracking event.
   */
  private int searchType = SEARCH_TYPE_HISTORY;

  /**
   * Name of the tracked page currently open. switchPage sets it after ending the previous page;
   * showHistory sets it directly with no tracking call. onResume, onStop and startTrackedActivity
   * use it.
   */
  private String pageName;
  /**
   * 0 中文， 1英文
   */
  private int languageIndex = 0;
  /**
   * One list reused by every virtual screen: each show method clears it and then adds one helper
   * per row group, with counts that match the positions its adapter binds. A header row adds one
   * to a count, as in showHistory.
   */
  List<com.alibaba.android.vlayout.a_2> layoutHelpers = new LinkedList<>();

  /**
   * The Intent carries no extras; the screen starts with searchType set to the history mode.
   */
  public static Intent newIntent(Context context) {
    return new Intent(context, MainSearchActivity.class);
  }

  /**
   * Adapter for paged general query results. It is kept between pages so that a call with isMore
   * appends to it instead of replacing it.
   */
  private DrugSearchAdapter drugSearchAdapter;
  /**
   * A second instance of the same adapter class, reserved for drugs listed under a disease, so the
   * two paged lists keep separate data and loading state.
   */
  private DrugSearchAdapter diseaseDrugAdapter;

  /**
   * The last non-empty trimmed text from the text handler. It is updated even when
   * suppressTextChange skips completion, and both load-more callbacks pass it to presenter.search
   * with true.
   */
  private String keyword;

  /**
   * A one-shot flag. Every setSearchText call in this class is preceded by setting it, and the
   * text handler clears it instead of starting a completion request. The handler clears it only on
   * non-empty text; an empty value leaves it set. The Enter path's setText(defaultKeyword) does
   * not set it, so that text does run completion.
   */
  private boolean suppressTextChange = false;

  /**
   * Installs the layout, injects the presenter, finds the panes and wires the scroll and feedback
   * listeners. The toolbar and search box are built separately in createToolbarView.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search_drug_dis_online);

    // Supplies the presenter field through a SearchModule built on this view. Nothing that touches
    // presenter may run before this call.
    SearchComponent.builder().appComponent(getAppComponent())
        .searchModule(new SearchModule(this))
        .build().inject(this);
    inflater = LayoutInflater.from(context);
    coverLayout = (LinearLayout) findViewById(R.id.ll_cover);
    recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
    layoutManager = new VirtualLayoutManager(context);
    recyclerView.setLayoutManager(layoutManager);

    // Every scroll state change, including the return to idle, hides the keyboard so the list is
    // not covered while the user browses.
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        hideKeyboard();
      }
    });

    loadLayout = (LinearLayout) findViewById(R.id.search_load_layout);
    noResultLayout = (SchNoRstLayout) findViewById(R.id.search_no_result);

    // The hint and the feedback link are set here once. showNoResult only toggles this pane's
    // visibility and never changes its text.
    noResultLayout.setTextHint("未收录此药品");
    noResultLayout.setVisibility(View.GONE);
    // The feedback tap goes through startTrackedActivity, so the current tracked page is ended
    // before the feedback screen opens.
    noResultLayout.setOnFeedBackClickListener(new SchNoRstLayout.OnFeedBackClickListener() {
      @Override
      public void onFeedBackClick() {
        EventTracker
            .onEvent(context, pageTag, "open_drug_feedback");
        Intent intent = new Intent(context, DrugFeedbackActivity.class);
        startTrackedActivity(intent);
      }
    });
  }

  /**
   * Builds the toolbar with a two-entry language spinner and the search bar. A selection records
   * languageIndex, tracks the choice, passes the index to presenter.setLanguage and refreshes the
   * default keyword through updateHint.
   */
  @Override
  protected View createToolbarView() {
    View toolbar = getLayoutInflater()
        .inflate(R.layout.layout_main_search_toolbar_bar, null, false);
    List<String> spinnerArray = new ArrayList<>();
    spinnerArray.add("中文");
    spinnerArray.add("英文");
    AppCompatSpinner spinner = (AppCompatSpinner) toolbar.findViewById(R.id.spinner);
    spinner.setAdapter(new LanguageSpinnerAdapter(this, spinnerArray));
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner has only two entries, so the else branch handles position 1.
        if (position == 0) {
          languageIndex = 0;
          EventTracker.trackEvent(context, pageTag, "search_chinese", "", "中文");
          presenter.setLanguage(0);

        } else {
          languageIndex = 1;
          EventTracker.trackEvent(context, pageTag, "search_english", "", "英文");
          presenter.setLanguage(1);
        }
        updateHint();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    // Binds searchInput. The spinner's selection callback calls updateHint, which reads
    // searchInput, so that callback relies on this binding.
    bindSearchBar(toolbar);

    return toolbar;
  }

  /**
   * The same hint is shown for both languages; only defaultKeyword changes. Index 0 uses the
   * Chinese term and index 1 the short Latin-letter form. Any other index leaves both values as
   * they were.
   */
  private void updateHint() {
    if (languageIndex == 0) {
      searchInput.setHint("布洛芬 或 blf");
      defaultKeyword = "布洛芬";
    } else if (languageIndex == 1) {
      searchInput.setHint("布洛芬 或 blf");
      defaultKeyword = "blf";
    }
  }

  /**
   * Placed into an empty box when Enter is pressed. It is not searched directly; it reaches the
   * presenter through the text handler's completion path.
   */
  private String defaultKeyword = "布洛芬";


  /**
   * Wires four inputs: Enter in the box, text events from the box, the clear button and the back
   * button. The clear button starts hidden and becomes visible once the box holds non-blank text.
   */
  private void bindSearchBar(View view) {
    searchInput = (EditText) view.findViewById(R.id.et_input_word);
    // Only ACTION_DOWN is handled, so one Enter press, which delivers both a down and an up event,
    // runs the search once.
    searchInput.setOnKeyListener((v, keyCode, event) -> {
      if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
        hideKeyboard();
        EventTracker.onEventWithParams(context, pageName, "click_home_search_keyboard_search",
            "", "", queryParams());
        // An empty box is filled with defaultKeyword instead of being searched. For example, with
        // Chinese selected, pressing Enter on an empty box puts the Chinese term into the box, and
        // the text handler then requests completions for it.
        if (TextUtils.isEmpty(searchInput.getText())) {
          searchInput.setText(defaultKeyword);
        } else {
          // When connected, this asks for the first page of a full search (false is the isMore
          // flag used by the load-more callbacks). When offline it falls back to
          // presenter.searchOffline with the same text.
          if (NetworkUtils.isConnected(MainSearchActivity.this)) {
            presenter.search(searchInput.getText().toString(), false);
          } else {
            presenter.searchOffline(searchInput.getText().toString());
          }
        }
        // Returning true consumes the Enter event, so the EditText does not also act on the key.
        return true;
      }
      return false;
    });

    ImageView clearButton = (ImageView) view.findViewById(R.id.iv_clear);
    clearButton.setVisibility(View.GONE);
    updateHint();
    // The subscription is registered through addSubscription, and the callback below receives the
    // text events the chain delivers for searchInput.
    addSubscription(com.b.a.c.a_2.a(searchInput)
        .b(800L, TimeUnit.MILLISECONDS)
        .a(AndroidSchedulers.mainThread())
        .b(new rx.c.b_2() {
          @Override
          public void call(Object event) {
            // The text is trimmed before the test, so whitespace-only input counts as empty and
            // reloads history. For example, "  " hides the clear button and calls loadHistory.
            com.b.a.c.b_2 onTextChanged = (com.b.a.c.b_2) event;
            if (!TextUtils.isEmpty(onTextChanged.b().toString().trim())) {
              clearButton.setVisibility(View.VISIBLE);

              // The keyword is stored before the suppression check, so text set by code also
              // becomes the keyword used by later load-more requests.
              keyword = onTextChanged.b().toString().trim();
              // Typed text shows the loading pane, records currentQuery and asks for completions.
              // Text put in the box by a tap only consumes the flag, so the result screen that tap
              // requested is not replaced by a completion list.
              if (!suppressTextChange) {
                searchType = SEARCH_TYPE_QUERY_COMPLETION;
                showLoading();
                currentQuery = keyword;

                presenter.queryComplete(keyword);
              } else {
                suppressTextChange = false;
              }

            } else {
              clearButton.setVisibility(View.GONE);
              // An empty box brings history back. This is also how the clear button returns to the
              // history list: clearing the text triggers this branch.
              presenter.loadHistory();
            }
          }
        }));

    // Clearing the editable text triggers an empty-text event, which reloads history through the
    // handler above; this listener only hides the button and tracks the tap.
    clearButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EventTracker
            .onEventWithParams(context, pageTag, "click_home_search_clear_search_content", "", "",
                queryParams());
        searchInput.getEditableText().clear();
        clearButton.setVisibility(View.GONE);
      }
    });

    // Tracks the cancel, hides the keyboard and closes the screen. The tracked page is then ended
    // by onStop.
    view.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EventTracker
            .onEventWithParams(context, pageTag, "click_home_search_cancel", "", "", queryParams());
        hideKeyboard();
        finish();
      }
    });
  }

  /**
   * Places the cursor after the new text. str must be non-null because its length is read, and
   * callers set suppressTextChange first so this change does not start a completion request.
   */
  private void setSearchText(String str) {
    searchInput.setText(str);
    searchInput.setSelection(str.length());
  }

  @Override
  public void showLoading() {
    coverLayout.setVisibility(View.GONE);
    recyclerView.setVisibility(View.GONE);
    loadLayout.setVisibility(View.VISIBLE);
    noResultLayout.setVisibility(View.GONE);
  }

  /**
   * A type of -1 skips the page switch. Any other value opens the "home_search_no_result" tracked
   * page, passing currentQuery and the type converted to a string.
   */
  @Override
  public void showNoResult(int type) {
    if (type != -1) {
      switchPage("home_search_no_result", currentQuery, type + "");
    }

    recyclerView.setVisibility(View.GONE);
    noResultLayout.setVisibility(View.VISIBLE);
    loadLayout.setVisibility(View.GONE);
    coverLayout.setVisibility(View.GONE);
  }

  @Override
  public void showResultList() {
    coverLayout.setVisibility(View.GONE);
    recyclerView.setVisibility(View.VISIBLE);
    noResultLayout.setVisibility(View.GONE);
    loadLayout.setVisibility(View.GONE);
  }

  /**
   * Ends the previous page before pageName is overwritten, because onPageEnd must receive the old
   * name. On the first call nothing is ended.
   */
  private void switchPage(String name) {
    if (!TextUtils.isEmpty(pageName)) {
      EventTracker.onPageEnd(this, pageName);
    }
    EventTracker.onPageStart(this, name);
    pageName = name;
  }

  /**
   * Same order as switchPage(String), but the new page starts with the query text and result type
   * attached as parameters.
   */
  private void switchPage(String name, String input, String type) {
    if (!TextUtils.isEmpty(pageName)) {
      EventTracker.onPageEnd(this, pageName);
    }
    EventTracker.onPageStartWithParams(this, name, input, type);
    pageName = name;
  }

  /**
   * Restarts tracking of the page that was open when the activity stopped, pairing with the
   * onPageEnd in onStop. Nothing happens before any page has been named.
   */
  @Override
  protected void onResume() {
    super.onResume();
    if (!TextUtils.isEmpty(pageName)) {
      EventTracker.onPageStart(this, pageName);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (!TextUtils.isEmpty(pageName)) {
      EventTracker.onPageEnd(this, pageName);
    }
  }

  /**
   * A null or empty list shows the cover pane and sets pageName to "home_search" without any
   * tracking call. Otherwise it builds one header row plus one row per item. For example, three
   * items give a helper of 4: position 0 is the header and positions 1 to 3 show items 0 to 2.
   * HistoryAdapter also calls this after a delete or a clear.
   */
  @Override
  public void showHistory(ArrayList<HistoryItem> historyList) {
    // Set before the empty check so that the manager is restored even when the previous screen was
    // a paged list on linearLayoutManager.
    recyclerView.setLayoutManager(layoutManager);
    if (historyList == null || historyList.isEmpty()) {
      showEmpty();
      pageName = "home_search";
    } else {
      showResultList();
      searchType = SEARCH_TYPE_HISTORY;
      pageName = "home_search_history";
      HistoryAdapter adapter = new HistoryAdapter(
          layoutManager, context, historyList);

      layoutHelpers.clear();
      layoutHelpers.add(com.alibaba.android.vlayout.a.b_2.d(historyList.size() + 1));
      adapter.setLayoutHelpers(layoutHelpers);
      recyclerView.setAdapter(adapter);
    }
  }

  /**
   * The extra row in the count is the "all results" row that QueryCompleteAdapter binds at
   * position 0; items occupy positions 1 to items.size().
   */
  @Override
  public void showQueryCompletion(ArrayList<QueryCompleteItem> items) {
    switchPage("home_search_query_completion");

    recyclerView.setLayoutManager(layoutManager);
    searchType = SEARCH_TYPE_QUERY_COMPLETION;
    QueryCompleteAdapter adapter = new QueryCompleteAdapter(
        layoutManager, context, items);

    layoutHelpers.clear();
    layoutHelpers.add(com.alibaba.android.vlayout.a.b_2.d(items.size() + 1));
    adapter.setLayoutHelpers(layoutHelpers);
    recyclerView.setAdapter(adapter);
  }

  /**
   * Row groups are added in binding order: an optional history row, the normal entries, then a
   * heading row and the field entries only when fieldInns is non-empty. For example, a history
   * item, two normal entries and three fields give helpers 1, 2, 1, 3: position 0 is the history
   * row, 1 and 2 are entries, 3 is the heading and 4 to 6 are fields.
   */
  @Override
  public void showInnComponents(ArrayList<MainSearchItem> normalInns,
      ArrayList<MainSearchItem> fieldInns, HistoryItem item) {
    hideKeyboard();
    switchPage("home_search_innComponent");

    recyclerView.setLayoutManager(layoutManager);
    searchType = SEARCH_TYPE_INN_COMPONENT;

    layoutHelpers.clear();
    if (item != null) {
      layoutHelpers.add(com.alibaba.android.vlayout.a.b_2.d(1));
    }
    layoutHelpers.add(com.alibaba.android.vlayout.a.b_2.d(normalInns.size()));
    if (!fieldInns.isEmpty()) {
      layoutHelpers.add(com.alibaba.android.vlayout.a.b_2.d(1));
      layoutHelpers.add(com.alibaba.android.vlayout.a.b_2.d(fieldInns.size()));
    }

    InnComponentAdapter adapter = new InnComponentAdapter(
        layoutManager, context, item, normalInns, fieldInns);

    adapter.setLayoutHelpers(layoutHelpers);
    recyclerView.setAdapter(adapter);
  }

  /**
   * One row per category with no header, so position maps directly to an index in categories.
   */
  @Override
  public void showDrugCategory(ArrayList<MainSearchItem> categories) {
    hideKeyboard();
    switchPage("home_search_drug_category");

    recyclerView.setLayoutManager(layoutManager);
    searchType = SEARCH_TYPE_DRUG_CATEGORY;
    layoutHelpers.clear();
    layoutHelpers.add(com.alibaba.android.vlayout.a.b_2.d(categories.size()));
    CategoryAdapter adapter = new CategoryAdapter(
        layoutManager, context, categories);

    adapter.setLayoutHelpers(layoutHelpers);
    recyclerView.setAdapter(adapter);
  }

  /**
   * Shows presenter items in the plain drug-result list; each row's tap opens drug detail through
   * DrugSearchResultAdapter.
   */
  @Override
  public void showDrugList(ArrayList<MainSearchItem> items) {
    hideKeyboard();
    switchPage("home_search_drugList");

    recyclerView.setLayoutManager(layoutManager);
    searchType = SEARCH_TYPE_DRUG_LIST;
    layoutHelpers.clear();
    layoutHelpers.add(com.alibaba.android.vlayout.a.b_2.d(items.size()));

    DrugSearchResultAdapter searchAdapter = new DrugSearchResultAdapter(
        layoutManager, context, items);
    searchAdapter.setLayoutHelpers(layoutHelpers);
    recyclerView.setAdapter(searchAdapter);
  }

  /**
   * A single item with a non-null names list gives the name screen: row 0 is the drug itself and
   * rows 1 to names.size() are its names. Any other case shows the plain result list, while
   * searchType stays SEARCH_TYPE_DRUG_NAME.
   */
  @Override
  public void showDrugNames(ArrayList<MainSearchItem> items, ArrayList<String> names,
      boolean isInjection) {
    hideKeyboard();
    searchType = SEARCH_TYPE_DRUG_NAME;
    recyclerView.setLayoutManager(layoutManager);

    layoutHelpers.clear();

    if (items.size() == 1 && names != null) {
      switchPage("home_search_drug_name");
      layoutHelpers.add(com.alibaba.android.vlayout.a.b_2.d(names.size() + 1));
      DrugNameAdapter adapter = new DrugNameAdapter(
          layoutManager, context, items, names, isInjection);

      adapter.setLayoutHelpers(layoutHelpers);
      recyclerView.setAdapter(adapter);

      // Sets the box to the drug's name without starting completion; the text handler still stores
      // that name as keyword.
      suppressTextChange = true;
      setSearchText(items.get(0).showName);

    } else {
      switchPage("home_search_drugList");

      layoutHelpers.add(com.alibaba.android.vlayout.a.b_2.d(items.size()));

      DrugSearchResultAdapter searchAdapter = new DrugSearchResultAdapter(
          layoutManager, context, items);
      searchAdapter.setLayoutHelpers(layoutHelpers);
      recyclerView.setAdapter(searchAdapter);
    }
  }

  /**
   * Position 0 is the disease header. When items is non-empty, position 1 is a heading and
   * positions 2 onward are the items. For example, two items give helpers 1, 1, 2, covering
   * positions 0 to 3.
   */
  @Override
  public void showDisease(DiseaseBean disease, ArrayList<MainSearchItem> items) {
    hideKeyboard();
    switchPage("home_search_disease");

    recyclerView.setLayoutManager(layoutManager);
    searchType = SEARCH_TYPE_DISEASE;

    layoutHelpers.clear();
    layoutHelpers.add(com.alibaba.android.vlayout.a.b_2.d(1));
    if (items != null && !items.isEmpty()) {
      layoutHelpers.add(com.alibaba.android.vlayout.a.b_2.d(1));
      layoutHelpers.add(com.alibaba.android.vlayout.a.b_2.d(items.size()));
    }

    DiseaseResultAdapter adapter = new DiseaseResultAdapter(
        layoutManager, context, items, disease);
    adapter.setLayoutHelpers(layoutHelpers);
    recyclerView.setAdapter(adapter);
  }

  /**
   * Shows the cover pane and hides the list, the loading pane and the no-result pane.
   */
  @Override
  public void showEmpty() {
    coverLayout.setVisibility(View.VISIBLE);
    recyclerView.setVisibility(View.GONE);
    noResultLayout.setVisibility(View.GONE);
    loadLayout.setVisibility(View.GONE);
  }

  /**
   * One row per name with no header. The id and item are handed to the adapter, which opens drug
   * detail with them on a tap.
   */
  @Override
  public void showDosageCompletion(MainSearchItem item, long id, ArrayList<String> names,
      boolean isInjection) {
    hideKeyboard();
    switchPage("home_search_innComponent_dosage_completion");
    recyclerView.setLayoutManager(layoutManager);
    searchType = SEARCH_TYPE_DOSAGE_FROM;
    layoutHelpers.clear();
    layoutHelpers.add(com.alibaba.android.vlayout.a.b_2.d(names.size()));
    DosageCompletionAdapter adapter = new DosageCompletionAdapter(
        layoutManager, context, item, id, names, isInjection);
    adapter.setLayoutHelpers(layoutHelpers);
    recyclerView.setAdapter(adapter);
  }

  /**
   * The only virtual screen that calls showResultList itself; the others leave pane visibility to
   * their caller.
   */
  @Override
  public void showDrugSearchResult(ArrayList<DrugBean> drugs, MainSearchItem header) {
    hideKeyboard();
    switchPage("home_search_drugList");

    recyclerView.setLayoutManager(layoutManager);
    searchType = SEARCH_TYPE_DRUG_SEARCH_RESULT;
    layoutHelpers.clear();

    layoutHelpers.add(com.alibaba.android.vlayout.a.b_2.d(drugs.size()));
    DrugBeanListAdapter searchAdapter = new DrugBeanListAdapter(
        layoutManager, context, drugs, header);
    searchAdapter.setLayoutHelpers(layoutHelpers);
    recyclerView.setAdapter(searchAdapter);

    showResultList();
  }


  /**
   * Drugs listed under a disease. The load-more callback calls presenter.search(keyword, true),
   * the same request showDrugs' callback makes. searchType becomes SEARCH_TYPE_LOAD_DISEASE_DRUGS,
   * which finishLoadMore and the row clicks check.
   */
  @Override
  public void showDiseaseDrugs(ArrayList<DrugBean> data, DiseaseBean disease, boolean isMore) {
    hideKeyboard();
    searchType = SEARCH_TYPE_LOAD_DISEASE_DRUGS;

    // With isMore set and an adapter already present, the existing adapter is kept and the page is
    // appended to it. No new header, layout manager or load-more callback is set; only the first
    // page builds these.
    if (isMore && diseaseDrugAdapter != null) {
      diseaseDrugAdapter.addData(data);
      diseaseDrugAdapter.i();
    } else {
      // A first page, or any page when no adapter exists yet, builds a fresh adapter and drops the
      // previous one along with its rows.
      diseaseDrugAdapter = new DrugSearchAdapter(data);
      diseaseDrugAdapter.a(new com.chad.library.a.a.a_2.c_2() {
        @Override
        public void a() {
          presenter.search(keyword, true);
        }
      }, recyclerView);

      if (linearLayoutManager == null) {
        linearLayoutManager = new LinearLayoutManager(context);
      }

      // Both header titles are formatted from currentQuery, the text the user typed, not from the
      // disease's name. The first row opens the disease detail and the second opens it with the
      // guide flag set.
      View head = LayoutInflater.from(this)
          .inflate(R.layout.layout_sch_dis_drg_head, null);
      TextView diseaseInfoView = (TextView) head.findViewById(R.id.tv_dis_info);
      diseaseInfoView.setText(
          String.format(getString(R.string.dis_info), currentQuery));
      TextView diseaseGuideView = (TextView) head.findViewById(R.id.tv_dis_guide);
      diseaseGuideView.setText(
          String.format(getString(R.string.dis_guide), currentQuery));

      head.findViewById(R.id.rl_dis_info).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openDiseaseDetail(disease, false);
        }
      });

      head.findViewById(R.id.rl_dis_guide).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openDiseaseDetail(disease, true);
        }
      });

      diseaseDrugAdapter.b(head);
      // Replaces the VirtualLayoutManager; the next virtual screen restores it.
      recyclerView.setLayoutManager(linearLayoutManager);
      recyclerView.setAdapter(diseaseDrugAdapter);
      diseaseDrugAdapter.c();
    }
  }

  /**
   * Returns without any effect when disease is null or has no Chinese name. It uses startActivity
   * directly, so unlike startTrackedActivity it does not end the current tracked page.
   */
  private void openDiseaseDetail(DiseaseBean disease, boolean isEdm) {
    if (disease == null || TextUtils.isEmpty(disease.disease_name_cn)) {
      return;
    }
    EventTracker
        .trackEvent(context, pageTag, "click_disease_search_result_disease",
            String.valueOf(disease.id),
            disease.disease_name_cn);

    Intent intent = DiseaseDetailActivity
        .newIntent(context, String.valueOf(disease.id), disease.disease_name_cn);
    // Extras read by the detail screen: "chg_stt_clr" is always true here, and "scr_2_gd" carries
    // isEdm.
    intent.putExtra("chg_stt_clr", true);
    intent.putExtra("scr_2_gd", isEdm);
    startActivity(intent);
  }

  /**
   * General query results, paged the same way as showDiseaseDrugs but with their own adapter and a
   * header with no text or click handlers set here. Setting searchType to
   * SEARCH_TYPE_LOAD_QUERY_RESULT makes finishLoadMore and the row clicks treat this list as the
   * general one.
   */
  @Override
  public void showDrugs(ArrayList<DrugBean> data, boolean isMore) {
    hideKeyboard();
    searchType = SEARCH_TYPE_LOAD_QUERY_RESULT;
    if (isMore && drugSearchAdapter != null) {
      drugSearchAdapter.addData(data);
      drugSearchAdapter.i();
    } else {
      drugSearchAdapter = new DrugSearchAdapter(data);
      drugSearchAdapter.a(new com.chad.library.a.a.a_2.c_2() {
        @Override
        public void a() {
          presenter.search(keyword, true);
        }
      }, recyclerView);

      if (linearLayoutManager == null) {
        linearLayoutManager = new LinearLayoutManager(context);
      }

      View view = LayoutInflater.from(this).inflate(R.layout.layout_drug_sch_header, null);

      drugSearchAdapter.b(view);
      recyclerView.setLayoutManager(linearLayoutManager);
      recyclerView.setAdapter(drugSearchAdapter);
      drugSearchAdapter.c();
    }
  }

  /**
   * Chooses the adapter by the current searchType. If another screen has replaced the paged list,
   * or the matching adapter is null, nothing happens.
   */
  @Override
  public void finishLoadMore() {
    if (searchType == SEARCH_TYPE_LOAD_QUERY_RESULT && drugSearchAdapter != null) {
      drugSearchAdapter.h();
    } else if (searchType == SEARCH_TYPE_LOAD_DISEASE_DRUGS && diseaseDrugAdapter != null) {
      diseaseDrugAdapter.h();
    }
  }

  /**
   * Maps a completion item's sourceid to the screen type passed to searchByType. For example,
   * sourceid 3 gives SEARCH_TYPE_DISEASE (22), and an unlisted value such as 7 falls back to
   * SEARCH_TYPE_INN_COMPONENT (19).
   */
  private int languageToSearchType(int sourceId) {
    switch (sourceId) {
      case 0:
        return SEARCH_TYPE_INN_COMPONENT;
      case 1:
        return SEARCH_TYPE_DRUG_NAME;
      case 2:
        return SEARCH_TYPE_DRUG_CATEGORY;
      case 3:
        return SEARCH_TYPE_DISEASE;
    }
    return SEARCH_TYPE_INN_COMPONENT;
  }


  /**
   * Opens drug detail with an empty fourth argument and ends page tracking through
   * startTrackedActivity.
   */
  private void onHistoryClick(HistoryItem item) {
    EventTracker.trackEvent(context, pageTag, "click_drug_search_history",
        String.valueOf(item.id), item.name);
    Intent intent = DrugDetailActivity
        .newIntent(this, item.id, item.name, "");

    startTrackedActivity(intent);
  }

  /**
   * The paged list's row type. The drug name is highlighted in grey where it matches the current
   * box text, and the producer is shown below it.
   */
  private class DrugSearchAdapter extends
      com.chad.library.a.a.a_2<DrugBean, com.chad.library.a.a.b_2> {

    private DrugSearchAdapter(List<DrugBean> data) {
      super(R.layout.layout_drug_search_item, data);
    }

    @Override
    protected void a(com.chad.library.a.a.b_2 helper, final DrugBean item) {
      helper.a(R.id.tv_drug_name, DateUtils
          .highlight(item.showName, searchInput.getText().toString(),
              "#999999"));
      helper.a(R.id.tv_drug_producer, item.companyName);
      helper.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // searchType is read when the row is tapped, not when it is bound, so the tracking event
          // follows whichever paged list is current. Both branches open drug detail with the
          // drug's vsName.
          if (searchType == SEARCH_TYPE_LOAD_DISEASE_DRUGS) {
            EventTracker
                .trackEvent(c, pageTag, "click_disease_search_result_drug",
                    String.valueOf(item.id),
                    item.showName);
            startActivity(DrugDetailActivity
                .newIntent(c, item.id, item.showName, item.vsName));
          } else {
            EventTracker
                .trackEvent(c, pageTag, "click_drug_search_result",
                    String.valueOf(item.id),
                    item.showName);
            startActivity(DrugDetailActivity
                .newIntent(MainSearchActivity.this, item.id, item.showName, item.vsName));
          }
        }
      });
    }
  }

  /**
   * Row types depend only on position: 0 is the disease header, 1 is the "药品" heading and anything
   * later is an entry from items at position minus 2.
   */
  private class DiseaseResultAdapter extends BaseVirtualAdapter {

    private ArrayList<MainSearchItem> items;
    private DiseaseBean disease;

    public DiseaseResultAdapter(VirtualLayoutManager layoutManager, Context context,
        ArrayList<MainSearchItem> items, DiseaseBean disease) {
      super(layoutManager, context);
      this.items = items;
      this.disease = disease;
    }

    @Override
    public int getItemViewType(int position) {
      if (position == 0) {
        return 0;
      }
      return position == 1 ? 1 : 2;
    }

    public ItemHolder createHolder(ViewGroup parent, int viewType) {
      View view = null;
      switch (viewType) {
        case 0:
          view = inflater.inflate(R.layout.layout_dis_sch_header, parent, false);
          break;
        case 1:
          view = inflater.inflate(R.layout.layout_drug_head, parent, false);
          break;
        case 2:
          view = inflater
              .inflate(R.layout.item_search_drug_category, parent, false);
          break;
      }
      return new ItemHolder(view);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder,
        int position) {
      bindHolder((ItemHolder) holder, position);

    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
        int viewType) {
      return createHolder(parent, viewType);
    }

    /**
     * The header case formats both titles from disease's Chinese name, so disease must be non-null
     * whenever this adapter binds position 0.
     */
    public void bindHolder(ItemHolder holder, int position) {

      switch (getItemViewType(position)) {
        case 0:
          String disInfoTitle = String.format(getString(R.string.dis_info),
              disease.disease_name_cn);
          final String edmTitle = String.format(getString(R.string.dis_guide),
              disease.disease_name_cn);
          holder.setText(R.id.tv_dis_info, disInfoTitle);
          holder.setText(R.id.tv_dis_guide, edmTitle);
          holder.setOnClickListener(R.id.rl_dis_info, new ItemHolder.ClickListener() {
            @Override public void onClick(View v) {
              openDisease(false);
            }
          });
          holder.setOnClickListener(R.id.rl_dis_guide, new ItemHolder.ClickListener() {
            @Override public void onClick(View v) {
              openDisease(true);
            }
          });

          break;
        case 1:
          ((TextView) holder.itemView).setText("药品");
          break;
        case 2:
          final MainSearchItem item = items.get(position - 2);
          // Commas in the name are shown as "|", for display only; "A,B" appears as "A|B". The tap
          // still tracks the original cnName.
          holder.setText(R.id.tv_title, item.cnName.replaceAll(",", "|"));
          holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              HashMap<String, Object> params = queryParams();
              params.put("diseaseID", item.diseaseId);
              EventTracker.onEventWithParams(context, "home_search_disease",
                  "click_home_search_disease_innComponent_list", item.innId,
                  item.cnName, params);
              String inn = item.innId;
              String route = item.routeId;

              // The route id is passed before the INN id. showLoading runs after the request so
              // the loading pane replaces this list.
              presenter.searchByRoute(route, inn);
              showLoading();
            }
          });
          break;
        default:
          break;
      }
    }

    /**
     * With the guide flag and a non-zero id, it opens the guide through ArticleRouter.openGuide.
     * Otherwise it opens the detail screen when a Chinese name exists, which includes the guide
     * flag with id 0; in that case scr_2_gd is sent as true.
     */
    private void openDisease(boolean isEdm) {
      if (isEdm && disease.id != 0) {
        ArticleRouter.openGuide(disease.id);
      } else if (disease != null && !TextUtils.isEmpty(disease.disease_name_cn)) {
        EventTracker
            .trackEvent(context, pageTag, "click_disease_search_result_disease",
                String.valueOf(disease.id),
                disease.disease_name_cn);
        Intent intent = DiseaseDetailActivity
            .newIntent(context, String.valueOf(disease.id), disease.disease_name_cn);
        intent.putExtra("chg_stt_clr", true);
        intent.putExtra("scr_2_gd", isEdm);
        startTrackedActivity(intent);
      }
    }
  }

  /**
   * Every row uses item_search_drug. Row 0 is the single drug from items, and row n shows that
   * drug's name followed by names.get(n - 1).
   */
  private class DrugNameAdapter extends BaseVirtualAdapter {

    private ArrayList<MainSearchItem> items;
    private ArrayList<String> names;
    private boolean isInjection;

    public DrugNameAdapter(VirtualLayoutManager layoutManager, Context context,
        ArrayList<MainSearchItem> items, ArrayList<String> names, boolean isInjection) {
      super(layoutManager, context);
      this.items = items;
      this.names = names;
      this.isInjection = isInjection;
    }

    public ItemHolder createHolder(ViewGroup parent, int viewType) {
      View view = inflater
          .inflate(R.layout.item_search_drug, parent, false);
      return new ItemHolder(view);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder,
        int position) {
      bindHolder((ItemHolder) holder, position);

    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
        int viewType) {
      return createHolder(parent, viewType);
    }

    public void bindHolder(ItemHolder holder, int position) {
      final MainSearchItem first = items.get(0);
      if (position == 0) {
        holder.setText(R.id.tv_title, first.showName);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            EventTracker.trackEvent(context, "home_search_drug_name",
                "click_home_search_drug_name_tag", first.drugId + "", "");
            startTrackedActivity(DrugDetailActivity
                .newIntent(context, Long.valueOf(first.drugId), first.showName, ""));
          }
        });
      } else {
        // Builds the label "showName name"; for example, drug "A" with names ["B"] shows "A B" on
        // row 1, with the part that matches the box text highlighted.
        holder.setText(R.id.tv_title, DateUtils
            .highlight(first.showName + " " + names.get(position - 1),
                searchInput.getText().toString(),
                "#999999"));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            HashMap<String, Object> params = queryParams();
            params.put("jumpTitle", names.get(position - 1));

            EventTracker.onEventWithParams(context, "home_search_drug_name",
                "click_home_search_drug_name_tag", first.drugId + "", "", params);
            // Opens the detail screen through newJumpIntent with the chosen name and the injection
            // flag, rather than the plain intent used for row 0.
            startTrackedActivity(DrugDetailActivity
                .newJumpIntent(context, Long.valueOf(first.drugId), first.showName,
                    names.get(position - 1), isInjection));
          }
        });
      }
    }
  }

  /**
   * Lays out an optional history row, the dosage entries, and then a heading and field entries
   * when fields exist. headerCount and hasFields are fixed at construction and drive both the view
   * type and the list index for each position.
   */
  private class InnComponentAdapter extends BaseVirtualAdapter {

    private ArrayList<MainSearchItem> dosages;
    private ArrayList<MainSearchItem> fields;
    private HistoryItem history;
    private int headerCount;
    private boolean hasFields;

    public InnComponentAdapter(VirtualLayoutManager layoutManager, Context context,
        HistoryItem history, ArrayList<MainSearchItem> dosages,
        ArrayList<MainSearchItem> fields) {
      super(layoutManager, context);
      this.history = history;
      this.dosages = dosages;
      this.fields = fields;
      headerCount = history == null ? 0 : 1;
      hasFields = fields.size() != 0;
    }

    @Override
    public int getItemViewType(int position) {
      // For example, with history present, two dosages and fields present: position 0 gives 0,
      // positions 1 and 2 give 1, position 3 gives 2, and position 4 or later gives 3.
      if (position == 0 && headerCount != 0) {
        return 0;
      } else if (position < dosages.size() + headerCount) {
        return 1;
      } else if (position == dosages.size() + headerCount && hasFields) {
        return 2;
      }

      return 3;
    }

    /**
     * Types 0 and 3 inflate the same item_search_drug layout; only their binding differs.
     */
    public ItemHolder createHolder(ViewGroup parent, int viewType) {
      View view = null;
      switch (viewType) {
        case 0:
          view = inflater.inflate(R.layout.item_search_drug, parent, false);
          break;
        case 1:
          view = inflater
              .inflate(R.layout.item_search_drug_inn_component, parent, false);
          break;
        case 2:
          view = inflater
              .inflate(R.layout.layout_drug_head, parent, false);
          break;
        case 3:
          view = inflater.inflate(R.layout.item_search_drug, parent, false);
          break;
      }

      return new ItemHolder(view);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder,
        int position) {
      bindHolder((ItemHolder) holder, position);

    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
        int viewType) {
      return createHolder(parent, viewType);
    }

    public void bindHolder(ItemHolder holder, int position) {
      switch (getItemViewType(position)) {
        case 0:
          bindHistory(holder, position);
          break;
        case 1:
          bindDosage(holder, position);
          break;
        case 2:
          ((TextView) holder.itemView).setText("循证医学数据");
          break;
        case 3:
          bindField(holder, position);
          break;
        default:
          break;
      }
    }

    /**
     * The field index removes the dosage rows, the heading and the optional history row. With two
     * dosages and history present, position 4 gives 4 - 2 - 1 - 1 = 0.
     */
    private void bindField(ItemHolder holder, final int position) {
      holder.setText(R.id.tv_title,
          fields.get(position - dosages.size() - 1 - headerCount).displayName);
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          MainSearchItem item = fields
              .get(position - dosages.size() - 1 - headerCount);

          HashMap<String, Object> params = queryParams();
          params.put("fieldID", item.field);
          EventTracker
              .onEventWithParams(context, "home_search_innComponent",
                  "click_home_search_innComponent_edm", item.innId, "", params);

          // field is stored as text and parsed with Integer.valueOf for the EBM screen.
          startTrackedActivity(EbmDetailActivity
              .newIntent(context, item.cnName, item.innId, Integer.valueOf(item.field)));
        }
      });
    }

    /**
     * The row has two targets. Tapping the body searches that dosage. Tapping the right-hand area
     * asks the presenter to complete the dosage instead.
     */
    private void bindDosage(ItemHolder holder, final int position) {
      holder.setText(R.id.tv_title,
          dosages.get(position - headerCount).displayName);

      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          MainSearchItem item = dosages.get(position - headerCount);

          HashMap<String, Object> params = queryParams();
          params.put("dosageID", item.dosage);
          EventTracker
              .onEventWithParams(context, "home_search_innComponent",
                  "click_home_search_innComponent_dosage", item.innId, "", params);
          // Spaces are removed before the text goes into the box; "A B" becomes "AB". The
          // completion path below keeps the spaces.
          String text = item.displayName.toString().replaceAll(" ", "");
          suppressTextChange = true;
          setSearchText(text);
          presenter.searchDosage(item.innId, item.dosage);
          showLoading();
        }
      });

      holder.itemView.findViewById(R.id.rl_right_click)
          .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              MainSearchItem item = dosages.get(position - headerCount);
              HashMap<String, Object> params = queryParams();
              params.put("dosageID", item.dosage);
              EventTracker.onEventWithParams(context, "home_search_innComponent",
                  "click_home_search_innComponent_dosage_completion", item.innId, item.cnName,
                  params);
              String text = item.displayName.toString();
              suppressTextChange = true;
              setSearchText(text);
              presenter.completeDosage(item);
              showLoading();
            }
          });
    }

    /**
     * Binds the history row, whose tap tracks the event and opens that drug's detail through
     * onHistoryClick.
     */
    private void bindHistory(ItemHolder holder, int position) {
      if (history == null) {
        holder.itemView.setVisibility(View.GONE);
      } else {
        holder.setText(R.id.tv_title, history.name);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            EventTracker.onEventWithParams(context, "home_search_innComponent",
                "click_home_search_innComponent_collect_history_item",
                history.id + "", "", queryParams());
            onHistoryClick(history);
          }
        });
      }
    }
  }


  /**
   * Each row is the item's display name followed by one entry from names. The id fixed at
   * construction is sent with every tap.
   */
  private class DosageCompletionAdapter extends BaseVirtualAdapter {

    private MainSearchItem item;
    private ArrayList<String> names;
    private boolean isInjection;
    private long id;

    public DosageCompletionAdapter(VirtualLayoutManager layoutManager, Context context,
        MainSearchItem item, long id, ArrayList<String> names, boolean isInjection) {
      super(layoutManager, context);
      this.item = item;
      this.names = names;
      this.isInjection = isInjection;
      this.id = id;
    }

    public ItemHolder createHolder(ViewGroup parent, int viewType) {
      View view = inflater
          .inflate(R.layout.item_search_drug, parent, false);
      return new ItemHolder(view);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder,
        int position) {
      bindHolder((ItemHolder) holder, position);
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
        int viewType) {
      return createHolder(parent, viewType);
    }

    public void bindHolder(ItemHolder holder, final int position) {
      // Only the item's own display name is highlighted, not the box text. For example, item "A"
      // with name "B" shows "A B" with "A" in grey.
      String content = this.item.displayName.toString() + " " + names.get(position);
      holder.setText(R.id.tv_title, DateUtils.highlight(content, item.displayName.toString(),
          "#999999"));
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          HashMap<String, Object> params = queryParams();
          params.put("jumpTitle", names.get(position));
          params.put("innID", item.innId);
          EventTracker.onEventWithParams(context, "home_search_innComponent_dosage_completion",
              "click_home_search_innComponent_query", id + "", "", params);
          startTrackedActivity(DrugDetailActivity
              .newJumpIntent(context, id, item.cnName,
                  names.get(position), isInjection));
        }
      });
    }
  }

  /**
   * Plain drug results. Each row shows the name plus its standardForm when that is non-empty, and
   * a tap is ignored when ClickUtils.isFastClick reports a repeat.
   */
  private class DrugSearchResultAdapter extends BaseVirtualAdapter {

    private ArrayList<MainSearchItem> items;

    public DrugSearchResultAdapter(VirtualLayoutManager layoutManager, Context context,
        ArrayList<MainSearchItem> items) {
      super(layoutManager, context);
      this.items = items;
    }

    public ItemHolder createHolder(ViewGroup parent, int viewType) {
      View view = inflater
          .inflate(R.layout.layout_drug_search_item, parent, false);
      return new ItemHolder(view);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder,
        int position) {
      bindHolder((ItemHolder) holder, position);

    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
        int viewType) {
      return createHolder(parent, viewType);
    }

    public void bindHolder(ItemHolder holder, final int position) {
      String vsName = items.get(position).standardForm;
      holder.setText(R.id.tv_drug_name, DateUtils
          .highlight(items.get(position).showName + (TextUtils.isEmpty(vsName) ? "" : (" " + vsName)),
              searchInput.getText().toString(),
              "#999999"));
      holder.setText(R.id.tv_drug_producer, items.get(position).companyName);
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (!ClickUtils.isFastClick()) {
            EventTracker.onEventWithParams(context, "home_search_drugList",
                "click_home_search_drug_list", items.get(position).drugId, "", queryParams());
            String drugId = items.get(position).drugId;
            String showName = items.get(position).showName;
            if (!TextUtils.isEmpty(drugId) && !TextUtils.isEmpty(showName)) {
              long id;
              // drugId may hold several ids separated by commas; only the first is used, so
              // "101,202" opens drug 101.
              if (drugId.contains(",")) {
                id = Long.valueOf(drugId.split(",")[0]);
              } else {
                id = Long.valueOf(drugId);
              }

              startTrackedActivity(DrugDetailActivity.newIntent(context, id, showName, ""));
            } else {
              // With no id or no name there is nothing to open, and the tap only ends the tracked
              // page.
              EventTracker.onPageEnd(context, pageName);
            }
          }
        }
      });
    }
  }

  /**
   * Returns a new map on each call, so callers that add their own keys do not affect each other.
   * currentQuery may be null before the first typed query.
   */
  private HashMap<String, Object> queryParams() {
    HashMap<String, Object> map = new HashMap<>();
    map.put("query", currentQuery);
    return map;
  }

  /**
   * The page is ended before the new screen starts; onResume starts it again when the user
   * returns.
   */
  private void startTrackedActivity(Intent intent) {
    EventTracker.onPageEnd(this, pageName);
    startActivity(intent);
  }

  /**
   * Category rows. A tap puts the category name in the box and passes it with the current
   * searchType, which on this screen is SEARCH_TYPE_DRUG_CATEGORY, to presenter.searchByType.
   */
  private class CategoryAdapter extends BaseVirtualAdapter {

    private ArrayList<MainSearchItem> items;

    public CategoryAdapter(VirtualLayoutManager layoutManager, Context context,
        ArrayList<MainSearchItem> items) {
      super(layoutManager, context);
      this.items = items;
    }

    public ItemHolder createHolder(ViewGroup parent, int viewType) {
      View view = inflater
          .inflate(R.layout.item_search_drug_category, parent, false);
      return new ItemHolder(view);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder,
        int position) {
      bindHolder((ItemHolder) holder, position);

    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
        int viewType) {
      return createHolder(parent, viewType);
    }

    public void bindHolder(ItemHolder holder, final int position) {
      holder.setText(R.id.tv_title, items.get(position).cnName);
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          MainSearchItem item = items.get(position);
          HashMap<String, Object> params = queryParams();
          params.put("categoryName", item.cnName);
          EventTracker.onEventWithParams(context, "home_search_drug_category",
              "click_home_search_cateogry_inncomponenet", item.innId, item.cnName, params);

          suppressTextChange = true;
          setSearchText(item.cnName);

          presenter.searchByType(item.cnName, searchType);
          showLoading();

        }
      });
    }
  }

  /**
   * Drug rows shown under a header item. A tap writes the chosen drug's name into that header
   * object and hands the same object to presenter.searchDrug, so the caller's header is changed
   * too.
   */
  private class DrugBeanListAdapter extends BaseVirtualAdapter {

    private ArrayList<DrugBean> items;
    private MainSearchItem header;

    @Override
    public int getItemCount() {
      return super.getItemCount();
    }

    public DrugBeanListAdapter(VirtualLayoutManager layoutManager, Context context,
        ArrayList<DrugBean> items, MainSearchItem header) {
      super(layoutManager, context);
      this.items = items;
      this.header = header;
    }

    public ItemHolder createHolder(ViewGroup parent, int viewType) {
      View view = inflater
          .inflate(R.layout.item_search_drug, parent, false);
      return new ItemHolder(view);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder,
        int position) {
      bindHolder((ItemHolder) holder, position);

    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
        int viewType) {
      return createHolder(parent, viewType);
    }

    public void bindHolder(ItemHolder holder, final int position) {
      holder.setText(R.id.tv_title, items.get(position).showName);
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (!ClickUtils.isFastClick()) {
            long id = items.get(position).id;
            EventTracker.onEventWithParams(context, "home_search_drugList",
                "click_home_search_drug_list",
                id + "", "", queryParams());
            header.showName = items.get(position).showName;
            // displayName is rebuilt from showName so the two fields stay consistent before the
            // header is reused.
            header.displayName = new SpannableString(items.get(position).showName);

            suppressTextChange = true;
            setSearchText(header.showName);

            presenter.searchDrug(id, header);
            showLoading();
          }
        }
      });
    }
  }


  /**
   * Completion rows. Position 0 is the "all results" row and positions 1 onward map to items at
   * position minus 1, matching the +1 count in showQueryCompletion.
   */
  private class QueryCompleteAdapter extends BaseVirtualAdapter {

    private ArrayList<QueryCompleteItem> items;

    public QueryCompleteAdapter(VirtualLayoutManager layoutManager, Context context,
        ArrayList<QueryCompleteItem> items) {
      super(layoutManager, context);
      this.items = items;
    }

    public ItemHolder createHolder(ViewGroup parent, int viewType) {
      View view = inflater
          .inflate(R.layout.item_search_drug_category, parent, false);
      return new ItemHolder(view);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder,
        int position) {
      bindHolder((ItemHolder) holder, position);

    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
        int viewType) {
      return createHolder(parent, viewType);
    }

    public void bindHolder(ItemHolder holder, final int position) {
      if (position == 0) {
        // The label wraps currentQuery in corner brackets and highlights only the bracketed part;
        // for example, query "abc" shows "所有 ⌜abc⌟ 结果" with "⌜abc⌟" in grey.
        holder.setText(R.id.tv_title, DateUtils.highlight("所有 ⌜" + currentQuery + "⌟ 结果",
            "⌜" + currentQuery + "⌟", "#999999"));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            EventTracker.onEventWithParams(context, pageName, "click_trigger_v2search", "", "",
                queryParams());
            // Searches the box's current text, not currentQuery, as a first page with isMore
            // false.
            presenter.search(searchInput.getText().toString(), false);
          }
        });
      } else {
        holder.setText(R.id.tv_title, items.get(position - 1).displayName);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            final QueryCompleteItem item = items.get(position - 1);
            EventTracker.onEventWithParams(context, "home_search_query_completion",
                "click_home_search_query_complete", item.sourceid + "", item.name,
                queryParams());
            // searchType is set before searchByType, so the request and the later result screen
            // share the type mapped from sourceid.
            searchType = languageToSearchType(item.sourceid);

            suppressTextChange = true;
            setSearchText(item.name);

            presenter.searchByType(item.name, searchType);
            showLoading();
          }
        });
      }
    }
  }

  /**
   * The history list. The header at position 0 (view type 17) opens the clear-all dialog, and rows
   * 1 onward (type 18) show items at position minus 1. These view types are literals and do not
   * read the SEARCH_TYPE constants.
   */
  private class HistoryAdapter extends BaseVirtualAdapter {

    private ArrayList<HistoryItem> items;

    public HistoryAdapter(VirtualLayoutManager layoutManager, Context context,
        ArrayList<HistoryItem> items) {
      super(layoutManager, context);
      this.items = items;
    }

    public ItemHolder createHolder(ViewGroup parent, int viewType) {
      View view = viewType == 17 ? inflater
          .inflate(R.layout.layout_history_header, parent, false)
          :
          inflater.inflate(R.layout.item_search_drug_history, parent, false);
      return new ItemHolder(view);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder,
        int position) {
      bindHolder((ItemHolder) holder, position);

    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
        int viewType) {
      return createHolder(parent, viewType);
    }

    public void bindHolder(ItemHolder holder, final int position) {
      if (getItemViewType(position) == 17) {
        holder.itemView.findViewById(R.id.iv_icon).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showClearHistoryDialog();
          }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            showClearHistoryDialog();
          }
        });
      } else {
        holder.setImageResource(R.id.iv_icon, R.drawable.close);
        holder.setTextColor(R.id.tv_title, getResources().getColor(R.color.color_999999));
        holder.setText(R.id.tv_title, items.get(position - 1).name);
        holder.setVisibility(R.id.dividing, View.VISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            EventTracker.trackEvent(context, "home_search_history", "click_home_search_history",
                items.get(position - 1).id + "", "");
            onHistoryClick(items.get(position - 1));
          }
        });
        holder.itemView.findViewById(R.id.rl_right_click)
            .setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                EventTracker.trackEvent(context, "home_search_history",
                    "click_home_search_history_list_delete",
                    items.get(position - 1).id + "", "");

                // Deletes the stored entry first, then removes the matching element from the
                // in-memory list and rebuilds the screen. Removing the last entry leaves an empty
                // list, so showHistory switches to the cover pane.
                HistoryItem.removeHistory(context, items.get(position - 1).id, HistoryItem.TYPE_DRUG);
                // remove(Object) drops the first element equal to the tapped item; the positions
                // bound in the old adapter are discarded when showHistory installs a new one.
                items.remove(items.get(position - 1));
                showHistory(items);
              }
            });
      }
    }

    @Override
    public int getItemViewType(int position) {
      return position == 0 ? 17 : 18;
    }

    /**
     * Confirming empties the in-memory list, shows the cover pane through showHistory(null) and
     * then asks the presenter to clear the stored history. Cancelling only closes the dialog.
     */
    private void showClearHistoryDialog() {
      EventTracker.onEvent(context, "home_search_history",
          "click_home_search_delete_whole_search_history");
      new AlertDialog.Builder(context)
          .setTitle("提示")
          .setMessage("您确定清除搜索记录吗？")
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              items.clear();
              showHistory(null);
              presenter.clearHistory();
            }
          })
          .setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
          })
          .show();
    }
  }
}
