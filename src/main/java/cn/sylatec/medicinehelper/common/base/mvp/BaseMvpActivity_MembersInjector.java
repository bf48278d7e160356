package cn.sylatec.medicinehelper.common.base.mvp;

/**
 * Members injection of BaseMvpActivity, called by the generated Dagger components: sets the
 * activity's presenter.
 */
public final class BaseMvpActivity_MembersInjector {

    private BaseMvpActivity_MembersInjector() {
    }

    public static <T extends BasePresenter> void injectPresenter(BaseMvpActivity<T> instance, T presenter) {
        PresenterInjector.setPresenter(instance, presenter);
    }

    public static <T extends BasePresenter> void injectMPresenter(BaseMvpActivity<T> instance, T presenter) {
        PresenterInjector.setPresenter(instance, presenter);
    }
}
