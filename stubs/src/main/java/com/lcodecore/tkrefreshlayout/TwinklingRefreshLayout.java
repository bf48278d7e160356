/*
 * Stand-in for TwinklingRefreshLayout 1.0 (com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout), which Maven
 * Central does not serve. Written for this project from its callers: pull-to-refresh around one content view.
 * Pulled down while the content is at its top, the content moves down and the header (an IHeaderView) shows in
 * the room above it, up to the max head height; let go past the head height, the header stays at that height,
 * the listener's onRefresh runs, and finishRefreshing() takes the header away again. Loading more at the bottom
 * and over-scroll are not provided (the callers switch them off).
 */
package com.lcodecore.tkrefreshlayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class TwinklingRefreshLayout extends FrameLayout {

    private static final float DRAG_RATE = 0.5f;

    private final FrameLayout headerContainer;
    private final int touchSlop;
    private IHeaderView headerView;
    private View contentView;
    private RefreshListenerAdapter listener;

    private float maxHeadHeight;
    private float headHeight;
    private boolean enableRefresh = true;
    private boolean enableLoadmore = true;
    private boolean enableOverScroll = true;

    private boolean refreshing;
    private boolean dragging;
    private float downY;
    private float offset;
    private ValueAnimator animator;

    public TwinklingRefreshLayout(Context context) {
        this(context, null);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        maxHeadHeight = 120 * density;
        headHeight = 80 * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerContainer = new FrameLayout(context);
        addView(headerContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != headerContainer) {
                contentView = getChildAt(i);
                break;
            }
        }
        headerContainer.bringToFront();
    }

    public void setHeaderView(IHeaderView headerView) {
        if (headerView == null) {
            return;
        }
        this.headerView = headerView;
        headerContainer.removeAllViews();
        headerContainer.addView(headerView.getView(),
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** In dp. The head height (the pull that starts a refresh) never exceeds it. */
    public void setMaxHeadHeight(float maxHeightDp) {
        maxHeadHeight = maxHeightDp * getResources().getDisplayMetrics().density;
        headHeight = Math.min(headHeight, maxHeadHeight);
    }

    /** In dp: the pull that starts a refresh, and the height of the header while refreshing. */
    public void setHeaderHeight(float headHeightDp) {
        headHeight = Math.min(headHeightDp * getResources().getDisplayMetrics().density, maxHeadHeight);
    }

    public void setEnableRefresh(boolean enableRefresh) {
        this.enableRefresh = enableRefresh;
    }

    /**
     * The flag is stored but nothing in this stub reads it, so pulling up at the bottom never
     * loads more, unlike TwinklingRefreshLayout, where this switches that pull-up loading on or
     * off.
     */
    public void setEnableLoadmore(boolean enableLoadmore) {
        this.enableLoadmore = enableLoadmore;
    }

    /**
     * The flag is stored but never read here, so there is no over-scroll bounce either way, unlike
     * TwinklingRefreshLayout, where this switches the bounce past the content's ends on or off.
     */
    public void setEnableOverScroll(boolean enableOverScroll) {
        this.enableOverScroll = enableOverScroll;
    }

    public void setOnRefreshListener(RefreshListenerAdapter refreshListener) {
        this.listener = refreshListener;
    }

    /** Shows the header at its head height and calls onRefresh, as a pull would. */
    public void startRefresh() {
        if (refreshing) {
            return;
        }
        animateTo(headHeight, new Runnable() {
            @Override
            public void run() {
                beginRefresh();
            }
        });
    }

    /** The refresh is done: the header plays its end and goes. */
    public void finishRefreshing() {
        if (!refreshing) {
            return;
        }
        refreshing = false;
        if (listener != null) {
            listener.onFinishRefresh();
        }
        OnAnimEndListener hide = new OnAnimEndListener() {
            @Override
            public void onAnimEnd() {
                animateTo(0, new Runnable() {
                    @Override
                    public void run() {
                        if (headerView != null) {
                            headerView.reset();
                        }
                    }
                });
            }
        };
        if (headerView != null) {
            headerView.onFinish(hide);
        } else {
            hide.onAnimEnd();
        }
    }

    private void beginRefresh() {
        refreshing = true;
        if (headerView != null) {
            headerView.startAnim(maxHeadHeight, headHeight);
        }
        if (listener != null) {
            listener.onRefresh(this);
        }
    }

    private boolean canChildScrollUp() {
        return contentView != null && contentView.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enableRefresh || refreshing || contentView == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getY() - downY > touchSlop && !canChildScrollUp()) {
                    dragging = true;
                    downY = ev.getY();
                }
                break;
            default:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!enableRefresh || refreshing) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float pulled = Math.max(0, (ev.getY() - downY) * DRAG_RATE);
                setOffset(Math.min(pulled, maxHeadHeight));
                if (headerView != null) {
                    headerView.onPullingDown(offset / headHeight, maxHeadHeight, headHeight);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (offset >= headHeight) {
                    animateTo(headHeight, new Runnable() {
                        @Override
                        public void run() {
                            beginRefresh();
                        }
                    });
                } else {
                    if (headerView != null) {
                        headerView.onPullReleasing(offset / headHeight, maxHeadHeight, headHeight);
                    }
                    animateTo(0, null);
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void setOffset(float value) {
        offset = value;
        ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
        lp.height = (int) value;
        headerContainer.setLayoutParams(lp);
        if (contentView != null) {
            contentView.setTranslationY(value);
        }
    }

    private void animateTo(float target, final Runnable end) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && end != null) {
                    end.run();
                }
            }
        });
        animator.start();
    }
}
