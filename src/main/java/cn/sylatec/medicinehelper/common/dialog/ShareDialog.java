/*
 * Offers five share targets in a bottom dialog and reports the outcome. newInstance stores the
 * share type and ShareBean in the arguments. onActivityCreated reads them together with an
 * optional "from" value and also builds the result handler, so shareBean and resultHandler are set
 * only from then on. A tap in onClick records channelCode and shareCode, informs the channel
 * listener, sends the bean through ShareDispatcher, logs analytics and dismisses. shareCallback
 * turns the outcome into a message for ShareResultHandler, which shows a toast; on success for
 * type 1 it also calls two report services whose requests are disposed in onDestroyView. onDismiss
 * recycles the bean's bitmap.
 */
package cn.sylatec.medicinehelper.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.sylatec.library.share.ShareDispatcher;
import cn.sylatec.library.share.SharePlatform;
import cn.sylatec.library.share.api.ShareCallback;
import cn.sylatec.library.share.model.ShareError;
import cn.sylatec.medicinehelper.common.AppResources;
import cn.sylatec.medicinehelper.common.model.ShareBean;
import cn.sylatec.medicinehelper.common.network.api.DrugService;
import cn.sylatec.medicinehelper.common.network.api.NewsService;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;

import com.google.gson.JsonObject;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;

/**
 * 分享弹窗
 */
public class ShareDialog extends BottomSheetDialogFragment implements View.OnClickListener {
    protected ShareBean shareBean;
    // 0-药品, 其他-资讯
    private int shareType;
    // 微信-1 微博-2 朋友圈-3 qq好友及qq空间-5
    private String channelCode;
    // 微信-2 朋友圈-3 微博-4 qq好友及qq空间-8
    private String shareCode;
    private ShareResultHandler resultHandler;
    private CompositeDisposable disposables;
    private String fromSource;
    private OnChannelClickListener channelListener;
    /**
     * Result codes sent to resultHandler: 1 failure, 2 cancel, 3 success; ShareResultHandler maps
     * each to a toast.
     */
    private ShareCallback shareCallback = new ShareCallback() {
        @Override
        public void onSuccess(SharePlatform sharePlatform) {
            resultHandler.sendEmptyMessage(3);
            // Reports only when shareType is exactly 1 and the bean has an id; channelCode and
            // shareCode hold the values set by the last tap in onClick, e.g. "2" and "4" after
            // Weibo.
            if (shareBean != null && shareType == 1 && !TextUtils.isEmpty(shareBean.id)) {
                reportShare(shareBean.id, channelCode);
                reportShareCount(shareBean.id, shareCode);
            }
        }

        @Override
        public void onError(SharePlatform sharePlatform, ShareError shareError) {
            Message msg = Message.obtain(resultHandler);
            msg.what = 1;
            // The error detail travels as msg.obj; the handler shows it as text when it is a
            // String and the generic failure string otherwise.
            msg.obj = shareError.detail;
            resultHandler.sendMessage(msg);
        }

        @Override
        public void onCancel(SharePlatform sharePlatform) {
            resultHandler.sendEmptyMessage(2);
        }
    };

    /**
     * The arguments hold only the type and the bean; "from" is not set here, so callers that want
     * the from_friend events must add it to the arguments themselves.
     */
    public static ShareDialog newInstance(int shareType, ShareBean shareBean) {
        ShareDialog shareDialog = new ShareDialog();
        Bundle args = new Bundle();
        args.putInt("type", shareType);
        args.putParcelable("share_bean", shareBean);
        shareDialog.setArguments(args);
        return shareDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Inflated with a null root and given to a plain Dialog with the app theme, in place of
        // the bottom sheet dialog the superclass would build.
        View view = LayoutInflater.from(getActivity()).inflate(AppResources.LayoutRes
                .layout_share_fragment, null, false);
        TextView shareWeChatTv = (TextView) view.findViewById(AppResources.IdRes
                .tv_share_we_chat);
        TextView shareMomentsTv = (TextView) view.findViewById(AppResources.IdRes
                .tv_share_moments);
        TextView shareWeiBoTv = (TextView) view.findViewById(AppResources.IdRes
                .tv_share_wei_bo);
        TextView shareQQTv = (TextView) view.findViewById(AppResources.IdRes
                .tv_share_qq);
        TextView shareQzoneTv = (TextView) view.findViewById(AppResources.IdRes
                .tv_share_qq_zone);

        shareWeChatTv.setOnClickListener(this);
        shareMomentsTv.setOnClickListener(this);
        shareWeiBoTv.setOnClickListener(this);
        shareQQTv.setOnClickListener(this);
        shareQzoneTv.setOnClickListener(this);


        Dialog dialog = new Dialog(getActivity(), AppResources.StyleRes.Theme_Aspirin_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            // 获取屏幕宽度
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;
            // Sets the window to the display width in pixels so the sheet spans the screen; on a
            // 1080-pixel-wide display lp.width becomes 1080.
            lp.width = screenWidth;
            window.setAttributes(lp);
        }

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        String eventLabel;
        // Type 0 gives the "drug" label and any other type gives "news"; with no arguments
        // shareType stays 0.
        if (shareType == 0) {
            eventLabel = "drug";
        } else {
            eventLabel = "news";
        }

        int id = v.getId();
        // Each branch sets the report codes before sharing so that shareCallback reports the
        // tapped channel, and each dismisses even when shareBean is null.
        if (id == AppResources.IdRes.tv_share_we_chat) {
            channelCode = "1";
            shareCode = "2";
            if (shareBean != null) {
                if (channelListener != null) {
                    // Integer.valueOf("1") gives 1 for WeChat; the QQ and Qzone branches pass 4
                    // and 5 directly because both use channelCode "5".
                    channelListener.onClickChannel(Integer.valueOf(channelCode));
                }
                // A bean flagged minProgram goes out as a mini program card with shareBitmap as
                // its image; other beans go out as a link.
                if (shareBean.minProgram) {
                    shareToWechatMiniProgram(shareBean);
                } else {
                    shareToWechat(shareBean);
                }
                AnalyticsUtils.trackPageView(getActivity(), "event_share", eventLabel, shareBean
                        .id, "1");
            }
            // fromSource comes only from an argument named "from", so these events fire only when
            // a caller added it.
            if ("from_friend".equals(fromSource) && getActivity() != null) {
                AnalyticsUtils.trackEvent(getActivity(), "share", "share_wechat");
            }
            dismissAllowingStateLoss();

        } else if (id == AppResources.IdRes.tv_share_moments) {
            channelCode = "3";
            shareCode = "3";
            if (shareBean != null) {
                if (channelListener != null) {
                    channelListener.onClickChannel(Integer.valueOf(channelCode));
                }
                shareToMoments(shareBean);
                AnalyticsUtils.trackPageView(getActivity(), "event_share", eventLabel, shareBean
                        .id, "2");
            }
            if ("from_friend".equals(fromSource) && getActivity() != null) {
                AnalyticsUtils.trackEvent(getActivity(), "share", "share_moments");
            }
            dismissAllowingStateLoss();

        } else if (id == AppResources.IdRes.tv_share_wei_bo) {
            channelCode = "2";
            shareCode = "4";
            if (shareBean != null) {
                if (channelListener != null) {
                    channelListener.onClickChannel(Integer.valueOf(channelCode));
                }
                shareToWeibo(shareBean);
                AnalyticsUtils.trackPageView(getActivity(), "event_share", eventLabel, shareBean
                        .id, "3");
            }
            if ("from_friend".equals(fromSource) && getActivity() != null) {
                AnalyticsUtils.trackEvent(getActivity(), "share", "share_weibo");
            }
            dismissAllowingStateLoss();

        } else if (id == AppResources.IdRes.tv_share_qq) {
            channelCode = "5";
            shareCode = "8";
            if (shareBean != null) {
                if (channelListener != null) {
                    // QQ friends and Qzone send the same report codes, the same page-view value
                    // "5" and the same "share_qzone" event, so only the listener value tells them
                    // apart.
                    channelListener.onClickChannel(4);
                }
                shareToQq(shareBean);
                AnalyticsUtils.trackPageView(getActivity(), "event_share", eventLabel, shareBean
                        .id, "5");
            }
            if ("from_friend".equals(fromSource) && getActivity() != null) {
                AnalyticsUtils.trackEvent(getActivity(), "share", "share_qzone");
            }
            dismissAllowingStateLoss();

        } else if (id == AppResources.IdRes.tv_share_qq_zone) {
            channelCode = "5";
            shareCode = "8";
            if (shareBean != null) {
                if (channelListener != null) {
                    channelListener.onClickChannel(5);
                }
                shareToQzone(shareBean);
                AnalyticsUtils.trackPageView(getActivity(), "event_share", eventLabel, shareBean
                        .id, "5");
            }
            if ("from_friend".equals(fromSource) && getActivity() != null) {
                AnalyticsUtils.trackEvent(getActivity(), "share", "share_qzone");
            }
            dismissAllowingStateLoss();

        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateDialog, so the window exists here; because the arguments are read
        // here and not in onCreate, the fields hold their defaults while the dialog is being
        // built.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes().windowAnimations = AppResources.StyleRes
                    .DialogAnimation;
        }
        Bundle args = getArguments();
        if (args != null) {
            shareType = args.getInt("type", 0);
            fromSource = args.getString("from");
            shareBean = args.getParcelable("share_bean");
        }
        // Built on the main thread, so the handler shows its toasts there even when shareCallback
        // is called from another thread.
        resultHandler = new ShareResultHandler(getActivity());
    }

    /**
     * Exceptions are logged and shown as a share failure.
     */
    public void shareToWeibo(ShareBean shareBean) {
        // The empty code 1 message carries no obj, so the handler falls back to the generic
        // failure string.
        try {
            new ShareDispatcher(getContext())
                    .setPlatform(SharePlatform.SINAWEIBO)
                    .setCallback(shareCallback)
                    .share(shareBean.weiboContent);
        } catch (Exception e) {
            Log.e("shareWeibo", "error: " + e.getMessage());
            resultHandler.sendEmptyMessage(1);
        }
    }

    public void shareToQzone(ShareBean shareBean) {
        try {
            new ShareDispatcher(getContext())
                    .setPlatform(SharePlatform.QZONE)
                    .setCallback(shareCallback)
                    .shareLink(shareBean.title, shareBean.description, shareBean.shareUrl,
                            shareBean.imageUrl);
        } catch (Exception e) {
            Log.e("shareQzone", "error: " + e.getMessage());
            resultHandler.sendEmptyMessage(1);
        }
    }

    public void shareToWechat(ShareBean shareBean) {
        try {
            new ShareDispatcher(getContext())
                    .setPlatform(SharePlatform.WECHAT)
                    .setCallback(shareCallback)
                    .shareLink(shareBean.title, shareBean.description, shareBean.shareUrl,
                            shareBean.imageUrl);
        } catch (Exception e) {
            // Here an exception is only logged; no message reaches resultHandler, so no toast
            // appears.
            Log.e("shareWeChat", "error: " + e.getMessage());
        }
    }

    public void shareToQq(ShareBean shareBean) {
        try {
            new ShareDispatcher(getContext())
                    .setPlatform(SharePlatform.QQ)
                    .setCallback(shareCallback)
                    .shareLink(shareBean.title, shareBean.description, shareBean.shareUrl,
                            shareBean.imageUrl);
        } catch (Exception e) {
            // As with WeChat, an exception is only logged and no toast appears.
            Log.e("share", "error: " + e.getMessage());
        }
    }

    public void shareToWechatMiniProgram(ShareBean shareBean) {
        try {
            new ShareDispatcher(getContext())
                    .setPlatform(SharePlatform.WECHAT)
                    .setCallback(shareCallback)
                    .shareWebpage(shareBean.shareUrl, "YOUR_MINI_PROGRAM_ID", shareBean
                            .minProgramPath, shareBean.minProgramTitle, "用药助手", shareBean
                            .shareBitmap);
        } catch (Exception e) {
            // As with the link share, an exception is only logged and no toast appears.
            Log.e("shareWeChat", "error: " + e.getMessage());
        }
    }

    public void shareToMoments(ShareBean shareBean) {
        try {
            new ShareDispatcher(getContext())
                    .setPlatform(SharePlatform.WECHATMOMENT)
                    .setCallback(shareCallback)
                    .shareLink(shareBean.title, shareBean.description, shareBean.shareUrl,
                            shareBean.imageUrl);
        } catch (Exception e) {
            Log.e("shareMoments", "error: " + e.getMessage());
            resultHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Creates the composite on the first report, so a dialog that never reports allocates none.
     */
    private void addDisposable(Disposable disposable) {
        if (disposables == null) {
            disposables = new CompositeDisposable();
        }
        disposables.add(disposable);
    }

    private void reportShare(String id, String channel) {
        DrugService drugService = DrugService.getInstance();
        // id and channel must be decimal integer strings, because both go through
        // Integer.parseInt; e.g. id "123" after a WeChat tap sends 1, 123 and 1.
        Disposable disposable = drugService.trackShare(1,
                Integer.parseInt(id), Integer.parseInt
                        (channel), new ResultCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {

            }

            @Override
            public void onError(Throwable e) {

            }
        });
        addDisposable(disposable);
    }

    private void reportShareCount(String id, String type) {
        NewsService newsService = NewsService.getInstance();
        // Sends shareCode rather than channelCode: "3" for Moments, where reportShare also gets
        // "3", but "2" for WeChat, where reportShare gets "1".
        Disposable disposable = newsService.shareArticle(id,
                type, new ResultCallback<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject result) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
        addDisposable(disposable);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops any report still in flight once the view is destroyed; both report callbacks are
        // empty, so nothing on screen waits for them.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Recycles the bitmap when the dialog closes, and the isRecycled check prevents a second
        // recycle; a ShareBean reused for another share needs a new bitmap.
        if (shareBean != null && shareBean.shareBitmap != null
                && !shareBean.shareBitmap.isRecycled()) {
            shareBean.shareBitmap.recycle();
        }
    }

    public void setChannelClickListener(OnChannelClickListener listener) {
        this.channelListener = listener;
    }

    public interface OnChannelClickListener {
        void onClickChannel(int channel);
    }

    /**
     * Static and holding the context only weakly, so pending messages do not keep the activity
     * alive; messages that arrive after the context is collected are dropped.
     */
    private static class ShareResultHandler extends Handler {
        private final WeakReference<Context> contextRef;

        ShareResultHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
            // Codes other than 1, 2 and 3 are ignored.
            switch (msg.what) {
                case 1:
                    // 分享失败
                    if (msg.obj == null) {
                        ToastUtil.showToast(context, AppResources.StringRes.share_result_fail);
                    } else {
                        if (msg.obj instanceof String) {
                            ToastUtil.showToastText(context, (String) msg.obj);
                        } else {
                            ToastUtil.showToast(context, AppResources.StringRes.share_result_fail);
                        }
                    }
                    break;
                case 2:
                    // 分享取消
                    ToastUtil.showToast(context, AppResources.StringRes.share_result_cancel);
                    break;
                case 3:
                    // 分享成功
                    ToastUtil.showToast(context, AppResources.StringRes.share_result_success);
                    break;
            }
        }
    }

}
