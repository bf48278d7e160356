/*
 * Gives every RecyclerView item the same pixel offset on all four sides.
 */
package cn.sylatec.medicinehelper.drug.widgets;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 四周等距的间隔
 */

public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing;
    public SpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Offsets of neighbours add up, so with spacing 8 two adjacent items are 16 apart while
        // the outer edges get 8.
        outRect.top = spacing;
        outRect.left = spacing;
        outRect.right = spacing;
        outRect.bottom = spacing;
    }
}
