/*
 * Runs an Observable's subscription and disposal on the IO scheduler and delivers its emissions on
 * the Android main thread. applySchedulers only returns the rewired stream and leaves subscribing
 * to the caller. subscribeWithSchedulers also subscribes at once and sends next, error and
 * complete events through three consumers that share one ResultCallback.
 */
package cn.sylatec.medicinehelper.common.network.rx;

import cn.sylatec.medicinehelper.common.network.callback.CompleteAction;
import cn.sylatec.medicinehelper.common.network.callback.ErrorConsumer;
import cn.sylatec.medicinehelper.common.network.callback.NextConsumer;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
public class RxSchedulers {

    public static <T> Observable<T> applySchedulers(Observable<T> source) {
        return source.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    public static <T> Disposable subscribeWithSchedulers(Observable<T> source, ResultCallback<T> callback) {
        NextConsumer<T> nextConsumer = new NextConsumer<>();
        ErrorConsumer<T> error = new ErrorConsumer<>();
        CompleteAction complete = new CompleteAction();
        nextConsumer.setCallback(callback);
        complete.setCallback(callback);
        error.setCallback(callback);
        // Subscribing here starts the work right away on an IO thread, and disposing the returned
        // Disposable cancels it.
        return source.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(nextConsumer, error, complete);
    }

}
