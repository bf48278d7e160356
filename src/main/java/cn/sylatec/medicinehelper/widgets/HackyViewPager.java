/*
 * A ViewPager that can be locked so it ignores every swipe. It also treats an
 * IllegalArgumentException from the stock interception as "do not intercept" instead of crashing.
 */
package cn.sylatec.medicinehelper.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HackyViewPager extends ViewPager {

    private boolean locked;

    public HackyViewPager(Context context) {
        super(context);
        locked = false;
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        locked = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While locked it never intercepts, so child views still receive their touches.
        if (locked) {
            return false;
        }

        boolean result = false;
        try {
            // If the superclass throws IllegalArgumentException, result stays false and the event
            // passes on to the children.
            result = super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException ex) {
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When locked, the short-circuit keeps the event from the superclass, so no page drag can
        // start.
        return !locked && super.onTouchEvent(event);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
