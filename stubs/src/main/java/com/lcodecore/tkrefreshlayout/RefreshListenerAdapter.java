/*
 * Stand-in for TwinklingRefreshLayout 1.0 (com.lcodecore.tkrefreshlayout.RefreshListenerAdapter): what the app
 * is told when the user pulls to refresh.
 */
package com.lcodecore.tkrefreshlayout;

public abstract class RefreshListenerAdapter {

    /** The user pulled far enough and let go: load, then call refreshLayout.finishRefreshing(). */
    public void onRefresh(TwinklingRefreshLayout refreshLayout) {
    }

    public void onFinishRefresh() {
    }
}
