/*
 * Drives the task center screen in a fixed chain: loadSignInfo reads the sign-in state, then
 * loadTaskList merges the daily tasks with a resume task state, then loadDailyTasks fetches the
 * second list and hands counts to the view. The chain continues after a successful sign-in read,
 * and after a failed one only while the network is up. Two fields carry state across calls:
 * dingDangCount is the baseline that refreshDingDangCount diffs against, and taskList caches the
 * last combined list so notifyTaskCounts can recount without a request. Every callback returns
 * early when view is null.
 */
package cn.sylatec.medicinehelper.user.biz.task;

import cn.sylatec.medicinehelper.common.base.mvp.BasePresenter;
import cn.sylatec.medicinehelper.common.model.CommonResult;
import cn.sylatec.medicinehelper.common.model.ResumeState;
import cn.sylatec.medicinehelper.common.network.api.DrugService;
import cn.sylatec.medicinehelper.common.network.api.JobApi;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.network.model.sign.SignBean;
import cn.sylatec.medicinehelper.common.network.model.sign.TaskBean;
import cn.sylatec.medicinehelper.common.network.rx.RxSchedulers;
import cn.sylatec.medicinehelper.common.util.ToastUtil;

import io.reactivex.functions.BiFunction;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 签到任务logic
 */

public class SignTaskPresenter extends BasePresenter<TaskContract.TaskView> {

    /**
     * Source of the sign-in and task requests, injected through the constructor.
     */
    private DrugService repository;

    /**
     * Last known balance, written by loadSignInfo and refreshDingDangCount and used by
     * refreshDingDangCount as the baseline for its delta.
     */
    private double dingDangCount;
    /**
     * Stays null until loadDailyTasks succeeds or fails with a claim task, so notifyTaskCounts
     * does nothing before then.
     */
    private List<TaskBean> taskList;

    SignTaskPresenter(TaskContract.TaskView view, DrugService repository) {
        this.view = view;
        this.repository = repository;
    }

    public void loadSignInfo() {
        addDisposable(repository.subscribeSign(new ResultCallback<SignBean>() {
            @Override
            public void onSuccess(SignBean result) {
                if (view == null) {
                    return;
                }
                if (result != null) {
                    dingDangCount = result.dingDangCount;
                    // Results are only shown when the user has not signed yet and day is positive;
                    // a null reward or a type other than 1 or 2 falls back to showSignResult,
                    // while onSignUpdated runs in every non-null case.
                    if (!result.haveSign && result.day > 0) {
                        if (result.reward == null) {
                            view.showSignResult(result);
                        } else if (result.reward.type == 1) {
                            view.onSignSuccess(result);
                        } else if (result.reward.type == 2) {
                            view.onSignFailed(result);
                        } else {
                            view.showSignResult(result);
                        }
                    }
                    view.onSignUpdated(result);
                }
                // Runs even when the result is null, so a successful sign-in read always moves on
                // to the task list.
                loadTaskList();
            }

            @Override
            public void onError(Throwable e) {
                if (view == null) {
                    return;
                }
                // Offline stops the chain with a toast, while other errors still load tasks; the
                // cast requires the view to be a TaskCenterActivity.
                if (!view.isNetworkAvailable()) {
                    ToastUtil.showNetworkError(((TaskCenterActivity) view));
                } else {
                    loadTaskList();
                }
            }
        }));
    }

    /**
     * Example: with a stored 10.0 and a new 13.4, showProgress(13.4, 3, true) is called and 13.4
     * becomes the baseline; equal values show nothing, and errors leave the baseline untouched.
     */
    public void refreshDingDangCount() {
        addDisposable(repository.subscribeSign(new ResultCallback<SignBean>() {
            @Override
            public void onSuccess(SignBean result) {
                if (view == null) {
                    return;
                }
                if (result != null) {
                    double newDingDangCount = result.dingDangCount;
                    if (newDingDangCount > dingDangCount) {
                        view.showProgress(newDingDangCount, (int) Math.round(newDingDangCount - dingDangCount), true);
                    } else if (newDingDangCount < dingDangCount) {
                        view.showProgress(newDingDangCount, (int) Math.round(dingDangCount - newDingDangCount), false);
                    }
                    dingDangCount = newDingDangCount;
                }
            }

            @Override
            public void onError(Throwable e) {
            }
        }));
    }

    public void loadTaskList() {
        // zip emits only when both requests succeed, so a failure in either one lands in onError
        // below.
        addDisposable(RxSchedulers.subscribeWithSchedulers(Observable.zip(repository.getApi().getDailyTasks(),
                JobApi.getInstance().getJobService().getResumeDrugsTaskState(), new BiFunction<List<TaskBean>, CommonResult<ResumeState>, List<TaskBean>>() {
                    @Override
                    public List<TaskBean> apply(List<TaskBean> taskBeanList, CommonResult<ResumeState> resumeStateCommonResult) {
                        if (taskBeanList == null) {
                            taskBeanList = new ArrayList<>();
                        }
                        //简历任务放在末尾
                        if (resumeStateCommonResult != null && resumeStateCommonResult.resultsValid()) {
                            ResumeState re = resumeStateCommonResult.results.item;
                            TaskBean taskBean = new TaskBean();
                            if (re.taskProcess == 1) {
                                taskBean.type = 1101;
                            } else if (re.taskProcess == 2 || re.taskProcess == 3) {
                                taskBean.type = 1102;
                            }
                            taskBean.name = re.title;
                            taskBean.detail = re.detail;
                            taskBean.taskProcess = re.taskProcess;
                            taskBean.url = re.url;
                            taskBeanList.add(taskBean);
                        }
                        return taskBeanList;
                    }
                }), new ResultCallback<List<TaskBean>>() {

            @Override
            public void onSuccess(List<TaskBean> result) {
                if (view == null) {
                    return;
                }
                TaskBean signTaskBean = null;
                if (result == null || result.isEmpty()) {
                    view.showTasks(Collections.<TaskBean>emptyList());
                } else {
                    // Only the last item is inspected, since that is where the zip function puts
                    // the resume task.
                    TaskBean last = result.get(result.size() - 1);
                    if (last.type == 1101 || last.type == 1102) {
                        signTaskBean = last;
                        if (signTaskBean.type == 1101) {
                            // A 1101 task is hidden from this list but is still passed to
                            // loadDailyTasks; a 1102 task stays and gets status 2 for process 3,
                            // otherwise 1.
                            result.remove(signTaskBean);
                        } else {
                            if (last.taskProcess == 3) {//审核中status = 2
                                last.status = 2;
                            } else {
                                last.status = 1;
                            }
                        }
                    }
                    view.showTasks(result);
                }
                // signTaskBean stays null when the list was empty or its last item is not a resume
                // task, so loadDailyTasks adds nothing.
                loadDailyTasks(signTaskBean);
            }

            @Override
            public void onError(Throwable e) {
                if (view == null) {
                    return;
                }
                if (!view.isNetworkAvailable()) {
                    ToastUtil.showNetworkError(((TaskCenterActivity) view));
                } else {
                    loadDailyTasks(null);
                }
                // The list is cleared on every error, and loadDailyTasks(null) only runs when
                // online.
                view.showTasks(Collections.<TaskBean>emptyList());
            }
        }));
    }

    /**
     * Builds a fresh type 1101 bean from taskProcess and url, whichever of 1101 or 1102 came in;
     * process 1 gives status 1, 2 or 3 gives status 2, and other values keep the default status.
     */
    private TaskBean toClaimTask(TaskBean re) {
        if (re == null) {
            return null;
        }

        TaskBean taskBean = new TaskBean();
        taskBean.name = "";
        taskBean.type = 1101;
        taskBean.detail = "";
        taskBean.taskProcess = re.taskProcess;
        if (re.taskProcess == 1) {
            taskBean.status = 1;
        } else if (re.taskProcess == 2 || re.taskProcess == 3) {
            taskBean.status = 2;
        }

        taskBean.url = re.url;
        return taskBean;

    }

    /**
     * Appends the converted claim task to the fetched list, then counts tasks whose status is not
     * 1. Example: five tasks with two at status 1 give total 5, count 3 and two available items.
     */
    private void loadDailyTasks(final TaskBean claimTask) {
        final TaskBean re = toClaimTask(claimTask);
        addDisposable(repository.subscribeTasks(new ResultCallback<List<TaskBean>>() {
            @Override
            public void onSuccess(List<TaskBean> result) {
                if (view == null) {
                    return;
                }

                List<TaskBean> taskBeans = result;

                if (taskBeans == null) {
                    taskBeans = new ArrayList<>();
                }

                //如果该任务不为空，就加上去
                if (re != null) {
                    taskBeans.add(re);
                }

                int total = taskBeans.size();
                int count = taskBeans.size();
                ArrayList<TaskBean> available = new ArrayList<>();
                // A new copy replaces the cache, so notifyTaskCounts later recounts this exact
                // list.
                taskList = new ArrayList<>();
                taskList.addAll(taskBeans);
                if (!taskBeans.isEmpty()) {
                    for (TaskBean taskBean : taskList) {
                        if (taskBean.status == 1) {
                            count--;
                            available.add(taskBean);
                        }
                    }
                }

                showTasks(total, count, available);
            }

            @Override
            public void onError(Throwable e) {
                // With a claim task, only that task is shown, with total 1 and count 1 when under
                // review, else 0; without one, a message and an empty page follow and taskList
                // keeps its old value.
                if (view == null) {
                    return;
                }
                //如果该任务不为空，就显示该任务
                if (re != null) {
                    taskList = new ArrayList<>();
                    taskList.add(re);
                    List<TaskBean> tmp = new ArrayList<>();
                    tmp.add(re);
                    int total = taskList.size();
                    int count;
                    if (re.status == 2) {
                        //status = 2 审核中，置灰色
                        count = 1;
                    } else {
                        count = 0;
                    }
                    view.showTaskPage(tmp, count, total);
                } else {
                    if (!view.isNetworkAvailable()) {
                        ToastUtil.showNetworkError(((TaskCenterActivity) view));
                    } else {
                        ToastUtil.show((TaskCenterActivity) view, "请求出错，请稍后重试");
                    }
                    view.showTaskPage(Collections.<TaskBean>emptyList(), 0, 0);
                }
            }
        }));
    }

    /**
     * Recounts the cached list the same way loadDailyTasks does, without any request.
     */
    public void notifyTaskCounts() {
        if (view == null || taskList == null || taskList.isEmpty()) {
            return;
        }
        int total = taskList.size();
        int count = taskList.size();
        ArrayList<TaskBean> available = new ArrayList<>();
        for (TaskBean taskBean : taskList) {
            if (taskBean.status == 1) {
                count--;
                available.add(taskBean);
            }
        }
        showTasks(total, count, available);
    }

    /**
     * The view's getTaskCount picks the list: 0 shows every cached task, 1 shows only status-1
     * tasks, and any other value leaves the page unchanged.
     */
    private void showTasks(int total, int count, ArrayList<TaskBean> available) {
        switch (view.getTaskCount()) {
            case 0:
                view.showTaskPage(taskList, count, total);
                break;
            case 1:
                view.showTaskPage(available, count, total);
                break;
            default:
        }
    }
}
