/*
 * Second step of SMS-based recovery: it shows the phone from the extras, lets the user enter or
 * resend an SMS code, and verifies the code with checkSmsCode. A verified code yields a token that
 * opens SSOPwdResetActivity (404). The uplink-SMS path (100) instead opens it with a code from its
 * result and no token. When the reset screen returns, this screen forwards RESULT_OK if given and
 * always finishes, so success climbs back up the chain.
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
import android.widget.TextView;

import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.api.ApiFactory;
import cn.sylatec.sso.v2.api.request.PasswordRequest;
import cn.sylatec.sso.v2.api.request.RequestCallback;
import cn.sylatec.sso.v2.fragment.LoadingDialogFragment;
import cn.sylatec.sso.v2.model.SSOPasswordBean;
import cn.sylatec.sso.v2.model.SSOSmsBean;
import cn.sylatec.sso.v2.util.DeviceInfo;
import cn.sylatec.sso.v2.util.KeyboardScrollHelper;
import cn.sylatec.sso.v2.util.Statistics;
import cn.sylatec.sso.v2.util.ToastUtils;
import cn.sylatec.sso.v2.util.ValidateUtils;
import cn.sylatec.sso.v2.widget.DXYLabelView;
import cn.sylatec.sso.v2.widget.PhoneCodeView;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 手机验证界面
 */
public class SSOPwdPhoneActivity extends SSOBaseActivity {

	/**
	 * Both come from the start extras: username is sent to checkSmsCode and to the reset screen,
	 * while phone is displayed and used for resends.
	 */
	private String username, phone;
	private PhoneCodeView phoneCodeView;

	/**
	 * @param reqCode
	 *            请求码
	 * @param username
	 *            用户登录名
	 * @param phone
	 *            手机号码
	 */
	public static void start(Activity activity, int reqCode, String username, String phone) {
		Intent intent = new Intent(activity, SSOPwdPhoneActivity.class);
		intent.putExtra("username", username);
		intent.putExtra("phone", phone);
		activity.startActivityForResult(intent, reqCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Res.LayoutIds.sso_activity_pwd_phone);
		
		username = getIntent().getStringExtra("username");
		phone = getIntent().getStringExtra("phone");
		// Without a phone there is nothing to verify, so the screen closes; username is not
		// checked and may be null.
		if (TextUtils.isEmpty(phone)) {
			finish();
			return;
		}

		DXYLabelView labelView = (DXYLabelView) findViewById(Res.IdRes.dxy_label_view);
		labelView.setColorText(phone);

		TextView errorTips = (TextView) findViewById(Res.IdRes.error_tips);
		phoneCodeView = (PhoneCodeView) findViewById(Res.IdRes.phone_code);
		// The countdown starts at once on entry, before any resend is requested here.
		phoneCodeView.startCountDown();
		phoneCodeView.setErrorTipView(errorTips);
		phoneCodeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submitPhoneCode();
					return true;
				}
				return false;
			}
		});
		phoneCodeView.setOnButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the phone number, which sendVerifyCode receives under the name username.
				sendVerifyCode(SSOPwdPhoneActivity.this, phone);
			}
		});

		final Button submitButton = (Button) findViewById(Res.IdRes.btn_ok);

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitPhoneCode();
			}
		});

		TextView uplinkSMSView = (TextView) findViewById(Res.IdRes.uplink_sms);
		uplinkSMSView.setEnabled(true);
		uplinkSMSView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 100; its RESULT_OK carries "phone" and "key" extras, handled in
				// onActivityResult.
				SSOUplinkSMSActivity.start(SSOPwdPhoneActivity.this, 100, phone);
				Statistics.sendStatistics(SSOPwdPhoneActivity.this, Statistics.clickMobileNoCode,
						Statistics.pageMobileRegistered);
			}
		});

		// 调整全屏键盘遮挡
		KeyboardScrollHelper.adjustScrollForKeyboard(findViewById(Res.IdRes.main), submitButton);
	}

	/**
	 * 提交手机验证码
	 */
	private void submitPhoneCode() {
		String code = phoneCodeView.getPhoneCode();
		// Codes rejected by isValidPhoneCode show the field error and are not sent.
		if (!ValidateUtils.isValidPhoneCode(code)) {
			phoneCodeView.showCodeError();
			return;
		}
		verifyPhoneCode(this, username, phone, code);
	}

	/**
	 * 发送验证码
	 */
	private void sendVerifyCode(Context context, String username) {
		// The countdown starts before the request and is stopped on every failure path, so
		// resending becomes possible again when no code went out. On a successful response it
		// keeps running.
		phoneCodeView.startCountDown();
		final FragmentManager fragmentManager = getSupportFragmentManager();
		LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_loading), fragmentManager);
		// Builds the same PasswordRequest as the account step, here from the phone number.
		Map<String, String> params = PasswordRequest.buildParams(username);
		PasswordRequest request = new PasswordRequest(fragmentManager, context, params);
		request.execute(new RequestCallback<SSOPasswordBean>() {
			@Override
			public void onSuccess(SSOPasswordBean data) {
				LoadingDialogFragment.dismissLoading(fragmentManager);
				if (data != null) {
					if (!data.success) {
						ToastUtils.showSuccessToast(context, data.message);
						phoneCodeView.stopCountDown();
					}
				} else {
					ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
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
	 * 提交验证码验证
	 */
	private void verifyPhoneCode(final Context context, final String username, final String phone, final String code) {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_loading), fragmentManager);

		String deviceId = DeviceInfo.getDeviceId(context);
		// The device id goes with the username and code. The call is queued, and each of its
		// callbacks dismisses the loading dialog first.
		ApiFactory.createAccountApi(context).checkSmsCode(username, code, deviceId).enqueue(new Callback<SSOSmsBean>() {

			@Override
			public void onResponse(Call<SSOSmsBean> call, Response<SSOSmsBean> response) {
				LoadingDialogFragment.dismissLoading(fragmentManager);
				if (response.isSuccessful()) {
					SSOSmsBean data = response.body();
					if (data != null) {
						if (data.success) {
							String token = data.token;
							// A successful response with an empty token does nothing beyond
							// closing the dialog.
							if (!TextUtils.isEmpty(token)) {
								// Token path: verifyCode is passed as null, so exactly one of
								// token and code is set.
								SSOPwdResetActivity.start(SSOPwdPhoneActivity.this, 404, username, phone, token, null);
							}
						} else {
							ToastUtils.showSuccessToast(context, data.message);
						}
					} else {
						ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
					}
				} else {
					ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
				}
			}

			@Override
			public void onFailure(Call<SSOSmsBean> call, Throwable t) {
				LoadingDialogFragment.dismissLoading(fragmentManager);
				ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
			}
		});
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes without a case, and non-OK results for 100, leave this screen open.
		switch (requestCode) {
		case 100: {
			if (resultCode == RESULT_OK) {
				String phone = data.getStringExtra("phone");
				// The "key" extra is passed to the reset screen as its verifyCode with a null
				// token; this.username keeps the account from the start extras.
				String username = data.getStringExtra("key");
				SSOPwdResetActivity.start(this, 404, this.username, phone, null, username);
			}
			break;
		}
		case 404: {
			if (resultCode == RESULT_OK) {
				// Only a successful reset is forwarded to SSOPwdActivity, but the screen finishes
				// on any return from 404.
				setResult(RESULT_OK);
			}
			finish();
			break;
		}
		}
	}
}
