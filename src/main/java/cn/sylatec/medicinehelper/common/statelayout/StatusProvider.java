/*
 * Base callback in which every method has a default, so a subclass overrides only what it needs:
 * custom state views by layout id or View, click and refresh handlers, and the empty text.
 * StatusController consults it each time a state is shown.
 */
package cn.sylatec.medicinehelper.common.statelayout;

import android.view.View;

/**
 *  页面状态切换的回调
 */

public abstract class StatusProvider {

    /**
     * True when either source is given. A subclass that only returns a nonzero id from
     * getNoNetworkLayoutRes yields true, and StatusController inflates that id. The other
     * has-methods follow the same rule.
     */
    public boolean hasNoNetworkView() {
        return getNoNetworkLayoutRes() != 0 || getNoNetworkView() != null;
    }

    public boolean hasEmptyView() {
        return getEmptyLayoutRes() != 0 || getEmptyView() != null;
    }

    public boolean hasNoSearchResultView() {
        return getNoSearchResultLayoutRes() != 0 || getNoSearchResultView() != null;
    }

    public boolean hasLoadingView() {
        return getLoadingLayoutRes() != 0 || getLoadingView() != null;
    }

    public boolean hasErrorView() {
        return getErrorLayoutRes() != 0 || getErrorView() != null;
    }

    public void onNetworkRefresh(View v) {

    }

    /**
     * Returning true makes StatusController show the net_work_refresh view and route its clicks to
     * onNetworkRefresh.
     */
    public boolean isRefreshable() {
        return false;
    }

    public int getNoNetworkLayoutRes() {
        return 0;
    }

    public void onEmptyClick(View v) {

    }

    public int getEmptyLayoutRes() {
        return 0;
    }

    public void onNoSearchResultClick(View v) {

    }

    public int getNoSearchResultLayoutRes() {
        return 0;
    }

    public void onErrorClick(View v) {

    }

    public int getLoadingLayoutRes() {
        return 0;
    }

    public int getErrorLayoutRes() {
        return 0;
    }

    public View getNoNetworkView() {
        return null;
    }

    public View getEmptyView() {
        return null;
    }

    public View getNoSearchResultView() {
        return null;
    }

    public View getLoadingView() {
        return null;
    }

    public View getErrorView() {
        return null;
    }

    public String getEmptyText() {
        return null;
    }

}
