/*
 * Hosts the invite-friends screen. It shows a toolbar titled from R.string.str_invite_friend whose
 * back button finishes the screen, and adds an InviteFragment built from
 * MyApplication.inviteConfig into R.id.fl_content.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import cn.sylatec.library.invite.InviteFragment;
import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

/**
 * 邀请有礼准备届面
 */
public class InvitePrepareActivity extends BaseActivity2 {

    public static Intent createIntent(Context context) {
        return new Intent(context, InvitePrepareActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite_prepare);
        activity = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        final ToolbarHelper helper;
        helper = new ToolbarHelper(activity, 10) {

            @Override
            protected void onBackClick() {
                InvitePrepareActivity.this.finish();
            }

        };

        helper.setText(0,
                getString(R.string.str_invite_friend));
        super.setupToolbar(toolbar, helper);

        initView();
        // The fragment is added only on first creation. After a recreation the fragment manager
        // restores the earlier one, so adding again would stack a second copy.
        if (savedInstanceState == null) {
            FragmentUtil.add(this, R.id.fl_content, InviteFragment.newInstance(MyApplication.inviteConfig));
        }
    }
}
