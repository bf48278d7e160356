/*
 * Stand-in for BaseRecyclerViewAdapterHelper 2.9.x (com.chad.library.adapter.base.loadmore.LoadMoreView): the
 * "load more" row at the end of a BaseQuickAdapter. A subclass names the layout and, inside it, the views shown
 * while loading, after a failed load and at the end of the data; this class shows the one for the current status.
 */
package com.chad.library.adapter.base.loadmore;

import android.view.View;

import com.chad.library.adapter.base.BaseViewHolder;

public abstract class LoadMoreView {

    public static final int STATUS_DEFAULT = 1;
    public static final int STATUS_LOADING = 2;
    public static final int STATUS_FAIL = 3;
    public static final int STATUS_END = 4;

    private int loadMoreStatus = STATUS_DEFAULT;
    private boolean loadMoreEndGone = false;

    public void setLoadMoreStatus(int loadMoreStatus) {
        this.loadMoreStatus = loadMoreStatus;
    }

    public int getLoadMoreStatus() {
        return loadMoreStatus;
    }

    public void convert(BaseViewHolder holder) {
        switch (loadMoreStatus) {
            case STATUS_LOADING:
                show(holder, getLoadingViewId());
                break;
            case STATUS_FAIL:
                show(holder, getLoadFailViewId());
                break;
            case STATUS_END:
                show(holder, loadMoreEndGone ? 0 : getLoadEndViewId());
                break;
            case STATUS_DEFAULT:
            default:
                show(holder, 0);
                break;
        }
    }

    private void show(BaseViewHolder holder, int shownId) {
        int[] ids = {getLoadingViewId(), getLoadFailViewId(), getLoadEndViewId()};
        for (int id : ids) {
            if (id == 0) {
                continue;
            }
            View view = holder.getView(id);
            if (view != null) {
                view.setVisibility(id == shownId ? View.VISIBLE : View.GONE);
            }
        }
    }

    public final void setLoadMoreEndGone(boolean loadMoreEndGone) {
        this.loadMoreEndGone = loadMoreEndGone;
    }

    public final boolean isLoadEndMoreGone() {
        return getLoadEndViewId() == 0 || loadMoreEndGone;
    }

    /** The layout of the whole row. */
    public abstract int getLayoutId();

    /** The view shown while the next page loads. */
    protected abstract int getLoadingViewId();

    /** The view shown after a failed load; a click on it loads again. */
    protected abstract int getLoadFailViewId();

    /** The view shown once there is nothing more to load (0: none). */
    protected abstract int getLoadEndViewId();
}
