/*
 * While locked, neither interception nor touch handling reaches ViewPager, so swipes leave the
 * page where it is; unlocked, it behaves as ViewPager except that an IllegalArgumentException
 * during interception counts as no intercept.
 */
package cn.sylatec.medicinehelper.common.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that can be locked and ignores IllegalArgumentException while intercepting touches.
 */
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
        if (!locked) {
            try {
                return super.onInterceptTouchEvent(event);
            } catch (IllegalArgumentException e) {
                // ignore the error and don't intercept
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When locked, touches are reported as unhandled and ViewPager never sees them; the lock
        // can change mid-gesture and takes effect from the next event.
        return !locked && super.onTouchEvent(event);
    }

    public void setLocked(boolean isLocked) {
        this.locked = isLocked;
    }
}
