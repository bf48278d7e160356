/*
 * Shares to a WeChat chat. The WECHAT platform picks the session scene and is the only platform on
 * which BaseShare sends QR-code images through the system share intent; share checks that WeChat
 * is installed before dispatching by type.
 */
package cn.sylatec.library.share.api.wx;

import cn.sylatec.library.share.SharePlatform;
import cn.sylatec.library.share.R;
import cn.sylatec.library.share.api.ShareAPI;
import cn.sylatec.library.share.api.ShareParams;
import cn.sylatec.library.share.entity.Error;

public class WechatShare extends BaseShare{

    public WechatShare(ShareParams params) {
        super(SharePlatform.WECHAT);
        mParams = params;
    }

    @Override
    public void share() {
        // When WeChat is not installed, error code 2 is reported and nothing is sent.
        if (!mApi.isWXAppInstalled()) {
            Error e = new Error(2,
                    ShareAPI.newInstance().getContext().getString(R.string.wechat_not_install), "");
            mListener.onError(SharePlatform.WECHAT, e);
        } else {
            // 1 is text, 2 image and 3 webpage; 4 and 5 reach empty methods and any other value
            // does nothing.
            switch (mParams.getType()) {
                case 1:
                    shareText();
                    break;
                case 5:
                    shareVideo();
                    break;
                case 4:
                    shareMusic();
                    break;
                case 3:
                    shareURL();
                    break;
                case 2:
                    shareImage();
                    break;
            }
        }
    }

    @Override
    public boolean checkArgs() {
        return false;
    }



}
