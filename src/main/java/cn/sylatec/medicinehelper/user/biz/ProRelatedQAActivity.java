/*
 * Shows a list of professional questions and answers fetched from ProDrugApi, sorted by orderId,
 * in a RecyclerView with a feedback footer that opens FeedbackActivity. The loading view is shown
 * until the request ends; success and error both hide it and show the list, and only valid results
 * replace the data.
 */
package cn.sylatec.medicinehelper.user.biz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.ProQuestionItem;
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.user.R2;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ProRelatedQAActivity extends BaseSwipeBackActivity {

    private RecyclerView recyclerView;
    private LinearLayout loadingView;
    /**
     * Starts empty and is given to the adapter at construction; a successful load replaces it with
     * the fetched list.
     */
    private ArrayList<ProQuestionItem> qaItems = new ArrayList<>();
    private BaseQuickAdapter<ProQuestionItem, BaseViewHolder> qaAdapter;

    public static Intent createIntent(Context context) {
        return new Intent(context, ProRelatedQAActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R2.layout.activity_pro_related_aq);
        pageName = "pro_related_qa";

        setupToolbar();
        recyclerView = findViewById(R2.id.recyclerView);
        loadingView = findViewById(R2.id.loading);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Each row binds the item's question and answer text.
        qaAdapter = new BaseQuickAdapter<ProQuestionItem, BaseViewHolder>(R2.layout.item_pro_question, qaItems) {
            @Override
            protected void convert(BaseViewHolder helper, ProQuestionItem item) {
                helper.setText(R2.id.tv_question, item.question);
                helper.setText(R2.id.tv_answer, item.answer);
            }
        };
        View proFeedbackView = getLayoutInflater().inflate(R2.layout.layout_pro_feedback, null);
        // The footer is added before the adapter is attached, so it appears even when the list is
        // empty, for example after a failed load.
        qaAdapter.addFooterView(proFeedbackView);
        proFeedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtils.trackEvent(mContext, pageName, "click_feedback");
                startActivity(FeedbackActivity.createIntent(mContext));
            }
        });
        recyclerView.setAdapter(qaAdapter);
        // Called after the adapter is attached, so the success path can pass data straight to it.
        loadQaList();
    }

    private void loadQaList() {
        // Fetches the "question" list, and the subscription is registered through the base
        // activity's addDisposable.
        addDisposable(ProDrugApi.getInstance().fetchProQuestion("question",
                new ResultCallback<CommonResults<ProQuestionItem>>() {
                    @Override
                    public void onError(Throwable e) {
                        // An error still reveals the list, which keeps whatever it already shows,
                        // at first only the footer.
                        loadingView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(CommonResults<ProQuestionItem> result) {
                        loadingView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        // When the results are not valid, the list is left as it was.
                        if (result.resultsValid()) {
                            qaItems = result.results.items;
                            // Sorts in ascending orderId; items with orderId 3 and 1 come out as 1
                            // then 3.
                            Collections.sort(qaItems, new Comparator() {
                                @Override
                                public int compare(Object proQuestionItem, Object t1) {
                                    return compareByOrder((ProQuestionItem) proQuestionItem, (ProQuestionItem) t1);
                                }

                                public int compareByOrder(ProQuestionItem proQuestionItem, ProQuestionItem t1) {
                                    return proQuestionItem.orderId - t1.orderId;
                                }
                            });
                            // Gives the sorted list to the adapter, which redraws the rows above
                            // the footer.
                            qaAdapter.setNewData(qaItems);
                        }
                    }
                }));
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R2.id.toolbar);
        DrugsToolbarView toolbarView = new DrugsToolbarView(this);
        toolbarView.setTitle(getString(R2.string.related_qa));
        initToolbar(toolbar, toolbarView);
    }
}
