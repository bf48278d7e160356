/*
 * Injection entry point that gives TaskCenterActivity its presenter.
 */
package cn.sylatec.medicinehelper.user.biz.task;

public interface TaskComponent {

    void inject(TaskCenterActivity taskCenterActivity);
}
