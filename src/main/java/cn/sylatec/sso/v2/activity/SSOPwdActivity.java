/*
 * First step of password recovery: the user enters an account, and a PasswordRequest for it
 * decides whether recovery continues by SMS to a phone or by mail. A loading dialog is shown
 * before the request and dismissed in every callback. Whichever recovery screen opens, this screen
 * finishes when it returns, whatever its result.
 */
package cn.sylatec.sso.v2.activity;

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
import cn.sylatec.sso.v2.api.AuthRequests;
import cn.sylatec.sso.v2.api.request.PasswordRequest;
import cn.sylatec.sso.v2.api.request.RequestCallback;
import cn.sylatec.sso.v2.fragment.LoadingDialogFragment;
import cn.sylatec.sso.v2.listener.SimpleTextWatcher;
import cn.sylatec.sso.v2.model.SSOPasswordBean;
import cn.sylatec.sso.v2.util.ToastUtils;
import cn.sylatec.sso.v2.widget.AccountView;

import java.util.Map;

/**
 * 输入账号名字的界面
 */
public class SSOPwdActivity extends SSOBaseActivity {

	private Button nextButton;

	private AccountView accountView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Res.LayoutIds.sso_activity_pwd);

		AuthRequests.fetchCaptcha(this, "/api/getpasswd");

		nextButton = (Button) findViewById(Res.IdRes.phone_step2_next);

		accountView = (AccountView) findViewById(Res.IdRes.account_view);
		accountView.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				super.onTextChanged(s, start, before, count);
				// Next is enabled only while the field has text. onNextClicked still checks the
				// parsed account, since the IME Done action bypasses the button.
				nextButton.setEnabled(!TextUtils.isEmpty(s));
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNextClicked();
			}
		});
		accountView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onNextClicked();
					return true;
				}
				return false;
			}
		});
	}

	private void onNextClicked() {
		String username = accountView.getAccount();
		// An empty account shows the field error and sends nothing.
		if (TextUtils.isEmpty(username)) {
			accountView.showAccountError();
			return;
		}
		requestPasswordInfo(this, username);
	}

	/**
	 * 获取密码信息
	 */
	private void requestPasswordInfo(final Context context, String username) {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_loading), fragmentManager);
		Map<String, String> params = PasswordRequest.buildParams(username);
		PasswordRequest request = new PasswordRequest(fragmentManager, context, params);
		request.execute(new RequestCallback<SSOPasswordBean>() {
			@Override
			public void onSuccess(SSOPasswordBean data) {
				LoadingDialogFragment.dismissLoading(fragmentManager);
				if (data != null) {
					if (data.success) {
						// Phone wins over email: an account with both goes to SMS verification
						// (402), and only an account without a phone goes to the mail screen
						// (403). Neither, or a null body, shows the network-error toast.
						if (!TextUtils.isEmpty(data.phone)) {
							SSOPwdPhoneActivity.start(SSOPwdActivity.this, 402, data.username, data.phone);
						} else if (!TextUtils.isEmpty(data.email)) {
							SSOPwdEmailActivity.start(SSOPwdActivity.this, 403, data.email);
						} else {
							ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
						}
					} else {
						// When success is false, the server's own message is shown.
						ToastUtils.showSuccessToast(context, data.message);
					}
				} else {
					ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
				}
			}

			@Override
			public void onFailure() {
				LoadingDialogFragment.dismissLoading(fragmentManager);
				ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
			}

			@Override
			public void onCancel() {
				// Cancel only removes the dialog, with no toast.
				LoadingDialogFragment.dismissLoading(fragmentManager);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both recovery screens end this step: on return from 402 or 403 the activity finishes
		// regardless of resultCode, so the user lands back on whatever started it.
		switch (requestCode) {
		case 402:
			finish();
			break;
		case 403:
			finish();
			break;
		default:
			break;
		}
	}
}
