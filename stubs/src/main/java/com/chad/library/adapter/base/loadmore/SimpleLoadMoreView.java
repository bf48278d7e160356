/*
 * Stand-in for BaseRecyclerViewAdapterHelper 2.9.x (com.chad.library.adapter.base.loadmore.SimpleLoadMoreView):
 * the default "load more" row. Its layout and ids are app resources (res/layout/brvah_quick_view_load_more.xml),
 * looked up by name because this module has no R class of its own.
 */
package com.chad.library.adapter.base.loadmore;

public final class SimpleLoadMoreView extends LoadMoreView {

    private static int layoutId;
    private static int loadingId;
    private static int failId;
    private static int endId;

    /** Looks the resource ids up once, in the package of the running app. */
    public static void resolveIds(android.content.Context context) {
        if (layoutId != 0) {
            return;
        }
        android.content.res.Resources res = context.getResources();
        String pkg = context.getPackageName();
        loadingId = res.getIdentifier("brvah_load_more_loading_view", "id", pkg);
        failId = res.getIdentifier("brvah_load_more_load_fail_view", "id", pkg);
        endId = res.getIdentifier("brvah_load_more_load_end_view", "id", pkg);
        layoutId = res.getIdentifier("brvah_quick_view_load_more", "layout", pkg);
    }

    @Override
    public int getLayoutId() {
        return layoutId;
    }

    @Override
    protected int getLoadingViewId() {
        return loadingId;
    }

    @Override
    protected int getLoadFailViewId() {
        return failId;
    }

    @Override
    protected int getLoadEndViewId() {
        return endId;
    }
}
