package cn.sylatec.medicinehelper.common.adapter;

import cn.sylatec.medicinehelper.common.AppResources;

import com.a.a.a.a.c.a_2;

/**
 * Supplies the footer layout and the loading, load-failed and load-end view ids inside it.
 */
public final class LoadMoreFooterView extends a_2 {
    @Override
    public int a() {
        return AppResources.LayoutRes.layout_adapter_foot_view;
    }

    @Override
    protected int b() {
        return AppResources.IdRes.loadingLayout;
    }

    @Override
    protected int c() {
        return AppResources.IdRes.loadFailText;
    }

    @Override
    protected int d() {
        return AppResources.IdRes.loadEndText;
    }
}
