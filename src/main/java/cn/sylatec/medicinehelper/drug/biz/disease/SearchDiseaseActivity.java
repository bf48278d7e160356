/*
 * Searches diseases by keyword and shows exactly one of saved search history, a loading view,
 * results or an empty-result panel through showState. A submitted keyword goes first to
 * DrugSearchApi when the network is up, with each hit mapped into a DiseaseBean; with no network,
 * or when that request fails, DataRepository searches locally instead. Only a non-empty local
 * result saves the keyword into disease-type history. onCreate must build the toolbar, the status
 * views, the result list and then the history list, because loading history calls showState, which
 * touches all four content views.
 */
package cn.sylatec.medicinehelper.drug.biz.disease;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.sylatec.medicinehelper.common.adapter.BaseLoadMoreAdapter;
import cn.sylatec.medicinehelper.common.adapter.HistoryAdapter;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.model.DiseaseBean;
import cn.sylatec.medicinehelper.common.model.DrugBeanSch;
import cn.sylatec.medicinehelper.common.model.DrugSchRsp;
import cn.sylatec.medicinehelper.common.model.HistoryItem;
import cn.sylatec.medicinehelper.common.network.api.DrugSearchApi;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.provider.history.HistoryValues;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.ListJoiner;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.medicinehelper.common.widgets.SchNoRstLayout;
import cn.sylatec.medicinehelper.drug.DrugResources;
import cn.sylatec.medicinehelper.drug.biz.drug.DrugFeedbackActivity;

import com.chad.library.adapter.base.BaseViewHolder;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;

public class SearchDiseaseActivity extends BaseSwipeBackActivity {

  /**
   * Lives inside the inflated toolbar; history taps write their text into it.
   */
  private DrugsSearchView searchView;

  private RecyclerView resultRecyclerView;
  private SchNoRstLayout noResultView;
  private RecyclerView historyRecyclerView;
  private HistoryAdapter historyAdapter;
  private View loadingView;

  /**
   * The untrimmed text of the last non-blank search; search, the offline callback and history
   * saving all read this field at the moment they run.
   */
  private String keyword;
  private DiseaseResultAdapter resultAdapter;
  /**
   * Backing list shared with resultAdapter; showResults clears and refills it in place.
   */
  private ArrayList<DiseaseBean> diseases;

  private ArrayList<HistoryItem> historyItems = new ArrayList<>();

  /**
   * The view given here becomes a shared element named "search" in the transition to this screen.
   */
  public static void start(Activity activity, View animView) {
    Intent starter = new Intent(activity, SearchDiseaseActivity.class);
    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
        animView, "search");
    activity.startActivity(starter, options.toBundle());
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setupFadeTransition();

    setContentView(DrugResources.Layout.activity_search_guide);
    pageName = "search_indication";
    initSearchToolbar();
    initSearchViews();
    initResultList();
    initHistoryList();
  }

  private void initSearchViews() {
    noResultView = (SchNoRstLayout) findViewById(DrugResources.Id.sch_no_rst);
    noResultView.setTextHint(
        String.format(getString(DrugResources.string.lack_information), "疾病"));
    noResultView.setVisibility(View.GONE);
    noResultView.setOnFeedBackClickListener(new SchNoRstLayout.FeedBackListener() {
      @Override public void onFeedBackClick() {
        AnalyticsUtils.trackEvent(mContext, pageName, "open_disease_feedback");
        Intent intent = new Intent(SearchDiseaseActivity.this, DrugFeedbackActivity.class);
        startActivity(intent);
      }
    });
    // Must be set before any showState call, since showState hides it unconditionally.
    loadingView = findViewById(DrugResources.Id.loading);
  }

  private void initResultList() {
    resultRecyclerView = (RecyclerView) findViewById(DrugResources.Id.sch_rv);
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    diseases = new ArrayList<>();
    resultAdapter = new DiseaseResultAdapter(diseases);
    resultRecyclerView.setLayoutManager(layoutManager);
    resultRecyclerView.setAdapter(resultAdapter);
  }

  private void initHistoryList() {

    historyRecyclerView = (RecyclerView) findViewById(DrugResources.Id.rv_sch_history);
    historyAdapter = new HistoryAdapter(this, historyItems);
    historyAdapter.setListener(new HistoryAdapter.HistoryItemListener() {
      @Override public void onClearAll() {
        // Clearing asks for confirmation first; confirming empties both the adapter and the stored
        // disease history, and cancelling does nothing.
        new AlertDialog.Builder(SearchDiseaseActivity.this).setTitle("提示")
            .setMessage("您确定清除搜索记录吗？")
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialogInterface, int i) {
                historyAdapter.clearHistory();
                HistoryItem.clearHistory(SearchDiseaseActivity.this, HistoryItem.TYPE_DISEASE);
              }
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {

              }
            })
            .show();
      }

      @Override public void onItemClick(HistoryItem historyItem) {
        if (historyItem != null) {
          // Puts the saved text back into the search box; this listener does not start a search
          // itself.
          searchView.setText(historyItem.name);
        }
      }

      @Override public void onItemDelete(HistoryItem historyItem) {
        // Only the stored record is removed here, keyed by the item's id and the disease type.
        HistoryItem.removeHistory(SearchDiseaseActivity.this, historyItem.id, HistoryItem.TYPE_DISEASE);
      }
    });
    historyRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    historyRecyclerView.setAdapter(historyAdapter);
    historyRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Any scroll state change, including the start of a drag, hides the keyboard.
        hideKeyboard();
      }
    });
    loadHistory();
  }

  private void loadHistory() {
    // Replaces historyItems with the stored disease-type entries (passing 10) and shows history
    // only when there is at least one; otherwise the result list is shown, which is empty at that
    // point on first open and after a blank search.
    historyItems = HistoryItem.getHistoryMap(mContext, HistoryItem.TYPE_DISEASE, 10);
    if (historyItems != null && !historyItems.isEmpty()) {
      // The adapter was built with the earlier list object, so the new list is passed in
      // explicitly.
      historyAdapter.updateHistory(this, historyItems);
      showState("state_show_history");
    } else {
      showState("state_show_result");
    }
  }

  private void initSearchToolbar() {
    Toolbar toolbar = (Toolbar) findViewById(DrugResources.Id.toolbar);
    View searchToolbar =
        getLayoutInflater().inflate(DrugResources.Layout.toolbar_search_style, null, false);
    searchToolbar.findViewById(DrugResources.Id.iv_back).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });
    searchView = (DrugsSearchView) searchToolbar.findViewById(DrugResources.Id.search);
    searchView.setHint("高血压");
    searchView.setSearchListener(new DrugsSearchView.OnSearchListener() {
      @Override public void onSearch(String s, boolean b) {
        // Blank or whitespace-only input clears results and returns to history; otherwise the
        // untrimmed text becomes the keyword, e.g. " 高血压" is searched with its leading space.
        if (!TextUtils.isEmpty(s.trim())) {
          keyword = s;
          search();
        } else {
          //clear the search result
          resultAdapter.setNewData(new ArrayList<DiseaseBean>());
          loadHistory();
        }
      }
    });
    super.initToolbar(toolbar, searchToolbar);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    // A drag reaching this activity's touch handling hides the keyboard and consumes the event;
    // other actions get the default handling.
    if (event.getAction() == MotionEvent.ACTION_MOVE) {
      hideKeyboard();
      return true;
    }
    return super.onTouchEvent(event);
  }

  private void hideKeyboard() {
    View view = getCurrentFocus();
    // Without a focused view there is no window token to hide the keyboard from.
    if (view != null) {
      InputMethodManager inputMethodManager =
          (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      if (inputMethodManager != null) {
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }
  }

  @Override protected boolean useDefaultTransformAnim() {
    return false;
  }

  @Override protected void onDestroy() {
    super.onDestroy();
  }

  private void search() {
    // Guards against a null or empty keyword, which would otherwise leave the loading view showing
    // with nothing to load.
    if (!TextUtils.isEmpty(keyword)) {
      showState("state_loading");
      AnalyticsUtils.trackEventWithIds(this, pageName, "adaption_search", "", keyword);
      // Only a connectivity check picks the path; a failing online request still reaches
      // searchOffline through the error consumer.
      if (NetworkUtils.isNetworkAvailable(this)) {
        searchOnline();
      } else {
        searchOffline();
      }
    }
  }

  private void searchOnline() {
    // Every argument except keyword is fixed. Each returned entry becomes a DiseaseBean carrying
    // showName as its name and the same id, and null or empty data maps to an empty list, which
    // showResults turns into the no-result state.
    addDisposable(
        DrugSearchApi.getInstance().searchDrugs("3", "1", "", "", "", keyword, "1").map(new Function<DrugSchRsp, ArrayList<DiseaseBean>>() {
          @Override public ArrayList<DiseaseBean> apply(DrugSchRsp drugSchRsp)
              throws Exception {
            ArrayList<DiseaseBean> ids = new ArrayList<>();
            if (drugSchRsp.data != null && !drugSchRsp.data.isEmpty()) {
              for (DrugBeanSch drug : drugSchRsp.data) {
                DiseaseBean bean = new DiseaseBean();
                bean.disease_name_cn = drug.showName;
                bean.id = drug.id;
                ids.add(bean);
              }
            }
            return ids;
          }
        }).subscribe(new Consumer<ArrayList<DiseaseBean>>() {
          @Override public void accept(ArrayList<DiseaseBean> ids) throws Exception {
            // Online hits are shown but not written to history.
            showResults(ids);
          }
        }, new Consumer<Throwable>() {
          @Override public void accept(Throwable throwable) throws Exception {
            // An error in the online request or in the mapping falls back to the local search for
            // the same keyword.
            searchOffline();
          }
        }));
  }

  private void searchOffline() {
    addDisposable(DataRepository.getInstance()
        .loadDiseases(keyword, new ResultCallback<ArrayList<DiseaseBean>>() {

          @Override public void onSuccess(ArrayList<DiseaseBean> diseaseBeen) {
            if (diseaseBeen == null || diseaseBeen.isEmpty()) {
              // An empty local result logs a page view with no ids; an error below shows the same
              // state without logging.
              showState("state_no_result");
              AnalyticsUtils.trackPageView(mContext, "list_search-indication", "", "", keyword);
            } else {
              showResults(diseaseBeen);
              // The keyword's String.hashCode becomes the history id, so searching the same text
              // again yields the same id; e.g. "a" gives 97.
              saveHistory(keyword.hashCode(), keyword);
            }
          }

          @Override public void onError(Throwable e) {
            showState("state_no_result");
          }
        }));
  }

  private void showResults(ArrayList<DiseaseBean> diseaseBeen) {
    // Null or empty input shows the no-result panel instead; both branches log a page view with
    // the keyword.
    if (diseaseBeen != null && !diseaseBeen.isEmpty()) {
      showState("state_show_result");
      // diseases is the list the adapter was built with; after a blank search swapped in a new
      // list, passing it to setNewData again reattaches it.
      diseases.clear();
      diseases.addAll(diseaseBeen);
      resultAdapter.setNewData(diseases);
      // The results joined with commas by ListJoiner go into the page-view event.
      String ids = ListJoiner.join(",", diseaseBeen);
      AnalyticsUtils.trackPageView(mContext, "list_search-indication", "", ids, keyword);
    } else {
      showState("state_no_result");
      AnalyticsUtils.trackPageView(mContext, "list_search-indication", "", "", keyword);
    }
  }

  private void saveHistory(int key, String search) {
    HistoryValues historyValues = new HistoryValues();
    // The int key is widened to long with its sign kept, so a negative hash code stays a negative
    // id.
    historyValues.putId((long) key);
    historyValues.putName(search);
    historyValues.putType(HistoryItem.TYPE_DISEASE);
    historyValues.insert(mContext.getContentResolver());
  }

  private void showState(String state) {
    // Every view is hidden first so exactly one is visible afterwards; a state string not listed
    // below leaves all four hidden.
    resultRecyclerView.setVisibility(View.GONE);
    historyRecyclerView.setVisibility(View.GONE);
    noResultView.setVisibility(View.GONE);
    loadingView.setVisibility(View.GONE);
    switch (state) {
      case "state_show_result":
        resultRecyclerView.setVisibility(View.VISIBLE);
        break;
      case "state_show_history":
        historyRecyclerView.setVisibility(View.VISIBLE);
        break;
      case "state_loading":
        loadingView.setVisibility(View.VISIBLE);
        break;
      case "state_no_result":
        noResultView.setVisibility(View.VISIBLE);
        break;
    }
  }

  private class DiseaseResultAdapter extends BaseLoadMoreAdapter<DiseaseBean, BaseViewHolder> {

    DiseaseResultAdapter(ArrayList<DiseaseBean> diseases) {
      super(DrugResources.Layout.layout_simple_list_item, diseases);
    }

    /**
     * Rows show only the name; a tap logs the id and name, then opens DiseaseDetailActivity with
     * the id as a string.
     */
    @Override protected void convert(BaseViewHolder helper, final DiseaseBean disease) {
      helper.setText(DrugResources.Id.tv_item_name, disease.disease_name_cn);
      helper.itemView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          AnalyticsUtils.trackEventWithIds(mContext, pageName, "click_adaption_search_result",
              String.valueOf(disease.id), disease.disease_name_cn);

          Intent intent = DiseaseDetailActivity.buildIntent(mContext, String.valueOf(disease.id),
              disease.disease_name_cn);
          startActivity(intent);
        }
      });
    }
  }
}
