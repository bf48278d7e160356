package cn.sylatec.library.share;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import cn.sylatec.library.share.api.DxyShareListener;
import cn.sylatec.library.share.api.ShareAPI;
import cn.sylatec.library.share.api.ShareParams;
import cn.sylatec.library.share.component.ShareDialogFragment;

/**
 * Entry point for sharing. It holds the Sina Weibo share type and opens the share dialog. init
 * must run before any share.
 */
public class ShareManager {

    private static ShareManager mManager;

    public static final int SHARE_OK = 10;

    public static final int SHARE_CANCEL = 11;

    public static final int SHARE_FAIL = 12;

    /**
     * This is 0 until setShareType is called. Every dialog opened afterwards receives the current
     * value.
     */
    private int mSinaWBShareType;

    private ShareManager() {
    }

    /**
     * Creates one shared instance lazily, on the first call.
     */
    public static ShareManager getInstance() {
        if (mManager == null) {
            mManager = new ShareManager();
        }
        return mManager;
    }

    /**
     * must be invoke to initData share data
     *
     * @param context
     */
    public void init(Context context) {
        ShareAPI.newInstance().initData(context);
    }


    /**
     * the share service
     *
     * @param manager  the fragmentManager used to show fragmentDialog
     * @param tag      the tag of dialog
     * @param params   sharing data
     * @param listener sharing listener
     */
    public void share(FragmentManager manager, String tag, ShareParams params, DxyShareListener listener) {
        ShareDialogFragment fragment = ShareDialogFragment.getInstance(params);
        fragment.setDXYListener(listener);
        fragment.setSianWBShareType(mSinaWBShareType);
        fragment.show(manager, tag);
    }

    /**
     * Works like the four-argument share, but this call sets no listener on the dialog.
     */
    public void share(FragmentManager manager, String tag, ShareParams params) {
        ShareDialogFragment fragment = ShareDialogFragment.getInstance(params);
        fragment.setSianWBShareType(mSinaWBShareType);
        fragment.show(manager, tag);
    }

    /**
     * Sina Weibo share type passed to the share dialog
     *
     * @param type the sharing type
     */
    public void setShareType(int type) {
        mSinaWBShareType = type;
    }

    /**
     * the wx sharing callback
     *
     * @param code    the sharing callback code
     * @param reasion the callback msg
     */
    public void wxCallback(int code, String reasion) {
        // WeChat results arrive outside the dialog. They are routed to the listener and platform
        // currently stored on the ShareAPI singleton.
        ShareAPI.newInstance().wxCallback(code, reasion);
    }
}
