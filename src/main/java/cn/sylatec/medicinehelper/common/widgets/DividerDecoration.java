/*
 * Draws a drawable divider between the children of a RecyclerView and reserves room for it.
 * getItemOffsets adds the divider's intrinsic height (vertical) or width (horizontal) after every
 * item except the adapter's last one. onDraw picks drawVertical or drawHorizontal by orientation,
 * which setOrientation limits to the two LinearLayoutManager values. The constructor with insets
 * swaps the parent's horizontal padding for fixed start and end offsets on vertical dividers.
 */
package cn.sylatec.medicinehelper.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerDecoration extends RecyclerView.ItemDecoration {

  private int orientation;
  private Drawable divider;
  private int skipIndex = -1;
  private int insetStart;
  private int insetEnd;

  public DividerDecoration(Context context, int resId, int orientation) {
    divider = ContextCompat.getDrawable(context, resId);
    setOrientation(orientation);
  }

  public DividerDecoration(Context context, int resId, int orientation, int insetStart, int insetEnd) {
    this(context, resId, orientation);
    this.insetStart = insetStart;
    this.insetEnd = insetEnd;
  }

  public void setOrientation(int orientation) {
    if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
      throw new IllegalArgumentException("invalid orientation");
    }
    this.orientation = orientation;
  }

  @Override public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    if (orientation == LinearLayoutManager.VERTICAL) {
      drawVertical(c, parent);
    } else {
      drawHorizontal(c, parent);
    }
  }

  /**
   * Each divider spans the row and sits just under a child's bottom margin, in the gap
   * getItemOffsets reserved. The last attached child and the child at skipIndex get none;
   * skipIndex counts attached children, not adapter positions.
   */
  public void drawVertical(Canvas c, RecyclerView parent) {
    final int left;
    final int right;
    // Insets apply only when at least one is non-zero. Example: width 1080, insetStart 32,
    // insetEnd 0 gives left 32 and right 1080.
    if (insetStart == 0 && insetEnd == 0) {
      left = parent.getPaddingLeft();
      right = parent.getWidth() - parent.getPaddingRight();
    } else {
      left = insetStart;
      right = parent.getWidth() - insetEnd;
    }

    final int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      if (i == childCount - 1 || i == skipIndex) {
        continue;
      }
      final View child = parent.getChildAt(i);
      final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
      final int top = child.getBottom() + params.bottomMargin;
      final int bottom = top + divider.getIntrinsicHeight();
      divider.setBounds(left, top, right, bottom);
      divider.draw(c);
    }
  }

  /**
   * A full-height bar is drawn right of each child's right margin, bounded by the parent's
   * vertical padding, with no child skipped.
   */
  public void drawHorizontal(Canvas c, RecyclerView parent) {
    final int top = parent.getPaddingTop();
    final int bottom = parent.getHeight() - parent.getPaddingBottom();

    final int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View child = parent.getChildAt(i);
      final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
      final int left = child.getRight() + params.rightMargin;
      final int right = left + divider.getIntrinsicWidth();
      divider.setBounds(left, top, right, bottom);
      divider.draw(c);
    }
  }

  @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    int position = parent.getChildAdapterPosition(view);
    // Compares adapter positions, so with 5 items only position 4 keeps a zero offset; the others
    // get the divider size on the bottom or right edge.
    if (position != parent.getAdapter().getItemCount() - 1) {
      if (orientation == LinearLayoutManager.VERTICAL) {
        outRect.set(0, 0, 0, divider.getIntrinsicHeight());
      } else {
        outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
      }
    }
  }
}
