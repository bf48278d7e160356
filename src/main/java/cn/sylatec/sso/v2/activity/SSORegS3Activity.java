/*
 * Final registration step: the user enters a password, which is checked to be 8 to 16 characters
 * and sent with the phone and key from the previous step. The button and the keyboard's Done
 * action both lead to submitRegistration, which validates, shows a loading dialog, queues the
 * async request and records a tracking event. The response handler closes the dialog. On success
 * it saves the registration in UserSession, posts a sticky RegisterSuccessEvent and finishes;
 * otherwise it shows the server's message or a generic request error. One tip line switches
 * between the normal hint and the error text as the user types and leaves the field.
 */
package cn.sylatec.sso.v2.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import cn.sylatec.sso.v2.R;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.api.RegisterApi;
import cn.sylatec.sso.v2.event.RegisterSuccessEvent;
import cn.sylatec.sso.v2.fragment.LoadingDialogFragment;
import cn.sylatec.sso.v2.listener.SimpleTextWatcher;
import cn.sylatec.sso.v2.model.SSORegBean;
import cn.sylatec.sso.v2.util.ErrorTipUtil;
import cn.sylatec.sso.v2.util.KeyboardUtil;
import cn.sylatec.sso.v2.util.TrackUtil;
import cn.sylatec.sso.v2.widget.MutableEditText;
import cn.sylatec.sso.v2.widget.MutableEditText.DrawableClickListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Step 3 页: 输入密码，用于注册流程
 *
 */

public class SSORegS3Activity extends SSOBaseActivity {

    protected MutableEditText passwordInput;

    /**
     * Shared tip line: validatePassword writes the error text into it, and the text watcher puts
     * the normal hint back.
     */
    private TextView passwordTips;
    /**
     * Phone and key come from the start intent and are both sent with the register request; the
     * phone is also shown in the header tip.
     */
    private String phone;
    private String key;

    public static void start(Context context, String phone, String key) {
        Intent intent = new Intent(context, SSORegS3Activity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("key", key);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sso_activity_reg_s3);

        phone = getIntent().getStringExtra("phone");
        key = getIntent().getStringExtra("key");

        passwordInput = (MutableEditText) findViewById(R.id.phone_step3_password);
        TextView phoneTip = (TextView) findViewById(R.id.phone_step3_phone_tip);
        phoneTip.setText(getString(R.string.sso_phone_step_3_phone_tip, phone));

        passwordTips = (TextView) findViewById(R.id.phone_step3_password_tips);
        Button submit = (Button) findViewById(R.id.phone_step3_submit);

        passwordInput.setDrawableClickListener(new DrawableClickListener() {
            @Override
            public void onDrawableClick() {
                // Tapping the field's drawable switches the password between hidden and visible.
                KeyboardUtil.togglePasswordVisibility(passwordInput);
            }
        });

        passwordInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The hint is restored only when the tip shows something else, such as an error,
                // so it is not re-applied on every keystroke.
                if (!passwordTips.getText().equals(getString(R.string.sso_tip_pwd))) {
                    ErrorTipUtil.showNormalTip(SSORegS3Activity.this, passwordInput, passwordTips, R.string.sso_tip_pwd);
                }
            }
        });

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validation runs only when focus leaves the field, so the length error appears on
                // leaving rather than while typing.
                if (!hasFocus) {
                    String password = passwordInput.getText().toString().trim();
                    validatePassword(password);
                }
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRegistration();
            }
        });

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true only for Done, so every other IME action keeps its default
                // handling.
                boolean isSubmitAction = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitRegistration();
                    isSubmitAction = true;
                }
                return isSubmitAction;
            }
        });
    }

    private void submitRegistration() {
        // Trimmed, so leading and trailing spaces neither count toward the length nor get sent.
        String password = passwordInput.getText().toString().trim();
        if (validatePassword(password)) {
            LoadingDialogFragment.showLoading(getString(R.string.sso_msg_registering), getSupportFragmentManager());
            requestRegister(password);
            // The tracking event is recorded only after validation passed and the request was
            // queued.
            TrackUtil.onEvent(this, TrackUtil.CATEGORY_REGISTER, TrackUtil.EVENT_REGISTER_SUBMIT);
        }
    }

    private boolean validatePassword(String password) {
        boolean result = true;
        // Bounds are inclusive: an 8-character password such as "abc12345" passes, while 7 or 17
        // characters fail, and an empty or all-space entry (length 0 after trimming) fails too.
        if (password.length() < 8 || password.length() > 16) {
            result = false;
            ErrorTipUtil.showErrorTip(this, passwordInput, passwordTips, R.string.sso_msg_error_pwd);
        }
        return result;
    }

    private void requestRegister(String password) {
        RegisterApi.register(this, phone, key, password)
                .enqueue(new Callback<SSORegBean>() {
                    @Override
                    public void onResponse(Call<SSORegBean> call, Response<SSORegBean> response) {
                        // The dialog is dismissed before any branch, so it closes whatever the
                        // outcome.
                        LoadingDialogFragment.dismissLoading(getSupportFragmentManager());
                        // A non-2xx status or an empty body gives the generic error; a 2xx body
                        // with success false shows the server's own message instead.
                        if (response.isSuccessful() && response.body() != null) {
                            SSORegBean bean = response.body();
                            if (bean.success) {
                                UserSession.getInstance(SSORegS3Activity.this).saveRegistration(bean);
                                // Posted sticky, so a subscriber that registers after this screen
                                // finishes still receives the event.
                                EventBus.getDefault().postSticky(new RegisterSuccessEvent());
                                finish();
                            } else {
                                ErrorTipUtil.showMessage(SSORegS3Activity.this, bean.message);
                            }
                        } else {
                            ErrorTipUtil.showRequestError(SSORegS3Activity.this);
                        }
                    }

                    @Override
                    public void onFailure(Call<SSORegBean> call, Throwable t) {
                        LoadingDialogFragment.dismissLoading(getSupportFragmentManager());
                        ErrorTipUtil.showRequestError(SSORegS3Activity.this);
                    }
                });
    }
}
