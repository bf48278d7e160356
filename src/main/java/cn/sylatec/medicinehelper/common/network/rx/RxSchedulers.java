package cn.sylatec.medicinehelper.common.network.rx;

import cn.sylatec.medicinehelper.common.network.callback.CompleteAction;
import cn.sylatec.medicinehelper.common.network.callback.ErrorConsumer;
import cn.sylatec.medicinehelper.common.network.callback.NextConsumer;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;

import io.a.b.b_2;
import io.a.l;

public class RxSchedulers {

    /**
     * Uses the same scheduler chain as subscribeWithSchedulers, so change both together.
     */
    public static <T> l<T> applySchedulers(l<T> source) {
        return source.subscribeOn(io.a.i.a_2.b())
                .unsubscribeOn(io.a.i.a_2.b())
                .observeOn(io.a.a.b.a_2.a());
    }

    /**
     * One callback is shared by the next, error and complete consumers, so it receives every
     * outcome of source.
     */
    public static <T> b_2 subscribeWithSchedulers(l<T> source, ResultCallback<T> callback) {
        NextConsumer<T> nextConsumer = new NextConsumer<>();
        ErrorConsumer<T> error = new ErrorConsumer<>();
        CompleteAction complete = new CompleteAction();
        nextConsumer.setCallback(callback);
        complete.setCallback(callback);
        error.setCallback(callback);
        return source.subscribeOn(io.a.i.a_2.b())
                .unsubscribeOn(io.a.i.a_2.b())
                .observeOn(io.a.a.b.a_2.a())
                .subscribe(nextConsumer, error, complete);
    }

}
