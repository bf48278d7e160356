/*
 * QQ target: fixes isQZone to false and dispatches on the params' content type to the BaseShare
 * routines.
 */
package cn.sylatec.library.share.api.qq;

import cn.sylatec.library.share.api.ShareParams;

public class QQShare extends BaseShare {

    public QQShare(ShareParams params) {
        mParams = params;
        isQZone = false;
    }

    @Override
    public void share() {
        // Types 1 to 5 map to text, image, URL, music and video; any other type returns without a
        // listener call.
        switch (mParams.getType()) {
            case 1:
                shareText();
                break;
            case 2:
                shareImage();
                break;
            case 3:
                shareURL();
                break;
            case 4:
                shareMusic();
                break;
            case 5:
                shareVideo();
                break;
            default:
                break;
        }
    }


    @Override
    public boolean checkArgs() {
        return false;
    }
}
