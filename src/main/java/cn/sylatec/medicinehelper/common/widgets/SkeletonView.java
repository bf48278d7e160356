/*
 * A plain view whose only added behaviour is setting its background to the color_f2f2f2 colour
 * resource each time it draws, after the default drawing.
 */
package cn.sylatec.medicinehelper.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import cn.sylatec.medicinehelper.common.R;

public class SkeletonView extends View {

  public SkeletonView(Context context) {
    this(context, null);
  }

  public SkeletonView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SkeletonView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    setBackgroundColor(getResources().getColor(R.color.color_f2f2f2));
  }
}
