/*
 * Reads a code from the text field, ignores blank input, and posts the code with the user's
 * identity parameters. On any outcome it asks the hosting InviteActivity to show the invitation
 * screen: with the server's new invitation on success, or with the invitation passed in at
 * creation plus a refusal or failure message otherwise.
 */
package cn.sylatec.library.invite.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Map;

import cn.sylatec.library.invite.InviteActivity;
import cn.sylatec.library.invite.api.InviteCodeManager;
import cn.sylatec.library.invite.model.InviteBean;
import cn.sylatec.medicinehelper.R;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Entry of the code of the user who invited this one; the answer leads to the invitation screen,
 * with the server's refusal shown there.
 */
public class InviteCodeInputFragment extends Fragment {

    /**
     * The invitation given here is what the screen falls back to when the submission is refused or
     * fails.
     */
    public static InviteCodeInputFragment newInstance(InviteBean inviteBean) {
        Bundle args = new Bundle();
        args.putSerializable("invite", inviteBean);
        InviteCodeInputFragment fragment = new InviteCodeInputFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite_code_input, container, false);
        final EditText input = view.findViewById(R.id.et_invite_code);
        view.findViewById(R.id.btn_invite_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are dropped, so "  AB12 " is sent as "AB12", and a field of
                // only spaces counts as empty and sends nothing.
                String code = input.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    input.setError(getString(R.string.invite_code_empty));
                    return;
                }
                submit(code);
            }
        });
        return view;
    }

    private void submit(String code) {
        // Read before the call so that both callbacks keep the fallback invitation.
        final InviteBean current = (InviteBean) getArguments().getSerializable("invite");
        Map<String, String> params = InviteCodeManager.getParams(getContext());
        params.put("code", code);
        InviteCodeManager.getService(getContext()).submitInviteCode(params).enqueue(new Callback<InviteBean>() {
            @Override
            public void onResponse(Call<InviteBean> call, Response<InviteBean> response) {
                // The response can arrive after the fragment has left its activity, so the null
                // check comes before getString, which needs an attached fragment. The host must be
                // an InviteActivity or this cast throws.
                InviteActivity activity = (InviteActivity) getActivity();
                if (activity == null) {
                    return;
                }
                // A successful status with an empty body is treated as a refusal.
                if (response.isSuccessful() && response.body() != null) {
                    activity.showInviteFragment(response.body(), null);
                } else {
                    activity.showInviteFragment(current, getString(R.string.invite_code_refused));
                }
            }

            @Override
            public void onFailure(Call<InviteBean> call, Throwable t) {
                InviteActivity activity = (InviteActivity) getActivity();
                if (activity != null) {
                    activity.showInviteFragment(current, getString(R.string.invite_code_failed));
                }
            }
        });
    }
}
