/*
 * Holds the upload task view given to its constructor and returns that same instance from getView.
 */
package cn.sylatec.medicinehelper.user.biz.task.upload;

public class UploadModule {

    private TaskContract.UploadTaskView view;

    public UploadModule(TaskContract.UploadTaskView view) {
        this.view = view;
    }

    public TaskContract.UploadTaskView getView() {
        return view;
    }
}
