/*
 * Passes each emitted item to the stored callback's onSuccess; items are dropped while no callback
 * is set.
 */
package cn.sylatec.medicinehelper.common.network.callback;

import io.reactivex.functions.Consumer;
public class NextConsumer<T> implements Consumer<T> {
    private ResultCallback<T> callback;

    public void setCallback(ResultCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void accept(T t) {
        if (callback != null) {
            callback.onSuccess(t);
        }
    }
}
