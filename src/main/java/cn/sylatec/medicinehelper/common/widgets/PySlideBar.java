/*
 * A vertical index bar that draws a column of letters centred vertically and maps finger position
 * to a letter. onDraw computes topOffset, the empty band above and below the letters.
 * dispatchTouchEvent reuses that value to turn a y coordinate into an index, so before the first
 * draw touches map over the full height. Letter changes go to the listener and to an optional
 * TextView that shows the current letter; lifting or cancelling clears the selection and calls
 * onTouchEnd.
 */
package cn.sylatec.medicinehelper.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.AppResources.DrawableRes;
import cn.sylatec.medicinehelper.common.util.DensityUtil;

public class PySlideBar extends View {
    public String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H",
            "I", "J", "K", "L", "M", "N", "O", "P", "Q",
            "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private OnTouchingLetterChangedListener listener;
    private Paint paint = new Paint();//创建画笔

    private TextView letterTextView;

    /**
     * Row height per letter, fixed at 20 dp during construction.
     */
    private int letterHeight;

    /**
     * Recomputed on each draw; it is negative when the letters need more height than the view has.
     */
    private int topOffset;

    /**
     * 选中的字母索引
     */
    private int selectedIndex = -1;

    public PySlideBar(Context context) {
        this(context, null);
    }

    public PySlideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PySlideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        letterHeight = DensityUtil.dpToPx(getContext(), 20);
    }

    public void setLetters(String[] letters) {
        // The new array appears on the next draw, which also recomputes topOffset; an empty array
        // draws nothing and can never be selected.
        this.letters = letters;
        invalidate();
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
        // Example: a 1800 px view at density 3 has 60 px rows, so 26 letters take 1560 px and
        // topOffset is (1800 - 1560) / 2 = 120.
        topOffset = (viewHeight - (letterHeight * letters.length)) / 2;
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(Color.parseColor("#CCCCCC"));
            paint.setAntiAlias(true);//设置去锯齿
            paint.setTextSize(DensityUtil.spToPx(getContext(), 12));//设置字体的大小
            if (i == selectedIndex) {
                paint.setColor(Color.parseColor("#3399ff"));
                paint.setFakeBoldText(true);//设置是否为粗体字
            }
            float xPos = viewWidth / 2 - paint.measureText(letters[i]) / 2;
            // yPos is the text baseline at the bottom of row i, so in the example above row 0's
            // baseline is 60 + 120 = 180.
            float yPos = letterHeight * i + letterHeight + topOffset;
            canvas.drawText(letters[i], xPos, yPos, paint);
            // Resetting clears the bold flag and colour, so the highlight does not carry over to
            // the next letter.
            paint.reset();//重置画笔
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        final int oldSelectedIndex = selectedIndex;
        final PySlideBar.OnTouchingLetterChangedListener listener = this.listener;
        final int letterIndex;
        // Touches above or below the letter band give -1, which matches no letter and so leaves
        // the selection as it was.
        if (y < topOffset || y > getHeight() - topOffset) {
            letterIndex = -1;
        } else {
            // Scales the position within the band to the letter count. In the example above the
            // band is 1560 px: y = 150 gives 30 / 1560 * 26 = 0.5, letter 0, and y = 1679 gives
            // 25.98, letter 25. y = 1680 gives 26, which the range check below rejects.
            letterIndex = (int) ((y - topOffset) / (getHeight() - topOffset * 2) * letters.length);
        }

        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackground(new ColorDrawable(Color.TRANSPARENT));
                selectedIndex = -1;
                invalidate();
                if (letterTextView != null) {
                    letterTextView.setVisibility(View.GONE);
                }
                if (listener != null) {
                    listener.onTouchEnd();
                }
                break;

            // Every action other than UP and CANCEL, including DOWN and MOVE, shows the pressed
            // background.
            default:
                setBackgroundResource(DrawableRes.py_sidebar_bg);
                // The listener and the popup text update only when the finger moves onto a
                // different valid letter, not on every move event.
                if (oldSelectedIndex != letterIndex) {
                    if (letterIndex >= 0 && letterIndex < letters.length) {
                        if (listener != null) {
                            listener.onLetterChanged(letters[letterIndex]);
                        }
                        if (letterTextView != null) {
                            letterTextView.setText(letters[letterIndex]);
                            letterTextView.setVisibility(View.VISIBLE);
                        }
                        selectedIndex = letterIndex;
                        invalidate();
                    }
                }
                break;
        }
        // Consumes every event, so this view receives the whole gesture from DOWN to UP.
        return true;
    }

    public void setTextView(TextView textView) {
        this.letterTextView = textView;
    }

    public void setOnTouchingLetterChangedListener(
            PySlideBar.OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.listener = onTouchingLetterChangedListener;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchEnd();

        void onLetterChanged(String letter);
    }

}
