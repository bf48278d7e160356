/*
 * One pager tab that lists drug tasks for a single state, taken from the "id" argument, with
 * paging through CommonPageBean. onCreateView reads the argument and builds the adapter.
 * onViewCreated wraps the RecyclerView in a StatusController, and onActivityCreated starts the
 * first load, so stateView exists before any response can use it. Load-more requests advance the
 * page, results replace or append rows, and failures either roll the page back or show an empty or
 * offline view. Read events from the adapter go to the host activity through ClaimChangeListener.
 */
package cn.sylatec.medicinehelper.user.biz.task.upload;

import com.chad.library.adapter.base.BaseQuickAdapter;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;
import cn.sylatec.medicinehelper.common.model.CommonPageBean;
import cn.sylatec.medicinehelper.common.model.user.DrugTaskBean;
import cn.sylatec.medicinehelper.common.network.api.DrugService;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.network.model.DataList;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.user.R2;

import java.util.Collection;

public class ClaimTaskFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private ClaimTaskAdapter adapter;
    /**
     * The pager position, 0 to 3, passed in through newInstance and mapped to a TaskState by
     * getTaskState.
     */
    private int taskType;
    private StatusController stateView;
    /**
     * Paging state shared by every load. loadFirstPage resets it to 1, loadNextPage moves it
     * forward, handleLoadFailure steps it back, and showTasks stores the total.
     */
    private CommonPageBean pageBean = new CommonPageBean();

    /**
     * Only set when the host is DrugInstructionTabActivity; otherwise it stays null and read
     * events stop at this fragment.
     */
    private ClaimChangeListener changeListener;

    public static ClaimTaskFragment newInstance(int taskType) {
        Bundle args = new Bundle();
        args.putInt("id", taskType);
        ClaimTaskFragment fragment = new ClaimTaskFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DrugInstructionTabActivity) {
            changeListener = ((DrugInstructionTabActivity) context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R2.Layout.fragment_claim_instruction_task, container, false);
        readArguments();
        setupRecyclerView(v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        stateView = StatusController.wrap(recyclerView, true,
                new StatusProvider() {
                    @Override
                    public String getEmptyText() {
                        return "空空如也，快去认领赚奖励吧";
                    }
                });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadFirstPage();
    }

    /**
     * Also called by the host activity after a task detail returns RESULT_OK, so the list reloads
     * from the start.
     */
    void loadFirstPage() {
        pageBean.setCurrent(1);
        loadTasks();
    }

    // 读取 arguments
    private void readArguments() {
        if (getArguments() != null) {
            // A missing key gives 0, which maps to CLAIMING.
            taskType = getArguments().getInt("id", 0);
        }
    }

    // 设置任务列表
    private void setupRecyclerView(View v) {
        recyclerView = (RecyclerView) v.findViewById(R2.Id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new ClaimTaskAdapter(getTaskState());
        adapter.setActionListener(new ClaimTaskAdapter.TaskActionListener() {
            @Override
            public void onTaskSelected(int itemId) {
                openTaskDetail(itemId);
            }

            @Override
            public void onTaskRead() {
                if (changeListener != null) {
                    changeListener.onClaimChanged();
                }
            }
        });
        recyclerView.setAdapter(adapter);
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadNextPage();
            }
        }, recyclerView);
    }

    // 获取 taskState
    private ClaimTaskAdapter.TaskState getTaskState() {
        // Each position maps one step past its own index, and ORIGINAL is never produced. Any
        // other taskType returns null, and loadTasks then sends no request.
        switch (taskType) {
            case 0:
                return ClaimTaskAdapter.TaskState.CLAIMING;
            case 1:
                return ClaimTaskAdapter.TaskState.AUDITING;
            case 2:
                return ClaimTaskAdapter.TaskState.AUDIT_FAIL;
            case 3:
                return ClaimTaskAdapter.TaskState.AUDIT_OK;
        }
        return null;
    }

    private void loadTasks() {
        ClaimTaskAdapter.TaskState taskState = getTaskState();
        if (taskState == null) {
            return;
        }
        // The server gets the state's ordinal. For example, position 1 maps to AUDITING, so it
        // requests type 2 along with the current page number and page size.
        addDisposable(
                DrugService.getInstance().subscribeDrugTasksByPage(taskState.ordinal(),
                        pageBean.getCurrent(), pageBean.getSize(),
                        new ResultCallback<DataList<DrugTaskBean>>() {
                            @Override
                            public void onSuccess(DataList<DrugTaskBean> data) {
                                // A null result list or one that fails resultsValid is handled the
                                // same as a network error.
                                if (data.result == null || !data.resultsValid()) {
                                    handleLoadFailure();
                                } else {
                                    showTasks(data);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                handleLoadFailure();
                            }
                        }));
    }

    // 药品列表获取失败处理
    private void handleLoadFailure() {
        // A later page that failed steps the page counter back and marks load-more as failed, so
        // the list stays shown. Otherwise the empty view is shown when online and the no-network
        // view when offline.
        if (pageBean.getCurrent() > 1) {
            pageBean.setCurrent(pageBean.getCurrent() - 1);
            adapter.loadMoreFail();
            return;
        }
        if (NetworkUtils.isNetworkAvailable(context)) {
            stateView.showEmpty();
        } else {
            stateView.showNoNetwork();
        }
    }

    // 渲染药品列表
    private void showTasks(DataList<DrugTaskBean> data) {
        // The total must be stored before isLastPage is checked below.
        pageBean.setTotal(data.total);
        // Page 1 replaces the list; later pages are appended.
        if (pageBean.getCurrent() == 1) {
            adapter.setNewData(data.result);
        } else {
            // Raw Collection cast so the list can be handed to addData.
            adapter.addData((Collection) data.result);
        }
        if (pageBean.isLastPage()) {
            adapter.loadMoreEnd();
        } else {
            adapter.loadMoreComplete();
        }
        stateView.showContent();
    }

    // 加载下一页
    private void loadNextPage() {
        // The page number moves forward before the request is sent. If that request fails,
        // handleLoadFailure moves it back, so a retry asks for the same page again.
        if (!pageBean.isLastPage()) {
            pageBean.getNextPage();
            loadTasks();
        } else {
            adapter.loadMoreEnd();
        }
    }

    // 打开任务详情
    private void openTaskDetail(int taskId) {
        // The result comes back to DrugInstructionTabActivity.onActivityResult, which reloads
        // every built tab on RESULT_OK whatever the request code.
        Navigator.openTaskDetailForResult(getActivity(),
                13057, taskId, "mission");
    }

    /**
     * Implemented by DrugInstructionTabActivity, which reloads the audit status for the tab marks.
     */
    public interface ClaimChangeListener {
        void onClaimChanged();
    }
}
