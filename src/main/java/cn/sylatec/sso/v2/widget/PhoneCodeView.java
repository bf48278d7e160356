/*
 * Verification-code input with a send button that locks itself during a 60-second countdown. A
 * button click starts the countdown and then forwards the click to the caller's listener; while it
 * runs, the counting flag blocks setCodeButtonEnabled, and the timer's end, stopCountDown or
 * detaching puts the button back to its retry label. Errors go to an optional tip view or, without
 * one, to a toast.
 */
package cn.sylatec.sso.v2.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.support.v4.content.ContextCompat;

import cn.sylatec.sso.v2.listener.SimpleTextWatcher;
import cn.sylatec.sso.v2.util.ToastUtils;

import cn.sylatec.sso.v2.R;

public class PhoneCodeView extends RelativeLayout {

    private EditText codeInput;
    private TextView codeButton;
    private OnClickListener buttonClickListener;
    private CountDownTimer countDownTimer;
    /**
     * True from startCountDown until resetCodeButton; while true, setCodeButtonEnabled leaves the
     * button disabled.
     */
    private boolean counting = false;

    public PhoneCodeView(Context context) {
        this(context, null);
    }

    public PhoneCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhoneCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.sso_custom_view_phone_code, this);
        codeInput = (EditText) findViewById(R.id.code);
        codeButton = (TextView) findViewById(R.id.btn);
        // The countdown starts before the caller's listener runs, so the button is already
        // disabled inside the listener, and a listener that calls stopCountDown re-enables it.
        codeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startCountDown();
                if (buttonClickListener != null) {
                    buttonClickListener.onClick(v);
                }
            }
        });
    }

    private TextView errorTipView;

    public void setErrorTipView(TextView errorTipView) {
        this.errorTipView = errorTipView;
    }

    /**
     * With clearOnInput, typing in the code field hides a shown error.
     */
    public void setErrorTipView(final TextView errorTipView, boolean clearOnInput) {
        this.errorTipView = errorTipView;
        if (clearOnInput) {
            // Each call with clearOnInput adds another watcher, and the watcher hides the view
            // passed here rather than whatever the field holds later.
            codeInput.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    errorTipView.setVisibility(INVISIBLE);
                }
            });
        }
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        codeInput.setOnEditorActionListener(listener);
    }

    public void showCodeError() {
        showError(getContext().getString(R.string.sso_msg_error_code));
    }

    /**
     * Shows the message in the tip view (in the warning colour), or as a toast without one.
     */
    public void showError(String message) {
        if (errorTipView != null) {
            errorTipView.setTextColor(ContextCompat.getColor(getContext(), R.color.sso_tips_warning));
            errorTipView.setText(message);
            errorTipView.setVisibility(VISIBLE);
        } else {
            ToastUtils.showShortToast(getContext(), message);
        }
    }

    public void setOnButtonClickListener(OnClickListener onClickListener) {
        buttonClickListener = onClickListener;
    }

    public String getPhoneCode() {
        return codeInput.getText().toString().trim();
    }

    public void setCodeButtonEnabled(boolean enabled) {
        // A request made during a countdown is dropped, not deferred; when the countdown ends the
        // button is enabled regardless.
        if (!counting) {
            codeButton.setEnabled(enabled);
        }
    }

    public void startCountDown() {
        counting = true;
        codeButton.setEnabled(false);
        // Any running timer is cancelled first, so restarting never leaves two timers writing to
        // the button.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // 60,000 ms in total with a tick every 1,000 ms.
        countDownTimer = new CodeCountDownTimer(1000 * 60, 1000);
        countDownTimer.start();
    }

    /**
     * Cancels a running timer and restores the retry label at once, even when no countdown was
     * running.
     */
    public void stopCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        resetCodeButton();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling on detach stops ticks from writing to a detached view. A running countdown's
        // button is reset so that it is usable again after reattaching.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (counting) {
            resetCodeButton();
        }
    }

    /**
     * Clearing counting here is what lets setCodeButtonEnabled take effect again.
     */
    private void resetCodeButton() {
        codeButton.setEnabled(true);
        counting = false;
        codeButton.setText(getContext().getString(R.string.sso_retry_code));
    }

    private class CodeCountDownTimer extends CountDownTimer {

        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // millisUntilFinished is the remaining time in ms, and integer division rounds down.
            // For example, 59,400 ms shows 59.
            codeButton.setText(getContext().getString(R.string.sso_retry_after_seconds, (millisUntilFinished / 1000)));
        }

        @Override
        public void onFinish() {
            // After the full 60 s the button returns to its retry label and is enabled.
            resetCodeButton();
        }
    }

}
