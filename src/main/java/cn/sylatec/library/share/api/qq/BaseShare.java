/*
 * Shared QQ and QZone logic: subclasses set mParams and isQZone, then route each content type to
 * one of the share methods here. These build a Tencent request Bundle and post it to the main
 * thread, or report an unsupported case straight to the listener. Tencent's callbacks come back
 * through localListener, which picks the platform from isQZone at callback time and forwards to
 * the DxyShareListener.
 */
package cn.sylatec.library.share.api.qq;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sylatec.library.share.SharePlatform;
import cn.sylatec.library.share.api.DxyShareListener;
import cn.sylatec.library.share.api.IShare;
import cn.sylatec.library.share.api.ShareAPI;
import cn.sylatec.library.share.api.ShareParams;
import cn.sylatec.library.share.callback.DefaultDxyShareLintener;
import cn.sylatec.library.share.entity.Error;
import cn.sylatec.library.share.utils.ThreadManager;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public abstract class BaseShare implements IShare {

    protected ShareParams mParams;
    protected Tencent mTencent;
    protected Context mContext;
    protected DxyShareListener mListener;
    protected boolean isQZone;
    private Error mError;

    /**
     * Takes the Tencent client and context from ShareAPI at construction, so ShareAPI.initData
     * must run before any subclass is created or both stay null.
     */
    public BaseShare() {
        mTencent = ShareAPI.newInstance().getTencent();
        mContext = ShareAPI.newInstance().getContext();
        mListener = new DefaultDxyShareLintener();
    }

    /**
     * Reads isQZone only when a callback fires, so it sees the value the subclass constructor set
     * after this initializer ran.
     */
    protected IUiListener localListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            SharePlatform platform = isQZone ? SharePlatform.QZONE : SharePlatform.QQ;
            mListener.onComplete(platform);
        }

        @Override
        public void onError(UiError uiError) {
            SharePlatform platform = isQZone ? SharePlatform.QZONE : SharePlatform.QQ;
            // Copies the Tencent error code, message and detail into the library's own Error.
            Error error = new Error(uiError.errorCode, uiError.errorMessage, uiError.errorDetail);
            mListener.onError(platform, error);
        }

        @Override
        public void onCancel() {
            SharePlatform platform = isQZone ? SharePlatform.QZONE : SharePlatform.QQ;
            mListener.onCancel(platform);
        }
    };

    /**
     * Plain text always fails with error code 1 on either platform; nothing is sent to Tencent.
     */
    protected void shareText() {
        if (isQZone) {
            mError = new Error(1, "QQ空间暂不支持纯文本分享", "");
            mListener.onError(SharePlatform.QZONE, mError);
        } else {
            mError = new Error(1, "QQ暂不支持纯文本分享", "");
            mListener.onError(SharePlatform.QQ, mError);
        }
    }

    protected void shareImage() {
        // Only QQ with a non-empty local image path is sent, as req_type 5. Every other case
        // reports error code 1 under the current platform.
        if (isQZone) {
            mError = new Error(1, "QQ空间暂不支持网络图片分享", "");
            mListener.onError(SharePlatform.QZONE, mError);
        } else if (TextUtils.isEmpty(mParams.getImagePath())) {
            mError = new Error(1, "QQ暂不支持网络图片分享", "");
            mListener.onError(SharePlatform.QQ, mError);
        } else {
            Bundle params = new Bundle();
            params.putInt("req_type", 5);
            params.putString("imageLocalUrl", mParams.getImagePath());
            doShareToQQ(params);
        }
    }

    protected void shareURL() {
        // Without both a title and a URL the method returns with no listener call at all, so the
        // caller gets neither completion nor error.
        if (TextUtils.isEmpty(mParams.getTitle()) || TextUtils.isEmpty(mParams.getUrl())) {
            return;
        }
        Bundle params = new Bundle();
        if (isQZone) {
            params.putInt("req_type", 1);
            params.putString("title", mParams.getTitle());
            params.putString("summary", mParams.getText());
            params.putString("targetUrl", mParams.getUrl());
            // QZone takes a list; the remote image URL wins over the local path, and the list is
            // left empty when neither is set.
            ArrayList<String> imagePaths = new ArrayList<>();
            if (!TextUtils.isEmpty(mParams.getImageUrl())) {
                imagePaths.add(mParams.getImageUrl());
            } else if (!TextUtils.isEmpty(mParams.getImagePath())) {
                imagePaths.add(mParams.getImagePath());
            }
            params.putStringArrayList("imageUrl", imagePaths);
            doShareToQzone(params);
        } else {
            params.putInt("req_type", 1);
            params.putString("title", mParams.getTitle());
            params.putString("summary", mParams.getText());
            params.putString("targetUrl", mParams.getUrl());
            // QQ also receives appName.
            params.putString("appName", ShareAPI.newInstance().getAppName());
            // Same preference for QQ: with both imageUrl and imagePath set, only imageUrl is sent.
            if (!TextUtils.isEmpty(mParams.getImageUrl())) {
                params.putString("imageUrl", mParams.getImageUrl());
            } else if (!TextUtils.isEmpty(mParams.getImagePath())) {
                params.putString("imageUrl", mParams.getImagePath());
            }
            doShareToQQ(params);
        }
    }

    protected void shareMusic() {
    }

    protected void shareVideo() {

    }

    /**
     * Null is ignored so the default listener stays in place.
     */
    @Override
    public void setDxyShareListener(DxyShareListener listener) {
        if (listener != null) {
            mListener = listener;
        }
    }

    /**
     * Casts mContext to Activity when the post runs, so init must have been given an Activity; a
     * null Tencent client drops the request without notifying the listener.
     */
    private void doShareToQQ(final Bundle params) {
        // QQ分享要在主线程做
        ThreadManager.getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                if (null != mTencent) {
                    mTencent.shareToQQ((Activity) mContext, params, localListener);
                }
            }
        });
    }

    private void doShareToQzone(final Bundle params) {
        // QZone分享要在主线程做
        ThreadManager.getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                if (null != mTencent) {
                    mTencent.shareToQzone((Activity) mContext, params, localListener);
                }
            }
        });

    }
}
