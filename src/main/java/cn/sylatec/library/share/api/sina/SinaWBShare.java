/*
 * Starts a Weibo share by launching SinaActivity with the params, once a network is found. Results
 * are reported from that activity through its static listener, which setDxyShareListener updates
 * along with this object's own listener.
 */
package cn.sylatec.library.share.api.sina;

import android.app.Activity;
import android.content.Intent;

import cn.sylatec.library.share.SharePlatform;
import cn.sylatec.library.share.api.DxyShareListener;
import cn.sylatec.library.share.api.IShare;
import cn.sylatec.library.share.api.ShareAPI;
import cn.sylatec.library.share.api.ShareParams;
import cn.sylatec.library.share.callback.DefaultDxyShareLintener;
import cn.sylatec.library.share.entity.Error;
import cn.sylatec.library.share.utils.CommentUtils;

/**
 * 新浪微博分享
 */
public class SinaWBShare implements IShare {

    private DxyShareListener mListener = new DefaultDxyShareLintener();

    private Activity mContext;

    private ShareParams mParams;

    public SinaWBShare(ShareParams params) {
        mParams = params;
        // The ShareAPI context must be an Activity here, or the cast throws.
        mContext = (Activity) ShareAPI.newInstance().getContext();
    }

    @Override
    public void share() {

        // With no network, only error code 4 is reported and no activity starts.
        if (!CommentUtils.isNetwork()) {//无网络
            Error e = new Error(4, "无网络", "");
            mListener.onError(SharePlatform.SINAWEIBO, e);
        } else {
            Intent intent = new Intent(mContext, SinaActivity.class);
            // SINGLE_TOP lets a Weibo reply reach an existing SinaActivity through onNewIntent.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("WB_PARAMS", mParams);
            if (mContext != null) {
                mContext.startActivity(intent);
            }
        }
    }

    @Override
    public boolean checkArgs() {
        return false;
    }

    @Override
    public void setDxyShareListener(DxyShareListener listener) {
        // The listener is forwarded to SinaActivity because that activity, not this object,
        // reports the share result.
        if (listener != null) {
            mListener = listener;
            SinaActivity.setListener(mListener);
        }
    }

}
