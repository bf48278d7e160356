/*
 * Supplies the upload task view to Dagger by asking the wrapped UploadModule for it on each get
 * call, and refuses to hand out null.
 */
package cn.sylatec.medicinehelper.user.biz.task.upload;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class UploadModule_ProvideViewFactory implements Factory<TaskContract.UploadTaskView> {
    private final UploadModule module;

    public UploadModule_ProvideViewFactory(UploadModule module) {
        this.module = module;
    }

    @Override
    public TaskContract.UploadTaskView get() {
        // If the module returns null, Dagger's checkNotNull throws a NullPointerException with
        // this message instead of injecting it.
        return Preconditions.checkNotNull(module.getView(), "Cannot return null from a "
                + "non-@Nullable @Provides method");
    }

    public static UploadModule_ProvideViewFactory create(UploadModule module) {
        return new UploadModule_ProvideViewFactory(module);
    }

}
