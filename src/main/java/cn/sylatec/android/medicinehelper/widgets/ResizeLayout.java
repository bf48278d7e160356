/*
 * A RelativeLayout that reports every size change, with the new and old width and height, to one
 * optional listener after the base class has handled it.
 */
package cn.sylatec.android.medicinehelper.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ResizeLayout extends RelativeLayout {

	private ResizeListener resizeListener;
	
	public ResizeLayout(Context context) {
		super(context);
	}

	public ResizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResizeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (null != resizeListener)
			resizeListener.onResize(w, h, oldw, oldh);
	}

	/**
	 * Setting a listener replaces the previous one, and passing null stops the notifications.
	 */
	public void setOnResizeListener(ResizeListener resizeListener) {
		this.resizeListener = resizeListener;
	}

	public interface ResizeListener {
		void onResize(int w, int h, int oldw, int oldh);
	}
}
