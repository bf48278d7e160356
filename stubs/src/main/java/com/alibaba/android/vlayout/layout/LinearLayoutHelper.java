/*
 * Stand-in for vlayout 1.2 (com.alibaba.android.vlayout.layout.LinearLayoutHelper): its items one below the other,
 * full width, with an optional gap (divider height, px) between them.
 */
package com.alibaba.android.vlayout.layout;

import com.alibaba.android.vlayout.LayoutHelper;

public class LinearLayoutHelper extends LayoutHelper {

    private int itemCount;
    private int dividerHeight;

    public LinearLayoutHelper() {
        this(0);
    }

    public LinearLayoutHelper(int dividerHeight) {
        this(dividerHeight, 0);
    }

    public LinearLayoutHelper(int dividerHeight, int itemCount) {
        // Unlike vlayout, which passes it through setDividerHeight, this stub stores a negative
        // divider height as given.
        this.dividerHeight = dividerHeight;
        setItemCount(itemCount);
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public void setItemCount(int itemCount) {
        if (itemCount < 0) {
            throw new IllegalArgumentException("negative item count " + itemCount);
        }
        this.itemCount = itemCount;
    }

    public void setDividerHeight(int dividerHeight) {
        this.dividerHeight = Math.max(0, dividerHeight);
    }

    public int getDividerHeight() {
        return dividerHeight;
    }
}
