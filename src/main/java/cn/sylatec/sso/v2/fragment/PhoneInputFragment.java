/*
 * Gives the phone flows one shared first page, built from one layout, and leaves the meaning of
 * the input to subclasses. Subclasses supply the hint through hintRes and handle the trimmed text
 * in onNext, which runs on each tap of the next button.
 */
package cn.sylatec.sso.v2.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.sylatec.sso.v2.R;
import cn.sylatec.sso.v2.Res;

/**
 * The first step of the phone flows: one input (a phone number or an account) and a next button.
 */
abstract class PhoneInputFragment extends Fragment {

    /**
     * Both views are null until onCreateView runs, so subclasses can rely on them only from onNext
     * onward.
     */
    protected EditText input;
    protected TextView errorTips;

    protected abstract int hintRes();

    protected abstract void onNext(String text);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sso_fragment_phone_s1, container, false);
        input = (EditText) view.findViewById(Res.IdRes.phone);
        input.setHint(hintRes());
        errorTips = (TextView) view.findViewById(Res.IdRes.error_tips);
        view.findViewById(Res.IdRes.next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any tip from an earlier attempt is hidden first, so onNext only has to show a
                // tip when the new text fails; INVISIBLE keeps the tip's space in the layout.
                errorTips.setVisibility(View.INVISIBLE);
                onNext(input.getText().toString().trim());
            }
        });
        return view;
    }
}
