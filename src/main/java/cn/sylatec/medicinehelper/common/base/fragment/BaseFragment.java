package cn.sylatec.medicinehelper.common.base.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Description: base fragment
 */
public class BaseFragment extends Fragment implements DrugsToolbarView.ToolbarListener {

    /**
     * Sent to analytics in onResume and onStop. It stays empty unless a subclass sets it.
     */
    protected String pageName = "";

    protected Context context;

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
        // Stays null until attach. onResume and onStop pass it to analytics.
        this.context = context;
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

    @Override public void onStop() {
        super.onStop();
        AnalyticsUtils.trackPageName(context, pageName);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        unsubscribe();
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
                onViewCreatedDelayed();
            }
        }, delayMillis);
    }

    // onViewCreated之后延迟delayMillis（默认300ms）执行
    protected void onViewCreatedDelayed() {
    }
}
