/*
 * An RxJava Action that, when run, calls onStart on the stored callback; it does nothing if no
 * callback is set.
 */
package cn.sylatec.medicinehelper.common.network.callback;

public class CompleteAction implements io.reactivex.functions.Action {
    private ResultCallback callback;

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback != null) {
            callback.onStart();
        }
    }
}
