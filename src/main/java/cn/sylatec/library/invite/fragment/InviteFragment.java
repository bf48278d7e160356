/*
 * Shows an invitation taken from the fragment's arguments, with an optional error line above it.
 * newInstance must be used so that getArguments is set when the view is built.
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
import android.widget.TextView;

import cn.sylatec.library.invite.model.InviteBean;
import cn.sylatec.medicinehelper.R;

/**
 * The user's invitation: their code, the invite page and how many joined; an error from entering a
 * code is shown above it.
 */
public class InviteFragment extends Fragment {

    public static InviteFragment newInstance(InviteBean inviteBean, String errorMessage) {
        Bundle args = new Bundle();
        args.putSerializable("invite", inviteBean);
        // A null error message is allowed and means no error.
        args.putString("error", errorMessage);
        InviteFragment fragment = new InviteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite, container, false);
        InviteBean bean = (InviteBean) getArguments().getSerializable("invite");
        String error = getArguments().getString("error");
        TextView errorView = view.findViewById(R.id.tv_invite_error);
        // Both null and empty messages hide the error line, so a successful entry passes null and
        // nothing shows.
        errorView.setVisibility(TextUtils.isEmpty(error) ? View.GONE : View.VISIBLE);
        errorView.setText(error);
        // Without an invitation, the code, link and count keep whatever the layout holds.
        if (bean != null) {
            ((TextView) view.findViewById(R.id.tv_invite_code)).setText(bean.inviteCode);
            ((TextView) view.findViewById(R.id.tv_invite_url)).setText(bean.inviteUrl);
            ((TextView) view.findViewById(R.id.tv_invite_count))
                    .setText(getString(R.string.invite_count, bean.invitedCount));
        }
        return view;
    }
}
