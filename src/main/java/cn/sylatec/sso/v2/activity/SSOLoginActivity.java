/*
 * Hosts the sign-in screen: it shows a phone or account login fragment, offers WeChat login and
 * registration, and optionally a temporary-login link. Each way out goes through one of three
 * methods that post a sticky LoginEvent, set the matching activity result and finish. Child
 * screens started for a result report back in onActivityResult, where RESULT_OK from any handled
 * code counts as a login. Fragments swap the form through onSwitchFragment.
 */
package cn.sylatec.sso.v2.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.event.LoginEvent;
import cn.sylatec.sso.v2.fragment.LoginFragment;
import cn.sylatec.sso.v2.fragment.PhoneLoginFragment;
import cn.sylatec.sso.v2.UserSession.LoginType;
import cn.sylatec.sso.v2.util.DeviceInfo;
import cn.sylatec.sso.v2.util.Statistics;
import cn.sylatec.sso.v2.util.ToastUtils;
import cn.sylatec.sso.v2.util.WeChatHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * 显示登录页
 */
public class SSOLoginActivity extends SSOBaseActivity implements OnSwitchFragmentListener {

	@Deprecated
	public static void start(final Context context) {
		Intent intent = new Intent(context, SSOLoginActivity.class);
		context.startActivity(intent);
	}

	@Deprecated
	public static void startWeChatBind(final Context context) {
		// Opens the bind screen only when DeviceInfo reports a logged-in account; otherwise only a
		// toast is shown.
		if (DeviceInfo.isLoggedIn(context)) {
			Intent intent = new Intent(context, SSOWeChatBindActivity.class);
			context.startActivity(intent);
		} else {
			ToastUtils.showShortToast(context, "未登录");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Res.LayoutIds.sso_activity_login);
		if (getSupportActionBar() != null) {
			// Tints the close icon with the SDK colour and uses it as the home indicator; pressing
			// it cancels the login in onOptionsItemSelected.
			Drawable drawable = getResources().getDrawable(Res.DrawableIds.sso_close);
			drawable.setColorFilter(getResources().getColor(Res.ColorIds.sso_color), PorterDuff.Mode.SRC_ATOP);
			getSupportActionBar().setHomeAsUpIndicator(drawable);
		}

		// 初始化微信登录
		WeChatHelper.registerWechatApp(this);

		// The two special hosts always get the phone form (index 0). Elsewhere the phone form is
		// shown only for a saved USER_PHONE account type, and any other value gets LoginFragment
		// (index 1).
		if (DeviceInfo.isAspirinApp(this) || isSkinApp(this)) {
			showFragment(0);
		} else {
			if (DeviceInfo.getAccountInfo(SSOLoginActivity.this) == LoginType.USER_PHONE) {
				showFragment(0);
			} else {
				showFragment(1);
			}
		}

		// 第三方登录
		final View thirdLoginView = findViewById(Res.IdRes.sso_login_third);
		final ImageView weixinView = (ImageView) findViewById(Res.IdRes.sso_login_weixin);
		// WeChat login shows only when WeChat is available and the host is not the skin package;
		// INVISIBLE keeps the row's space in the layout.
		if (WeChatHelper.isWechatAvailable(this) && !isSkinApp(this)) {
			thirdLoginView.setVisibility(View.VISIBLE);
			weixinView.setVisibility(View.VISIBLE);
			weixinView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					Intent intent = new Intent(SSOLoginActivity.this, SSOWeChatLoginActivity.class);
					SSOLoginActivity.this.startActivityForResult(intent, 602);
				}
			});
		} else {
			thirdLoginView.setVisibility(View.INVISIBLE);
			weixinView.setVisibility(View.INVISIBLE);
		}

		// A missing "temporarily_login" extra counts as false, so the link stays hidden.
		final boolean temporarilyLogin = getIntent().getBooleanExtra("temporarily_login", false);
		final TextView loginTempView = (TextView) findViewById(Res.IdRes.sso_dxy_look);
		if (temporarilyLogin) {
			loginTempView.setVisibility(View.VISIBLE);
			loginTempView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SSOLoginActivity.this.onTemporaryLogin();
				}
			});
		} else {
			loginTempView.setVisibility(View.GONE);
		}
	}

	private boolean isSkinApp(Context context) {
		if ("cn.sylatec.skin".equals(context.getPackageName())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(Res.MenuIds.sso_menu_reg, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			onLoginCancel();
			return true;
		}

		if (itemId == Res.IdRes.menu_sso_login_register) {
			Statistics.sendStatistics(this, Statistics.clickRegistered, Statistics.pageUserLogin);
			Intent intent = new Intent(this, SSORegActivity.class);
			startActivityForResult(intent, 203);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes the activity, and onLoginCancel then still posts the cancel
		// event and sets RESULT_CANCELED.
		super.onBackPressed();
		onLoginCancel();
	}

	/**
	 * 显示fragment
	 * 
	 * @param index 1显示LoginFragment，其余显示PhoneLoginFragment
	 */
	private void showFragment(final int index) {
		Fragment fragment = null;
		// onSwitchFragment passes a fragment's code straight here: only 1 selects LoginFragment,
		// while 0 or any other value selects the phone form.
		if (index == 1) {
			fragment = LoginFragment.newInstance();
		} else {
			fragment = PhoneLoginFragment.newInstance();
		}
		// commitAllowingStateLoss lets the swap run even after state is saved, at the cost that it
		// may not be restored.
		getSupportFragmentManager().beginTransaction().replace(Res.IdRes.fragment_container, fragment)
				.commitAllowingStateLoss();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Registration (203), WeChat (602), 202 and 303 all end in onLoginSuccess on RESULT_OK;
		// other results leave the screen open.
		switch (requestCode) {
		case 202:
		case 203:
			if (resultCode == RESULT_OK) {
				onLoginSuccess();
			}
			break;
		case 602:
			if (resultCode == RESULT_OK) {
				onLoginSuccess();
			}
			break;
		case 303:
			if (resultCode == RESULT_OK) {
				onLoginSuccess();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 登录成功
	 */
	public void onLoginSuccess() {
		Statistics.sendStatistics(this, Statistics.clickLoginSuccess, Statistics.pageUserLogin);
		// Sticky, so a subscriber that registers after this activity finishes still gets the last
		// login outcome.
		EventBus.getDefault().postSticky(new LoginEvent(RESULT_OK));
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * 取消登录
	 */
	private void onLoginCancel() {
		Statistics.sendStatistics(this, Statistics.clickLoginCancel, Statistics.pageUserLogin);
		EventBus.getDefault().postSticky(new LoginEvent(RESULT_CANCELED));
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * 临时登录
	 */
	private void onTemporaryLogin() {
		// RESULT_FIRST_USER (1) is distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so
		// callers can tell a temporary login apart.
		EventBus.getDefault().postSticky(new LoginEvent(RESULT_FIRST_USER));
		setResult(RESULT_FIRST_USER);
		finish();
	}

	@Override
	public void onSwitchFragment(int resultCode) {
		showFragment(resultCode);
	}
}
