/*
 * Hosts the feedback library's FeedbackFragment on a swipe-back screen with a toolbar, reached
 * through the router path "/user/feedback" or createIntent. onCreate sets the layout and toolbar,
 * then initializes and applies FeedbackFlags before the fragment is added. The fragment is added
 * only on a first creation.
 */
package cn.sylatec.medicinehelper.user.biz;

import com.alibaba.android.arouter.facade.annotation.Route;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import cn.sylatec.library.feedback.FeedbackFlags;
import cn.sylatec.library.feedback.ui.FeedbackFragment;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.user.R2;

@Route(path = "/user/feedback")
public class FeedbackActivity extends BaseSwipeBackActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, FeedbackActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R2.Layout.activity_content);
        pageName = "feedback";
        Toolbar toolbar = findViewById(R2.Id.toolbar);
        DrugsToolbarView drugsToolbarView = new DrugsToolbarView(this);
        drugsToolbarView.setTitle(getString(R2.String.feedback));
        initToolbar(toolbar, drugsToolbarView);
        addSwipeListener();

        // The flags are set up and applied before the fragment exists, so the fragment starts with
        // them in place.
        FeedbackFlags.initFlags();
        FeedbackFlags.applyFlags();
        // A recreated screen gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            FeedbackFragment feedbackFragment = new FeedbackFragment();
            transaction.add(R2.Id.fl_content, feedbackFragment, "FeedbackFragment");
            // commitAllowingStateLoss lets the commit go ahead even after the state has been
            // saved; the cost is that the transaction can be missing from that saved state.
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Only calls super, so getIntent() keeps returning the intent that first created the screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}
