/*
 * Custom view that draws a single row of text tabs and highlights the selected one. setTabs
 * supplies the names and the selected name. onDraw places the tabs left to right in fixed-width
 * cells, each twice the text size, and for the selected tab fills a grey rectangle behind it and
 * draws its label in red; the others are drawn in grey. onMeasure fixes the height at twice the
 * text size and takes the width from the spec.
 */
package cn.sylatec.medicinehelper.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 标签页控件
 */
public class TabView extends View {

    private Paint bgPaint, textPaint, selectedTextPaint;

    private int textSize;

    private String selectedTab;

    private String[] tabs;

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);

        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setStrokeJoin(Paint.Join.ROUND);
        bgPaint.setColor(0xffe8e8e8);
        bgPaint.setStrokeWidth(2);

        // 18 dp converted to pixels; this single value sets the text size, the tab cell width and
        // the view height.
        textSize = dpToPx(18);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setColor(0xff666666);
        textPaint.setTextAlign(Paint.Align.CENTER);

        selectedTextPaint = new Paint();
        selectedTextPaint.setAntiAlias(true);
        selectedTextPaint.setTextSize(textSize);
        selectedTextPaint.setTextAlign(Paint.Align.CENTER);
        selectedTextPaint.setColor(0xffe66767);
    }

    public int dpToPx(int dp) {
        Resources resources = getContext().getResources();
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                resources.getDisplayMetrics()
        );
    }

    public void setTabs(String[] names, String selected) {
        tabs = names;
        selectedTab = selected;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (tabs != null) {
            int height = getHeight();
            // The baseline sits a quarter of the height above the bottom; for example, a height of
            // 100 px gives y = 75.
            int y = height - (height / 4);
            // Cells are 2 × textSize wide regardless of label length; at textSize 36 px, tab index
            // 2 spans 144 to 216 px with its text centred at 180.
            int w = textSize * 2;
            int offset = dpToPx(3);

            for (int i = 0; i < tabs.length; i++) {
                // Selection matches by name with equals, so duplicate names are all highlighted,
                // and tabs must hold no null entries.
                if (tabs[i].equals(selectedTab)) {
                    canvas.drawRect(w * i, 0, w * i + w, height, bgPaint);
                    canvas.drawText(tabs[i], 0, tabs[i].length(), (w * i) + w / 2, y, selectedTextPaint);
                } else {
                    canvas.drawText(tabs[i], 0, tabs[i].length(), (w * i) + w / 2, y, textPaint);
                }
            }

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height is forced to textSize * 2 whatever the height spec asks for, while the width
        // is the spec's size.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), textSize * 2);
    }

}
