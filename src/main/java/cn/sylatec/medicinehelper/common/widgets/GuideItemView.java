/*
 * Draws a centred, ellipsized text label on a rounded rectangle with a filled triangular tab in
 * its top-left corner. The constructors build the corner path once from two dp radii, and
 * onSizeChanged sizes the background rectangle to the view. onDraw paints the background, then the
 * tab, then lets the text view draw the text on top. updateColors rebuilds both paints and
 * redraws.
 */
package cn.sylatec.medicinehelper.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;

import cn.sylatec.medicinehelper.common.util.DensityUtil;

/**
 * 上面一个标签的效果
 */
public class GuideItemView extends AppCompatTextView {
    private int viewWidth;
    private int viewHeight;
    private String backgroundColor = "#ebebeb";
    private String textColor = "#ebebeb";
    private String defaultText="默认";
    private Paint fillPaint;
    private Paint pathPaint;
    private RectF contentRect;
    private float largeRadius;
    private int smallRadius;
    private Path clipPath;

    public GuideItemView(Context context) {
        this(context, null);
    }

    public GuideItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuideItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // largeRadius and smallRadius are converted from dp once here and never change afterwards,
        // so the tab keeps a fixed size on screen.
        largeRadius = DensityUtil.dip2px(context, 20.0F);
        initPaints();
        smallRadius = DensityUtil.dip2px(context, 6.0F);
        // With small radius s and large radius L, the polygon runs from (0,s) down to (0,L+s),
        // diagonally up to (L+s,0), back to (s,0), and the arc adds the quarter circle of the
        // rounded corner. Filled, this gives a triangle that hugs the rounded top-left corner.
        clipPath = new Path();
        clipPath.moveTo(0, smallRadius);
        clipPath.lineTo(0, largeRadius + smallRadius);
        clipPath.lineTo(largeRadius + smallRadius, 0);
        clipPath.lineTo(smallRadius, 0);
        clipPath.addArc(new RectF(0, 0, smallRadius * 2, smallRadius * 2), 180, 90);
        setEllipsize(TextUtils.TruncateAt.END);
        setGravity(Gravity.CENTER);
        setTextColor(Color.parseColor(textColor));
        // Equal 12dp padding on every side keeps the text clear of the corner tab and the rounded
        // edges.
        int padding = DensityUtil.dip2px(context, 12.0F);
        setPadding(padding, padding, padding, padding);
        setText(defaultText);
        setTextSize(12);
    }

    /**
     * this(context) has already built the paints from the default colours, so updateColors is
     * needed here to rebuild them with the given colours.
     */
    public GuideItemView(Context context, String defaultText, String backgroundColor, String textColor) {
        this(context);
        this.defaultText = defaultText;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        updateColors(backgroundColor, textColor);
        setText(defaultText);
    }

    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor(backgroundColor));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(10f);

        // The corner tab is filled with the text colour, so it always matches the label's text.
        pathPaint = new Paint();
        pathPaint.setColor(Color.parseColor(textColor));
        pathPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // onDraw uses this rectangle, so the view relies on a size change happening before it is
        // first drawn.
        contentRect = new RectF(0, 0, viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background uses the same small radius as the tab's arc, so the tab's curved edge
        // lines up with the rounded corner.
        canvas.drawRoundRect(contentRect, smallRadius, smallRadius, fillPaint);
        canvas.drawPath(clipPath, pathPaint);
        super.onDraw(canvas);
    }

    /**
     * Both strings go through Color.parseColor, which throws IllegalArgumentException for colour
     * strings it cannot parse.
     */
    public void updateColors(String backgroundColor, String textColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        initPaints();
        setTextColor(Color.parseColor(textColor));
        invalidate();
    }
}
