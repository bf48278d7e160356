/*
 * Drives a search screen for evidence entries. Text from the toolbar search view goes to search(),
 * which fetches matching items and shows them in the result list, or reloads stored history when
 * the query is blank. A single match triggers a second request, loadFirstDetail, and
 * buildEvidenceItems expands that match into one entry per section. The keyword field is shared by
 * every callback so that responses for older queries are dropped. showState switches the page
 * between loading, no result, result list and history list.
 */
package cn.sylatec.medicinehelper.drug.biz.evidence;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import cn.sylatec.medicinehelper.common.adapter.HistoryAdapter;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.EvidenceMedicineItem;
import cn.sylatec.medicinehelper.common.model.HistoryItem;
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi;
import cn.sylatec.medicinehelper.common.network.callback.ErrorConsumer;
import cn.sylatec.medicinehelper.common.network.callback.NextConsumer;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.TextHelper;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.medicinehelper.drug.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

public class EbmSearchActivity extends BaseSwipeBackActivity {

  /**
   * Values passed to showState. Its switch picks which recycler or status view is visible.
   */
  private static final String STATE_LOADING = "state_loading";
  private static final String STATE_NO_RESULT = "state_no_result";
  private static final String STATE_SHOW_RESULT = "state_show_result";
  private static final String STATE_SHOW_HISTORY = "state_show_history";

  private RecyclerView resultRecycler;
  private RecyclerView historyRecycler;
  private BaseQuickAdapter<EvidenceMedicineItem, BaseViewHolder> resultAdapter;
  private HistoryAdapter historyAdapter;

  /**
   * Written only by showState.
   */
  private String currentState = STATE_SHOW_RESULT;
  private ArrayList<HistoryItem> historyItems = new ArrayList<>();
  /**
   * Backs the result adapter. It is reassigned on each response and then handed to setNewData, so
   * the click handler's get(i) indexes the same list the adapter shows.
   */
  private ArrayList<EvidenceMedicineItem> resultItems = new ArrayList<>();
  private StatusController stateHelper;

  /**
   * The latest submitted query. Every async callback compares its own query with this field and
   * returns early when they differ.
   */
  private String keyword;
  /**
   * Empty for multi-result lists. After a single match it holds that item's plain cnName, so
   * section entries such as "name 全部" still open the detail page and save history under the drug
   * name.
   */
  private String selectedName;

  public static void start(Context context) {
    context.startActivity(new Intent(context, EbmSearchActivity.class));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_evidence_based_medicine_search);
    pageName = "edm";
    setupSearchBar();
    initViews();
    // Must run before initHistoryList, because loadHistory calls showState, which uses stateHelper
    // and both recyclers set up by initViews.
    stateHelper = StatusController.wrap(findViewById(R.id.main_content));
    initResultList();
    initHistoryList();
  }

  private void initViews() {
    resultRecycler = findViewById(R.id.rl_result);
    historyRecycler = findViewById(R.id.rl_history);
    // Any scroll state change in the results hides the keyboard, so a list covered by the keyboard
    // can still be browsed.
    resultRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        hideSoftKeyboard();
      }
    });
  }

  private void initHistoryList() {
    historyAdapter = new HistoryAdapter(this, historyItems);
    historyAdapter.setListener(new HistoryAdapter.HistoryItemListener() {
      @Override
      public void onClearAll() {
        new AlertDialog.Builder(EbmSearchActivity.this)
            .setTitle("提示")
            .setMessage("您确定清除搜索记录吗？")
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Clears all three copies of the history: the local list, the adapter's data and
                // the persisted store.
                historyItems.clear();
                historyAdapter.clearHistory();
                HistoryItem.clearHistory(EbmSearchActivity.this, HistoryItem.TYPE_EVIDENCE);
              }
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            }).show();
      }

      @Override
      public void onItemClick(HistoryItem item) {
        // A history entry opens the detail page with label 0, the same value buildEvidenceItems
        // gives the " 全部" entry.
        if (item != null) {
          Intent intent =
              EbmDetailActivity.createIntent(EbmSearchActivity.this, item.name, String.valueOf(item.id), 0);
          startActivity(intent);
        }
      }

      @Override
      public void onItemDelete(HistoryItem item) {
        HistoryItem.removeHistory(EbmSearchActivity.this, item.id, HistoryItem.TYPE_EVIDENCE);
      }
    });

    historyRecycler.setLayoutManager(new LinearLayoutManager(this));
    historyRecycler.setAdapter(historyAdapter);

    loadHistory();
  }

  private void loadHistory() {
    // Replaces the list with stored evidence history. The history view is shown only when the list
    // is non-empty; otherwise the result view, possibly empty, is shown.
    historyItems = HistoryItem.getHistoryMap(mContext, HistoryItem.TYPE_EVIDENCE, 10);
    if (historyItems != null && !historyItems.isEmpty()) {
      historyAdapter.updateHistory(mContext, historyItems);
      showState(STATE_SHOW_HISTORY);
    } else {
      showState(STATE_SHOW_RESULT);
    }
  }

  private void initResultList() {
    resultAdapter = new BaseQuickAdapter<EvidenceMedicineItem, BaseViewHolder>(
        R.layout.layout_one_line_text_with_icon, resultItems) {
      @Override protected void convert(BaseViewHolder holder, final EvidenceMedicineItem item) {
        holder.setTextColor(R.id.tv_title, getResources().getColor(R.color.color_333333));
        // The typed keyword is highlighted inside the Chinese name with the given colour.
        holder.setText(R.id.tv_title, TextHelper.hightLightText(item.cnName, keyword, "#999999"));
      }
    };
    resultAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
      @Override public void onItemClick(BaseQuickAdapter adapter, View view, int i) {
        final EvidenceMedicineItem item = resultItems.get(i);
        // Uses selectedName when it is set, so the detail page and history get the bare drug name
        // rather than the section label.
        String cnName = TextUtils.isEmpty(selectedName) ? item.cnName : selectedName;
        Intent intent =
            EbmDetailActivity.createIntent(EbmSearchActivity.this, cnName, String.valueOf(item.id), item.postLabelId);
        startActivity(intent);
        // Records the item in history after the detail page is launched, then logs the click
        // together with the current keyword.
        HistoryItem.add2History(EbmSearchActivity.this, item.id, cnName, HistoryItem.TYPE_EVIDENCE);
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("keyword", keyword);
        AnalyticsUtils.trackEventWithIdsAndExtra(mContext, pageName, "click_edm_query_complete",
            String.valueOf(item.id), item.cnName, extra);
      }
    });

    resultRecycler.setLayoutManager(new LinearLayoutManager(this));
    resultRecycler.setAdapter(resultAdapter);
  }

  private void setupSearchBar() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    View navView = getLayoutInflater().inflate(R.layout.toolbar_search_style, null, false);
    navView.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        AnalyticsUtils.trackEvent(mContext, pageName, "open_edm_search_cancel");
        finish();
      }
    });

    DrugsSearchView searchView = (DrugsSearchView) navView.findViewById(R.id.search);
    searchView.setHint("阿司匹林");
    searchView.setSearchListener(new DrugsSearchView.OnSearchListener() {
      @Override public void onSearch(String keyword, boolean isSubmit) {
        // A keyword that is only whitespace counts as empty. A non-empty keyword is passed to
        // search untrimmed.
        if (!TextUtils.isEmpty(keyword.trim())) {
          search(keyword);
        } else {
          // Empties the results before loadHistory, so a later fallback to the result view shows
          // no stale entries.
          resultItems.clear();
          resultAdapter.notifyDataSetChanged();
          loadHistory();
        }
      }
    });

    initToolbar(toolbar, navView);
  }

  private void search(final String keyword) {
    // keyword is assigned before the request starts, so that any earlier request still in flight
    // fails the equality check below.
    showState(STATE_LOADING);
    this.keyword = keyword;
    addDisposable(ProDrugApi.getInstance()
        .fetchEvidence(keyword)
        .subscribe(new NextConsumer<CommonResults<EvidenceMedicineItem>>() {
          @Override
          public void accept(CommonResults<EvidenceMedicineItem> resultResults) {
            super.accept(resultResults);
            // For example, typing "a" then "as" starts two requests. If the "a" response arrives
            // after keyword became "as", it is ignored.
            if (!TextUtils.equals(keyword, EbmSearchActivity.this.keyword)) {
              return;
            }
            if (resultResults.resultsValid()) {
              resultItems = resultResults.results.items;
              // Exactly one match is not listed directly. loadFirstDetail reads it from
              // resultItems and replaces the list with per-section entries.
              if (resultItems.size() == 1) {
                loadFirstDetail();
              } else {
                // Clears any name left from a previous single-match search.
                selectedName = "";
                resultAdapter.setNewData(resultItems);
                showState(STATE_SHOW_RESULT);
              }
            } else {
              showState(STATE_NO_RESULT);
            }
          }
        }, new ErrorConsumer<Throwable>() {
          @Override
          public void accept(Throwable asyncException) {
            if (!TextUtils.equals(keyword, EbmSearchActivity.this.keyword)) {
              return;
            }
            // Network failures get a dedicated no-network view through stateHelper directly, so
            // currentState stays loading. Every other error shows no result.
            if (NetworkUtils.isNetworkException(asyncException)) {
              stateHelper.showNoNetwork();
            } else {
              showState(STATE_NO_RESULT);
            }
          }
        }));
  }

  private void loadFirstDetail() {
    final EvidenceMedicineItem firstItem = resultItems.get(0);
    // Captured now, so the callbacks can tell whether the user has searched again while this
    // request was pending.
    final String requestKeyword = keyword;
    selectedName = firstItem.cnName;
    addDisposable(ProDrugApi.getInstance()
        .fetchUserGuide(String.valueOf(firstItem.id), "1",
            new ResultCallback<CommonResults<JsonObject>>() {
              @Override
              public void onError(Throwable asyncException) {
                if (!TextUtils.equals(requestKeyword, keyword)) {
                  return;
                }
                showState(STATE_NO_RESULT);
              }

              @Override
              public void onSuccess(CommonResults<JsonObject> result) {
                if (!TextUtils.equals(requestKeyword, keyword)) {
                  return;
                }
                // Only the first returned object is used. An empty or missing array shows no
                // result.
                ArrayList<JsonObject> resultArray = result.results.items;
                if (resultArray != null && !resultArray.isEmpty()) {
                  JsonObject detail = resultArray.get(0);
                  resultItems = buildEvidenceItems(detail, firstItem);
                  resultAdapter.setNewData(resultItems);
                  showState(STATE_SHOW_RESULT);
                } else {
                  showState(STATE_NO_RESULT);
                }
              }
            }));
  }

  // Builds one entry per section present in the detail; pharmacokinetic sections share a single entry.
  private ArrayList<EvidenceMedicineItem> buildEvidenceItems(JsonObject detail,
      EvidenceMedicineItem firstItem) {
    // Maps section keys to display titles, used for the ordinary sections and for keys 50 and 100.
    SparseArray<String> titles = EbmDetailActivity.createSectionTitles();
    ArrayList<EvidenceMedicineItem> resultItems = new ArrayList<>();
    String cnName = firstItem.cnName;
    long id = firstItem.id;
    // The whole-entry item with label 0 is always first, even when the detail marks no sections.
    resultItems.add(new EvidenceMedicineItem(cnName + " 全部", id, 0));
    // Key 3 is read as a boolean flag; a missing key skips the entry.
    if (detail.has(String.valueOf(3)) && detail.get(String.valueOf(3)).getAsBoolean()) {
      resultItems.add(new EvidenceMedicineItem(cnName + " 通用名", id, 3));
    }

    boolean hasAddedPK = false;
    ArrayList<EvidenceMedicineItem> medicineItems = new ArrayList<>();
    // Keys 4 to 38 inclusive. Every section for which isPharmacokineticKey returns true is folded into
    // the single -1 entry. That entry is added at the first match, ahead of the ordinary sections,
    // which are collected separately and appended afterwards.
    for (int i = 4; i < 39; i++) {
      // Example: if keys 4 and 6 are ordinary sections, key 5 is pharmacokinetic, and all three
      // are true, the order becomes 全部, then the -1 entry, then 4, then 6.
      if (detail.has(String.valueOf(i)) && detail.get(String.valueOf(i)).getAsBoolean()) {
        if (EbmDetailActivity.isPharmacokineticKey(i)) {
          if (!hasAddedPK) {
            resultItems.add(
                new EvidenceMedicineItem(cnName + " 药物代谢动力学数据", id, -1));
            hasAddedPK = true;
          }
        } else {
          medicineItems.add(new EvidenceMedicineItem(cnName + " " + titles.get(i), id, i));
        }
      }
    }
    resultItems.addAll(medicineItems);

    // Unlike the other keys, key 50 is read as a string. Its entry is added only when that string
    // is non-empty.
    if (detail.has(String.valueOf(50))
        && !TextUtils.isEmpty(detail.get(String.valueOf(50)).getAsString())) {
      resultItems.add(
          new EvidenceMedicineItem(cnName + " " + titles.get(50), id, 50));
    }

    // Key 100 is a boolean flag. Its entry always comes last.
    if (detail.has(String.valueOf(100)) && detail.get(String.valueOf(100)).getAsBoolean()) {
      resultItems.add(
          new EvidenceMedicineItem(cnName + " " + titles.get(100), id, 100));
    }
    return resultItems;
  }

  /**
   * No-result and loading only switch the stateHelper view. They leave both recyclers' visibility
   * as it was.
   */
  private void showState(String state) {
    currentState = state;
    switch (currentState) {
      case STATE_SHOW_RESULT:
        stateHelper.showContent();
        historyRecycler.setVisibility(View.GONE);
        resultRecycler.setVisibility(View.VISIBLE);
        break;
      case STATE_SHOW_HISTORY:
        stateHelper.showContent();
        resultRecycler.setVisibility(View.GONE);
        historyRecycler.setVisibility(View.VISIBLE);
        break;
      case STATE_NO_RESULT:
        stateHelper.showNoSearchResult();
        break;
      case STATE_LOADING:
        stateHelper.showLoading();
        break;
      default:
        break;
    }
  }
}
