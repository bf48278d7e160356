package cn.sylatec.sso.v2.api.request;

/**
 * Outcome of a request: the answer (null for an empty body), a failure (no answer or an HTTP
 * error), or a cancel by the user (back on the loading dialog).
 */
public interface RequestCallback<T> {

    void onSuccess(T data);

    void onFailure();

    void onCancel();
}
