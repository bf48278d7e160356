package cn.sylatec.library.share.api;

import cn.sylatec.library.share.SharePlatform;
import cn.sylatec.library.share.entity.Error;

/**
 * The outcome of one share through an IShare (the ShareAPI path).
 */
public interface DxyShareListener {
    void onComplete(SharePlatform platform);

    void onError(SharePlatform platform, Error error);

    void onCancel(SharePlatform platform);
}
