/*
 * Adds a global-layout listener to root that, on every layout pass, compares the visible window
 * frame with the root view's height. If it decides a keyboard is showing, root scrolls just far
 * enough for visibleView's bottom edge to be seen; otherwise root scrolls back to 0.
 */
package cn.sylatec.sso.v2.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * When the soft keyboard covers the given view, the root scrolls up far enough to show it.
 */
public class KeyboardScrollHelper {

    public static void adjustScrollForKeyboard(final View root, final View visibleView) {
        // With either view null, nothing is registered.
        if (root == null || visibleView == null) {
            return;
        }
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                root.getWindowVisibleDisplayFrame(rect);
                // A hidden height above a quarter of the screen counts as a keyboard. For example,
                // a root height of 2000 and a visible bottom of 1200 give 800, which is more than
                // 500.
                int hidden = root.getRootView().getHeight() - rect.bottom;
                if (hidden > root.getRootView().getHeight() / 4) {
                    int[] location = new int[2];
                    visibleView.getLocationInWindow(location);
                    // This is how far visibleView's bottom lies below the visible area. For
                    // example, a top at 1100 with height 200 against a rect.bottom of 1200 scrolls
                    // by 100; a value of 0 or less means it is already visible.
                    int scroll = location[1] + visibleView.getHeight() - rect.bottom;
                    if (scroll > 0) {
                        root.scrollTo(0, scroll);
                    }
                } else {
                    // No keyboard, so any earlier scroll is undone.
                    root.scrollTo(0, 0);
                }
            }
        });
    }
}
