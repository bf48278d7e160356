/*
 * Holds one process-wide set of platform SDK handles and the listener state for the current share.
 * initData reads the loaded share config and registers the Weibo, WeChat and QQ clients, which
 * share targets then fetch through the getters; until it runs, those getters return null.
 * mPlatform and mListener are public and written from outside, and wxCallback later reads them to
 * route a WeChat result code to the listener.
 */
package cn.sylatec.library.share.api;

import android.content.Context;

import cn.sylatec.library.share.SharePlatform;
import cn.sylatec.library.share.R;
import cn.sylatec.library.share.ShareManager;
import cn.sylatec.library.share.entity.Error;
import cn.sylatec.library.share.entity.Share;
import cn.sylatec.library.share.utils.Config;

import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

public class ShareAPI {

    public SharePlatform mPlatform;
    private IWXAPI mWXAPi;
    private IWeiboShareAPI mWeiboShareAPI;
    private Tencent mTencent;
    public DxyShareListener mListener;

    private static Context mContext;
    private static ShareAPI mShareApi;
    private Share mWeibo;

    private ShareAPI() {
    }

    private static final String TAG = "ShareAPI";

    /**
     * Lazily creates the single instance on first call; later calls return the same object, so
     * state set here is seen by every caller.
     */
    public static ShareAPI newInstance() {
        if (mShareApi == null) {
            mShareApi = new ShareAPI();
        }
        return mShareApi;
    }


    public void initData(Context context) {
        Config.initShareData(context);
        mContext = context;
        Share weibo = Config.mShareConfig.get("SianWeibo");
        if (weibo != null) {
            this.mWeibo = weibo;
            mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(context, weibo.getAppKey());
            mWeiboShareAPI.registerApp();
        }

        // WeChat uses the Wechat entry's app key, falling back to WechatMoments, so either entry
        // alone is enough to register the client.
        Share info = Config.mShareConfig.get("Wechat");
        if (info == null) {
            info = Config.mShareConfig.get("WechatMoments");
        }
        if (info != null) {
            mWXAPi = WXAPIFactory.createWXAPI(context, info.getAppKey());
            mWXAPi.registerApp(info.getAppKey());
        }
        Share share = Config.mShareConfig.get("QQ");
        if (share == null) {
            share = Config.mShareConfig.get("QZone");
        }
        // The QQ client is created at most once; a second initData call keeps the first Tencent
        // instance even if the configured key differs.
        if (share != null && mTencent == null) {
            mTencent = Tencent.createInstance(share.getAppKey(), context);
        }
    }

    /**
     * Maps ShareManager result codes to listener calls for mPlatform: 10 completes, 11 cancels, 12
     * reports an Error with code 0 and the given reason; any other code, or no listener, does
     * nothing.
     */
    public void wxCallback(int code, String reasion) {
        if (mListener != null) {
            switch (code) {
                case ShareManager.SHARE_OK:
                    mListener.onComplete(mPlatform);
                    break;
                case ShareManager.SHARE_CANCEL:
                    mListener.onCancel(mPlatform);
                    break;
                case ShareManager.SHARE_FAIL:
                    Error error = new Error(0, reasion, null);
                    mListener.onError(mPlatform, error);
                    break;
                default:
                    break;
            }
        }
    }

    public Context getContext() {
        return mContext;
    }

    public IWeiboShareAPI getWeiboShareAPI() {
        return mWeiboShareAPI;
    }

    public IWXAPI getWXAPi() {
        return mWXAPi;
    }

    public Tencent getTencent() {
        return mTencent;
    }

    /**
     * get share weibo
     *
     * @return
     */
    public Share getWeibo() {
        return mWeibo;
    }

    /**
     * Uses the current epoch milliseconds as the transaction id, so two calls in the same
     * millisecond yield the same string.
     */
    public String getTransaction() {
        return String.valueOf(System.currentTimeMillis());
    }

    public boolean isWeiboAppSupport() {
        //noinspection ConstantConditions
        return mWeiboShareAPI.isWeiboAppSupportAPI();
    }

    /**
     * get app name when share url to QQ
     *
     * @return
     */
    public String getAppName() {
        //noinspection ConstantConditions
        return mContext.getString(R.string.app_name);
    }
}
