/*
 * Displays a static screen from its layout under a custom toolbar title, opened through
 * Launcher.start, which adds no extras.
 */
package cn.sylatec.medicinehelper.drug.biz.infection

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView
import cn.sylatec.medicinehelper.drug.R

class InfectionAntiLevelActivity : BaseSwipeBackActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_infection_anti_level)
        setupToolbar()
    }

    private fun setupToolbar() {
        // The title view goes into the toolbar through the base class's initToolbar.
        val titleView = DrugsToolbarView(mContext)
        titleView.setTitle("等级说明")
        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        super.initToolbar(toolbar, titleView)
    }

    companion object Launcher {
        /**
         * Needs a non-null context, unlike the other launchers here.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, InfectionAntiLevelActivity::class.java))
        }
    }

}
