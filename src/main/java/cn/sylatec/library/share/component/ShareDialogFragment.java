/*
 * Shows a list dialog of six share channels. On a tap, it builds the IShare for that channel from
 * the ShareParams in its arguments, gives it the listener and starts the share. CHANNELS supplies
 * the row labels and also serves as the channel key, so a row index maps straight to a string
 * resource id that share() compares against. setDXYListener and setSianWBShareType only set
 * fields, not arguments, so they must be called before the user taps a row.
 */
package cn.sylatec.library.share.component;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;

import cn.sylatec.library.share.R;
import cn.sylatec.library.share.api.DxyShareListener;
import cn.sylatec.library.share.api.IShare;
import cn.sylatec.library.share.api.ShareParams;
import cn.sylatec.library.share.api.copy.CopyUrl;
import cn.sylatec.library.share.api.qq.QQShare;
import cn.sylatec.library.share.api.qq.QZoneShare;
import cn.sylatec.library.share.api.sina.SinaWBShare;
import cn.sylatec.library.share.api.wx.MomentsShare;
import cn.sylatec.library.share.api.wx.WechatShare;

/**
 * The share-channel dialog of the ShareAPI path (ShareManager.share): WeChat, Moments, QQ, QZone,
 * Weibo or copying the link. The chosen channel shares the params and reports to the listener.
 * A Weibo share type other than 0 replaces the params' type for Weibo.
 */
public class ShareDialogFragment extends DialogFragment {

    /**
     * This order sets the dialog rows. The same resource ids choose the IShare in share(), so
     * adding a channel means changing both places.
     */
    private static final int[] CHANNELS = {R.string.wechat, R.string.wechatmoments, R.string.qq,
            R.string.qzone, R.string.sinaweibo, R.string.copy_url};

    private ShareParams params;
    private DxyShareListener listener;
    /**
     * 0 means Weibo keeps the params' own type.
     */
    private int sinaWBShareType;

    public static ShareDialogFragment getInstance(ShareParams params) {
        ShareDialogFragment fragment = new ShareDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("params", params);
        fragment.setArguments(args);
        return fragment;
    }

    public void setDXYListener(DxyShareListener listener) {
        this.listener = listener;
    }

    public void setSianWBShareType(int type) {
        this.sinaWBShareType = type;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // params is read from the arguments whenever the dialog is built, so it is set before any
        // tap can reach share().
        params = (ShareParams) getArguments().getSerializable("params");
        String[] names = new String[CHANNELS.length];
        for (int i = 0; i < CHANNELS.length; i++) {
            names[i] = getString(CHANNELS[i]);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dxy_share_to)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row index, and it matches the CHANNELS order used to build
                        // names.
                        share(CHANNELS[which]);
                    }
                })
                .create();
    }

    void share(int channel) {
        IShare share;
        if (channel == R.string.wechat) {
            share = new WechatShare(params);
        } else if (channel == R.string.wechatmoments) {
            share = new MomentsShare(params);
        } else if (channel == R.string.qq) {
            share = new QQShare(params);
        } else if (channel == R.string.qzone) {
            share = new QZoneShare(params);
        } else if (channel == R.string.sinaweibo) {
            if (sinaWBShareType != 0) {
                // This changes the params object itself, so the new type also stays for any later
                // share made from this fragment.
                params.setType(sinaWBShareType);
            }
            share = new SinaWBShare(params);
        } else {
            // Any id not matched above, which here means copy_url, copies the link.
            share = new CopyUrl(params);
        }
        // If setDXYListener was never called, null is passed on as it is.
        share.setDxyShareListener(listener);
        share.share();
    }
}
