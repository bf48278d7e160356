/*
 * Lists instruction-upload tasks that can be claimed, with a Dagger-injected UploadTaskPresenter
 * supplying pages through the UploadTaskView callbacks. The reward terms come from the intent, or
 * else from a request with a fixed fallback, and are shown as a tip and a dialog each time the
 * activity starts. Claiming opens the detail page for a result; a RESULT_OK return reloads the
 * list, and scrolling to the end asks the presenter for the next page.
 */
package cn.sylatec.medicinehelper.user.biz.task.upload;

import com.chad.library.adapter.base.BaseQuickAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.base.mvp.BaseMvpActivity;
import cn.sylatec.medicinehelper.common.model.user.DrugTaskBean;
import cn.sylatec.medicinehelper.common.model.user.RewardInfo;
import cn.sylatec.medicinehelper.common.network.api.DrugService;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.user.R;

import java.util.ArrayList;
import java.util.Locale;

public class DrugInstructionHomeActivity extends BaseMvpActivity<UploadTaskPresenter> implements TaskContract.UploadTaskView {

    /**
     * claimDay and award both stay 0 unless the intent or the reward request sets them; onStart
     * only skips the request when both are positive.
     */
    private int claimDay = 0;
    private int award = 0;
    private ClaimTaskAdapter taskAdapter;
    private StatusController pageState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claim_instruction_task);
        initPresenter();
        readIntent();
        setupToolbar();
        initViews();
    }


    /**
     * Dagger fills presenter here, so this must run before readIntent, initViews or onStart can
     * touch the presenter.
     */
    private void initPresenter() {
        DaggerDrugInstructionComponent.builder()
                .setAppComponent(createAppComponent())
                .setModule(new UploadModule(this))
                .build()
                .injectHome(this);
    }

    private void readIntent() {
        if (getIntent() != null) {
            Intent intent = getIntent();
            claimDay = intent.getIntExtra("num", 0);
            award = intent.getIntExtra("cnt", 0);
        }
    }

    @Override
    protected View createToolbarView() {
        return new DrugsToolbarView(mContext, DrugsToolbarView.ToolbarButton.TEXT);
    }

    private void setupToolbar() {
        // toolbarView is the view returned by createToolbarView; the instanceof check guards the
        // casts.
        if (toolbarView instanceof DrugsToolbarView) {
            ((DrugsToolbarView) toolbarView).setTitle("传说明书赚奖励");
            ((DrugsToolbarView) toolbarView).setToolbarText("");
        }
    }

    @Override
    public void onToolbarClick(DrugsToolbarView.ToolbarTarget target) {
        super.onToolbarClick(target);
        if (target == DrugsToolbarView.ToolbarTarget.RIGHT_TEXT_1) {
            // The right text jumps to task tab 0 through Navigator.
            Navigator.openTaskTab(0);
        }
    }

    private void initViews() {
        RecyclerView recyclerView = ((RecyclerView) findViewById(R.id.recyclerView));
        final DrugsSearchView searchView = (DrugsSearchView) findViewById(R.id.search);
        searchView.setHint("搜商品名/通用名/批准文号");
        // The search field cannot be typed into; a tap opens the search activity with a transition
        // and passes on claimDay and award.
        searchView.setEditTextEnable(false);
        searchView.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DrugInstructionSearchActivity.startWithTransition(DrugInstructionHomeActivity.this, searchView, claimDay, award);
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        taskAdapter = new ClaimTaskAdapter(ClaimTaskAdapter.TaskState.ORIGINAL);
        taskAdapter.setClaimListener(new ClaimTaskAdapter.ClaimListener() {
            @Override
            public void onClaimed(int claimId) {
                // The detail page opens with request code 13057 and origin "mission", which gives
                // that page its abandon action; a RESULT_OK return refreshes this list in
                // onActivityResult.
                Navigator.openTaskDetailForResult(((Activity) mContext), 13057, claimId, "mission");
            }
        });
        recyclerView.setAdapter(taskAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                hideSoftKeyboard();
            }
        });
        taskAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // Paging is left entirely to the presenter, which answers through showTasks,
                // showError or showEmptyState.
                presenter.loadNextPage();
            }
        }, recyclerView);
        pageState = StatusController.wrap(recyclerView);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to this screen, so the tip, the reminder dialog and the
        // list reload repeat each time.
        if (claimDay > 0 && award > 0) {
            showRewardTips();
        } else {
            loadRewardInfo();
        }
        refreshTaskList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            refreshTaskList();
        }
    }


    private void loadRewardInfo() {
        DrugService.getInstance().subscribeRewardInfo(new ResultCallback<RewardInfo>() {
            @Override
            public void onSuccess(RewardInfo result) {
                claimDay = result.claimDay;
                award = result.award;
                showRewardTips();
            }

            @Override
            public void onError(Throwable e) {
                // When the reward request fails, fixed terms of 2 days and 20 are shown instead of
                // hiding the tip.
                claimDay = 2;
                award = 20;
                showRewardTips();
            }
        });
    }

    private void showRewardTips() {
        TextView tips = ((TextView) findViewById(R.id.tips));
        // Locale.CHINA formats the two %d values, and Html.fromHtml renders the coloured font
        // tags. Example: 2 and 20 give two highlighted numbers inside the sentence.
        tips.setText(Html.fromHtml(String.format(Locale.CHINA,
                "认领 <font color='#fc993d'>%d</font> 天内完成说明书上传，即可获得 <font color='#fc993d'>%d</font> 个丁当",
                claimDay, award)));
        tips.setVisibility(View.VISIBLE);
        TaskDialogs.showUploadReminderDialog(mContext, claimDay, award);
    }

    private void refreshTaskList() {
        presenter.loadTasks("", false);
    }

    @Override
    public void showLoading() {
        pageState.showLoading();
    }

    @Override
    public void hideLoading() {
        // The empty state is chosen only while the network is up; otherwise the no-network state
        // replaces it.
        if (NetworkUtils.isNetworkAvailable(this)) {
            pageState.showEmpty();
        } else {
            pageState.showNoNetwork();
        }
    }

    @Override
    public void showEmptyState() {
        taskAdapter.notifyDataSetChanged();
    }

    @Override
    public void showError() {
        // A failed page ends load-more, so no further page requests follow.
        taskAdapter.loadMoreEnd();
    }

    @Override
    public void showTasks(ArrayList<DrugTaskBean> tasks) {
        // The adapter's data is replaced, not appended to, and the content view is shown again.
        taskAdapter.setNewData(tasks);
        taskAdapter.notifyDataSetChanged();
        pageState.showContent();
    }
}
