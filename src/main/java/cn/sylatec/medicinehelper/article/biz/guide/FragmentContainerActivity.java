/*
 * Hosts a GuideFragment under a toolbar and passes it the list type and disease id from the
 * intent. onCreate copies the two extras into a Bundle and picks the title from the type. It then
 * sets up the toolbar and adds the fragment with the tag "GuideListFragment".
 */
package cn.sylatec.medicinehelper.article.biz.guide;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import cn.sylatec.medicinehelper.common.AppResources.IdRes;
import cn.sylatec.medicinehelper.common.AppResources.LayoutRes;
import cn.sylatec.medicinehelper.common.AppResources.StringRes;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.util.FragmentUtils;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;

/**
 * 公共fragment容器
 */
public class FragmentContainerActivity extends BaseSwipeBackActivity {
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_fragment_container);
        Bundle bundle = new Bundle();

        if (getIntent() != null) {
            Intent intent = getIntent();
            // guide_ls_tp defaults to 101 and dis_id to 0. Type 101 gets the fixed title and any
            // other type gets the tab_guide string. Without an intent the bundle stays empty and
            // the title stays null.
            int type = intent.getIntExtra("guide_ls_tp", 101);
            bundle.putInt("guide_ls_tp", type);
            bundle.putLong("dis_id", intent.getLongExtra("dis_id", 0));
            title = type == 101 ? "最新指南" : getString(StringRes.tab_guide);
        }

        // setupToolbar reads title, so it has to run after the extras are read.
        setupToolbar();

        GuideFragment fragment = GuideFragment.newInstance(bundle);
        FragmentUtils.addFragment(this, IdRes.fragmentContainer, fragment, "GuideListFragment");
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(IdRes.toolbar);
        DrugsToolbarView toolbarView = new DrugsToolbarView(mContext);
        toolbarView.setTitle(title);
        initToolbar(toolbar, toolbarView);
    }
}
