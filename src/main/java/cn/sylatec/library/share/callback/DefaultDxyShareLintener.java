package cn.sylatec.library.share.callback;

import cn.sylatec.library.share.SharePlatform;
import cn.sylatec.library.share.api.DxyShareListener;
import cn.sylatec.library.share.entity.Error;

/**
 * The listener a share has until the caller sets one: it drops every outcome.
 */
public class DefaultDxyShareLintener implements DxyShareListener {
    @Override
    public void onComplete(SharePlatform platform) {
    }

    @Override
    public void onError(SharePlatform platform, Error error) {
    }

    @Override
    public void onCancel(SharePlatform platform) {
    }
}
