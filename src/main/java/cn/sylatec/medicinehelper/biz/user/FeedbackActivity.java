/*
 * Hosts the feedback screen: it sets up a toolbar whose navigation button closes the activity,
 * then fills the static FeedbackConfig with info, extra data, the session user name and a login
 * proof that carries the app token. It then calls prepare() and init(), and only after that adds a
 * FeedbackFragment into fl_content. The config is written again on each onCreate, so it holds the
 * application values current at that moment.
 */
package cn.sylatec.medicinehelper.biz.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.sylatec.library.feedback.FeedbackConfig;
import cn.sylatec.library.feedback.fragment.FeedbackFragment;
import cn.sylatec.library.feedback.model.FBLoginProof;
import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;
import cn.sylatec.sso.v2.UserSession;

public class FeedbackActivity extends BaseActivity2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        pageName = "feedback";

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 10) {
            @Override
            protected void onNavigationClick() {
                finish();
            }
        };
        toolbarHelper.setMainSearchIconVisibility(View.GONE);
        ///意见反馈标题
        toolbarHelper.addMenuItem(0, getString(R.string.feedback));
        super.setupToolbar(toolbar, toolbarHelper);
        onSetupDone();
        FeedbackConfig.setInfo(MyApplication.feedbackInfo);
        FeedbackConfig.setExtra(MyApplication.feedbackExtra);

        // The user id comes from UserSession's username for this context, not from MyApplication
        // like the other values.
        FeedbackConfig.setUserId(UserSession.getInstance(this.context).getUsername());

        // The login proof carries only the token read from MyApplication at this moment.
        FBLoginProof fbLoginProof = new FBLoginProof();
        fbLoginProof.setToken(MyApplication.token);

        FeedbackConfig.setLoginProof(fbLoginProof);

        FeedbackConfig.prepare();

        FeedbackConfig.init();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fl_content, new FeedbackFragment(), "FeedbackFragment");
        // commitAllowingStateLoss lets the add go ahead even if the activity state was already
        // saved, at the cost that this change may not be kept in that saved state.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, FeedbackActivity.class);
    }
}
