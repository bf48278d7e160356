/*
 * Horizontal row of a small sample letter, a seek bar and a large sample letter. The bar's
 * progress is the size index, read and written through getSeekIndex and setSeekIndex, and its
 * change callback forwards only moves made by touch to the one listener.
 */
package cn.sylatec.medicinehelper.common.widgets.standard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Font-size picker: a bar with four stops, 0 (small) to 3 (largest), between a small and a large
 * sample letter. Only a move by the user is reported; setSeekIndex is silent.
 */
public class TextSizeToggleView extends LinearLayout {

    /**
     * Highest index; the bar runs 0 to this value, giving four stops.
     */
    public static final int MAX_INDEX = 3;

    private final SeekBar seekBar;
    private OnRangeBarChangedListener listener;

    public interface OnRangeBarChangedListener {
        void onIndexChanged(int index);
    }

    public TextSizeToggleView(Context context) {
        this(context, null);
    }

    public TextSizeToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Sample letters at 12 sp and 20 sp frame the bar on the left and right.
        addView(sample(context, 12));
        seekBar = new SeekBar(context);
        seekBar.setMax(MAX_INDEX);
        // Width 0 with weight 1 lets the bar take all the space the samples leave.
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(sample(context, 20));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Changes made by setSeekIndex arrive with fromUser false and are dropped, so only
                // touch moves reach the listener.
                if (fromUser && listener != null) {
                    listener.onIndexChanged(progress);
                }
            }

            @Override public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    private static TextView sample(Context context, int sp) {
        TextView view = new TextView(context);
        view.setText("A");
        view.setTextSize(sp);
        // Padding is 24 raw pixels, not dp.
        view.setPadding(24, 0, 24, 0);
        return view;
    }

    /**
     * Moves the bar to the index, clamped to 0..3.
     */
    public void setSeekIndex(int index) {
        // Example: 5 becomes 3 and -1 becomes 0.
        seekBar.setProgress(Math.max(0, Math.min(MAX_INDEX, index)));
    }

    public int getSeekIndex() {
        return seekBar.getProgress();
    }

    /**
     * Replaces any previous listener; null stops reports.
     */
    public void setOnRangBarChangedListener(OnRangeBarChangedListener listener) {
        this.listener = listener;
    }
}
