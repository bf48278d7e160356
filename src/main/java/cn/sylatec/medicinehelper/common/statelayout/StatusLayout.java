/*
 * FrameLayout that holds one content view plus optional no-network, empty, no-search-result,
 * loading and error views, and switches which of them is visible. The set methods replace a state
 * view: a layout id is inflated first, then the old child is removed and the new one added. The
 * show methods may be called from any thread; off the main thread they post to the view's message
 * queue. showView hides every known child before revealing the chosen one.
 */
package cn.sylatec.medicinehelper.common.statelayout;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.R;

/**
 * Des:页面状态切换的容器，可以切换布局，监听到用户点击，刷新和更改布局文本
 */

public class StatusLayout extends FrameLayout {

    private final static String TAG = StatusLayout.class.getSimpleName();
    /**
     * Built from the constructor's context and used by the layout-id setters to inflate state
     * views.
     */
    private LayoutInflater inflater;
    private View contentView;
    private View noNetworkView;
    private View emptyView;
    private View noSearchResultView;
    private View loadingView;
    private View errorView;

    public StatusLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflater = LayoutInflater.from(context);
    }

    public StatusLayout(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public StatusLayout(Context context) {
        this(context, null);
    }

    /**
     * Compares loopers, so it is true only on the main (UI) thread, where views may be changed
     * directly.
     */
    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void showContent() {
        if (isMainThread()) {
            showView(contentView);
        } else {
            // Off the main thread the switch is posted. The Runnable reads contentView only when
            // it runs, so it shows whichever content view is set at that moment.
            post(new Runnable() {
                @Override
                public void run() {
                    showView(contentView);
                }
            });
        }
    }

    /**
     * 显示及监听
     */
    public void showNoNetwork() {
        // Same thread handling as showContent; the other show methods follow the same pattern.
        if (isMainThread()) {
            showView(noNetworkView);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    showView(noNetworkView);
                }
            });
        }
    }

    public void showEmpty() {
        if (isMainThread()) {
            showView(emptyView);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    showView(emptyView);
                }
            });
        }
    }

    public void showNoSearchResult() {
        if (isMainThread()) {
            showView(noSearchResultView);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    showView(noSearchResultView);
                }
            });
        }
    }

    public void showLoading() {
        if (isMainThread()) {
            showView(loadingView);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    showView(loadingView);
                }
            });
        }
    }

    public void showError() {
        if (isMainThread()) {
            showView(errorView);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    showView(errorView);
                }
            });
        }
    }

    /**
     * Hidden children are set INVISIBLE rather than GONE, so they still take part in measuring and
     * layout.
     */
    private void hideAll() {
        if (contentView != null) contentView.setVisibility(INVISIBLE);
        if (noNetworkView != null) noNetworkView.setVisibility(INVISIBLE);
        if (emptyView != null) emptyView.setVisibility(INVISIBLE);
        if (noSearchResultView != null) noSearchResultView.setVisibility(INVISIBLE);
        if (loadingView != null) loadingView.setVisibility(INVISIBLE);
        if (errorView != null) errorView.setVisibility(INVISIBLE);
    }

    /**
     * 切换布局显示
     */
    private void showView(View view) {
        // Showing a state with no view set does nothing and leaves the current state on screen.
        // For example, showEmpty with no empty view keeps the loading view visible.
        if (view == null) return;
        hideAll();
        // Compared by reference, so the field holding this exact view is the one made visible.
        if (view == contentView) {
            contentView.setVisibility(VISIBLE);
        } else if (view == noNetworkView) {
            noNetworkView.setVisibility(VISIBLE);
        } else if (view == emptyView) {
            emptyView.setVisibility(VISIBLE);
        } else if (view == noSearchResultView) {
            noSearchResultView.setVisibility(VISIBLE);
        } else if (view == loadingView) {
            loadingView.setVisibility(VISIBLE);
        } else if (view == errorView) {
            errorView.setVisibility(VISIBLE);
        }
    }

    /**
     * 内容布局
     */
    public View setContentView(View view, LayoutParams params) {
        // Replacing only logs a warning: the old content view is removed before the new one is
        // added.
        if (contentView != null) {
            Log.w(TAG, "you have already set a content view and would be instead of this new one.");
        }
        removeView(contentView);
        if (params == null) {
            // Without params, the view keeps its own layout params or gets FrameLayout's default
            // ones.
            addView(view);
        } else {
            addView(view, params);
        }
        contentView = view;
        return contentView;
    }

    /**
     * 无网布局
     */
    public View setNoNetworkView(int layoutId) {
        // Inflating against this layout without attaching keeps the XML layout_width and
        // layout_height as FrameLayout params. The View overload then does the attaching; the
        // other layout-id setters work the same way.
        View view = inflater.inflate(layoutId, this, false);
        return setNoNetworkView(view);
    }

    public View setNoNetworkView(View view) {
        if (noNetworkView != null) {
            Log.w(TAG, "you have already set a no network view and would be instead of this new one.");
        }
        removeView(noNetworkView);
        // The new view is added last, so it is drawn on top and keeps its own visibility until the
        // next showView. StatusController always calls a show method right after setting a view.
        addView(view);
        noNetworkView = view;
        return noNetworkView;
    }

    public void setNetworkRefreshVisible(boolean visible) {
        if (noNetworkView != null) {
            // Does nothing when no no-network view is set. Otherwise that view must contain an id
            // net_work_refresh, because the lookup is used directly.
            View refresh = noNetworkView.findViewById(R.id.net_work_refresh);
            refresh.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * 无内容布局
     */
    public View setEmptyView(int layoutId) {
        View view = inflater.inflate(layoutId, this, false);
        return setEmptyView(view);
    }

    public View setEmptyView(View view) {
        if (emptyView != null) {
            Log.w(TAG, "you have already set a empty view and would be instead of this new one.");
        }
        removeView(emptyView);
        addView(view);
        emptyView = view;
        return emptyView;
    }

    public void setEmptyText(String text) {
        if (emptyView != null) {
            // Does nothing when no empty view is set. Otherwise the empty view must contain a
            // TextView with id text.
            TextView view = (TextView) emptyView.findViewById(R.id.text);
            view.setText(text);
        }
    }

    /**
     * 无搜索结果
     */
    public View setNoSearchResultView(int layoutId) {
        View view = inflater.inflate(layoutId, this, false);
        return setNoSearchResultView(view);
    }

    public View setNoSearchResultView(View view) {
        if (noSearchResultView != null) {
            Log.w(TAG, "you have already set a no search result view and would be instead of this new one.");
        }
        removeView(noSearchResultView);
        addView(view);
        noSearchResultView = view;
        return noSearchResultView;
    }

    /**
     * 加载
     */
    public View setLoadingView(int layoutId) {
        View view = inflater.inflate(layoutId, this, false);
        return setLoadingView(view);
    }

    public View setLoadingView(View view) {
        if (loadingView != null) {
            Log.w(TAG, "you have already set a loading view and would be instead of this new one.");
        }
        removeView(loadingView);
        addView(view);
        loadingView = view;
        return loadingView;
    }

    /**
     * 页面错误
     */
    public View setErrorView(int layoutId) {
        View view = inflater.inflate(layoutId, this, false);
        return setErrorView(view);
    }

    public View setErrorView(View view) {
        if (errorView != null) {
            Log.w(TAG, "you have already set a error view and would be instead of this new one.");
        }
        removeView(errorView);
        addView(view);
        errorView = view;
        return errorView;
    }

    /**
     * Getters return null for states that were never set. StatusController checks this before
     * attaching click listeners.
     */
    public View getContentView() {
        return contentView;
    }

    public View getNoNetworkView() {
        return noNetworkView;
    }

    public View getEmptyView() {
        return emptyView;
    }

    public View getNoSearchResultView() {
        return noSearchResultView;
    }

    public View getLoadingView() {
        return loadingView;
    }

    public View getErrorView() {
        return errorView;
    }

}
