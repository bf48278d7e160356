/*
 * QZone target: same dispatch as the QQ target, but isQZone is true, so BaseShare builds QZone
 * requests and reports under QZONE.
 */
package cn.sylatec.library.share.api.qq;

import cn.sylatec.library.share.api.ShareParams;

public class QZoneShare extends BaseShare {

    public QZoneShare(ShareParams params) {
        mParams = params;
        isQZone = true;
    }

    @Override
    public void share() {
        // Type 1 text and type 2 image always end in an error for QZone; unknown types do nothing
        // and notify no one.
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
