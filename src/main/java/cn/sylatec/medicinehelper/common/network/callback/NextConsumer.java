package cn.sylatec.medicinehelper.common.network.callback;

import io.a.d.f;

public class NextConsumer<T> implements f<T> {
    private ResultCallback<T> callback;

    public void setCallback(ResultCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void a(T t) {
        // Values that arrive before setCallback are dropped, not queued.
        if (callback != null) {
            callback.onSuccess(t);
        }
    }
}
