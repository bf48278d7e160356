package cn.sylatec.medicinehelper.common.util;

import android.os.SystemClock;

public class ClickUtils {

    /** Taps closer together than this count as one. */
    private static final long MIN_CLICK_INTERVAL = 500;

    private static long sLastClickTime;

    private ClickUtils() {
    }

    /**
     * True when this tap follows the last accepted one too closely; the first tap after a pause is
     * accepted and starts a new interval.
     */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (sLastClickTime != 0 && now - sLastClickTime < MIN_CLICK_INTERVAL) {
            return true;
        }
        sLastClickTime = now;
        return false;
    }
}
