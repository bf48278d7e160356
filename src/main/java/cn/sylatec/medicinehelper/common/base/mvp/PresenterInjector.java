package cn.sylatec.medicinehelper.common.base.mvp;

/**
 * Presenter注入器
 */
public final class PresenterInjector<T extends BasePresenter> {

    /**
     * 对泛型做一层封装,使其曾检查,确保Presenter类型与activity中声明的相同
     *
     * @param activity {@link BaseMvpActivity}
     * @param presenter Presenter
     */
    public static <T extends BasePresenter> void setPresenter(
            BaseMvpActivity<T> activity, T presenter) {
        // This overwrites any earlier presenter without detaching it.
        activity.presenter = presenter;
    }
}
