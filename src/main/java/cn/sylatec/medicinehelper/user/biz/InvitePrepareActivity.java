/*
 * Shows the invite page inside BaseWebActivity's web view. The page is drugsInvite.html under the
 * ApiUrls base, and the screen answers the page's init call with the URL-encoded SSO user id. When
 * share params arrive with showModal set, it opens a share dialog whose channel taps are tracked.
 * onCreate picks the no-network or content state once, from connectivity at creation.
 */
package cn.sylatec.medicinehelper.user.biz;

import com.alibaba.android.arouter.facade.annotation.Route;
import android.os.Bundle;

import cn.sylatec.library.jsbridge.JsCallbackHelper;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.base.activity.BaseWebActivity;
import cn.sylatec.medicinehelper.common.dialog.ShareDialog;
import cn.sylatec.medicinehelper.common.model.ArticleShareParams;
import cn.sylatec.medicinehelper.common.network.ApiUrls;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.FragmentUtils;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.RequestUtils;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Route(path = "/user/invite")
public class InvitePrepareActivity extends BaseWebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = "invite_friend";

        // Connectivity is checked only here, so the state shown is not updated later by this
        // class.
        StatusController statusController = StatusController.wrap(webView);
        if (!NetworkUtils.isNetworkAvailable(this)) {
            statusController.showNoNetwork();
        } else {
            statusController.showContent();
        }
    }

    @Override
    protected DrugsToolbarView createToolbarView() {
        // Returns the toolbar view the base class already holds, so repeated calls do not build a
        // second one.
        if (mDrugsToolbarView != null) {
            return mDrugsToolbarView;
        }
        DrugsToolbarView drugsToolbarView = new DrugsToolbarView(this);
        drugsToolbarView.setTitle("邀请有礼");
        return drugsToolbarView;
    }

    @Override
    protected String getInitialUrl() {
        return ApiUrls.getDrugsUrl() + "drugsInvite.html";
    }

    @Override
    protected void onPageInit(String session, int callbackId) {
        super.onPageInit(session, callbackId);
        JSONObject json = new JSONObject();
        try {
            // If put fails, the exception is ignored and the page still gets a callback, with an
            // empty object.
            json.put("userName", RequestUtils.urlEncode(CommonApplication.ssoUserId));
        } catch (JSONException ignored) {
        }
        // The callbackId from the page's init call ties this reply to that call.
        JsCallbackHelper.callbackWithJson(webView, json, callbackId);
    }

    @Override
    protected void onShareParamsLoaded(ArticleShareParams shareParams) {
        super.onShareParamsLoaded(shareParams);
        // Null params, or showModal false, open no dialog.
        if (shareParams != null && shareParams.showModal) {
            ShareDialog shareDialog = ShareDialog.newInstance(1, createShareBean());
            shareDialog.setChannelClickListener(new ShareDialog.OnChannelClickListener() {
                @Override
                public void onClickChannel(int channel) {
                    Map<String, Object> extra = new HashMap<>();
                    // The channel is logged as the int the dialog reports.
                    extra.put("channel", channel);
                    AnalyticsUtils.trackEventWithExtra(mContext, pageName, "invite_share", extra);
                }
            });
            FragmentUtils.addDialogFragment(this, shareDialog, "InvitePrepareActivity");
        }
    }
}
