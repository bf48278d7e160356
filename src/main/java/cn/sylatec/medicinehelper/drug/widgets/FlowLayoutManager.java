/*
 * Places every adapter item in reading order, wrapping to a new row when its decorated width would
 * pass the right padding edge, and scrolls the whole block vertically. onLayoutChildren attaches
 * and positions all items at once and records totalHeight. scrollVerticallyBy then shifts the
 * attached children and keeps scrollOffset within range.
 */
package cn.sylatec.medicinehelper.drug.widgets;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays the items out left to right and wraps to a new row when the next one no longer fits, like
 * words on a line. Item decorations (SpacingDecoration) are counted in each item's size.
 */
public class FlowLayoutManager extends RecyclerView.LayoutManager {

    /**
     * Content height from the last layout, top and bottom padding included; it bounds scrolling.
     */
    private int totalHeight;
    /**
     * Pixels scrolled down from the top, kept between 0 and max(0, totalHeight - getHeight()).
     */
    private int scrollOffset;

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        if (getItemCount() == 0) {
            totalHeight = 0;
            scrollOffset = 0;
            return;
        }
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int x = left;
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getItemCount(); i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int w = getDecoratedMeasuredWidth(child);
            int h = getDecoratedMeasuredHeight(child);
            // An item wraps only when it is not first in its row, so an item wider than the row
            // still sits alone at the left. Example: right 300, x 250, w 80 wraps.
            if (x + w > right && x > left) {
                x = left;
                y += rowHeight;
                rowHeight = 0;
            }
            layoutDecorated(child, x, y - scrollOffset, x + w, y + h - scrollOffset);
            x += w;
            rowHeight = Math.max(rowHeight, h);
        }
        totalHeight = y + rowHeight + getPaddingBottom();
        // If the content shrank, the old offset can pass the new end, so children are shifted back
        // and the offset is clamped.
        int clamped = Math.min(scrollOffset, Math.max(0, totalHeight - getHeight()));
        offsetChildrenVertical(scrollOffset - clamped);
        scrollOffset = clamped;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int max = Math.max(0, totalHeight - getHeight());
        // With totalHeight 1000 and height 600, max is 400; offset 380 plus dy 50 gives target
        // 400, consumed 20.
        int target = Math.max(0, Math.min(max, scrollOffset + dy));
        int consumed = target - scrollOffset;
        scrollOffset = target;
        offsetChildrenVertical(-consumed);
        return consumed;
    }
}
