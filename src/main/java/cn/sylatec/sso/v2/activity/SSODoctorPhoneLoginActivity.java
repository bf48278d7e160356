/*
 * Logs in with an SMS code for the phone number passed in the "phone" extra, and closes at once if
 * that number is missing or invalid. onCreate prefetches captchas for the login and phone-code
 * endpoints. When the phone-code captcha completes, it sends the SMS automatically. A successful
 * sendPhoneCode stores the server's message in smsCode, and the login button needs both a valid
 * typed code and that stored value before it calls loginWithPhoneCode. A successful login returns
 * "token" and "username" with RESULT_OK.
 */
package cn.sylatec.sso.v2.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.api.AuthRequests;
import cn.sylatec.sso.v2.api.request.PhoneCodeRequest;
import cn.sylatec.sso.v2.api.request.PhoneLoginRequest;
import cn.sylatec.sso.v2.api.request.RequestCallback;
import cn.sylatec.sso.v2.fragment.LoadingDialogFragment;
import cn.sylatec.sso.v2.model.SSOBaseBean;
import cn.sylatec.sso.v2.model.SSOUserBean;
import cn.sylatec.sso.v2.util.KeyboardScrollHelper;
import cn.sylatec.sso.v2.util.ToastUtils;
import cn.sylatec.sso.v2.util.ValidateUtils;
import cn.sylatec.sso.v2.widget.DXYLabelView;
import cn.sylatec.sso.v2.widget.PhoneCodeView;

import java.util.Map;

public class SSODoctorPhoneLoginActivity extends SSOBaseActivity {
    private PhoneCodeView phoneCodeView;
    /**
     * Set once from the intent, then used both for the SMS request and for the login request.
     */
    private String phone;
    /**
     * Stays null until sendPhoneCode succeeds, so the login button is refused until a code has
     * been fetched.
     */
    private String smsCode;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.LayoutIds.sso_activity_doctor_phone_login);
        this.phone = getIntent().getStringExtra("phone");
        // The empty check comes first, so a missing extra never reaches isValidPhone.
        if (TextUtils.isEmpty(phone) || !ValidateUtils.isValidPhone(phone)) {
            finish();
            return;
        }
        DXYLabelView labelView = (DXYLabelView) findViewById(Res.IdRes.dxy_label_view);
        TextView errorTips = (TextView) findViewById(Res.IdRes.error_tips);
        phoneCodeView = (PhoneCodeView) findViewById(Res.IdRes.phone_code);
        Button login = (Button) findViewById(Res.IdRes.sso_login);

        labelView.setColorText(phone);
        phoneCodeView.setErrorTipView(errorTips, true);
        phoneCodeView.setOnButtonClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                sendPhoneCode(SSODoctorPhoneLoginActivity.this);
            }
        });
        // Enabled from the start; the click handler does the input checks instead.
        login.setEnabled(true);
        login.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String phoneCode = phoneCodeView.getPhoneCode();
                if (!ValidateUtils.isValidPhoneCode(phoneCode)) {
                    phoneCodeView.showCodeError();
                    return;
                }
                // The typed code may look valid, but without a code fetched from the server the
                // user is asked to request one again.
                if (TextUtils.isEmpty(smsCode)) {
                    phoneCodeView.showError("验证码失效，请重新获取");
                    return;
                }
                loginWithPhoneCode(SSODoctorPhoneLoginActivity.this, phoneCode, smsCode);
            }
        });
        // prefetch captcha(预取验证码)
        AuthRequests.fetchCaptcha(this, "/api/login/v2/phone");
        // Only this captcha fetch has a callback. When it completes, the SMS is sent without a
        // tap, which also starts the countdown. The login captcha fetch has no callback.
        AuthRequests.fetchCaptchaWithCallback(this, "/api/login/v2/phoneCode",
                new AuthRequests.CaptchaCallback() {
                    @Override public void onComplete() {
                        sendPhoneCode(SSODoctorPhoneLoginActivity.this);
                    }
                });
        //键盘遮挡
        KeyboardScrollHelper.adjustScrollForKeyboard(findViewById(Res.IdRes.main), login);
    }

    private void loginWithPhoneCode(final Context context, String phoneCode, String phoneSmsCode) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_login), fragmentManager);
        // The phone, the typed code and the stored server code are sent, with null as the fourth
        // parameter.
        Map<String, String> params = PhoneLoginRequest.buildParams(phone, phoneCode, phoneSmsCode, null);
        new PhoneLoginRequest(fragmentManager, context, params)
                .execute(new RequestCallback<SSOUserBean>() {
                    @Override public void onSuccess(SSOUserBean bean) {
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                        // A null bean only dismisses the loading dialog. A bean with success false
                        // shows the server message through showSuccessToast and leaves the screen
                        // open for another try.
                        if (bean != null) {
                            if (bean.success) {
                                //登录成功，返回
                                Intent intent = new Intent();
                                intent.putExtra("token", bean.token);
                                intent.putExtra("username", bean.username);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                ToastUtils.showSuccessToast(context, bean.message);
                            }
                        }
                    }

                    @Override public void onFailure() {
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                    }

                    @Override public void onCancel() {
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                    }
                });
    }

    private void sendPhoneCode(final Context context) {
        // The countdown starts before the request is sent. Every failure, cancel or null-bean
        // branch stops it, and a success lets it run.
        phoneCodeView.startCountDown();//开始倒计时
        final FragmentManager fragmentManager = getSupportFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_getting), fragmentManager);
        Map<String, String> params = PhoneCodeRequest.buildParams(phone);
        new PhoneCodeRequest(fragmentManager, context, params)
                .execute(new RequestCallback<SSOBaseBean>() {
                    @Override public void onSuccess(SSOBaseBean bean) {
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                        if (bean != null) {
                            if (bean.success) {
                                // On success the server's message field is kept as smsCode, which
                                // login later sends as its third parameter.
                                smsCode = bean.message;
                                ToastUtils.showInfoToastRes(context, Res.StringIds.sso_msg_send_code);
                            } else {
                                ToastUtils.showSuccessToast(context, bean.message);
                                phoneCodeView.stopCountDown();//取消倒计时
                            }
                        } else {
                            phoneCodeView.stopCountDown();//取消倒计时
                        }
                    }

                    @Override public void onFailure() {
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                        phoneCodeView.stopCountDown();//取消倒计时
                    }

                    @Override public void onCancel() {
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                        phoneCodeView.stopCountDown();//取消倒计时
                    }
                });
    }
}
