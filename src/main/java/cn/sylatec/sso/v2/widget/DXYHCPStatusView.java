/*
 * Lays out one equal-width, centred TextView per title in a horizontal row. Each setter stores its
 * value and calls refresh, which discards the child views and rebuilds the row. Setters can
 * therefore come in any order, and the last values win.
 */
package cn.sylatec.sso.v2.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The steps of the doctor verification in a row; the steps up to the current one are shown in the
 * status colour, the later ones in grey.
 */
public class DXYHCPStatusView extends LinearLayout {

    /**
     * Number of leading steps drawn in statusColor. With progress 2 and titles A, B, C, steps A
     * and B are coloured and C is grey. A progress of 0 or less colours none.
     */
    private int progress;
    private int statusColor = Color.BLACK;
    /**
     * Text size in pixels, applied with COMPLEX_UNIT_PX rather than sp.
     */
    private int textSize = 36;
    private String[] titles = new String[0];

    public DXYHCPStatusView(Context context) {
        this(context, null);
    }

    public DXYHCPStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        refresh();
    }

    public void updateStatus(int status) {
        setProgress(status);
    }

    public void setStatusTextSize(int textSizePx) {
        this.textSize = textSizePx;
        refresh();
    }

    public void setStatusColor(int color) {
        this.statusColor = color;
        refresh();
    }

    public void setTitles(String[] titles) {
        // null is stored as an empty array so refresh can loop without a check. An empty array
        // leaves the row empty.
        this.titles = titles == null ? new String[0] : titles;
        refresh();
    }

    private void refresh() {
        removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            TextView step = new TextView(getContext());
            step.setText(titles[i]);
            step.setGravity(Gravity.CENTER);
            step.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            step.setTextColor(i < progress ? statusColor : Color.GRAY);
            // Width 0 with weight 1 splits the row width evenly among the steps.
            addView(step, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
