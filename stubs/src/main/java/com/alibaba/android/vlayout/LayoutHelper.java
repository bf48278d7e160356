/*
 * Stand-in for vlayout 1.2 (com.alibaba.android.vlayout.LayoutHelper), which Maven Central does not serve: lays
 * out one run of consecutive adapter items; VirtualLayoutManager gives each helper its range in turn.
 */
package com.alibaba.android.vlayout;

public abstract class LayoutHelper {

    private int rangeStart = -1;
    private int rangeEnd = -1;

    /** How many adapter items this helper lays out. */
    public abstract int getItemCount();

    public abstract void setItemCount(int itemCount);

    /** Set by VirtualLayoutManager: the adapter positions [start, end] of this helper. */
    public void setRange(int start, int end) {
        if (end - start + 1 != getItemCount()) {
            throw new IllegalArgumentException("range [" + start + ", " + end + "] does not hold "
                    + getItemCount() + " items");
        }
        rangeStart = start;
        rangeEnd = end;
    }

    public boolean isInRange(int position) {
        return position >= rangeStart && position <= rangeEnd;
    }
}
