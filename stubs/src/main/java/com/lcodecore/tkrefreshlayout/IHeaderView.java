/*
 * Stand-in for TwinklingRefreshLayout 1.0 (com.lcodecore.tkrefreshlayout.IHeaderView): the view shown above the
 * content while it is pulled down and while it refreshes.
 */
package com.lcodecore.tkrefreshlayout;

import android.view.View;

public interface IHeaderView {
    View getView();

    /** The content is being pulled: fraction = pulled height / head height (may pass 1). */
    void onPullingDown(float fraction, float maxHeadHeight, float headHeight);

    /** The pull was let go and the header goes back: fraction as in onPullingDown. */
    void onPullReleasing(float fraction, float maxHeadHeight, float headHeight);

    /** Refreshing has begun. */
    void startAnim(float maxHeadHeight, float headHeight);

    /** Refreshing has ended: call animEndListener once the header's own end animation is done. */
    void onFinish(OnAnimEndListener animEndListener);

    /** Back to the state before any pull. */
    void reset();
}
