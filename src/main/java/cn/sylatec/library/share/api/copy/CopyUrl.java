/*
 * Copies the share URL to the system clipboard as plain text and reports the outcome under the
 * COPYURL platform. It uses the context stored by ShareAPI.initData, so that must have run first.
 */
package cn.sylatec.library.share.api.copy;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import cn.sylatec.library.share.SharePlatform;
import cn.sylatec.library.share.api.DxyShareListener;
import cn.sylatec.library.share.api.IShare;
import cn.sylatec.library.share.api.ShareAPI;
import cn.sylatec.library.share.api.ShareParams;
import cn.sylatec.library.share.callback.DefaultDxyShareLintener;

public class CopyUrl implements IShare {

    private ShareParams mParams;
    private DxyShareListener mListener = new DefaultDxyShareLintener();


    public CopyUrl(ShareParams params) {
        mParams = params;
    }

    @Override
    public void share() {
        // Any exception, including a missing context or params, becomes onError with a null Error
        // instead of propagating.
        try {
            ClipboardManager clipboardManager = (ClipboardManager) ShareAPI.newInstance().getContext().
                    getSystemService(Context.CLIPBOARD_SERVICE);
            //noinspection ConstantConditions
            clipboardManager.setPrimaryClip(ClipData.newPlainText("分享的链接", mParams.getUrl()));
            mListener.onComplete(SharePlatform.COPYURL);
        } catch (Exception e) {
            mListener.onError(SharePlatform.COPYURL, null);
        }
    }

    @Override
    public boolean checkArgs() {
        return false;
    }

    @Override
    public void setDxyShareListener(DxyShareListener shareListener) {
        // A null listener keeps the default one, so share never has to null-check mListener.
        if (shareListener != null) {
            mListener = shareListener;
        }
    }
}
