package cn.sylatec.medicinehelper.user.biz.task.upload;

public final class UploadModule_ProvideViewFactory implements a.a.b_2<TaskContract.View2> {
    private final UploadModule module;

    public UploadModule_ProvideViewFactory(UploadModule module) {
        this.module = module;
    }

    @Override
    public Object b() {
        return get();
    }

    public TaskContract.View2 get() {
        return a.a.c_2.a(module.getView(), "Cannot return null from a "
                + "non-@Nullable @Provides method");
    }

    public static UploadModule_ProvideViewFactory create(UploadModule module) {
        return new UploadModule_ProvideViewFactory(module);
    }

}
