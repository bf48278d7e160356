/*
 * Wraps the content of an Activity, Fragment or View in a StatusLayout and switches it between the
 * content, loading, empty, no-search-result, no-network and error states. The private constructor,
 * reached through wrap(), takes the original view out of its parent, puts the StatusLayout in its
 * slot and re-adds the original inside. Each show call resolves that state's view from the
 * StatusProvider, or else from the static defaults set by setDefaultLayouts. It then attaches the
 * matching click callback and asks StatusLayout to display the view. wrap must be called after the
 * content view has a parent.
 */
package cn.sylatec.medicinehelper.common.statelayout;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.sylatec.medicinehelper.common.R;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;

/**
 * Des:页面状态控制
 */
public class StatusController {

    /**
     * 切换的布局，有自己对应的状态显示，并继承了FrameLayout
     */
    public StatusLayout statusLayout;

    /**
     * Never null after construction, because the constructor swaps a null argument for
     * emptyCallback, so the update methods call it without checks.
     */
    private StatusProvider callback;//页面状态的回调，承接了页面状态对应的操作

    /**
     * Global defaults shared by every controller, where 0 means none. A state with neither a
     * provider view nor a nonzero default is never given a view.
     */
    public static int noNetworkLayoutRes;
    public static int emptyLayoutRes;
    public static int noSearchLayoutRes;
    public static int loadingLayoutRes;
    public static int errorLayoutRes;

    /**
     * Provider that keeps all default answers and is used when wrap receives a null callback. As a
     * field initializer it is assigned before the constructor body reads it.
     */
    public StatusProvider emptyCallback = new StatusProvider() {
    };

    /**
     * @param container Fragment｜Activity｜View
     */
    public static StatusController wrap(Object container) {
        return wrap(container, false, null);
    }

    public static StatusController wrap(Object container, StatusProvider callback) {
        return wrap(container, false, callback);
    }

    /**
     * @param container 包含对应布局的
     * @param loading   是否进入页面就有转圈(默认页面初始化没有数据)
     * @param callback  状态回调
     */
    public static StatusController wrap(Object container, boolean loading, StatusProvider callback) {
        return new StatusController(container, loading, callback);
    }

    /**
     * 处理异常，无网显示无网页面，其他情况显示错误页面
     */
    public static void handleError(StatusController controller, Throwable t) {
        // Does nothing for a null controller. Otherwise NetworkUtils decides whether t counts as a
        // network failure or a general error.
        if (controller != null) {
            if (NetworkUtils.isNetworkException(t)) {
                controller.showNoNetwork();
            } else {
                controller.showError();
            }
        }
    }

    /**
     * 默认布局，可选择为全局的配置
     */
    public static void setDefaultLayouts(int noNetworkLayoutRes, int emptyLayoutRes,
                                         int noSearchLayoutRes, int loadingLayoutRes,
                                         int errorLayoutRes) {
        StatusController.noNetworkLayoutRes = noNetworkLayoutRes;
        StatusController.emptyLayoutRes = emptyLayoutRes;
        StatusController.noSearchLayoutRes = noSearchLayoutRes;
        StatusController.loadingLayoutRes = loadingLayoutRes;
        StatusController.errorLayoutRes = errorLayoutRes;
    }

    private StatusController(Object container, boolean loading, StatusProvider callback) {
        this.callback = callback;
        //修改回调，
        if (this.callback == null) {
            this.callback = emptyCallback;
        }

        ViewGroup parent;
        View originContent;
        Context context;

        /**
         * 三种情况
         */
        if (container instanceof Activity) {
            Activity activity = (Activity) container;
            context = activity;
            parent = (ViewGroup) activity.findViewById(android.R.id.content);
            originContent = parent.getChildAt(0);
        } else if (container instanceof Fragment) {
            Fragment fragment = (Fragment) container;
            FragmentActivity activity = fragment.getActivity();
            originContent = fragment.getView();

            // A null fragment view and a detached one both land in the exception here, so the
            // later null check matters only for the Activity path.
            if (originContent != null && originContent.getParent() != null) {
                parent = (ViewGroup) fragment.getView().getParent();
            } else {
                throw new IllegalArgumentException("the fragment must already has a parent ,please do not invoke this in oncreateView,you should use this method in onActivityCreated() or onstart");
            }
            context = activity;
        } else if (container instanceof View) {
            originContent = (View) container;
            parent = (ViewGroup) originContent.getParent();

            if (parent == null) {
                throw new IllegalArgumentException("the view must already has a parent ");
            }
            context = originContent.getContext();
        } else {
            throw new IllegalArgumentException("the container's type must be Fragment or Activity or a view ");
        }

        if (originContent == null) {
            throw new IllegalArgumentException("content view can not be null");
        }
        // The index and layout params of the original are reused, so the StatusLayout takes its
        // exact slot. For example, a view at index 2 of a LinearLayout with weight 1 is replaced
        // by a StatusLayout at index 2 with weight 1.
        int index = parent.indexOfChild(originContent);//index父布局下子元素的位置
        parent.removeView(originContent);//把之前的布局移除
        statusLayout = new StatusLayout(context);//Stauslayout 加进来
        ViewGroup.LayoutParams layoutParams = originContent.getLayoutParams();
        parent.addView(statusLayout, index, layoutParams);
        // Inside the StatusLayout the original content fills the whole frame, whatever size it had
        // in the parent.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        //把之前原本的布局添加到Stauslayout显示
        statusLayout.setContentView(originContent, params);

        // Starts in the loading state only when asked; otherwise the original content stays
        // visible.
        if (loading) {
            showLoading();
        } else {
            showContent();
        }
    }

    public void showContent() {
        statusLayout.showContent();
    }

    /**
     * updateNoNetworkView may have replaced the view, so the refresh listener is attached again on
     * each call. When the provider is refreshable, the no-network layout must contain a view with
     * id net_work_refresh, because the lookup result is used without a null check.
     */
    public void showNoNetwork() {
        updateNoNetworkView();
        if (statusLayout.getNoNetworkView() != null && callback.isRefreshable()) {
            View refreshView = statusLayout.getNoNetworkView().findViewById(R.id.net_work_refresh);
            refreshView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onNetworkRefresh(v);
                    }
                }
            });
        }
        statusLayout.showNoNetwork();
    }

    public void showEmpty() {
        // When any empty-view source exists, the view is rebuilt first (a layout id is inflated
        // again). The listener therefore always lands on the view about to be shown.
        updateEmptyView();
        if (statusLayout.getEmptyView() != null) {
            statusLayout.getEmptyView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onEmptyClick(v);
                    }
                }
            });
        }
        statusLayout.showEmpty();
    }

    public void showNoSearchResult() {
        // Same rebuild-then-listen order as showEmpty, with clicks routed to
        // onNoSearchResultClick.
        updateNoSearchResultView();
        if (statusLayout.getNoSearchResultView() != null) {
            statusLayout.getNoSearchResultView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onNoSearchResultClick(v);
                    }
                }
            });
        }
        statusLayout.showNoSearchResult();
    }

    /**
     * The loading state gets no click listener.
     */
    public void showLoading() {
        updateLoadingView();
        statusLayout.showLoading();
    }

    public void showError() {
        // Same rebuild-then-listen order as showEmpty, with clicks routed to onErrorClick.
        updateErrorView();
        if (statusLayout.getErrorView() != null) {
            statusLayout.getErrorView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onErrorClick(v);
                    }
                }
            });
        }
        statusLayout.showError();
    }

    /**
     * Resolution order is the provider's layout id, then the provider's view, then the global
     * default. A provider returning id 0 and a non-null view gets that view. One returning 0 and
     * null falls through to noNetworkLayoutRes. If that is also 0, the StatusLayout keeps whatever
     * no-network view it already had, possibly none.
     */
    private void updateNoNetworkView() {

        if (callback.hasNoNetworkView()) {
            int layoutRes = callback.getNoNetworkLayoutRes();
            if (layoutRes != 0) {
                statusLayout.setNoNetworkView(layoutRes);
            } else {
                statusLayout.setNoNetworkView(callback.getNoNetworkView());
            }
        } else if (noNetworkLayoutRes != 0) {
            statusLayout.setNoNetworkView(noNetworkLayoutRes);
        }

        // Only turns the refresh view on. For a provider that is not refreshable nothing here
        // touches it, so its visibility comes from the layout itself.
        if (callback.isRefreshable()) {
            statusLayout.setNetworkRefreshVisible(true);
        }
    }

    /**
     * Same resolution order as updateNoNetworkView.
     */
    private void updateEmptyView() {
        if (callback.hasEmptyView()) {
            int layoutRes = callback.getEmptyLayoutRes();
            if (layoutRes != 0) {
                statusLayout.setEmptyView(layoutRes);
            } else {
                statusLayout.setEmptyView(callback.getEmptyView());
            }
        } else if (emptyLayoutRes != 0) {
            statusLayout.setEmptyView(emptyLayoutRes);
        }
        // Custom text is applied only when non-empty, and it needs a TextView with id text inside
        // the empty view.
        if (!TextUtils.isEmpty(callback.getEmptyText())) {
            statusLayout.setEmptyText(callback.getEmptyText());
        }
    }

    /**
     * Same resolution order as updateNoNetworkView.
     */
    private void updateNoSearchResultView() {
        if (callback.hasNoSearchResultView()) {
            int layoutRes = callback.getNoSearchResultLayoutRes();
            if (layoutRes != 0) {
                statusLayout.setNoSearchResultView(layoutRes);
            } else {
                statusLayout.setNoSearchResultView(callback.getNoSearchResultView());
            }
        } else if (noSearchLayoutRes != 0) {
            statusLayout.setNoSearchResultView(noSearchLayoutRes);
        }
    }

    /**
     * Same resolution order as updateNoNetworkView.
     */
    private void updateLoadingView() {
        if (callback.hasLoadingView()) {
            int layoutRes = callback.getLoadingLayoutRes();
            if (layoutRes != 0) {
                statusLayout.setLoadingView(layoutRes);
            } else {
                statusLayout.setLoadingView(callback.getLoadingView());
            }
        } else if (loadingLayoutRes != 0) {
            statusLayout.setLoadingView(loadingLayoutRes);
        }
    }

    /**
     * Same resolution order as updateNoNetworkView.
     */
    private void updateErrorView() {
        if (callback.hasErrorView()) {
            int layoutRes = callback.getErrorLayoutRes();
            if (layoutRes != 0) {
                statusLayout.setErrorView(layoutRes);
            } else {
                statusLayout.setErrorView(callback.getErrorView());
            }
        } else if (errorLayoutRes != 0) {
            statusLayout.setErrorView(errorLayoutRes);
        }
    }
}
