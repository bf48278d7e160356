package cn.sylatec.medicinehelper.common.base.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.sylatec.medicinehelper.common.back.BackListener;

import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Description: base fragment
 */
public class BaseFragment extends Fragment implements DrugsToolbarView.ToolbarListener {

    /**
     * Sent to analytics in onResume and onPause. It stays empty unless a subclass sets it.
     */
    protected String pageName = "";

    protected Context context;

    /**
     * The same context as context, under the name most pages use.
     */
    protected Context mContext;

    private boolean swipeEnabled;
    private boolean lazyLoaded;

    protected CompositeDisposable disposables;

    protected DrugsToolbarView drugsToolbarView;

    private Handler handler;
    /**
     * Subclasses must change this before onViewCreated runs, because the delay is read when the
     * callback is posted.
     */
    protected long delayMillis = 300;

    protected void unsubscribe() {
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    /**
     * The container is never recreated after onDestroy disposes it. RxJava disposes anything added
     * to a disposed CompositeDisposable at once.
     */
    protected void addDisposable(Disposable disposable) {
        if (disposables == null) {
            disposables = new CompositeDisposable();
        }

        disposables.add(disposable);
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // Stays null until attach. onResume and onPause pass it to analytics.
        this.context = context;
        this.mContext = context;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void setDrugsToolbarView(DrugsToolbarView drugsToolbarView) {
        this.drugsToolbarView = drugsToolbarView;
        this.drugsToolbarView.setToolbarListener(this);
    }

    @Override public void onToolbarClick(DrugsToolbarView.ToolbarTarget target) {
        // Pops only while attached; a detached fragment has no FragmentManager.
        if (target == DrugsToolbarView.ToolbarTarget.BACK && getFragmentManager() != null) {
            getFragmentManager().popBackStackImmediate();
        }
    }

    @Override public void onResume() {
        super.onResume();
        AnalyticsUtils.trackPage(context, pageName);
    }

    @Override public void onPause() {
        super.onPause();
        AnalyticsUtils.trackPageName(context, pageName);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        unsubscribe();
    }

    @Override public void onDestroyView() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    /**
     * Bound to the main looper, so onViewCreatedDelayed always runs on the UI thread.
     */
    private Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getHandler().postDelayed(new Runnable() {
            @Override public void run() {
                setupWebView();
                onViewCreatedDelayed();
            }
        }, delayMillis);
    }

    // onViewCreated之后延迟delayMillis（默认300ms）执行
    protected void onViewCreatedDelayed() {
        lazyLoadIfVisible();
    }

    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getView() != null) {
            lazyLoadIfVisible();
        }
    }

    private void lazyLoadIfVisible() {
        if (!lazyLoaded && getUserVisibleHint()) {
            lazyLoaded = true;
            onLazyLoad();
        }
    }

    /**
     * Runs once, the first time the page's view exists while the page is shown to the user (a
     * ViewPager page only when it is selected).
     */
    protected void onLazyLoad() {
    }

    protected void addSubscription(Disposable disposable) {
        addDisposable(disposable);
    }

    protected void disposable(Disposable disposable) {
        addDisposable(disposable);
    }

    protected void initToolbarView(DrugsToolbarView drugsToolbarView) {
        setDrugsToolbarView(drugsToolbarView);
    }

    /**
     * Whether the page can be swiped away to the right, which pops it from the back stack like the
     * toolbar's back does. The content view is the part the page marks for it; the whole page is
     * what wrapRootView returns.
     */
    protected void setSwipeEnabled(View swipeContent, boolean enabled) {
        swipeEnabled = enabled && swipeContent != null;
    }

    protected void initSwipeContent(View swipeContent, boolean enabled) {
        setSwipeEnabled(swipeContent, enabled);
    }

    protected void initSwipeContent(View swipeContent) {
        setSwipeEnabled(swipeContent, true);
    }

    protected void initSwipeBack(View swipeContent) {
        setSwipeEnabled(swipeContent, true);
    }

    protected void bindBaseView(View swipeContent, boolean enabled) {
        setSwipeEnabled(swipeContent, enabled);
    }

    /**
     * The view to return from onCreateView: the root itself, or, when swiping is enabled, the root
     * inside a frame that lets it be dragged off to the right from the left edge.
     */
    protected View wrapRootView(View root) {
        if (!swipeEnabled) {
            return root;
        }
        SwipeFrame frame = new SwipeFrame(root.getContext());
        frame.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return frame;
    }

    protected View wrapContentView(View root) {
        return wrapRootView(root);
    }

    protected View wrapWithStatusLayout(View root) {
        return wrapRootView(root);
    }

    protected View wrapSwipeView(View root) {
        return wrapRootView(root);
    }

    /**
     * Called once the page was swiped off: it leaves the back stack and the host, when it listens,
     * hears BACK_SWIPE.
     */
    protected void onSwipedAway() {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStackImmediate();
        }
        if (getActivity() instanceof BackListener) {
            ((BackListener) getActivity()).onBack(BackListener.BackType.BACK_SWIPE);
        }
    }

    private final class SwipeFrame extends FrameLayout {

        private final ViewDragHelper dragHelper;
        private boolean finished;

        SwipeFrame(Context context) {
            super(context);
            dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
                @Override public boolean tryCaptureView(View child, int pointerId) {
                    return false;
                }

                @Override public void onEdgeDragStarted(int edgeFlags, int pointerId) {
                    dragHelper.captureChildView(getChildAt(0), pointerId);
                }

                @Override public int getViewHorizontalDragRange(View child) {
                    return child.getWidth();
                }

                @Override public int clampViewPositionHorizontal(View child, int left, int dx) {
                    return Math.max(0, Math.min(left, child.getWidth()));
                }

                @Override public void onViewReleased(View child, float xvel, float yvel) {
                    // Off when flung right or released past a third of the width.
                    boolean out = xvel > 0 || child.getLeft() > child.getWidth() / 3;
                    dragHelper.settleCapturedViewAt(out ? child.getWidth() : 0, 0);
                    invalidate();
                }

                @Override public void onViewDragStateChanged(int state) {
                    View child = getChildAt(0);
                    if (state == ViewDragHelper.STATE_IDLE && child != null && !finished
                            && child.getLeft() >= child.getWidth() && child.getWidth() > 0) {
                        finished = true;
                        onSwipedAway();
                    }
                }
            });
            dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
        }

        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            return dragHelper.shouldInterceptTouchEvent(event);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            dragHelper.processTouchEvent(event);
            return true;
        }

        @Override public void computeScroll() {
            if (dragHelper.continueSettling(true)) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }
    }
    /**
     * One view to bind: the page's toolbar gets this page as its listener; any other view is the
     * content that can be swiped away.
     */
    protected void bindBaseView(View view) {
        if (view instanceof DrugsToolbarView) {
            setDrugsToolbarView((DrugsToolbarView) view);
        } else {
            setSwipeEnabled(view, true);
        }
    }

    protected View wrapWithStatus(View root) {
        return wrapRootView(root);
    }

    /**
     * Called once the page's view exists (right after onViewCreated), for pages that hold a web
     * view to set it up and load it.
     */
    protected void setupWebView() {
    }
}
