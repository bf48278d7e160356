/*
 * Fragment base for MVP screens that holds a presenter and answers the network-availability query
 * from MvpView.
 */
package cn.sylatec.medicinehelper.common.base.mvp;

import cn.sylatec.medicinehelper.common.util.NetworkUtils;

public class BaseFragment<T extends BasePresenter> extends cn.sylatec.medicinehelper.common.base.fragment.BaseFragment
        implements MvpView{

    public T presenter;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is optional. When one is set, it drops its view and cancels its
        // subscriptions when the fragment is destroyed.
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    public boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable(context);
    }
}
