/*
 * Holds the task view that the task component passes into its presenter.
 */
package cn.sylatec.medicinehelper.user.biz.task;

public class TaskModule {

    private TaskContract.TaskView task;

    public TaskModule(TaskContract.TaskView task) {
        this.task = task;
    }

    public TaskContract.TaskView getTask() {
        return task;
    }
}
