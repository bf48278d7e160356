/*
 * Searches medical exams by keyword and shows either the results or, for members, recent history.
 * Typing a non-empty query calls search, which shows loading and fetches the matching list. An
 * empty query clears the results and calls loadHistory. showState switches the status layout and
 * chooses which of the two recyclers is visible. Result rows show a lock for non-members. A member
 * opening a row starts the detail screen and records it in history, while a non-member is sent to
 * the pro purchase flow, and a successful purchase redraws the rows.
 */
package cn.sylatec.medicinehelper.drug.biz.exam;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.adapter.HistoryAdapter;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.HistoryItem;
import cn.sylatec.medicinehelper.common.model.MedicalExamListItem;
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.service.ProPayService;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.TextHelper;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.medicinehelper.drug.DrugResources;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

public class MedicalExamSearchActivity extends BaseSwipeBackActivity {

    /**
     * Replaced by each valid search response and shared with the adapter, so click positions index
     * straight into it.
     */
    private ArrayList<MedicalExamListItem> results = new ArrayList<>();
    /**
     * Filled from storage only for members; otherwise it stays as the initial empty list.
     */
    private ArrayList<HistoryItem> historyItems = new ArrayList<>();

    private RecyclerView resultRecycler;
    private RecyclerView historyRecycler;

    private BaseQuickAdapter<MedicalExamListItem, BaseViewHolder> resultAdapter;
    private HistoryAdapter historyAdapter;

    /**
     * Read once in onCreate and updated by the purchase callback. It controls the lock icons,
     * whether history is loaded, and whether a row opens detail.
     */
    private boolean isVip;
    /**
     * Last keyword sent to the server. The callbacks use it to drop out-of-date responses, and the
     * retry action repeats it.
     */
    private String keyword;

    private StatusController stateLayout;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, MedicalExamSearchActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupFadeTransition();
        setContentView(DrugResources.Layout.activity_medical_exam_search);
        pageName = "medical_examination_search";
        isVip = CommonApplication.MemberUtil.isVip();

        initSearchToolbar();
        bindViews();
        initResultAdapter();
        initHistoryAdapter();
        // Retry shows loading and repeats the search with the last keyword.
        stateLayout = StatusController.wrap(findViewById(DrugResources.Id.content), new StatusProvider() {
            @Override
            public void onNetworkRefresh(View refreshView) {
                super.onNetworkRefresh(refreshView);
                stateLayout.showLoading();
                search(keyword);
            }

            @Override
            public boolean isRefreshable() {
                return true;
            }
        });
    }

    private void initHistoryAdapter() {
        historyAdapter = new HistoryAdapter(this, historyItems);
        historyAdapter.setListener(new HistoryAdapter.HistoryItemListener() {
            @Override
            public void onClearAll() {

                new AlertDialog.Builder(MedicalExamSearchActivity.this)
                        .setTitle("提示")
                        .setMessage("您确定清除搜索记录吗？")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After confirmation, clears the in-memory list, then the adapter,
                                // then the stored exam history.
                                historyItems.clear();
                                historyAdapter.clearHistory();
                                HistoryItem.clearHistory(MedicalExamSearchActivity.this, HistoryItem.TYPE_EXAM);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        }).show();
            }

            @Override
            public void onItemClick(HistoryItem item) {
                MedicalExamDetailActivity.start(MedicalExamSearchActivity.this, item.id, item.name);
            }

            @Override
            public void onItemDelete(HistoryItem item) {
                // Removes the stored exam history record with that id.
                HistoryItem.removeHistory(MedicalExamSearchActivity.this, item.id, HistoryItem.TYPE_EXAM);
            }
        });
        historyRecycler.setLayoutManager(new LinearLayoutManager(this));
        historyRecycler.setAdapter(historyAdapter);
    }

    private void loadHistory() {
        // Non-members skip stored history, so their list stays empty and the result view is shown
        // instead.
        if (isVip) {
            historyItems = HistoryItem.getHistoryMap(mContext, HistoryItem.TYPE_EXAM, 10);
        }
        if (historyItems != null && !historyItems.isEmpty()) {
            historyAdapter.updateHistory(mContext, historyItems);
            showState(HISTORY);
        } else {
            showState(RESULT);
        }
    }

    private void initResultAdapter() {
        resultAdapter = new BaseQuickAdapter<MedicalExamListItem, BaseViewHolder> (
                DrugResources.Layout.item_medical_exam, results) {
            @Override
            protected void convert(BaseViewHolder helper, MedicalExamListItem item) {
                helper.setTextColor(DrugResources.Id.tv_title,
                        getResources().getColor(DrugResources.ResColor.color_333333));
                helper.setText(DrugResources.Id.tv_title,
                        TextHelper.hightLightText(item.title, keyword, "#999999"  ));
                helper.setVisible(DrugResources.Id.iv_lock, !isVip);
            }
        };
        resultAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                MedicalExamListItem item = results.get(position);
                if (item != null) {
                    // Members open the detail screen and add the item to exam history. Non-members
                    // trigger an analytics event with entrance "5" and are sent to the pro payment
                    // screen with the same entrance value.
                    if (isVip) {
                        MedicalExamDetailActivity.start(MedicalExamSearchActivity.this, item.itemId, item.title);
                        HistoryItem.add2History(MedicalExamSearchActivity.this, item.itemId, item.title, HistoryItem.TYPE_EXAM);
                    } else {
                        HashMap<String, Object> ext = new HashMap<>();
                        ext.put("entrance", "5");
                        AnalyticsUtils.trackEventWithIdsAndExtra(mContext, pageName, "click_goto_pro", "", "", ext);
                        Navigator.openProPay(MedicalExamSearchActivity.this, "5",
                                new ProPayService.ProPayCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        // isVip takes the payment result. On success every row is
                                        // rebound, so the lock icons hide.
                                        isVip = success;
                                        if (isVip) {
                                            resultAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                    }
                }
            }
        });
        resultRecycler.setLayoutManager(new LinearLayoutManager(this));
        resultRecycler.setAdapter(resultAdapter);
    }

    private void bindViews() {
        resultRecycler = (RecyclerView) findViewById(DrugResources.Id.rl_result);
        historyRecycler = (RecyclerView) findViewById(DrugResources.Id.rl_history);
    }

    private void search(final String keyword) {
        showState(LOADING);
        // The field is set before the request so that both callbacks can compare their own keyword
        // against it.
        this.keyword = keyword;
        addDisposable(ProDrugApi.getInstance().fetchExamListPage(keyword, new ResultCallback<CommonResults<MedicalExamListItem>>() {
            @Override
            public void onError(Throwable e) {
                // Drops a response whose keyword is no longer current. For example, searching "ab"
                // after "a" makes a late "a" response return here, because the field then holds
                // "ab".
                if (!TextUtils.equals(keyword, MedicalExamSearchActivity.this.keyword)) {
                    return;
                }
                StatusController.handleError(stateLayout, e);
            }

            @Override
            public void onSuccess(CommonResults<MedicalExamListItem> results) {
                if (!TextUtils.equals(keyword, MedicalExamSearchActivity.this.keyword)) {
                    return;
                }
                // A valid response replaces results and the adapter data together; otherwise the
                // no-result state is shown.
                if (results.resultsValid()) {
                    MedicalExamSearchActivity.this.results = results.results.items;
                    resultAdapter.setNewData(MedicalExamSearchActivity.this.results);
                    showState(RESULT);
                } else {
                    showState(NO_SEARCH_RESULT);
                }
            }
        }));
    }

    private void initSearchToolbar() {
        Toolbar mainToolbar = (Toolbar) findViewById(DrugResources.Id.toolbar);
        View toolbarView = getLayoutInflater().inflate(DrugResources.Layout.toolbar_search_style, null, false);
        toolbarView.findViewById(DrugResources.Id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        DrugsSearchView searchView = (DrugsSearchView) toolbarView.findViewById(DrugResources.Id.search);

        searchView.setHint("肌酐清除率");
        searchView.setSearchListener(new DrugsSearchView.OnSearchListener() {
            @Override
            public void onSearch(String text, boolean isFromVertical) {
                // Whitespace-only text counts as empty, but a non-empty query is searched
                // untrimmed. An empty query clears results, refreshes the adapter and falls back
                // to history.
                if (!TextUtils.isEmpty(text.trim())) {
                    search(text);
                    HashMap<String, Object> extra = new HashMap<>();
                    extra.put("query", text);
                    AnalyticsUtils.trackEventWithExtra(mContext, pageName, "click_search", extra);
                } else {
                    results.clear();
                    resultAdapter.notifyDataSetChanged();
                    loadHistory();
                }
            }
        });
        initToolbar(mainToolbar, toolbarView);
    }

    /**
     * LOADING and NO_SEARCH_RESULT change only the status layout. RESULT and HISTORY also swap
     * which recycler is visible.
     */
    private void showState(String state) {
        switch (state) {
            case LOADING:
                stateLayout.showLoading();
                break;
            case RESULT:
                stateLayout.showContent();
                resultRecycler.setVisibility(View.VISIBLE);
                historyRecycler.setVisibility(View.GONE);
                break;
            case NO_SEARCH_RESULT:
                stateLayout.showNoSearchResult();
                break;
            case HISTORY:
                stateLayout.showContent();
                resultRecycler.setVisibility(View.GONE);
                historyRecycler.setVisibility(View.VISIBLE);
            default:
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // Back always finishes the activity.
        finish();
    }

    @Override
    protected boolean useDefaultTransformAnim() {
        return false;
    }


    /**
     * State keys matched in showState's switch; each must be a distinct constant.
     */
    private static final String RESULT = "state_show_result";
    private static final String LOADING = "state_loading";
    private static final String NO_SEARCH_RESULT = "state_no_result";
    private static final String HISTORY = "state_show_history";
}
