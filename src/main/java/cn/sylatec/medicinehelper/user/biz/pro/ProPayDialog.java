/*
 * Shows a membership purchase dialog built on BottomDialog. It hosts a ProPayFragment child that
 * does the payment, shows the price, the user's avatar and name, and a line of agreement links. A
 * payment success reported by the child only sets a flag. The caller's ProPayCallback is told the
 * result on the next active-membership change after that success, and then the dialog closes.
 * Tapping an agreement slides the pay panel out and a protocol panel with a web view in; the back
 * arrow slides them back. The entrance string travels through the fragment arguments into the
 * child fragment.
 */
package cn.sylatec.medicinehelper.user.biz.pro;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.dialog.BottomDialog;
import cn.sylatec.medicinehelper.common.image.ImageLoader;
import cn.sylatec.medicinehelper.common.model.ActivePro;
import cn.sylatec.medicinehelper.common.service.ProPayService;
import cn.sylatec.medicinehelper.common.util.FragmentUtils;
import cn.sylatec.medicinehelper.common.util.RequestUtils;
import cn.sylatec.medicinehelper.common.util.ScreenUtil;
import cn.sylatec.medicinehelper.user.R2;

public class ProPayDialog extends BottomDialog {

    /**
     * Child fragment that does the payment; it is created in notifyViewCreated only when an
     * activity is attached, and the confirm button calls pay() on it.
     */
    private ProPayFragment payFragment;
    /**
     * Set by the child's pay success and cleared as soon as a result is reported, so only an
     * active-membership change that follows a payment reaches listener2 and closes the dialog.
     */
    private boolean pendingPay = false;
    private String entrance;
    /**
     * Caller's result callback from setListener; when it is null no result is reported and the
     * dialog does not close by itself after paying.
     */
    private ProPayService.ProPayCallback listener2;

    /**
     * Panel and protocol view fields are looked up in setupProtocol and then used by the span
     * clicks, the back button and animatePanels.
     */
    private LinearLayout payPanel;
    private LinearLayout protocolPanel;
    private WebView webView;
    private TextView protocolTitle;

    /**
     * Entrance is stored in the arguments bundle rather than a field, so it survives recreation of
     * the fragment; onCreate reads it back.
     */
    public static ProPayDialog newInstance(String entrance) {
        ProPayDialog dialog = new ProPayDialog();
        Bundle bundle = new Bundle();
        bundle.putString("entrance", entrance);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public int getLayoutResId() {
        return R2.Layout.dialog_pro_pay;
    }

    @Override
    public boolean isCancelOnTouchOutside() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments entrance stays null and is passed as null to the child fragment.
        if (getArguments() != null) {
            entrance = getArguments().getString("entrance");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void notifyViewCreated(View view) {
        super.notifyViewCreated(view);
        TextView finalPrice = view.findViewById(R2.Id.tv_final_price);
        TextView discountPrice = view.findViewById(R2.Id.tv_discount_price);
        if (getActivity() != null) {
            payFragment = ProPayFragment.newInstance(entrance);
            payFragment.setListener(new ProPayFragment.ProPayListener() {

                @Override
                public void onPaySuccess() {
                    pendingPay = true;
                }

                @Override
                public void onActiveProChanged(ActivePro activePro) {
                    // A change is reported only when a callback is set, the new state is non-null
                    // and a payment is pending; any other change is ignored.
                    if (listener2 != null && activePro != null) {
                        if (pendingPay) {
                            // Reports the active flag, clears the pending flag so a later change
                            // cannot report again, then closes; the state-loss variant avoids an
                            // exception if this arrives after the host saved its state.
                            listener2.onResult(activePro.isActive);
                            pendingPay = false;
                            dismissAllowingStateLoss();
                        }
                    }
                }

                @Override
                public void onPriceChanged(int price, int discount) {
                    // Prices are whole numbers after the yuan sign, e.g. price 98 and discount 30
                    // show "￥98" and "已优惠￥30".
                    finalPrice.setText("￥" + price);
                    discountPrice.setText("已优惠￥" + discount);
                }
            });
            // Added through the child fragment manager into the framelayout container, so the pay
            // fragment lives and dies with this dialog.
            FragmentUtils.addFragmentWithAnimation(getChildFragmentManager(), R2.Id.framelayout,
                    payFragment, ProPayFragment.class.getName(), false, false);
        }

        // The avatar is loaded only for a non-empty URL; otherwise the image view keeps its layout
        // default.
        if (!TextUtils.isEmpty(CommonApplication.ssoAvatarUrl)) {
            ImageView ivAvatar = view.findViewById(R2.Id.iv_avatar);
            ImageLoader.display(getActivity(), CommonApplication.ssoAvatarUrl, ivAvatar);
        }
        TextView tvName = view.findViewById(R2.Id.tv_name);
        // Falls back to the user id when the nickname is null or empty.
        tvName.setText(!TextUtils.isEmpty(CommonApplication.ssoNickname) ? CommonApplication.ssoNickname : CommonApplication.ssoUserId);
        view.findViewById(R2.Id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });
        // Must run before any span or back tap, since it assigns the panel, title and web view
        // fields those handlers use.
        setupProtocol(view);
        view.findViewById(R2.Id.tv_confirm_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payFragment.pay();
            }
        });
    }

    public void setListener(ProPayService.ProPayCallback listener) {
        listener2 = listener;
    }

    /**
     * With payToProtocol true the pay panel moves from 0 to -width while the protocol panel moves
     * from width to 0; false reverses both. For a width of 1080 the pay panel goes 0 to -1080 and
     * the protocol panel 1080 to 0, both over 300 ms, started together.
     */
    private void animatePanels(boolean payToProtocol) {
        int width = ScreenUtil.getScreenWidth(getActivity());
        ObjectAnimator oaPayPanel;
        if (payToProtocol) {
            oaPayPanel = ObjectAnimator.ofFloat(payPanel,
                    "translationX", 0, -width);
        } else {
            oaPayPanel = ObjectAnimator.ofFloat(payPanel,
                    "translationX", -width, 0);
        }
        oaPayPanel.setDuration(300);
        oaPayPanel.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator oaLlProtocol;
        if (payToProtocol) {
            oaLlProtocol = ObjectAnimator.ofFloat(protocolPanel,
                    "translationX", width, 0);
        } else {
            oaLlProtocol = ObjectAnimator.ofFloat(protocolPanel,
                    "translationX", 0, width);
        }
        oaLlProtocol.setDuration(300);
        oaLlProtocol.setInterpolator(new AccelerateDecelerateInterpolator());

        oaPayPanel.start();
        oaLlProtocol.start();
    }

    private void setupProtocol(View view) {
        TextView tvProtocol = view.findViewById(R2.Id.tv_protocol);
        // A transparent highlight stops LinkMovementMethod from painting a colored background on
        // the tapped span.
        tvProtocol.setHighlightColor(getResources().getColor(R2.Color2.transparent));
        final String text = "开通即表示您同意协议《会员服务协议》《会员自动续费服务协议》";
        Spannable sp = new SpannableString(text);
        // The first span covers indices 10 to 18 of the text and the second runs from 19 to the
        // end; changing the text means changing these offsets.
        sp.setSpan(new ProtocolSpan(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets the title and starts loading the page before sliding, so the protocol panel
                // comes in already labeled.
                protocolTitle.setText("会员服务协议");
                loadWebPage(getString(R2.String.membership_server_url));
                animatePanels(true);
            }
        }), 10, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ProtocolSpan(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                protocolTitle.setText("会员自动续费服务协议");
                loadWebPage(getString(R2.String.auto_renew_server_url));
                animatePanels(true);
            }
        }), 19, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvProtocol.setText(sp);
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        tvProtocol.setMovementMethod(LinkMovementMethod.getInstance());

        payPanel = view.findViewById(R2.Id.ll_pay);
        protocolPanel = view.findViewById(R2.Id.ll_protocol);
        // Back only slides the panels; the web view keeps its loaded page until the next link tap
        // replaces it.
        view.findViewById(R2.Id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animatePanels(false);
            }
        });
        protocolTitle = view.findViewById(R2.Id.tv_protocol_title);
        webView = (WebView) view.findViewById(R2.Id.webview);
    }

    /**
     * Settings are applied again on every page open: JavaScript and DOM storage on, wide viewport
     * fitted to the screen, the cache bypassed with LOAD_NO_CACHE, and the app's user-agent string
     * appended to the current one.
     */
    private void loadWebPage(String url) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadsImagesAutomatically(true);
        String userAgent = webSettings.getUserAgentString();
        webSettings.setUserAgentString(userAgent + RequestUtils.getUserAgent());
        webView.loadUrl(url);
    }

    /**
     * Span that forwards taps to a listener and paints its text in the accent color; because
     * updateDrawState does not call super, the default link color and underline are not applied.
     */
    class ProtocolSpan extends ClickableSpan {

        private final View.OnClickListener listener;

        private ProtocolSpan(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            listener.onClick(widget);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            ds.setColor(getResources().getColor(R2.Color2.colorAccent));
        }
    }
}
