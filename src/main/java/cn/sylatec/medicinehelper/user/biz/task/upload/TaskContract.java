/*
 * View callbacks that UploadTaskPresenter, built by DaggerDrugInstructionComponent, uses to show
 * tasks, loading, empty and error states.
 */
package cn.sylatec.medicinehelper.user.biz.task.upload;

import cn.sylatec.medicinehelper.common.base.mvp.MvpView;
import cn.sylatec.medicinehelper.common.model.user.DrugTaskBean;

import java.util.ArrayList;

public interface TaskContract {
    interface UploadTaskView extends MvpView {
        void showTasks(ArrayList<DrugTaskBean> tasks);

        void showLoading();

        void hideLoading();

        void showEmptyState();

        void showError();
    }
}
