/*
 * Shows the invite-a-friend screen: a toolbar titled with str_invite_friend whose navigation
 * button finishes the activity, and an InviteFragment built for MyApplication.userName and placed
 * into fl_content through FragmentUtil.
 */
package cn.sylatec.medicinehelper.biz.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import cn.sylatec.library.invite.InviteFragment;
import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

public class InvitePrepareActivity extends BaseActivity2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite_prepare);
        pageName = "invite_prepare";

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(context, 10) {
            @Override
            protected void onNavigationClick() {
                finish();
            }
        };
        toolbarHelper.addMenuItem(0, getString(R.string.str_invite_friend));
        super.setupToolbar(toolbar, toolbarHelper);
        onSetupDone();

        // The user name is read once, when the screen is created, so a later change to
        // MyApplication.userName does not reach this fragment.
        FragmentUtil.showFragment(this, R.id.fl_content, InviteFragment.newInstance(MyApplication.userName));
    }

    /**
     * Callers start the screen with this intent, which carries no extras.
     */
    public static Intent createIntent(Context context){
        return  new Intent(context, InvitePrepareActivity.class);
    }
}
