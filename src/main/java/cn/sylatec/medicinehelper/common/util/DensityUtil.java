/*
 * Converts dp and sp to whole pixels with the context's display metrics. The short-named methods
 * only forward.
 */
package cn.sylatec.medicinehelper.common.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Unit conversion from dp and sp to pixels of the context's display.
 */
public class DensityUtil {

    private DensityUtil() {
    }

    public static int dpToPx(Context context, float dp) {
        // The cast truncates. For example, 10 dp at density 1.5 gives 15 px, and 1 dp at 0.75
        // gives 0.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int spToPx(Context context, float sp) {
        // sp uses scaledDensity, which includes the user's font size setting, so the same sp can
        // give more pixels than dp.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }

    public static int sp2px(Context context, float sp) {
        return spToPx(context, sp);
    }
}
