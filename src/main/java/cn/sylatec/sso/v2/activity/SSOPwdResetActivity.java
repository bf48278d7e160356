/*
 * Last step of recovery: the user types a new password, which is checked locally with
 * ValidateUtils and then sent to resetPassword with the account and either an SMS token or a code.
 * On success it sets RESULT_OK and finishes, and SSOPwdPhoneActivity forwards that result before
 * finishing itself. Every other outcome shows a toast and leaves the form open for another try.
 */
package cn.sylatec.sso.v2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.api.ApiFactory;
import cn.sylatec.sso.v2.fragment.LoadingDialogFragment;
import cn.sylatec.sso.v2.listener.SimpleTextWatcher;
import cn.sylatec.sso.v2.model.SSOBaseBean;
import cn.sylatec.sso.v2.util.DeviceInfo;
import cn.sylatec.sso.v2.util.ToastUtils;
import cn.sylatec.sso.v2.util.ValidateUtils;
import cn.sylatec.sso.v2.widget.DXYLabelView;
import cn.sylatec.sso.v2.widget.PasswordView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SSOPwdResetActivity extends SSOBaseActivity {

	/**
	 * Filled once from the start extras. The two start calls in SSOPwdPhoneActivity pass exactly
	 * one of token and verifyCode; the other is null.
	 */
	private String username, phone, token, verifyCode;
	private PasswordView passwordView;
	private Button submitButton;

	/**
	 * @param reqCode
	 *            请求码
	 * @param username
	 *            用户登录名
	 * @param phone
	 *            手机号码
	 * @param token
	 *            token和验证码二者只要其一
	 * @param verifyCode
	 *            验证码
	 */
	public static void start(Activity activity, int reqCode, String username, String phone, String token, String verifyCode) {
		Intent intent = new Intent(activity, SSOPwdResetActivity.class);
		intent.putExtra("username", username);
		intent.putExtra("phone", phone);
		intent.putExtra("token", token);
		intent.putExtra("code", verifyCode);
		activity.startActivityForResult(intent, reqCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Res.LayoutIds.sso_activity_pwd_reset);

		username = getIntent().getStringExtra("username");
		phone = getIntent().getStringExtra("phone");
		token = getIntent().getStringExtra("token");
		verifyCode = getIntent().getStringExtra("code");

		DXYLabelView labelView = (DXYLabelView) findViewById(Res.IdRes.dxy_label_view);
		// Shows the phone number passed by the previous step.
		labelView.setColorText(phone);

		passwordView = (PasswordView) findViewById(Res.IdRes.password);
		passwordView.prepareInput();
		TextView errorTips = (TextView) findViewById(Res.IdRes.error_tips);
		passwordView.setErrorTipView(errorTips, true);
		submitButton = (Button) findViewById(Res.IdRes.phone_step3_submit);
		passwordView.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				super.onTextChanged(s, start, before, count);
				// Submit stays enabled only while the current text passes isValidPassword,
				// re-evaluated on every edit.
				submitButton.setEnabled(ValidateUtils.isValidPassword(s.toString())); // 密码验证
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitNewPassword();
			}
		});
		passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submitNewPassword();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * 提交新密码
	 */
	private void submitNewPassword() {
		String newPassword = passwordView.getPassword();
		// Checked again here because the IME Done action calls this without going through the
		// button's enabled state.
		if (!ValidateUtils.isValidPassword(newPassword)) {
			passwordView.showPasswordError();
			return;
		}
		resetPassword(this, username, newPassword, token, verifyCode);
	}

	/**
	 * 重置密码
	 */
	private void resetPassword(final Context context, final String username, final String password, final String token,
			final String verifyCode) {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		// Uses the reset-specific loading text rather than the generic one.
		LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_resetpwd), fragmentManager);

		String deviceId = DeviceInfo.getDeviceId(context);
		// The same password fills both password arguments of the request; token and verifyCode go
		// through as given, one of them null.
		ApiFactory.createAccountApi(context).resetPassword(username, token, verifyCode, password, password, deviceId)
				.enqueue(new Callback<SSOBaseBean>() {
					@Override
					public void onResponse(Call<SSOBaseBean> call, Response<SSOBaseBean> response) {
						LoadingDialogFragment.dismissLoading(fragmentManager);
						// A non-2xx response or a null body both fall back to the generic
						// network-error toast.
						if (response.isSuccessful()) {
							SSOBaseBean data = response.body();
							if (data != null) {
								// Success: confirmation toast, RESULT_OK with an empty intent,
								// then finish, which triggers the 404 case in SSOPwdPhoneActivity.
								if (data.success) {
									ToastUtils.showInfoToastRes(context, Res.StringIds.sso_msg_resetpwd_success);
									Intent intent = new Intent();
									setResult(RESULT_OK, intent);
									finish();
								} else {
									// When success is false, the server message is shown and the
									// form stays, so the user can retry.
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
					public void onFailure(Call<SSOBaseBean> call, Throwable t) {
						// Transport failures, such as no connection or an unreadable response,
						// also just dismiss the dialog and show the toast.
						LoadingDialogFragment.dismissLoading(fragmentManager);
						ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
					}
				});
	}
}
