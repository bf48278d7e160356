/*
 * Binds a phone number to an account that holds only a temporary token, then returns RESULT_OK to
 * its caller. The temporary token arrives in the starting intent and is sent with both calls: the
 * SMS-code request through PhoneCompleteRequest, and the final completePhone call. The phone is
 * verified either by a typed SMS code or, via SSOUplinkSMSActivity on request code 103, by an
 * uplink SMS whose returned key takes the code's place. On success the new token is stored in
 * UserSession and the activity finishes. A failed completion shows a toast and keeps the screen
 * open.
 */
package cn.sylatec.sso.v2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.api.ApiFactory;
import cn.sylatec.sso.v2.api.AuthRequests;
import cn.sylatec.sso.v2.api.request.PhoneCompleteRequest;
import cn.sylatec.sso.v2.api.request.RequestCallback;
import cn.sylatec.sso.v2.listener.SimpleTextWatcher;
import cn.sylatec.sso.v2.fragment.LoadingDialogFragment;
import cn.sylatec.sso.v2.model.SSOBaseBean;
import cn.sylatec.sso.v2.model.SSOCompleteBean;
import cn.sylatec.sso.v2.util.DeviceInfo;
import cn.sylatec.sso.v2.util.KeyboardScrollHelper;
import cn.sylatec.sso.v2.util.Statistics;
import cn.sylatec.sso.v2.util.ToastUtils;
import cn.sylatec.sso.v2.util.ValidateUtils;
import cn.sylatec.sso.v2.widget.PhoneCodeView;
import cn.sylatec.sso.v2.widget.DXYPhoneView;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SSOCompleteActivity extends SSOBaseActivity {
    private DXYPhoneView phoneView;
    private PhoneCodeView phoneCodeView;
    private Button nextButton;
    private TextView uplinkSmsView;

    /**
     * Read once from the start intent and passed with every request; both start helpers set it.
     */
    private String tempToken;

    /**
     * There are two starters, one for an activity and one for a fragment, so the result reaches
     * whichever one started this screen with the given request code.
     */
    public static void start(Activity activity, int code, String token) {
        Intent starter = new Intent(activity, SSOCompleteActivity.class);
        starter.putExtra("tempToken", token);
        activity.startActivityForResult(starter, code);
    }

    public static void start(Fragment fragment, int code, String token) {
        Intent starter = new Intent(fragment.getContext(), SSOCompleteActivity.class);
        starter.putExtra("tempToken", token);
        fragment.startActivityForResult(starter, code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.LayoutIds.sso_activity_complete);
        AuthRequests.fetchCaptcha(this, "/api/complete/phone/s1");

        Intent intent = getIntent();
        tempToken = intent.getStringExtra("tempToken");

        phoneView = (DXYPhoneView) findViewById(Res.IdRes.phone);
        phoneCodeView = (PhoneCodeView) findViewById(Res.IdRes.phone_code);

        TextView errorTipView = (TextView) findViewById(Res.IdRes.error_tips);
        nextButton = (Button) findViewById(Res.IdRes.phone_step2_next);

        phoneView.setErrorTipView(errorTipView);
        phoneCodeView.setErrorTipView(errorTipView);

        phoneView.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                phoneCodeView.setCodeButtonEnabled(true);
            }
        });

        // The next button and the uplink link are switched on only after a valid number triggers a
        // code send. uplinkSmsView is assigned further down in onCreate, but it is only touched on
        // a click, by which time it is set.
        phoneCodeView.setOnButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String phone = phoneView.getPhone();
                if (ValidateUtils.isValidPhone(phone)) {
                    nextButton.setEnabled(true);
                    sendSmsCode(SSOCompleteActivity.this, phone);
                    uplinkSmsView.setEnabled(true);
                } else {
                    phoneView.showError();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitPhoneCode();
            }
        });
        // The keyboard's Done action on the code field submits just like the next button.
        phoneCodeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitPhoneCode();
                    return true;
                }
                return false;
            }
        });

        uplinkSmsView = (TextView) findViewById(Res.IdRes.uplink_sms);
        uplinkSmsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneView.getPhone();
                if (!ValidateUtils.isValidPhone(phone)) {
                    phoneView.showError();
                } else {
                    // 103 is the request code that onActivityResult matches to pick up the phone
                    // and key returned by the uplink screen.
                    SSOUplinkSMSActivity.start(
                            SSOCompleteActivity.this, 103, phone);
                    Statistics.sendStatistics(
                            SSOCompleteActivity.this, Statistics.clickMobileNoCode, Statistics.pageMobileRegistered);
                }
            }
        });
        KeyboardScrollHelper.adjustScrollForKeyboard(findViewById(Res.IdRes.main), nextButton);
    }

    /**
     * Validates before any network call. An invalid phone shows the phone error; otherwise an
     * invalid code shows the code error. Only when both pass is the request sent, with a null
     * uplink key.
     */
    private void submitPhoneCode() {
        String phone = phoneView.getPhone();
        if (!ValidateUtils.isValidPhone(phone)) {
            phoneView.showError();
            return;
        }

        String phoneCode = phoneCodeView.getPhoneCode();
        if (!ValidateUtils.isValidCode(phoneCode)) {
            phoneCodeView.showCodeError();
            return;
        }

        completePhoneLogin(this, phone, phoneCode, null);
        Statistics.sendStatistics(this, Statistics.clickMobileCode, Statistics.pageMobileRegistered);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The uplink screen returns the phone and a key. The key is sent instead of a code, so
        // phoneCode is null here.
        if (requestCode == 103 && resultCode == Activity.RESULT_OK) {
            String phone = data.getStringExtra("phone");
            String key = data.getStringExtra("key");
            completePhoneLogin(this, phone, null, key);
        }
    }

    /**
     * The countdown starts before the request is sent. A result with success true leaves it
     * running. A result with success false, a null result, a network failure or a cancel stops it,
     * so the code can be requested again.
     */
    private void sendSmsCode(final Context context, String phone) {
        phoneCodeView.startCountDown();

        final FragmentManager fragmentManager = getSupportFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_getting), fragmentManager);
        String token = tempToken;
        Map<String, String> params = PhoneCompleteRequest.buildParams(phone, DeviceInfo.getSessionId(this), token);
        new PhoneCompleteRequest(fragmentManager, context, params).execute(new RequestCallback<SSOBaseBean>() {
            @Override
            public void onSuccess(SSOBaseBean result) {
                LoadingDialogFragment.dismissLoading(fragmentManager);
                if (result != null) {
                    if (!result.success) {
                        phoneCodeView.stopCountDown();
                        ToastUtils.showSuccessToast(context, result.message);
                    }
                } else {
                    phoneCodeView.stopCountDown();
                    ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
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
     * Each caller passes one of phoneCode and upSmsKey and null for the other. Empty values are
     * left out of the params map, while completePhone receives both as passed.
     */
    private void completePhoneLogin(final Context context, String phone, String phoneCode,
                                    String upSmsKey) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_loading), fragmentManager);

        String sessionid = DeviceInfo.getSessionId(this);

        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        if (!TextUtils.isEmpty(phoneCode)) {
            params.put("code", phoneCode);
        }
        if (!TextUtils.isEmpty(upSmsKey)) {
            params.put("upSmsKey", upSmsKey);
        }
        // The username param carries the device session id, the same value passed to completePhone
        // as its fourth argument.
        params.put("username", sessionid);
        String token = tempToken;
        params.put("tempToken", token);

        ApiFactory.createAccountApiWithParams(context, params)
                .completePhone(phone, phoneCode, upSmsKey, sessionid, tempToken).enqueue(
                new Callback<SSOCompleteBean>() {
                    @Override
                    public void onResponse(Call<SSOCompleteBean> call, Response<SSOCompleteBean> response) {
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                        // Only an HTTP success with a non-null body whose success flag is true
                        // saves the token and closes the screen. A false flag shows the server
                        // message, and every other outcome shows the network error.
                        if (response.isSuccessful()) {
                            SSOCompleteBean result = response.body();
                            if (result != null) {
                                if (result.success) {
                                    UserSession.getInstance(context).saveCompleteResult(result);
                                    // RESULT_OK tells the caller that the phone was bound and that
                                    // UserSession now holds the new token.
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    ToastUtils.showSuccessToast(context, result.message);
                                }
                            } else {
                                ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
                            }
                        } else {
                            ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
                        }
                    }

                    @Override
                    public void onFailure(Call<SSOCompleteBean> call, Throwable t) {
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                        ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
                    }
                });
    }
}
