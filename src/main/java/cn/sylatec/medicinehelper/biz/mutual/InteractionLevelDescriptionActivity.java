/*
 * Shows a fixed help layout describing interaction and literature levels under a toolbar titled
 * with the matching string; back closes the screen.
 */
package cn.sylatec.medicinehelper.biz.mutual;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

/**
 * 相互作用和文献等级说明
 */
public class InteractionLevelDescriptionActivity extends BaseActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout holds all of the help content; nothing on this screen is loaded or bound in
        // code.
        setContentView(R.layout.activity_drug_interaction_common_problem);
        pageName = "interaction_level_description";
        initToolbar();
        initAfterToolbar();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The helper is built with 10, as on the compatibility help screen, and besides back
        // overrides onActionClick.
        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 10) {
            @Override
            protected void onBackClick() {
                finish();
            }

            @Override
            protected void onActionClick() {
                startActivity(new Intent(InteractionLevelDescriptionActivity.this.context, InteractionLevelDescriptionActivity.class));
            }
        };
        toolbarHelper.setTitle(0,
                getString(R.string.interaction_and_literature_level_solution));
        // Installed after the title is set, like the other screens in this package.
        super.setupToolbar(toolbar, toolbarHelper);
    }
}
