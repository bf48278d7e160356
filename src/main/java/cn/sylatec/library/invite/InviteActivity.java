/*
 * Fetches the user's invite data from a server as soon as the screen is created, then fills the
 * window content with one of two fragments, chosen by the "input_code" intent extra. onCreate
 * reads that flag into inputCode, picks a matching title and starts loadInviteCode. The
 * asynchronous callback later reads the same flag to choose between the code-entry fragment and
 * the invite fragment. showInviteFragment lets other code put the invite fragment, with an error
 * message, in place of whatever is on screen.
 */
package cn.sylatec.library.invite;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import cn.sylatec.library.invite.api.InviteCodeManager;
import cn.sylatec.library.invite.fragment.InviteCodeInputFragment;
import cn.sylatec.library.invite.fragment.InviteFragment;
import cn.sylatec.library.invite.model.InviteBean;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.sso.v2.util.RequestErrorUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InviteActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate from the "input_code" extra (false when the extra is absent) and read
     * again inside the network callback, so it must be set before loadInviteCode runs.
     */
    boolean inputCode;

    /**
     * Shows an indeterminate progress dialog and requests the invite data with the parameters
     * built by InviteCodeManager. On either outcome the dialog is dismissed first, then a fragment
     * or an error is shown.
     */
    private void loadInviteCode() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.invite_progress_dialog_get_code));
        progressDialog.show();
        InviteCodeManager.getService(this).getInviteCode(InviteCodeManager.getParams(this)).enqueue(new Callback<InviteBean>() {
            @Override
            public void onFailure(Call<InviteBean> call, Throwable t) {
                // The isShowing check skips dismissing a dialog that is no longer on screen.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                RequestErrorUtil.showError(InviteActivity.this);
            }

            @Override
            public void onResponse(Call<InviteBean> call, Response<InviteBean> response) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A non-2xx status goes to the same error display as a network failure.
                if (response.isSuccessful()) {
                    InviteBean inviteBean = response.body();
                    if (inputCode) {
                        // commitAllowingStateLoss lets the replacement go through even if the
                        // response arrives after the activity has saved its state, where plain
                        // commit would throw.
                        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, InviteCodeInputFragment.newInstance(inviteBean)).commitAllowingStateLoss();
                    } else {
                        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, InviteFragment.newInstance(inviteBean, null)).commitAllowingStateLoss();
                    }
                } else {
                    RequestErrorUtil.showError(InviteActivity.this);
                }
            }
        });
    }

    /**
     * Unlike the load path, which passes a null message, this passes the caller's error message
     * through to the fragment.
     */
    public void showInviteFragment(InviteBean inviteBean, String errorMessage) {
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, InviteFragment.newInstance(inviteBean, errorMessage)).commitAllowingStateLoss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputCode = getIntent().getBooleanExtra("input_code", false);
        if (inputCode) {
            setTitle(R.string.activity_title_invite_code);
        } else {
            setTitle(R.string.activity_title_invite);
        }
        loadInviteCode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button finishes the activity, and the call still falls through to the
            // superclass handler.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
