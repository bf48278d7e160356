/*
 * A ScrollView whose own touch handling can be switched off at run time; it starts out scrollable.
 */
package cn.sylatec.android.medicinehelper.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ExScrollView extends ScrollView {
	
	private boolean scrollable = true;

	public ExScrollView(Context context) {
		super(context);
	}
	
	public ExScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ExScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (this.scrollable) {
			return super.onTouchEvent(ev);
		} else {
			// Returning false leaves the event unconsumed, so ScrollView's drag handling in
			// onTouchEvent does not run while scrolling is disabled.
			return false;
		}
	}
	
	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}
}
