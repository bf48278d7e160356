/*
 * Base MVP activity with swipe-back. The presenter is stored in a public field, and setContentView
 * installs the toolbar and the swipe listener. Every layout passed to setContentView must contain
 * R.id.toolbar, and createToolbarView must not return null. The presenter is detached in
 * onDestroy.
 */
package cn.sylatec.medicinehelper.common.base.mvp;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.R;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.inject.component.AppComponent;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.ObjectUtils;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;

/**
 * MVP模式的Activity<br/>
 * <p>通过泛型构造方法使用</p>
 *
 * @param <T> Presenter extends {@link BasePresenter} & implement {@link MvpView}<br/>
 *            应定义一个通用的MvpView,和共有方法供Presenter调用
 */
public abstract class BaseMvpActivity<T extends BasePresenter> extends BaseSwipeBackActivity implements MvpView {
    public T presenter;

    protected View toolbarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int contentId) {
        super.setContentView(contentId);

        // The lookup runs right after the layout is inflated, so the required toolbar must be in
        // this layout and not added later.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ObjectUtils.requireNonNull(toolbar, "can not find toolbar in your layout");
        toolbarView = ObjectUtils.requireNonNull(createToolbarView(), "toolbar view == null");
        // A DrugsToolbarView uses its dedicated initToolbar overload, and any other view goes
        // through the general one.
        if (toolbarView instanceof DrugsToolbarView) {
            initToolbar(toolbar, (DrugsToolbarView) toolbarView);
        } else {
            initToolbar(toolbar, toolbarView);
        }

        // Runs on every setContentView call, so each call adds another swipe listener.
        addSwipeListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    protected abstract View createToolbarView();

    /**
     * Subclasses use this to get the application-wide component from the application singleton.
     */
    protected AppComponent createAppComponent() {
        return CommonApplication.getInstance().getAppComponent();
    }

    @Override
    public boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable(mContext);
    }

}
