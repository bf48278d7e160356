package cn.sylatec.medicinehelper.user.biz.task.upload;

/**
 * Holds the view given at construction; getView returns that same reference, null included.
 */
public class UploadModule {

    private TaskContract.View2 view;

    public UploadModule(TaskContract.View2 view) {
        this.view = view;
    }

    public TaskContract.View2 getView() {
        return view;
    }
}
