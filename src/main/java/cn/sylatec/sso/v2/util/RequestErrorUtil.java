package cn.sylatec.sso.v2.util;

import android.content.Context;

import cn.sylatec.sso.v2.Res;

/**
 * The message shown when a request fails without an answer from the server.
 */
public class RequestErrorUtil {

    public static void showError(Context context) {
        ToastUtils.showShortToastRes(context, Res.StringIds.sso_error_network);
    }
}
