/*
 * Asks the update server whether a newer version exists and, if so, shows UpdateDialog. Automatic
 * checks honour UpdateConfig.promptEnabled and stay silent when nothing is new. Manual checks show
 * a progress dialog and show a toast when nothing is new. ApiFactory builds the request and
 * Retrofit runs it asynchronously, so every result arrives in the callback.
 */
package cn.sylatec.library.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import cn.sylatec.library.update.dialog.UpdateDialog;
import cn.sylatec.library.update.model.DXYUpdateBean;
import cn.sylatec.library.update.util.ApiFactory;
import cn.sylatec.library.update.util.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 版本更新检查
 */
public class UpdateChecker {

    public static void check(Context context) {
        // The dialog's later button clears promptEnabled, so after that choice automatic checks
        // are skipped until the flag is set true again.
        if (UpdateConfig.promptEnabled) {
            checkInternal(context, false);
        } else {
            Logger.logDebug("稍后提醒");
        }
    }

    public static void checkManually(Context context) {
        checkInternal(context, true);
    }

    private static void checkInternal(Context context, boolean manual) {
        if (context != null) {
            requestUpdate(context, manual);
        } else {
            Logger.logDebug("The arg context is null");
        }
    }

    /**
     * 请求更新
     */
    private static void requestUpdate(final Context context, final boolean manual) {
        // 手动检查更新时，显示对话框
        ProgressDialog dialog = null;
        if (manual) {
            // show() is called right away, so the context must be one that can host a window.
            dialog = new ProgressDialog(context);
            dialog.setMessage(context.getString(R.string.dxy_app_checking));
            dialog.show();
        }
        // The dialog is copied to a final local so that the anonymous callback can read it.
        final ProgressDialog progressDialog = dialog;
        ApiFactory.createApi(context).checkUpdate(ApiFactory.buildParams(context, manual))
                .enqueue(new Callback<DXYUpdateBean>() {
                    @Override
                    public void onResponse(Call<DXYUpdateBean> call, Response<DXYUpdateBean> response) {
                        // Both callbacks dismiss the dialog first, and isShowing guards against it
                        // having been closed already. On Android, Retrofit delivers these
                        // callbacks on the main thread, so UI calls are allowed here.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        // A non-2xx reply only dismisses the dialog, with no toast and no log.
                        if (response.isSuccessful()) {
                            DXYUpdateBean dxyUpdateBean = response.body();
                            if (dxyUpdateBean != null) {
                                // 更新
                                if (dxyUpdateBean.have_update) {
                                    // ispro is passed as false, so the download will probe
                                    // channel_url and may fall back to default_url.
                                    UpdateDialog.show(context, false, manual, dxyUpdateBean);
                                }
                                // 无更新
                                else {
                                    if (manual) {
                                        Toast.makeText(context, R.string.dxy_app_has_latest_version, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {
                                // An empty body is reported to manual users as "already up to
                                // date".
                                if (manual) {
                                    Toast.makeText(context, R.string.dxy_app_has_latest_version, Toast.LENGTH_SHORT).show();
                                } else {
                                    Logger.logError("can't get app update json");
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<DXYUpdateBean> call, Throwable t) {
                        // A network or parse failure gives no message, in either mode.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

}
