/*
 * Drives the first stage of phone registration: the user enters a phone number, requests an SMS
 * code, types it and accepts the protocol, then the code is checked on the server and the password
 * step opens. sendPhoneCode stores the key the server returns in verifyKey, and submit passes that
 * key to checkPhoneCode, so a code request is expected before verification. As an alternative, the
 * user can send an SMS from the device through SSOUplinkSMSActivity, whose OK result opens the
 * password step directly. onActivityResult closes this screen with RESULT_OK when either password
 * step returns, whatever its result code.
 */
package cn.sylatec.sso.v2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.api.AuthCalls;
import cn.sylatec.sso.v2.api.AuthRequests;
import cn.sylatec.sso.v2.api.request.PhoneRegRequest;
import cn.sylatec.sso.v2.api.request.RequestCallback;
import cn.sylatec.sso.v2.listener.SimpleTextWatcher;
import cn.sylatec.sso.v2.fragment.LoadingDialogFragment;
import cn.sylatec.sso.v2.model.SSOBaseBean;
import cn.sylatec.sso.v2.util.Statistics;
import cn.sylatec.sso.v2.util.ToastUtils;
import cn.sylatec.sso.v2.util.ValidateUtils;
import cn.sylatec.sso.v2.widget.PhoneCodeView;
import cn.sylatec.sso.v2.widget.DXYPhoneView;
import cn.sylatec.sso.v2.widget.DXYProtocolView;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Thee three steps of phone reg:
 * <p>
 * 1 input phone and get sms\n2 input sms\n3 input password
 *
 */
public class SSORegActivity extends SSOBaseActivity {

    private DXYPhoneView phoneView;
    private TextView errorTips;
    private PhoneCodeView phoneCodeView;
    private Button nextButton;

    private TextView uplinkSmsView;

    /**
     * Key returned by the code request; it stays null until a request succeeds with a non-empty
     * message, and checkPhoneCode sends it along with the typed code.
     */
    private String verifyKey;

    /**
     * Mirrors the protocol checkbox so that both the phone watcher and the checkbox listener can
     * recompute the next button as valid phone and checked protocol.
     */
    private boolean protocolChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.LayoutIds.sso_activity_reg);
        phoneView = (DXYPhoneView) findViewById(Res.IdRes.phone);
        phoneCodeView = (PhoneCodeView) findViewById(Res.IdRes.phone_code);
        errorTips = (TextView) findViewById(Res.IdRes.error_tips);
        nextButton = (Button) findViewById(Res.IdRes.next_btn);
        uplinkSmsView = (TextView) findViewById(Res.IdRes.uplink_sms);
        // Asks AuthRequests for a captcha tied to the first registration step path as soon as the
        // screen is created.
        AuthRequests.fetchCaptcha(this, "/api/reg2/phone/s1");

        // Both inputs report their errors to the same tips label.
        phoneView.setErrorTipView(errorTips);
        phoneCodeView.setErrorTipView(errorTips);

        phoneView.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                // Re-evaluated on each keystroke; for example, once the number stops being valid,
                // the code button and the next button are both disabled, even with the protocol
                // checked.
                final boolean validPhone = ValidateUtils.isValidPhone(phoneView.getPhone());
                // 与手机验证码按钮状态关联
                phoneCodeView.setCodeButtonEnabled(validPhone);
                // 与下一步按钮状态关联
                nextButton.setEnabled(validPhone && protocolChecked);
            }
        });

        phoneCodeView.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String phone = phoneView.getPhone();
                // The button can be tapped before the watcher has run, so the phone is checked
                // again here.
                if (!ValidateUtils.isValidPhone(phone)) {
                    phoneView.showPhoneError();
                } else {
                    // The uplink link is enabled only after a code has been requested for a valid
                    // number.
                    sendPhoneCode(SSORegActivity.this, phone);
                    uplinkSmsView.setEnabled(true);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // The keyboard Done action on the code field goes through the same submit checks as the
        // next button.
        phoneCodeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }
                return false;
            }
        });

        uplinkSmsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String phone = phoneView.getPhone();
                if (!ValidateUtils.isValidPhone(phone)) {
                    phoneView.showPhoneError();
                } else {
                    // Request code 101 is matched in onActivityResult, which continues to the
                    // password step with the phone and key returned by the uplink screen.
                    SSOUplinkSMSActivity.start(SSORegActivity.this, 101, phone);
                    Statistics.sendStatistics(SSORegActivity.this, Statistics.clickMobileNoCode, Statistics.pageMobileRegistered);
                }
            }
        });

        final DXYProtocolView protocolView = (DXYProtocolView) findViewById(Res.IdRes.user_protocol_layout);
        // Seeds the flag from the view's initial state, because the listener below fires only on
        // later changes.
        protocolChecked = protocolView.isProtocolChecked();
        protocolView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                protocolChecked = isChecked;
                boolean validPhone = ValidateUtils.isValidPhone(phoneView.getPhone());
                nextButton.setEnabled(validPhone && protocolChecked);
            }
        });
    }

    /**
     * Checks phone, code and protocol in that order and stops at the first failure, so only one
     * error shows at a time. These checks are repeated because the Done key reaches this method
     * even while the next button is disabled. Verification starts and the click statistic is sent
     * only when all three checks pass.
     */
    private void submit() {
        String phone = phoneView.getPhone();
        if (!ValidateUtils.isValidPhone(phone)) {
            phoneView.showPhoneError();
            return;
        }
        String code = phoneCodeView.getPhoneCode();
        if (!ValidateUtils.isValidPhoneCode(code)) {
            phoneCodeView.showCodeError();
            return;
        }
        if (!protocolChecked) {
            ToastUtils.showSuccessToast(this, "请同意用户协议");
            return;
        }

        checkPhoneCode(this, phone, code, verifyKey);
        Statistics.sendStatistics(this, Statistics.clickMobileCode, Statistics.pageMobileRegistered);
    }

    private void sendPhoneCode(final Context context, final String phone) {
        // The countdown starts before the network call. The null, error, failure and cancel
        // branches below stop it again, while a success keeps it running.
        phoneCodeView.startCountDown();

        final FragmentManager fragmentManager = getSupportFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_getting), fragmentManager);

        Map<String, String> params = PhoneRegRequest.buildParams(phone);

        new PhoneRegRequest(fragmentManager, context, params)
                .execute(new RequestCallback<SSOBaseBean>() {
                    @Override
                    public void onSuccess(SSOBaseBean bean) {
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                        // A null bean is reported as a network error.
                        if (bean == null) {
                            ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
                            phoneCodeView.stopCountDown();
                            return;
                        }

                        // On success the message field carries the verify key. An empty one shows
                        // an API error and leaves verifyKey as it was.
                        if (bean.success) {
                            String data = bean.message;
                            if (TextUtils.isEmpty(data)) {
                                ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_api_error_124);
                            } else {
                                verifyKey = data;
                                ToastUtils.showInfoToastRes(context, Res.StringIds.sso_msg_send_code);
                            }
                        } else {
                            // Error 1012 also logs a statistics event before the server message is
                            // shown.
                            if (bean.error == 1012) {
                                Statistics.sendStatistics(context, Statistics.clickVerificationCodeFail, Statistics.pageMobileRegistered);
                            }
                            ToastUtils.showSuccessToast(context, bean.message);
                            phoneCodeView.stopCountDown();
                        }
                    }

                    @Override
                    public void onFailure() {
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                        ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
                        phoneCodeView.stopCountDown();
                    }

                    @Override
                    public void onCancel() {
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                        phoneCodeView.stopCountDown();
                    }
                });
    }

    /**
     * Verifies the typed code against the key from the earlier code request. On success the
     * response message becomes the key handed to SSORegSubmitActivity with request code 201 and a
     * from value of 2, which selects the registration wording there. HTTP errors and empty bodies
     * both show the network error.
     */
    private void checkPhoneCode(final Context context,
                                final String phone, String code,
                                String key) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_loading), fragmentManager);
        Call<SSOBaseBean> verifyCall = AuthCalls.createVerifyCall(context, phone, code, key);
        verifyCall.enqueue(new retrofit2.Callback<SSOBaseBean>() {

            @Override
            public void onResponse(Call<SSOBaseBean> call, Response<SSOBaseBean> response) {
                LoadingDialogFragment.dismissLoading(fragmentManager);
                if (response.isSuccessful()) {
                    SSOBaseBean bean = response.body();
                    if (bean != null) {
                        if (bean.success) {
                            SSORegSubmitActivity.start(SSORegActivity.this, 201, 2, phone, bean.message);
                        } else {
                            ToastUtils.showSuccessToast(context, bean.message);
                        }
                    } else {
                        ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
                    }
                } else {
                    ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
                }
            }

            @Override
            public void onFailure(Call<SSOBaseBean> call, Throwable t) {
                LoadingDialogFragment.dismissLoading(fragmentManager);
                ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
            }

        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 200 (password step reached through uplink) and 201 (password step reached through
        // code check) finish this screen with RESULT_OK regardless of the child's result code.
        switch (requestCode) {
            case 200:
            case 201:
                setResult(Activity.RESULT_OK);
                finish();
                break;
            // Code 101 is the uplink screen; only an OK result, whose intent carries phone and
            // key, opens the password step.
            case 101:
                if (resultCode == Activity.RESULT_OK) {
                    SSORegSubmitActivity.start(this, 200, 2, data.getStringExtra("phone"), data.getStringExtra("key"));
                }
                break;
        }
    }
}
