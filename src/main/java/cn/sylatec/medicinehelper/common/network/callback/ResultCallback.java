/*
 * Subclasses must implement onSuccess and onError; onStart is optional and empty by default.
 */
package cn.sylatec.medicinehelper.common.network.callback;

/**
 * Description :http回调接口
 */

public abstract class ResultCallback<T> {
    public void onStart() {}

    public abstract void onSuccess(T t);

    public abstract void onError(Throwable throwable);
}
