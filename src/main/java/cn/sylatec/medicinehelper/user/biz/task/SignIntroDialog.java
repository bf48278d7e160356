/*
 * Shows the sign-in rules in a dialog pinned to the bottom of a transparent window and lifted by
 * an offset worked out from the screen height. The close icon and the blank area both route to
 * onClick, which dismisses it.
 */
package cn.sylatec.medicinehelper.user.biz.task;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cn.sylatec.medicinehelper.common.util.ScreenUtil;
import cn.sylatec.medicinehelper.user.R2;

public class SignIntroDialog extends DialogFragment implements View.OnClickListener {

    public static DialogFragment newInstance() {
        return new SignIntroDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Positioning runs before inflating so the window attributes are set when the view is
        // attached.
        setWindowPosition();
        View view = inflater.inflate(R2.Layout.fragment_sign_intro, container, false);
        view.findViewById(R2.Id.iv_close).setOnClickListener(this);
        view.findViewById(R2.Id.blankForClose).setOnClickListener(this);
        return view;
    }

    /**
     * compose is the screen height (held in width) minus dimen_400, and moveUp is half of that
     * minus dimen_61. With height 1920, dimen_400 at 1200 and dimen_61 at 180: compose 720, moveUp
     * 180, so y is 180. With height 1280: compose 80, moveUp -140, so the else branch gives y =
     * (80 - 180) / 2 = -50. Under BOTTOM gravity a positive y lifts the window.
     */
    private void setWindowPosition() {
        Dialog dialog = getDialog();
        // With no dialog, window or activity the window keeps its default placement.
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null && getActivity() != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.BOTTOM);
                WindowManager.LayoutParams attrs = window.getAttributes();
                int width = ScreenUtil.getScreenHeight(getActivity());
                int zoneheight = getResources().getDimensionPixelSize(R2.Dimen.dimen_400);
                int margin = getResources().getDimensionPixelSize(R2.Dimen.dimen_61);
                int compose = width - zoneheight;
                int moveUp = compose / 2 - margin;
                if (moveUp > 0) {
                    attrs.y = moveUp;
                } else {
                    attrs.y = (compose - margin) / 2;
                }
                window.setAttributes(attrs);
            }
        }
    }

    @Override
    public void onClick(View v) {
        dismissAllowingStateLoss();
    }
}
