/*
 * Draws a fixed row of four equal blocks separated by white gaps and fills the first activeCount
 * blocks in an accent colour, growing in width as it animates. Sizes come from dp values at
 * construction. onMeasure reports that natural size unless the parent demands another, and
 * onSizeChanged adopts the final size. Only the height affects drawing, since block and gap widths
 * stay fixed. Drawing layers grey blocks, then one active rectangle from the left edge, then white
 * gap strips over both.
 */
package cn.sylatec.medicinehelper.common.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import cn.sylatec.medicinehelper.common.AppResources.ColorIds;

public class RangeLevelBar extends View {

    /**
     * 总的宽高
     */
    private int width;
    /**
     * Pixel height of every rectangle; it starts at maxCount dp and is replaced by the measured
     * height in onSizeChanged.
     */
    private int height;

    /**
     * 默认高度，单位dp
     */
    private int maxCount = 10;
    /**
     * 一个小矩形的宽度
     */
    private int blockWidthDp = 50;
    /**
     * 小矩形之间的间隔宽度
     */
    private int gapDp = 8;
    /**
     * 动画时长
     */
    private int animDuration = 300;
    /**
     * blockWidthDp converted to pixels once; it does not follow the view's measured width.
     */
    private int blockWidth;
    /**
     * 小矩形背景画笔
     */
    private Paint inactivePaint;
    /**
     * 小矩形之间的间隙画笔
     */
    private Paint gapPaint;
    /**
     * 激活背景画笔
     */
    private Paint activePaint;

    /**
     * 总共4个小矩形
     */
    private int blockCount = 4;

    /**
     * 默认激活1个矩形
     */
    private int activeCount = 1;

    /**
     * 小矩形背景颜色
     */
    private int inactiveColor;
    /**
     * 激活的小矩形背景颜色
     */
    private int activeColor;
    private int gap;
    /**
     * 动画绘制的宽度
     */
    private int animatedWidth = 0;


    public RangeLevelBar(Context context) {
        this(context, null);
    }

    public RangeLevelBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeLevelBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFromAttributes(context, attrs, defStyleAttr);
    }

    private void initFromAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // maxCount serves as the default height in dp. At density 2 the defaults give a 20 px
        // height, 100 px blocks, 16 px gaps and a width of 4 * 100 + 3 * 16 = 448 px. The width is
        // computed last because getAllWidth reads blockWidth and gap.
        height = dpToPx(context, maxCount);
        blockWidth = dpToPx(context, blockWidthDp);
        // These are colour resource ids; initPaints resolves them to colours.
        inactiveColor = ColorIds.color_ebebeb;
        activeColor = ColorIds.color_fc7075;
        gap = dpToPx(context, gapDp);
        width = getAllWidth();

        initPaints();
    }


    private void initPaints() {
        inactivePaint = new Paint();
        inactivePaint.setColor(getResources().getColor(inactiveColor));
        inactivePaint.setStyle(Paint.Style.FILL);
        gapPaint = new Paint();
        gapPaint.setColor(Color.WHITE);
        gapPaint.setStyle(Paint.Style.FILL);
        activePaint = new Paint();
        activePaint.setStyle(Paint.Style.FILL);
        activePaint.setColor(getResources().getColor(activeColor));
    }

    /**
     * Takes a colour resource id and rebuilds all paints; nothing is invalidated, so the change
     * shows on the next draw.
     */
    public void setActiveColorResId(int color) {
        activeColor = color;
        initPaints();
    }

    public void setActiveCount(int count) {
        // Caps the count at blockCount only. It neither redraws nor changes animatedWidth, so
        // startAnimation must follow for the new count to show.
        activeCount = count > blockCount ? blockCount : count;
    }

    private int getAllWidth() {
        return blockCount * blockWidth + (blockCount - 1) * gap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int viewWidth = this.width;
        int viewHeight = this.height;
        // EXACTLY takes the parent's size, AT_MOST caps the natural size at it, and UNSPECIFIED
        // keeps the natural size.
        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                viewWidth = widthSize;
                break;
            case MeasureSpec.AT_MOST:
                viewWidth = Math.min(viewWidth, widthSize);
                break;
        }
        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                viewHeight = heightSize;
                break;
            case MeasureSpec.AT_MOST:
                viewHeight = Math.min(viewHeight, heightSize);
                break;
        }
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Later draws use this height for every rectangle; the width is stored, but drawing still
        // uses the fixed block widths.
        width = w;
        height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Gaps are painted last so they cut the single active rectangle back into separate blocks.
        drawInactiveBlocks(canvas);
        drawActiveBlocks(canvas);
        drawGaps(canvas);
    }

    public void startAnimation() {
        // The target width ends at the right edge of block activeCount; at density 2 with
        // activeCount 2 that is 2 * 100 + 16 = 216 px. With activeCount 0 it is negative, which
        // drawActiveBlocks ignores through its activeCount check.
        int toWidth = activeCount * blockWidth + (activeCount - 1) * gap;
        // Each call builds a new animator that always starts from 0, so every call restarts the
        // fill from empty.
        ValueAnimator animator = ValueAnimator.ofInt(0, toWidth);
        animator.setDuration(animDuration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animatedWidth = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private void drawActiveBlocks(Canvas canvas) {
        if (animatedWidth == 0 || activeCount == 0) {
            return;
        }
        canvas.drawRect(0, 0, animatedWidth, height, activePaint);
        // Covers the gap areas inside the active fill; onDraw paints the same white strips again
        // afterwards.
        drawGaps(canvas);
    }


    private void drawInactiveBlocks(Canvas canvas) {
        for (int i = 1; i < blockCount + 1; i++) {
            // Block i starts after i - 1 blocks and i - 1 gaps, so at density 2 the left edges are
            // 0, 116, 232 and 348.
            int left = (i - 1) * blockWidth + (i - 1) * gap;
            canvas.drawRect(left, 0, left + blockWidth, height, inactivePaint);
        }
    }

    private void drawGaps(Canvas canvas) {
        for (int i = 1; i < blockCount; i++) {
            // The gap after block i starts at that block's right edge, i * blockWidth + (i - 1) *
            // gap, which gives 100, 216 and 332 at density 2, each 16 px wide.
            int left = i * blockWidth + (i - 1) * gap;
            canvas.drawRect(left, 0, left + gap, height, gapPaint);
        }
    }

    public int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 1.75 is 17.5,
        // which becomes 18.
        return (int) (dp * scale + 0.5f);
    }
}
