/*
 * Vertical letter index bar: draws each entry of the letters array centered in fixed 20dp rows,
 * highlights the row under the finger, and reports changes to a listener and an optional preview
 * TextView. onDraw computes topOffset, and dispatchTouchEvent reuses it to turn a touch y into a
 * row index, so touches before the first draw see topOffset 0. Selection lives in selectedIndex:
 * set on a new in-range row, reset to -1 on release or cancel, and read by onDraw for the
 * highlight. The letters array is static, so setLetters replaces it for every instance.
 */
package cn.sylatec.medicinehelper.drug.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.util.DensityUtil;
import cn.sylatec.medicinehelper.drug.R;

/**
 * 字母表
 */
public class PySlideBar extends View {
    // 26个字母
    public static String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
    /**
     * -1 means no row is highlighted; any other value is an index into letters.
     */
    private int selectedIndex = -1;
    private Paint paint = new Paint();
    private TextView textView;
    /**
     * Written by onDraw and read by dispatchTouchEvent; it is negative when the rows are taller
     * than the view.
     */
    private int topOffset;
    private OnTouchingLetterChangedListener listener;
    private int itemHeight;

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public PySlideBar(Context context) {
        this(context, null);
    }

    public PySlideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PySlideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        itemHeight = DensityUtil.dip2px(context, 20.0F);
    }

    // 设置触摸的listener
    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    public void setLetters(String[] letters) {
        // Assigns the static field, so other PySlideBar instances draw the new array on their next
        // redraw; invalidate only redraws this view.
        this.letters = letters;
        this.invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int viewHeight = getHeight();
        int viewWidth = getWidth();
        // 字母整体垂直居中时顶部的偏移
        topOffset = (viewHeight - itemHeight * letters.length) / 2;
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(Color.parseColor("#666666"));
            paint.setAntiAlias(true);
            paint.setTextSize(DensityUtil.sp2px(getContext(), 12.0F));
            if (i == selectedIndex) {
                paint.setColor(Color.parseColor("#3399ff"));
                paint.setFakeBoldText(true);
            }

            float x = viewWidth / 2 - paint.measureText(letters[i]) / 2;
            // y is the text baseline at the bottom edge of row i; with topOffset 80 and itemHeight
            // 40, row 0 draws at 120 and row 1 at 160.
            float y = itemHeight * i + itemHeight + topOffset;
            canvas.drawText(letters[i], x, y, paint);
            // Clears the color and fake bold, so the highlight applies only to the selected letter
            // and the loop sets color and size again each time.
            paint.reset();
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        final int oldSelectedIndex = selectedIndex;
        final OnTouchingLetterChangedListener listener = PySlideBar.this.listener;

        // 出了区域时 index 保持 -1
        int index = -1;
        if (!(y < topOffset) && !(y > getHeight() - topOffset)) {
            // Maps y linearly over the band between topOffset and getHeight() - topOffset. With
            // height 1200 and offset 80, y = 200 gives 120 / 1040 * 26 = 3, so "D". y exactly at
            // the bottom edge gives letters.length, which the range check below drops.
            index = (int) ((y - topOffset) / (getHeight() - topOffset * 2) * letters.length);
        }
        switch (action) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // On release or cancel the bar goes transparent, the highlight and preview are
            // cleared, and onTouchEnded fires even if no letter was ever chosen.
            setBackground(new ColorDrawable(0x00000000));

            selectedIndex = -1;
            invalidate();
            if (textView != null) {
                textView.setVisibility(GONE);
            }

            // 通知触摸结束
            if (listener != null) {
                listener.onTouchEnded();
            }
            break;
        default:
            // Every other action, down and move included, shows the pressed background again.
            setBackgroundResource(R.drawable.py_sidebar_bg);
            // The listener is told only when the row changes; an out-of-range index leaves the
            // last selection and highlight as they were.
            if (oldSelectedIndex != index) {
                if (index >= 0 && index < letters.length) {
                    if (listener != null) {
                        listener.onLetterChanged(letters[index]);
                    }
                    if (textView != null) {
                        textView.setText(letters[index]);
                        textView.setVisibility(View.VISIBLE);
                    }

                    selectedIndex = index;
                    invalidate();
                }
            }
            break;
        }
        // Consuming every event keeps the move and up events of the gesture coming to this view.
        return true;
    }

    /**
     * 向外公开的触摸字母变化监听
     */
    public interface OnTouchingLetterChangedListener {
        void onLetterChanged(String s);

        void onTouchEnded();
    }

}
