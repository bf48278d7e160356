/*
 * A WebView that replaces the text-selection action menu with caller-supplied item titles and
 * reports the selected text to a listener. setActionList stores the titles and registers a
 * JavaScript bridge. When WebView starts a selection action mode, startActionMode fills its menu
 * with those titles. A click records the item's title and reads window.getSelection(), through
 * evaluateJavascript on KitKat and newer or otherwise through a javascript: URL that calls back
 * into the bridge, then finishes the mode. Both paths hand the title and the text to the
 * CustomMenuClickListener.
 */
package cn.sylatec.medicinehelper.common.webtool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.sylatec.medicinehelper.common.util.RequestUtils;

import org.json.JSONException;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.List;

public class CustomActionWebView extends WebView {

    public String tag = CustomActionWebView.class.getSimpleName();

    private ActionMode mActionMode;

    /**
     * Titles of the custom menu items, in menu order; when null or empty the platform's own action
     * menu is left untouched.
     */
    private List<String> mActionItems = new ArrayList<>();

    private CustomMenuClickListener menuClickListener;

    /**
     * Title of the item last clicked, saved before the script runs so the asynchronous selection
     * callbacks can pass it on with the text.
     */
    private String currentTitle;

    /**
     * Y coordinate, rounded to whole pixels, of the most recent finger release; other touch
     * actions leave it unchanged.
     */
    private int lastTouchY;

    public CustomActionWebView(Context context) {
        super(context);
    }

    public CustomActionWebView(
        Context context,
        AttributeSet attrs
    ) {
        super(context, attrs);
    }

    public CustomActionWebView(
        Context context,
        AttributeSet attrs,
        int defStyleAttr
    ) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each call also adds the bridge under the name customAction, which the pre-KitKat selection
     * script calls.
     */
    public void setActionList(List<String> actionList) {
        mActionItems = actionList;
        registerJsBridge();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            lastTouchY = Math.round(event.getY());
        }
        return super.onTouchEvent(event);
    }

    public int getLastTouchY() {
        return lastTouchY;
    }

    /**
     * Must run before content loads for the settings to apply; each call appends the agent suffix
     * again, so two calls repeat it.
     */
    @SuppressLint("SetJavaScriptEnabled") public void initWebSettings() {
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUserAgentString(webSettings.getUserAgentString() + RequestUtils.getUserAgent());
        setVerticalScrollBarEnabled(true);
    }

    /**
     * Clears the items the platform put in the menu and adds one item per title; each item's click
     * reads the selection, then closes the mode. A null mode is stored and returned as is.
     */
    private ActionMode setupActionMode(ActionMode mode) {
        if (mode != null) {
            Menu mActionMenu = mode.getMenu();
            mActionMode = mode;
            mActionMenu.clear();
            for (int i = 0; i < mActionItems.size(); i++) {
                mActionMenu.add(mActionItems.get(i));
            }
            for (int i = 0; i < mActionMenu.size(); i++) {
                MenuItem menuItem = mActionMenu.getItem(i);
                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override public boolean onMenuItemClick(MenuItem item) {
                        runSelectionScript(item);
                        finishActionMode();
                        return true;
                    }
                });
            }
        }
        mActionMode = mode;
        return mode;
    }

    /**
     * With no titles configured the platform menu is kept; otherwise the mode the platform started
     * is rebuilt by setupActionMode. The typed overload below follows the same rule.
     */
    @Override public ActionMode startActionMode(ActionMode.Callback callback) {
        if (mActionItems == null || mActionItems.isEmpty()) {
            return super.startActionMode(callback);
        }
        return setupActionMode(super.startActionMode(callback));
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        if (mActionItems == null || mActionItems.isEmpty()) {
            return super.startActionMode(callback, type);
        }
        return setupActionMode(super.startActionMode(callback, type));
    }

    /**
     * Clearing the field after finish keeps a second call from finishing the same mode again.
     */
    public void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    private void runSelectionScript(MenuItem menuItem) {
        currentTitle = menuItem.getTitle().toString();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                evaluateJavascript("(function(){return window.getSelection().toString()})()",
                    new ValueCallback<String>() {
                        @Override public void onReceiveValue(String value) {
                            handleSelection(value);
                        }

                        public void handleSelection(String data) {
                            if (TextUtils.isEmpty(data)) return;
                            // The script's result comes JSON-encoded: the selection as a quoted
                            // string with its line breaks and quotes escaped.
                            try {
                                // For example the raw value "a\nb", quotes included, becomes a, a
                                // line break, b. An empty selection arrives as two quote
                                // characters, passes the emptiness check and reaches the listener
                                // as an empty string.
                                data = new JSONTokener(data).nextValue().toString();
                            } catch (JSONException e) {
                                return;
                            }
                            if (menuClickListener != null) {
                                menuClickListener.onCustomMenuClick(currentTitle, data);
                            }
                        }
                    });
            } else {
                // Older WebViews lack evaluateJavascript, so the selection is sent to
                // SelectionBridge.show, which WebView runs on its own thread rather than the UI
                // thread.
                loadUrl("javascript:customAction.show(window.getSelection().toString());");
            }
        } catch (Exception e) {
        }
    }

    private void registerJsBridge() {
        addJavascriptInterface(new SelectionBridge(), "customAction");
    }

    private class SelectionBridge {
        /**
         * Drops null or empty text, then strips one leading and one trailing double quote if
         * present: "abc" becomes abc, abc stays abc.
         */
        @JavascriptInterface public void show(String result) {
            if (TextUtils.isEmpty(result)) return;
            if (result.indexOf("\"") == 0) {
                result = result.substring(1, result.length());
            }
            if (result.lastIndexOf("\"") == result.length() - 1) {
                result = result.substring(0, result.length() - 1);
            }
            if (menuClickListener != null) {
                menuClickListener.onCustomMenuClick(currentTitle, result);
            }
        }
    }

    public void setCustomMenuClickListener(CustomMenuClickListener listener) {
        this.menuClickListener = listener;
    }

    public interface CustomMenuClickListener {
        void onCustomMenuClick(
            String menuItem,
            String data
        );
    }
}
