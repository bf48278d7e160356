// Stand-in for the Sina Weibo SDK 3.x: the Weibo client is a host app that is not rebuilt here. A request
// is answered the way the client answers, by starting the calling activity again with the response
// extras; with no client installed the answer is a failure.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class WeiboShareSDK {

    static final String WEIBO_PACKAGE = "com.sina.weibo";
    static final String EXTRA_ERRCODE = "_weibo_resp_errcode";
    static final String EXTRA_ERRMSG = "_weibo_resp_errstr";
    static final String EXTRA_TRANSACTION = "_weibo_transaction";
    static final String EXTRA_PACKAGE = "_weibo_appPackage";

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new ShareApi(context.getApplicationContext() != null ? context.getApplicationContext() : context, appKey);
    }

    static boolean isWeiboInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static final class ShareApi implements IWeiboShareAPI {
        private final Context context;
        private final String appKey;
        private boolean registered;

        ShareApi(Context context, String appKey) {
            this.context = context;
            this.appKey = appKey;
        }

        @Override
        public boolean registerApp() {
            registered = appKey != null && appKey.length() > 0;
            return registered;
        }

        @Override
        public boolean isWeiboAppSupportAPI() {
            // Any installed Weibo client counts as supporting the API here, while the real SDK
            // also checks which API level the installed client supports.
            return isWeiboInstalled(context);
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERRCODE)) {
                return false;
            }
            BaseResponse response = new BaseResponse();
            response.errCode = intent.getIntExtra(EXTRA_ERRCODE, 2);
            response.errMsg = intent.getStringExtra(EXTRA_ERRMSG);
            response.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
            response.reqPackageName = intent.getStringExtra(EXTRA_PACKAGE);
            handler.onResponse(response);
            return true;
        }

        @Override
        public boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo, String token,
                                   WeiboAuthListener listener) {
            if (!registered || activity == null || request == null) {
                return false;
            }
            // The authInfo, token and listener arguments are ignored, and the request's message is
            // never read: only its transaction goes into the answer, so no content reaches any
            // client.
            Intent answer = new Intent(activity, activity.getClass());
            answer.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            answer.putExtra(EXTRA_TRANSACTION, request.transaction);
            answer.putExtra(EXTRA_PACKAGE, activity.getPackageName());
            if (isWeiboInstalled(activity)) {
                // the client is there but nothing drives it from here: the user comes back without posting
                answer.putExtra(EXTRA_ERRCODE, 1);
            } else {
                answer.putExtra(EXTRA_ERRCODE, 2);
                answer.putExtra(EXTRA_ERRMSG, "未安装微博客户端");
            }
            activity.startActivity(answer);
            return true;
        }
    }
}
