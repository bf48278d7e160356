/*
 * Shows a single image given by URL. start stores the URL under imageUrlKey, and onCreate reads it
 * back and loads it into the layout's ImageView with ImageLoader. If the extra is missing, nothing
 * is loaded.
 */
package cn.sylatec.medicinehelper.drug.biz.infection

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import cn.sylatec.medicinehelper.common.base.activity.BaseActivity
import cn.sylatec.medicinehelper.common.image.ImageLoader
import cn.sylatec.medicinehelper.drug.DrugResources

/**
 * 显示传入地址的图片
 */
class InfectionDrugLiverPicActivity : BaseActivity() {
    companion object {
        /**
         * Shared key between start and onCreate; the private setter keeps other classes from
         * changing it.
         */
        var imageUrlKey = "image_url"
            private set

        fun start(context: Context?, imgUrl: String) {
            val intent = Intent(context, InfectionDrugLiverPicActivity::class.java)
            intent.putExtra(imageUrlKey, imgUrl)
            context?.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the flag is already in place when the base class runs its
        // creation step.
        isScreenPortrait = false
        super.onCreate(savedInstanceState)
        setContentView(DrugResources.Layout.activity_infection_drug_liver_pic)

        val photoView = findViewById<View>(DrugResources.Id.pv_liver_pic) as ImageView
        val imageUrl = intent.getStringExtra(imageUrlKey)
        if (imageUrl != null) {
            ImageLoader.load(this, imageUrl, photoView)
        }
    }
}
