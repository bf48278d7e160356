/*
 * Static help screen for compatibility levels. It inflates a fixed layout, sets its page name,
 * titles the toolbar with the common_problem string and calls addSwipeListener.
 * CompatibilityResultListActivity opens it from its toolbar text button.
 */
package cn.sylatec.medicinehelper.drug.biz.mutual.compatibility;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.drug.R;

/**
 * 禁忌等级说明
 */
public class CompatibilityLevelDescriptionActivity extends BaseSwipeBackActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_compatibility_common_problem);
        pageName = "compatibility_level_description";
        setupToolbar();
        addSwipeListener();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        DrugsToolbarView toolbarView = new DrugsToolbarView(this);
        toolbarView.setTitle(getString(R.string.common_problem));
        super.initToolbar(toolbar, toolbarView);
    }

}
