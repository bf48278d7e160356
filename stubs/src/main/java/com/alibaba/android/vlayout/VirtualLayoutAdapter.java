/*
 * Stand-in for vlayout 1.2 (com.alibaba.android.vlayout.VirtualLayoutAdapter): a RecyclerView adapter that hands
 * its LayoutHelpers (one per run of its items) to its VirtualLayoutManager.
 */
package com.alibaba.android.vlayout;

import android.support.v7.widget.RecyclerView;

import java.util.List;

public abstract class VirtualLayoutAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected VirtualLayoutManager mLayoutManager;

    public VirtualLayoutAdapter(VirtualLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
    }

    public void setLayoutHelpers(List<LayoutHelper> helpers) {
        mLayoutManager.setLayoutHelpers(helpers);
    }

    public List<LayoutHelper> getLayoutHelpers() {
        return mLayoutManager.getLayoutHelpers();
    }
}
