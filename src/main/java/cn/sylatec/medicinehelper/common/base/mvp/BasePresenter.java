/*
 * Base presenter that holds a view reference and collects Rx subscriptions in one lazily created
 * CompositeDisposable. detachView clears the view and disposes every collected subscription at
 * once.
 */
package cn.sylatec.medicinehelper.common.base.mvp;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * 实现MVP模式的Presenter<br/>
 * <b>泛型T:</b>MvpView<br/>
 * <p>实现相应的方法供View调用</p>
 */
public class BasePresenter<T extends MvpView> {
    protected T view;
    private CompositeDisposable disposables;

    protected void dispose() {
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    protected void addDisposable(Disposable disposable) {
        if (disposables == null) {
            // Created on the first add. After dispose, this container stays disposed, and RxJava
            // disposes any later addition immediately.
            disposables = new CompositeDisposable();
        }
        disposables.add(disposable);
    }

    public void detachView() {
        // The view is cleared first, so callers must check view for null in any code that runs
        // after detach.
        this.view = null;
        dispose();
    }
}
