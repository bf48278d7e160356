/*
 * Detects taps on the right compound drawable. onTouchEvent checks each finger-up against the
 * drawable's area and calls the listener before the normal EditText handling.
 */
package cn.sylatec.sso.v2.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * An EditText whose right drawable can be tapped (e.g. to show the password).
 */
public class MutableEditText extends AppCompatEditText {

    public interface DrawableClickListener {
        void onDrawableClick();
    }

    private DrawableClickListener drawableClickListener;

    public MutableEditText(Context context) {
        this(context, null);
    }

    public MutableEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public MutableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        drawableClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 is the right drawable. Its area lies between the total right padding, which
        // includes the drawable and its gap, and the plain right padding. For example, width 300,
        // total padding 60 and padding 12 accept x above 240 and below 288.
        if (event.getAction() == MotionEvent.ACTION_UP && drawableClickListener != null
                && getCompoundDrawables()[2] != null
                && event.getX() > getWidth() - getTotalPaddingRight()
                && event.getX() < getWidth() - getPaddingRight()) {
            drawableClickListener.onDrawableClick();
        }
        // The event still goes to the superclass, so the field handles the same touch as usual
        // even after the listener fires.
        return super.onTouchEvent(event);
    }
}
