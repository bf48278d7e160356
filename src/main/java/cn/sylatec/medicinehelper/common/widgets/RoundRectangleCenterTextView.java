/*
 * A text view that paints a filled rounded rectangle behind its text. The radius and fill colour
 * come from the tvs_backgroundRadius and tvs_backgroundColor XML attributes or from the two
 * setters. onMeasure keeps bounds equal to the measured size, and onDraw paints the rectangle
 * before the text view draws its text over it.
 */
package cn.sylatec.medicinehelper.common.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import cn.sylatec.medicinehelper.common.R;

public class RoundRectangleCenterTextView extends AppCompatTextView {

    private float cornerRadius = 0f;
    private RectF bounds = new RectF();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);


    public RoundRectangleCenterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    public RoundRectangleCenterTextView(Context context) {
        this(context, null);
    }

    public RoundRectangleCenterTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        getResources().getDisplayMetrics();
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundRectangleCenterTextView);
            cornerRadius = typedArray.getDimension(R.styleable.RoundRectangleCenterTextView_tvs_backgroundRadius, cornerRadius);
            // Only the state list's default colour is used, so pressed or other states don't
            // change the fill; with no colour attribute the paint keeps the Paint default.
            ColorStateList backgroundColor = typedArray.getColorStateList(R.styleable.RoundRectangleCenterTextView_tvs_backgroundColor);
            if (backgroundColor != null) {
                setLabelColor(backgroundColor.getDefaultColor());
            }
            typedArray.recycle();
        }
    }

    public void setLabelColor(int color) {
        paint.setColor(color);
    }

    public void setCornerRadius(int radius) {
        this.cornerRadius = radius;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        bounds.left = 0;
        bounds.right = getMeasuredWidth();
        bounds.top = 0;
        bounds.bottom = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // -1 << 31 evaluates to Integer.MIN_VALUE. Only a radius of exactly that value makes the
        // corner radius a twentieth of the width, by integer division: width 250 gives 12.
        if (cornerRadius == -1 << 31) {
            drawBackground(canvas, getWidth() / 20);
        } else {
            drawBackground(canvas, cornerRadius);
        }
        // The background is drawn first so the text lands on top of it.
        super.onDraw(canvas);
    }

    private void drawBackground(Canvas canvas, float cornerRadius) {
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
    }
}
