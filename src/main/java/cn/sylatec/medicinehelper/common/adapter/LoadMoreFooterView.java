/*
 * Footer layout for BaseQuickAdapter load-more; the three id getters tell the library which child
 * views to show for the loading, load-failed and load-ended states.
 */
package cn.sylatec.medicinehelper.common.adapter;

import cn.sylatec.medicinehelper.common.AppResources;

import com.chad.library.adapter.base.loadmore.LoadMoreView;

public final class LoadMoreFooterView extends LoadMoreView {
    @Override
    public int getLayoutId() {
        return AppResources.LayoutRes.layout_adapter_foot_view;
    }

    @Override
    protected int getLoadingViewId() {
        return AppResources.IdRes.loadingLayout;
    }

    @Override
    protected int getLoadFailViewId() {
        return AppResources.IdRes.loadFailText;
    }

    @Override
    protected int getLoadEndViewId() {
        return AppResources.IdRes.loadEndText;
    }
}
