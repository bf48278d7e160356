/*
 * Tells the user a recovery mail was sent to the address in the "email" extra, and offers to open
 * a mail app or go back to login. Without an address the screen closes at once.
 */
package cn.sylatec.sso.v2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.widget.DXYLabelView;

/**
 * 显示获取找回密码邮件消息
 */
public class SSOPwdEmailActivity extends SSOBaseActivity {

	public static void start(Activity activity, int reqCode, String email) {
		Intent intent = new Intent(activity, SSOPwdEmailActivity.class);
		intent.putExtra("email", email);
		activity.startActivityForResult(intent, reqCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Res.LayoutIds.sso_activity_pwd_email);

		String email = getIntent().getStringExtra("email");
		if (TextUtils.isEmpty(email)) {
			finish();
			return;
		}

		DXYLabelView labelView = (DXYLabelView) findViewById(Res.IdRes.dxy_label_view);
		labelView.setColorText(email);

		findViewById(Res.IdRes.sso_notify_goto_mail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMailApp();
			}
		});

		// Back to login just finishes, returning the default RESULT_CANCELED; SSOPwdActivity
		// finishes on 403 regardless.
		findViewById(Res.IdRes.sso_notify_goto_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 打开邮件应用
	 */
	private void openMailApp() {
		// Builds a selector intent for the APP_EMAIL category, so the system picks the mail client
		// to open.
		Intent intent = Intent.makeMainSelectorActivity("android.intent.action.MAIN", "android.intent.category.APP_EMAIL");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
