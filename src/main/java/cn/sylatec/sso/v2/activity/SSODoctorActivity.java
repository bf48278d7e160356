/*
 * Runs the doctor login flow without any UI of its own. It first launches either the WeChat login
 * (request 601) or the account login (request 500). After a successful login it fetches the doctor
 * user, binds it if needed, saves it, and stores the result in UserSession. Each network outcome
 * either moves on to the next step or ends in finishWithResult: RESULT_OK only after
 * UserSession.saveDoctorUser, and RESULT_CANCELED otherwise.
 */
package cn.sylatec.sso.v2.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.api.ApiFactory;
import cn.sylatec.sso.v2.model.SSODoctorData;
import cn.sylatec.sso.v2.model.SSODoctorUserBean;
import cn.sylatec.sso.v2.util.DeviceInfo;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SSODoctorActivity extends FragmentActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the login child has already been started and its result is delivered to
        // the restored instance, so it is not launched a second time.
        if (savedInstanceState != null) {
            return;
        }
        // The "wechatLogin" extra selects the WeChat login child (601); if the extra is missing,
        // the account login child (500) is used.
        boolean weChatLogin = getIntent().getBooleanExtra("wechatLogin", false);
        if (weChatLogin) {
            startActivityForResult(new Intent(this, SSOWeChatLoginActivity.class), 601);
        } else {
            startActivityForResult(new Intent(this, SSOLoginActivity.class), 500);
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes are handled the same way. Any other request code is ignored and
        // leaves this activity open.
        if (requestCode == 500) {
            if (resultCode == RESULT_OK) {
                fetchDoctorUser(this);
            } else {
                finishWithResult(RESULT_CANCELED);
            }
        } else if (requestCode == 601) {
            if (resultCode == RESULT_OK) {
                fetchDoctorUser(this);
            } else {
                finishWithResult(RESULT_CANCELED);
            }
        }
    }

    private void fetchDoctorUser(final Context context) {
        // token is taken from getDeviceId and deviceId from getDeviceIdOrEmpty. The same pair is
        // computed again in bindDoctorUser and saveDoctorUser.
        String token = DeviceInfo.getDeviceId(context);
        String deviceId = DeviceInfo.getDeviceIdOrEmpty(context);
        ApiFactory.createAuthService(context).getDoctorUser(DeviceInfo.getUsername(context), deviceId, token)
                .enqueue(new Callback<SSODoctorData>() {
                    @Override public void onResponse(Call<SSODoctorData> call,
                            Response<SSODoctorData> response) {
                        if (response.isSuccessful()) {
                            SSODoctorData data = response.body();
                            // A null body, null data, or null or empty items all count as failure,
                            // just like a non-2xx response.
                            if (data == null || data.data == null || data.data.items == null
                                    || data.data.items.isEmpty()) {
                                finishWithResult(RESULT_CANCELED);
                            } else {//拉取到数据
                                // Only the first item is used. If there are several items, the
                                // rest are ignored.
                                SSODoctorUserBean userBean = data.data.items.get(0);
                                // An empty appuid leads to the chain bind, then save, then store.
                                // A non-empty appuid is stored in the session right away.
                                if (TextUtils.isEmpty(userBean.appuid)) {
                                    //未绑定
                                    bindDoctorUser(context, userBean);
                                } else {
                                    //已经绑定
                                    UserSession session = UserSession.getInstance(context);
                                    session.saveDoctorUser(userBean);
                                    finishWithResult(RESULT_OK);
                                }
                            }
                        } else {
                            finishWithResult(RESULT_CANCELED);
                        }
                    }

                    @Override public void onFailure(Call<SSODoctorData> call, Throwable t) {
                        finishWithResult(RESULT_CANCELED);
                    }
                });
    }

    /**
     * Sends the first item's unique_id, timestamp, auth_type and secret along with the device
     * values. It is called only for an unbound user.
     */
    private void bindDoctorUser(final Context context, SSODoctorUserBean doctorUser) {
        String token = DeviceInfo.getDeviceId(context);
        String deviceId = DeviceInfo.getDeviceIdOrEmpty(context);
        ApiFactory.createAuthService(context)
                .bindDoctorUser(doctorUser.unique_id, doctorUser.timestamp, doctorUser.auth_type,
                        doctorUser.secret, token, deviceId)
                .enqueue(new Callback<SSODoctorData>() {
                    @Override public void onResponse(Call<SSODoctorData> call,
                            Response<SSODoctorData> response) {
                        if (response.isSuccessful()) {
                            SSODoctorData data = response.body();
                            if (data == null || data.data == null || data.data.items == null
                                    || data.data.items.isEmpty()) {
                                finishWithResult(RESULT_CANCELED);
                            } else {//拉取到数据
                                // The item from the bind response, not the one that was originally
                                // fetched, supplies the values sent to saveDoctorUser.
                                SSODoctorUserBean userBean = data.data.items.get(0);
                                //保存用户
                                saveDoctorUser(context, userBean);
                            }
                        } else {
                            finishWithResult(RESULT_CANCELED);
                        }
                    }

                    @Override public void onFailure(Call<SSODoctorData> call, Throwable t) {
                        finishWithResult(RESULT_CANCELED);
                    }
                });
    }

    /**
     * Last step of the unbound chain. Only its success and the already-bound branch store a doctor
     * user and finish with RESULT_OK.
     */
    private void saveDoctorUser(final Context context, SSODoctorUserBean doctorUser) {
        String token = DeviceInfo.getDeviceId(context);
        String deviceId = DeviceInfo.getDeviceIdOrEmpty(context);
        ApiFactory.createAuthService(context)
                .saveDoctorUser(doctorUser.unique_id, doctorUser.timestamp, doctorUser.auth_type,
                        doctorUser.secret, token, deviceId)
                .enqueue(new Callback<SSODoctorData>() {
                    @Override public void onResponse(Call<SSODoctorData> call,
                            Response<SSODoctorData> response) {
                        if (response.isSuccessful()) {
                            SSODoctorData data = response.body();
                            if (data == null || data.data == null || data.data.items == null
                                    || data.data.items.isEmpty()) {
                                finishWithResult(RESULT_CANCELED);
                            } else {//保存成功
                                SSODoctorUserBean userBean = data.data.items.get(0);
                                UserSession session = UserSession.getInstance(context);
                                session.saveDoctorUser(userBean);
                                finishWithResult(RESULT_OK);
                            }
                        } else {
                            finishWithResult(RESULT_CANCELED);
                        }
                    }

                    @Override public void onFailure(Call<SSODoctorData> call, Throwable t) {
                        finishWithResult(RESULT_CANCELED);
                    }
                });
    }

    /**
     * Sets the result code with no data Intent and then finishes. It is public, so code outside
     * the class can end the flow too.
     */
    public void finishWithResult(int result) {
        setResult(result);
        finish();
    }
}
