/*
 * Base for the account requests: a subclass picks the service method in createCall, and execute
 * builds the service from ApiFactory with the same params, links the loading dialog's cancel to
 * the call, and enqueues it. The dialog must already be showing in the FragmentManager when
 * execute runs, because find only sees an added dialog; without one, the call cannot be cancelled
 * from the screen.
 */
package cn.sylatec.sso.v2.api.request;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;

import cn.sylatec.sso.v2.api.ApiFactory;
import cn.sylatec.sso.v2.api.AuthService2;
import cn.sylatec.sso.v2.fragment.LoadingDialogFragment;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A form request to the account server with its params (which the signature covers). Cancelling
 * the loading dialog of the given FragmentManager cancels the call and reports onCancel; a
 * cancelled call reports nothing else.
 */
abstract class SSORequest<T> {

    private final FragmentManager fragmentManager;
    private final Context context;
    /**
     * A new map owned by this request; the caller's map is not kept, so changing it afterwards
     * does not change what is sent.
     */
    protected final Map<String, String> params;

    SSORequest(FragmentManager fragmentManager, Context context, Map<String, String> params) {
        this.fragmentManager = fragmentManager;
        this.context = context;
        // @FieldMap takes no null values: a parameter without a value is left out
        this.params = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getValue() != null) {
                    this.params.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    protected abstract Call<T> createCall(AuthService2 service);

    public void execute(final RequestCallback<T> callback) {
        // The same params go to the factory and are read by createCall, so the fields covered by
        // the signature match the fields sent.
        final Call<T> call = createCall(ApiFactory.createAccountApiWithParams(context, params));
        LoadingDialogFragment dialog = LoadingDialogFragment.find(fragmentManager);
        if (dialog != null) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    // Cancelling first makes isCanceled true, so the enqueued callbacks below
                    // return without also reporting a failure after onCancel.
                    call.cancel();
                    callback.onCancel();
                }
            });
        }
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> c, Response<T> response) {
                // A response that arrives after the cancel is dropped silently; the caller has
                // already had onCancel.
                if (c.isCanceled()) {
                    return;
                }
                if (response.isSuccessful()) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<T> c, Throwable t) {
                // A failure caused by the cancel itself reports nothing more.
                if (!c.isCanceled()) {
                    callback.onFailure();
                }
            }
        });
    }
}
