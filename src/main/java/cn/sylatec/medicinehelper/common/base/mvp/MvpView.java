package cn.sylatec.medicinehelper.common.base.mvp;

/**
 * 通用MVP View<br/>
 * <p>所有View对外暴露的功能,在此统一定义。例如首页暴露出了刷新、加载下一页数据功能,
 * 就应该在这里定义。</p>
 */
public interface MvpView {
    /**
     * 当前网络是否可用
     */
    boolean isNetworkAvailable();
}
