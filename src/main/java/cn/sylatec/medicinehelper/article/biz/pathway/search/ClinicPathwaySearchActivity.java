/*
 * Runs the clinical-pathway search page. Keywords typed in the toolbar search view go to
 * SearchPresenter, which answers through the SearchContractView callbacks implemented here. Every
 * visible state change goes through switchState or stateLayout: history list, result list, loading
 * view or no-result view. Stored history of type 5 is shown while there is no query, and picking
 * an entry puts its name into the search view. Tapping a result opens ClinicPathwaySimpleActivity.
 * Injection in onCreate has to run before initViews, because the retry and load-more listeners
 * created there call the presenter.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.search;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import cn.sylatec.medicinehelper.article.R;
import cn.sylatec.medicinehelper.article.biz.pathway.simple.ClinicPathwaySimpleActivity;
import cn.sylatec.medicinehelper.common.adapter.BaseLoadMoreAdapter;
import cn.sylatec.medicinehelper.common.adapter.HistoryAdapter;
import cn.sylatec.medicinehelper.common.base.mvp.BaseMvpActivity;
import cn.sylatec.medicinehelper.common.model.FavoriteBean;
import cn.sylatec.medicinehelper.common.model.HistoryItem;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.ListJoiner;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.medicinehelper.common.widgets.standard.GuideItemView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;

/**
 * 临床路径搜索结果页
 */
public class ClinicPathwaySearchActivity
    extends BaseMvpActivity<SearchPresenter>
    implements SearchContract.SearchContractView {

  private RecyclerView resultRecyclerView;
  private RecyclerView historyRecyclerView;
  private StatusController stateLayout;
  private SearchResultAdapter resultAdapter;
  private DrugsSearchView searchView;
  /**
   * Initial empty list handed to resultAdapter when it is created; later results arrive through
   * setNewData with the presenter's own list.
   */
  private ArrayList<FavoriteBean> favorites;
  /**
   * Starts as an empty list so the HistoryAdapter built in initHistoryList gets a non-null list;
   * loadHistory later replaces it with the stored entries and passes them to updateHistory.
   */
  private ArrayList<HistoryItem> historyItems = new ArrayList<>();
  private HistoryAdapter historyAdapter;


  /**
   * Opens the page with a shared-element transition keyed by the transition name "search"; the
   * animation only pairs views that carry that same name.
   */
  public static void start(Activity activity, View sharedView) {
    Intent intent = new Intent(activity, ClinicPathwaySearchActivity.class);
    Bundle bundle = ActivityOptionsCompat
        .makeSceneTransitionAnimation(activity, sharedView, "search")
        .toBundle();
    activity.startActivity(intent, bundle);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupFadeTransition();
    setContentView(R.layout.activity_search_path_way);
    // Page id used as the first analytics argument in the events sent from this page and its
    // result rows.
    pageName = "search_clinical";

    // Builds a component that treats this activity as the contract view and sets a newly built
    // SearchPresenter on it.
    DaggerSearchComponent.builder()
        .setAppComponent(createAppComponent())
        .setSearchModule(new SearchModule(this))
        .build()
        .inject(this);
    initViews();
  }

  private void initViews() {
    initResultList();
    initHistoryList();

    // Wraps the content frame so loading, error and no-result views can replace it. Retrying from
    // the error view shows loading and reruns page one with the presenter's last keyword.
    stateLayout = StatusController.wrap((FrameLayout) findViewById(R.id.fl_content),
        new StatusProvider() {
          @Override
          public void onNetworkRefresh(android.view.View view) {
            super.onNetworkRefresh(view);
            stateLayout.showLoading();
            presenter.search(false, presenter.getKeyword());
          }

          @Override
          public boolean isRefreshable() {
            return true;
          }
        });

    // The stored history decides the first visible state: the history list if any entries exist,
    // otherwise the empty result list.
    loadHistory();
  }

  private void initResultList() {
    resultRecyclerView = (RecyclerView) findViewById(R.id.sch_rv);
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    favorites = new ArrayList<>();
    resultAdapter = new SearchResultAdapter(favorites);
    resultRecyclerView.setLayoutManager(layoutManager);
    resultRecyclerView.setAdapter(resultAdapter);

    // Reaching the end of the list asks the presenter for the next page and hides the keyboard.
    // The answer comes back as showSearchResult, showNoResult for an empty page, showLoadEnd or
    // showError with loadMore set.
    resultAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
      @Override
      public void onLoadMoreRequested() {
        presenter.loadMore();
        hideKeyboard();
      }
    }, resultRecyclerView);
  }

  private void initHistoryList() {
    historyRecyclerView = (RecyclerView) findViewById(R.id.rv_sch_history);

    historyAdapter = new HistoryAdapter(this, historyItems);
    historyAdapter.setListener(new HistoryAdapter.HistoryItemListener() {
      @Override
      public void onItemDelete(HistoryItem historyItem) {
        // Deletes the entry from stored history of type 5, matched by its id.
        HistoryItem.removeHistory(ClinicPathwaySearchActivity.this, historyItem.id, 5);
      }

      @Override
      public void onClearAll() {
        // Asks for confirmation; only the positive button clears anything.
        new AlertDialog.Builder(ClinicPathwaySearchActivity.this)
            .setTitle("提示")
            .setMessage("您确定清除搜索记录吗？")
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (historyItems != null) {
                  // Clears both the on-screen history list and the stored history of type 5
                  // through the presenter.
                  historyAdapter.clearHistory();
                  presenter.clearHistory();
                }
              }
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // do nothing
              }
            })
            .show();
      }

      @Override
      public void onItemClick(HistoryItem historyItem) {
        if (historyItem != null) {
          // Fills the search view with the chosen entry's name.
          searchView.setText(historyItem.name);
        }
      }
    });

    historyRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    historyRecyclerView.setAdapter(historyAdapter);
  }

  private void loadHistory() {
    // Reads stored history of type 5 with the same arguments the presenter uses, and replaces the
    // field with the returned list. With nothing stored, the result list is shown instead of the
    // history list.
    historyItems = HistoryItem
        .getHistoryMap(mContext, 5, 10);
    if (historyItems == null || historyItems.isEmpty()) {
      switchState(STATE_SHOW_RESULT);
    } else {
      historyAdapter.updateHistory(mContext, historyItems);
      switchState(STATE_SHOW_HISTORY);
    }
  }

  @Override
  protected View createToolbarView() {
    // Builds the custom toolbar for the base class and assigns searchView, which the history click
    // listener writes into.
    View toolbar = getLayoutInflater()
        .inflate(R.layout.toolbar_search_style, null, false);
    toolbar.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    searchView = (DrugsSearchView) toolbar.findViewById(R.id.search);
    searchView.setHint("搜疾病");
    searchView.setDefaultKeyWord("高血压");
    searchView.setSearchListener(new DrugsSearchView.OnSearchListener() {
      @Override
      public void onSearch(String keyword, boolean isFromMic) {
        // Whitespace-only input counts as empty: it clears the results and shows history again.
        // Any other input searches page one with the untrimmed keyword and logs it.
        if (!TextUtils.isEmpty(keyword.trim())) {
          switchState(STATE_LOADING);
          presenter.search(false, keyword);
          AnalyticsUtils
              .trackEventWithIds(mContext, pageName, "clinical_search", "", keyword);
        } else {
          resultAdapter.setNewData(new ArrayList<FavoriteBean>());
          loadHistory();
        }
      }
    });

    return toolbar;
  }

  @Override
  public void showSearchResult(ArrayList<FavoriteBean> favorites,
      String searchKeyWord) {
    // Logs every loaded item joined by commas; after a load-more this includes the earlier pages,
    // because the presenter passes its accumulated list.
    AnalyticsUtils.trackPageView(mContext, "list_search-pathway",
        "", ListJoiner.join(",", favorites), searchKeyWord);
    switchState(STATE_SHOW_RESULT);
    resultAdapter.setNewData(favorites);
    // Turns load-more off when the rows do not fill the list, so a short result set does not
    // request a next page on its own.
    resultAdapter.disableLoadMoreIfNotFullPage(resultAdapter.getRecyclerView());
  }

  @Override
  public void showNoResult(String keyword) {
    switchState(STATE_NO_RESULT);
    AnalyticsUtils.trackPageView(mContext, "list_search-pathway",
        "", "", keyword);
  }


  @Override
  public void showLoadEnd() {
    // Switches the footer to its end state so no further page requests fire.
    resultAdapter.loadMoreEnd();
  }

  @Override
  public void showLoading() {
    switchState(STATE_LOADING);
  }

  @Override
  public void hideLoading() {
    // The presenter calls this first in both success and error paths; the call that follows then
    // picks the final state.
    stateLayout.showContent();
  }

  @Override
  public void showError(Throwable throwable, boolean loadMore) {
    // A failed next page turns the footer into a tap-to-retry footer; a failed search shows the
    // error state instead of an empty screen.
    if (loadMore) {
      resultAdapter.loadMoreFail();
    } else {
      StatusController.handleError(stateLayout, throwable);
    }
  }

  /**
   * Only acts when some view holds focus, since the keyboard is hidden through that view's window
   * token.
   */
  private void hideKeyboard() {
    View view = getCurrentFocus();
    if (view != null) {
      InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
          INPUT_METHOD_SERVICE);
      if (inputMethodManager != null) {
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }
  }

  /**
   * State keys read only by switchState.
   */
  private static final String STATE_SHOW_RESULT = "state_show_result";
  private static final String STATE_SHOW_HISTORY = "state_show_history";
  private static final String STATE_LOADING = "state_loading";
  private static final String STATE_NO_RESULT = "state_no_result";

  /**
   * Both lists are hidden first, and each state then shows only what it needs. Loading and
   * no-result leave both lists hidden behind stateLayout's own views, and an unknown key leaves
   * both hidden.
   */
  private void switchState(String state) {
    resultRecyclerView.setVisibility(View.GONE);
    historyRecyclerView.setVisibility(View.GONE);
    switch (state) {
      case STATE_SHOW_RESULT:
        stateLayout.showContent();
        historyRecyclerView.setVisibility(View.GONE);
        resultRecyclerView.setVisibility(View.VISIBLE);
        break;
      case STATE_SHOW_HISTORY:
        stateLayout.showContent();
        historyRecyclerView.setVisibility(View.VISIBLE);
        resultRecyclerView.setVisibility(View.GONE);
        break;
      case STATE_LOADING:
        stateLayout.showLoading();
        break;
      case STATE_NO_RESULT:
        stateLayout.showNoSearchResult();
        break;
    }
  }

  /**
   * Back always closes the page directly.
   */
  @Override
  public void onBackPressed() {
    finish();
  }

  @Override
  protected boolean useDefaultTransformAnim() {
    // Returning false turns off the base class's default transition animation for this page.
    return false;
  }

  /**
   * Renders each FavoriteBean as a GuideItemView row.
   */
  private class SearchResultAdapter extends
      BaseLoadMoreAdapter<FavoriteBean, BaseViewHolder> {

    SearchResultAdapter(ArrayList<FavoriteBean> data) {
      super(R.layout.layout_pathway_item, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, final FavoriteBean item) {
      GuideItemView guideItemView = helper.getView(R.id.GuideItemView);
      guideItemView.bindFavoriteBean(item, false);

      // A row tap logs the item's id and title, then opens the simple pathway page with the id as
      // a string and the title.
      helper.itemView.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              AnalyticsUtils
                  .trackEventWithIds(SearchResultAdapter.this.mContext, pageName, "click_clinic_search_result",
                      String.valueOf(item.id), item.title);
              ClinicPathwaySearchActivity.this.startActivity(ClinicPathwaySimpleActivity
                  .createIntent(SearchResultAdapter.this.mContext, String.valueOf(item.id), item.title));

            }
          });
    }
  }
}
