/*
 * Shows a rating prompt with three choices and records in the application cache that the prompt
 * has been handled. show adds the fragment through a transaction, onCreateDialog and
 * onActivityCreated style the window, and onCreateView wires the three buttons to onClick. The
 * good choice opens the market page named by a string resource, the bad choice opens feedback, and
 * the third only closes. Every path, including closing by back or by a tap outside, ends in
 * dismissAndRecord, because onDismiss calls it too.
 */
package cn.sylatec.medicinehelper.common.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cn.sylatec.medicinehelper.common.AppResources;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.Navigator;

/**
 * 评分弹窗
 */
public class AppCommentDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Adds the fragment under the tag "appComment" instead of using DialogFragment.show;
     * commitAllowingStateLoss lets the call succeed after the host has saved its state, but such
     * an add is not kept if that state is restored.
     */
    public static void show(FragmentManager fm) {
        AppCommentDialog appCommentDialog = new AppCommentDialog();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(appCommentDialog, "appComment");
        transaction.commitAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout attributes are ignored; the width is
        // forced to match parent in onActivityCreated instead.
        View layout = inflater.inflate(AppResources.LayoutRes.dialog_app_comment, null);
        layout.findViewById(AppResources.IdRes.txt_app_good).setOnClickListener(this);
        layout.findViewById(AppResources.IdRes.txt_app_bad).setOnClickListener(this);
        layout.findViewById(AppResources.IdRes.txt_app_next_time).setOnClickListener(this);
        return layout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                    .WRAP_CONTENT);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must run before content is set, which DialogFragment does only after onCreateDialog
        // returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.windowAnimations = AppResources.StyleRes.DialogAnimation;
        dialog.getWindow().setAttributes(attributes);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        dismissAndRecord();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == AppResources.IdRes.txt_app_good) {
            // 通知应用市场跳到本应用评论页
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(AppResources
                        .StringRes.market_details)));
                startActivity(intent);
                // Recorded only after startActivity returns; if no activity handles the market
                // URI, the exception is swallowed and the dialog stays open so another choice can
                // still be made.
                dismissAndRecord();
            } catch (ActivityNotFoundException e) {
                // 没有安装应用市场
            }
        }
        if (id == AppResources.IdRes.txt_app_bad) {
            // 吐槽,跳到反馈页
            Navigator.openFeedback();
            dismissAndRecord();
        }
        if (id == AppResources.IdRes.txt_app_next_time) {
            dismissAndRecord();
        }
    }

    /**
     * Writes a true flag and a zero int under appCommentKey, plus the current time in
     * milliseconds. A button press reaches this once directly and again through onDismiss, so
     * these writes must stay harmless to repeat.
     */
    private void dismissAndRecord() {
        dismissAllowingStateLoss();
        CommonApplication.CacheUtil.putBoolean(true, CommonApplication.appCommentKey);
        CommonApplication.CacheUtil.putLong(System.currentTimeMillis());
        CommonApplication.CacheUtil.putInt(0, CommonApplication.appCommentKey);
    }
}
