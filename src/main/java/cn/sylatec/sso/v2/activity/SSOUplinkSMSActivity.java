/*
 * Lets a user verify a phone by sending an SMS from the device instead of typing a received code.
 * On create it asks the server for the number to text, then shows that number with the fixed body
 * and enables the send button. Tapping the button opens an SMS app and sets clicked. When the user
 * comes back, onResume sees clicked and polls the server once after two seconds. Success returns
 * phone and key to the caller with RESULT_OK, and anything else opens a retry dialog. clicked
 * survives recreation through the saved state, and a pending poll is disposed in onDestroy.
 */
package cn.sylatec.sso.v2.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.api.ApiFactory;
import cn.sylatec.sso.v2.api.AuthService2;
import cn.sylatec.sso.v2.fragment.LoadingDialogFragment;
import cn.sylatec.sso.v2.model.SSOBaseBean;
import cn.sylatec.sso.v2.util.TipsFormatter;
import cn.sylatec.sso.v2.util.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

public class SSOUplinkSMSActivity extends SSOBaseActivity {

    private String phone;

    // default sms body
    private String smsBody = "dxy";

    /**
     * Null until fetchSmsNumber succeeds; showSmsNumber enables the send button once it is set.
     */
    private String smsNumber;

    private TextView notifyTips;
    private Button sendSmsButton;

    /**
     * Set on the first send tap and never cleared, so every later resume starts a new poll.
     */
    private boolean clicked = false;

    private Disposable uplinkDisposable;

    public static void start(Activity activity, int requestCode, String phone) {
        Intent intent = new Intent(activity, SSOUplinkSMSActivity.class);
        intent.putExtra("phone", phone);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The result goes to the fragment's onActivityResult instead of the activity's.
     */
    public static void startFromFragment(Fragment fragment, int requestCode, String phone) {
        Intent intent = new Intent(fragment.getContext(), SSOUplinkSMSActivity.class);
        intent.putExtra("phone", phone);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeping clicked means that returning from the SMS app into a recreated activity still
        // triggers the poll.
        outState.putBoolean("isClickButton", clicked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.LayoutIds.sso_activity_uplink_sms);

        phone = getIntent().getStringExtra("phone");
        if (savedInstanceState != null) {
            clicked = savedInstanceState.getBoolean("isClickButton", false);
        }

        // Without a phone there is nothing to look up, so the screen closes at once without
        // setting a result, and the caller gets the default canceled result.
        if (TextUtils.isEmpty(phone)) {
            finish();
            return;
        }

        notifyTips = (TextView) findViewById(Res.IdRes.sso_uplink_notify_tips);
        sendSmsButton = (Button) findViewById(Res.IdRes.sso_uplink_notify_send_sms);

        sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clicked = true;
                try {
                    // The smsto URI with an sms_body extra prefills the messaging app, and
                    // NEW_TASK opens that app in its own task. If no app handles the intent, a
                    // toast is shown instead; clicked is already true, so the next resume still
                    // polls.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + smsNumber));
                    intent.putExtra("sms_body", smsBody);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ToastUtils.showShortToastRes(SSOUplinkSMSActivity.this,
                            Res.StringIds.sso_dxy_phone_uplink_error_sms_app_not_found);
                }
            }
        });

        fetchSmsNumber(this, phone);
    }

    /**
     * On success the message field carries the number to text. Any other outcome only shows a
     * toast and leaves the send button as it was.
     */
    private void fetchSmsNumber(final Context context, String phone) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_loading), fragmentManager);
        AuthService2 authService = ApiFactory.createAccountApi(context);
        Call<SSOBaseBean> smsNumberCall = authService.sendRegSms(phone);
        smsNumberCall.enqueue(new retrofit2.Callback<SSOBaseBean>() {
            @Override
            public void onResponse(Call<SSOBaseBean> call, Response<SSOBaseBean> response) {
                LoadingDialogFragment.dismissLoading(fragmentManager);
                if (response.isSuccessful()) {
                    SSOBaseBean bean = response.body();
                    if (bean != null) {
                        if (bean.success) {
                            smsNumber = bean.message;
                            showSmsNumber(smsNumber);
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

    private void showSmsNumber(String smsNumber) {
        sendSmsButton.setEnabled(true);
        notifyTips.setText(TipsFormatter.highlightPhoneTips(this, phone, smsBody, smsNumber));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (clicked) {
            queryUplinkResult();
        }
    }

    @Override
    protected void onDestroy() {
        if (uplinkDisposable != null) {
            uplinkDisposable.dispose();
        }
        super.onDestroy();
    }

    /**
     * Called from onResume and from the retry button. It shows a loading dialog, waits 2 seconds
     * on a timer, calls checkSmsReceived on the io scheduler and handles the answer on the main
     * thread. Each call replaces uplinkDisposable, so onDestroy disposes only the latest poll.
     */
    private void queryUplinkResult() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_uplink), fragmentManager, true);

        final AuthService2 authService2 = ApiFactory.createAccountApi(this);
        // wait two seconds before asking the server whether the sms arrived
        Observable.timer(2, TimeUnit.SECONDS)
                .flatMap(new Function<Long, ObservableSource<SSOBaseBean>>() {
                    @Override
                    public ObservableSource<SSOBaseBean> apply(Long l) {
                        return authService2.checkSmsReceived(phone);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SSOBaseBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so that onDestroy can cancel the timer or the request if the
                        // screen closes before the answer arrives.
                        uplinkDisposable = d;
                    }

                    @Override
                    public void onNext(SSOBaseBean sso) {
                        handleResult(sso);
                    }

                    public void handleResult(SSOBaseBean sso) {
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                        // A null or unsuccessful body is handled the same way as an error. On
                        // success the message holds the key, which is returned with the phone
                        // under the extras SSORegActivity reads.
                        if (sso == null || !sso.success) {
                            showRetryDialog();
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("key", sso.message);
                            intent.putExtra("phone", phone);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                        showRetryDialog();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void showRetryDialog() {
        // Skips the dialog once the activity is finishing, for example after the user backs out
        // while the poll was pending. The dialog cannot be dismissed otherwise, so the user must
        // choose either retry or leaving.
        if (isFinishing()) return;
        new AlertDialog.Builder(this, Res.StyleIds.SSOAlertTheme)
                .setTitle(Res.StringIds.sso_uplink_title)
                .setMessage(Res.StringIds.sso_uplink_message)
                .setPositiveButton(Res.StringIds.sso_btn_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        queryUplinkResult();
                    }
                })
                .setNegativeButton(Res.StringIds.sso_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

}
