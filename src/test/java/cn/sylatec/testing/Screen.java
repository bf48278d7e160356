package cn.sylatec.testing;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

/** What a person sees: a text on screen, found as the device lays it out, and the list row holding it. */
public final class Screen {

    private Screen() {
    }

    /**
     * Runs the main looper, its clock going on as a device's does, and draws the window's frames (which
     * moves what animates, a drawer sliding open), until a TextView under root shows text: shown and laid
     * out with a height. Returns it.
     */
    public static TextView awaitShown(View root, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        TextView found;
        while ((found = shown(root, text)) == null) {
            frame(root, end, "not on screen: " + text);
        }
        return found;
    }

    /** Like awaitShown, until no TextView under root shows text. */
    public static void awaitGone(View root, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (shown(root, text) != null) {
            frame(root, end, "still on screen: " + text);
        }
    }

    private static void frame(View root, long end, String failure) throws InterruptedException {
        if (System.currentTimeMillis() > end) {
            throw new AssertionError(failure);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        View window = root.getRootView();
        if (window.getWidth() > 0 && window.getHeight() > 0) {
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        Thread.sleep(5);
    }

    /** The shown, laid-out TextView under v holding text, or null. */
    public static TextView shown(View v, String text) {
        if (v instanceof TextView && v.isShown() && v.getHeight() > 0 && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = shown(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the shown TextViews under view, empty ones left out, joined with '|'. */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        collect(view, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            if (((TextView) view).getText().length() > 0) {
                texts.append(texts.length() == 0 ? "" : "|").append(((TextView) view).getText());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The row of a RecyclerView that holds v. */
    public static View rowOf(View v) {
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }
}
