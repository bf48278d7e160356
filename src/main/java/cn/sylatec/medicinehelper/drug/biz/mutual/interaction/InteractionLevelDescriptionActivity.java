/*
 * Shows a fixed page explaining interaction and literature levels; it is opened from the
 * level-description button on the interaction detail screen.
 */
package cn.sylatec.medicinehelper.drug.biz.mutual.interaction;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.drug.DrugResources;

public class InteractionLevelDescriptionActivity extends BaseSwipeBackActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(DrugResources.Layout.activity_drug_interaction_common_problem);
        pageName = "interaction_level_description";

        setupToolbar();
        // Called after setupToolbar, once the content view and toolbar are in place.
        addSwipeListener();
    }

    private void setupToolbar() {
        Toolbar          toolbar     = (Toolbar) findViewById(DrugResources.Id.toolbar);
        DrugsToolbarView toolbarView = new DrugsToolbarView(this);
        toolbarView.setTitle(getString(DrugResources.string.interaction_and_literature_level_solution));
        initToolbar(toolbar, toolbarView);
    }
}
