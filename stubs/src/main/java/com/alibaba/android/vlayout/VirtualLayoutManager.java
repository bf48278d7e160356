/*
 * Stand-in for vlayout 1.2 (com.alibaba.android.vlayout.VirtualLayoutManager), which Maven Central does not
 * serve. Written for this project from its callers, which use only LinearLayoutHelper runs: a vertical
 * LinearLayoutManager whose adapter items are split into consecutive runs, one per LayoutHelper, each run
 * keeping the gap its helper asks for between its items.
 */
package com.alibaba.android.vlayout;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.android.vlayout.layout.LinearLayoutHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VirtualLayoutManager extends LinearLayoutManager {

    private List<LayoutHelper> helpers = Collections.emptyList();

    private final RecyclerView.ItemDecoration gaps = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            LayoutHelper helper = findHelper(position);
            if (helper instanceof LinearLayoutHelper && !helper.isInRange(position - 1)) {
                outRect.set(0, 0, 0, 0); // first item of its run
            } else if (helper instanceof LinearLayoutHelper) {
                outRect.set(0, ((LinearLayoutHelper) helper).getDividerHeight(), 0, 0);
            }
        }
    };

    public VirtualLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }

    /** Gives each helper, in order, the next getItemCount() adapter positions. */
    public void setLayoutHelpers(List<LayoutHelper> helpers) {
        int start = 0;
        List<LayoutHelper> copy = new ArrayList<>();
        if (helpers != null) {
            for (LayoutHelper helper : helpers) {
                int count = helper.getItemCount();
                helper.setRange(start, start + count - 1);
                start += count;
                copy.add(helper);
            }
        }
        this.helpers = copy;
        requestLayout();
    }

    public List<LayoutHelper> getLayoutHelpers() {
        return Collections.unmodifiableList(helpers);
    }

    public LayoutHelper findHelper(int position) {
        for (LayoutHelper helper : helpers) {
            if (helper.isInRange(position)) {
                return helper;
            }
        }
        return null;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        view.removeItemDecoration(gaps);
        view.addItemDecoration(gaps);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        view.removeItemDecoration(gaps);
    }
}
