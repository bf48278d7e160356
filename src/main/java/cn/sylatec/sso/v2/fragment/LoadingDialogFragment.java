/*
 * Shows and removes the indeterminate progress dialog used while account requests run, keyed by
 * TAG so that any code holding the FragmentManager can find it. showLoading dismisses an earlier
 * dialog and commits the new one at once, so a request can call find right afterwards. The cancel
 * listener lives on the fragment instance and is called only from onCancel.
 */
package cn.sylatec.sso.v2.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * The loading dialog of the sign-in screens, one per FragmentManager (under a fixed tag). Cancelling
 * it (back key) tells the listener set by the running request.
 */
public class LoadingDialogFragment extends DialogFragment {

    /**
     * The only tag the dialog is added under; find and dismissLoading rely on it.
     */
    public static final String TAG = "sso_loading_dialog";

    /**
     * Not kept in the arguments, so a dialog the system recreates has no listener until one is set
     * again.
     */
    private DialogInterface.OnCancelListener cancelListener;

    public static void showLoading(String message, FragmentManager fragmentManager) {
        showLoading(message, fragmentManager, true);
    }

    public static void showLoading(String message, FragmentManager fragmentManager, boolean cancelable) {
        // A missing or destroyed FragmentManager shows nothing.
        if (fragmentManager == null || fragmentManager.isDestroyed()) {
            return;
        }
        // An earlier dialog under TAG is dismissed before the new one is added.
        dismissLoading(fragmentManager);
        LoadingDialogFragment fragment = new LoadingDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        fragment.setCancelable(cancelable);
        // commitNow adds the fragment synchronously, so find returns it right after this call;
        // allowing state loss avoids an exception once the activity has saved its state.
        fragmentManager.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
    }

    public static void dismissLoading(FragmentManager fragmentManager) {
        if (fragmentManager == null || fragmentManager.isDestroyed()) {
            return;
        }
        Fragment fragment = fragmentManager.findFragmentByTag(TAG);
        if (fragment instanceof LoadingDialogFragment) {
            ((LoadingDialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    /**
     * The loading dialog showing in this FragmentManager, or null.
     */
    public static LoadingDialogFragment find(FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            return null;
        }
        Fragment fragment = fragmentManager.findFragmentByTag(TAG);
        return fragment instanceof LoadingDialogFragment ? (LoadingDialogFragment) fragment : null;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Null arguments give an empty message.
        dialog.setMessage(getArguments() == null ? "" : getArguments().getString("message"));
        dialog.setIndeterminate(true);
        // Touching outside never cancels; the back key still does when cancelable is true.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // super.onCancel runs first, then the listener is told; for example, SSORequest's listener
        // cancels its call and reports onCancel.
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }
}
