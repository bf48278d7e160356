/*
 * Shows a home page ad image in a dialog near the bottom of the screen. A tap on the image opens
 * its link in WebActivity, and a tap on the close button or the blank area only closes it. Every
 * click records why the dialog closed in closeReason. onDismiss then sends an analytics event for
 * the two close reasons and none for an image tap.
 */
package cn.sylatec.medicinehelper.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.common.activity.WebActivity;
import cn.sylatec.medicinehelper.common.image.ImageLoader;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.ScreenUtil;
import cn.sylatec.medicinehelper.common.util.UrlUtil;

import java.util.HashMap;
import java.util.Map;

public class HomeAdDialog extends DialogFragment implements View.OnClickListener {

    private ImageView adImage;
    private Context context;
    private String imageUrl;
    /**
     * Both URLs come from the arguments set in newInstance and are read in onActivityCreated.
     */
    private String linkUrl;

    /**
     * 1代表叉叉 2代表空白区域
     */
    private int closeReason = 2;

    /**
     * The URLs travel in the argument bundle, so they survive when the fragment is recreated.
     */
    public static DialogFragment newInstance(String imageUrl, String linkUrl) {
        Bundle args = new Bundle();
        args.putString("IMAGE_URL", imageUrl);
        args.putString("LINK_URL", linkUrl);
        DialogFragment fragment = new HomeAdDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The attached context is kept for image loading, starting activities and analytics in
        // later callbacks.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window is adjusted here because the fragment's dialog already exists when its view
        // is created.
        adjustWindowPosition();
        View rootView = inflater.inflate(R.layout.fragment_home_link, container, false);
        adImage = (ImageView) rootView.findViewById(R.id.iv_activity);
        ImageView closeButton = (ImageView) rootView.findViewById(R.id.iv_close);

        adImage.setOnClickListener(this);
        rootView.findViewById(R.id.blankForClose).setOnClickListener(this);
        closeButton.setOnClickListener(this);

        return rootView;
    }

    private void adjustWindowPosition() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null && getActivity() != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//设置dialog背景透明
                window.setGravity(Gravity.BOTTOM);//设置dialog的位置
                WindowManager.LayoutParams lp = window.getAttributes();
                int screenHeight = ScreenUtil.getScreenHeight(getActivity());
                int height = getResources().getDimensionPixelSize(R.dimen.dimen_400);
                int closeButtonHeight = getResources().getDimensionPixelSize(R.dimen.dimen_61);
                // With BOTTOM gravity, y is the distance from the bottom edge. For a 1920 px
                // screen, a 1200 px image and a 183 px close button, (1920 - 1200) / 2 - 183 =
                // 177, so the image sits 177 px above the bottom. That keeps it centred with room
                // for the close button above it.
                int offset = (screenHeight - height) / 2 - closeButtonHeight;
                // When the screen is too short for that offset, the close button's height is
                // subtracted before halving instead.
                if (offset > 0) {
                    lp.y = offset;//设置dialog的垂直坐标
                } else {
                    lp.y = (screenHeight - height - closeButtonHeight) / 2;
                }
                window.setAttributes(lp);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        imageUrl = getArguments().getString("IMAGE_URL");
        linkUrl = getArguments().getString("LINK_URL");
        // Without an image URL nothing is loaded and the image view stays empty.
        if (imageUrl != null) {
            ImageLoader.load(context, imageUrl, adImage, 5);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_activity:
                // The link's host picks the page type: hosts "event_double12" and "h5" open as H5
                // event pages and any other host opens as an ad page. The click is tracked only
                // when a link exists.
                if (!TextUtils.isEmpty(linkUrl)) {
                    String host = UrlUtil.getHost(Uri.parse(linkUrl));
                    if (TextUtils.equals(host, "event_double12") ||
                        TextUtils.equals(host, "h5")) {
                        startActivity(WebActivity.intentForH5Event(context, linkUrl));
                    } else {
                        startActivity(WebActivity.intentForAdPage(context, linkUrl));
                    }
                    AnalyticsUtils.trackEvent(context, "home_page", "click_ad");
                }
                // 0 marks a tap on the image, which onDismiss does not report as a close.
                closeReason = 0;
                break;
            case R.id.blankForClose:
                closeReason = 2;
                break;
            case R.id.iv_close:
                closeReason = 1;
                break;

        }
        // The dialog is dismissed allowing state loss after every click, so closing works even
        // after the activity has saved its state.
        dismissAllowingStateLoss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only reasons 1 (close button) and 2 (blank area) are reported. A dismissal without any
        // click, such as the back key, keeps the default 2 and is reported as a blank-area close.
        if (closeReason > 0) {
            Map<String, Object> map = new HashMap<>();
            map.put("location", closeReason);
            AnalyticsUtils.trackEventWithExtra(context, "home_page", "click_close_ad", map);
        }
    }
}
