/*
 * Shows a fixed help layout under a toolbar whose only overridden action, back, closes the screen.
 */
package cn.sylatec.medicinehelper.biz.mutual;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

/**
 * 配伍度说明
 */
public class CompatibilityLevelDescriptionActivity extends BaseActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_compatibility_common_problem);
        pageName = "compatibility_level_description";
        // The toolbar is set up before initAfterToolbar, the same order every screen in this
        // package uses.
        initToolbar();
        initAfterToolbar();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The helper is built with the value 10, as in the other help screens here, and overrides
        // nothing but back.
        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 10) {
            @Override
            protected void onBackClick() {
                finish();
            }
        };
        toolbarHelper.setTitle(0, getString(R.string.common_problem));
        super.setupToolbar(toolbar, toolbarHelper);
    }
}
