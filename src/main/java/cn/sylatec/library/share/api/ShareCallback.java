package cn.sylatec.library.share.api;

import cn.sylatec.library.share.SharePlatform;
import cn.sylatec.library.share.model.ShareError;

/**
 * The outcome of one share through ShareDispatcher, kept in ShareState.callback.
 */
public interface ShareCallback {
    void onSuccess(SharePlatform platform);

    void onError(SharePlatform platform, ShareError error);

    void onCancel(SharePlatform platform);
}
