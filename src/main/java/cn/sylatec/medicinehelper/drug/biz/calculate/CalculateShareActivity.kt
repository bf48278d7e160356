/*
 * Shows a calculation result image and passes it to share channels. Glide loads the file named in
 * the intent; when the bitmap arrives, the QR drawable is stacked under it, the result is saved to
 * cache and the shared ShareBean is pointed at the new file. The ShareController reads that same
 * bean, logs each chosen channel and finishes the activity on cancel. onDestroy deletes whichever
 * file imagePath names at that time.
 */
package cn.sylatec.medicinehelper.drug.biz.calculate

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.ImageView
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity
import cn.sylatec.medicinehelper.common.image.ImageLoader
import cn.sylatec.medicinehelper.common.model.ShareBean
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils
import cn.sylatec.medicinehelper.common.util.BitmapMerger
import cn.sylatec.medicinehelper.common.util.ShareImageUtils
import cn.sylatec.medicinehelper.common.widgets.share.DrugShareView
import cn.sylatec.medicinehelper.common.widgets.share.ShareController
import cn.sylatec.medicinehelper.common.widgets.share.ShareItem
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView
import cn.sylatec.medicinehelper.drug.R
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.io.File

class CalculateShareActivity : BaseSwipeBackActivity() {

    /**
     * Holds the intent's path until the merged copy is saved, then the cache copy's path;
     * onDestroy deletes the last file named here.
     */
    private var imagePath = ""
    private var shareName = ""
    /**
     * One instance is shared with the controller, so updating imageLocalPath changes what gets
     * shared.
     */
    private var shareBean = ShareBean()
    private var shareView: ShareController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calculate_share)
        pageName = "calculation_share"
        setupToolbar()

        intent?.let {
            // Both extras are force-unwrapped, so a launch without "path" or "name" throws here;
            // Launcher.start sets both.
            imagePath = it.getStringExtra("path")!!
            shareName = it.getStringExtra("name")!!
        }

        // Memory and disk caching are off, so each load decodes the file as it is now.
        ImageLoader.with(this).asBitmap().load(File(imagePath)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).listener(object : RequestListener<Bitmap> {
            override fun onResourceReady(bitmap: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                // Merge the QR code into the loaded image and share the saved copy
                val image = BitmapMerger.combineVertical(bitmap, BitmapFactory.decodeResource(resources, R.drawable.qr_code), true)
                // A failed save keeps the unmerged original.
                imagePath = ShareImageUtils.saveBitmapToCache(this@CalculateShareActivity, image) ?: imagePath
                bindImagePath()
                // If shareView is not yet assigned, the safe call skips it; the bean already holds
                // the new path.
                shareView?.setShareBean(shareBean)
                // Returning false lets Glide still put the loaded bitmap into iv_qr, so the view
                // shows the image without the QR strip while the merged copy is what is shared.
                return false
            }

            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                return false
            }
        }).into(findViewById<ImageView>(R.id.iv_qr)!!)

        // Binds the original path at once, so the bean has an image before the merge finishes or
        // if loading fails.
        bindImagePath()

        shareView = object : ShareController(this@CalculateShareActivity, shareBean, 6) {
            override fun onCancel() {
                super.onCancel()
                finish()
            }

            override fun onShareClick(drugShareItem: ShareItem) {
                super.onShareClick(drugShareItem)
                var channel = "1"
                // Types not listed keep the default "1", the same value as WEIXIN.
                when (drugShareItem.type) {
                    ShareItem.WEIXIN -> channel = "1"
                    ShareItem.FRIEND_CROLE -> channel = "2"
                    ShareItem.QQ -> channel = "3"
                    ShareItem.LOCD -> channel = "4"
                }
                val extra = hashMapOf<String, Any>()
                extra["channel"] = channel
                AnalyticsUtils.trackEventWithIdsAndExtra(mContext, pageName, "calculation_out_share", "", shareName, extra)
            }
        }

        findViewById<DrugShareView>(R.id.drug_share)!!.setupCalculateShare(shareView!!)
    }

    private fun bindImagePath() {
        shareBean.imageLocalPath = imagePath
    }

    override fun onDestroy() {
        super.onDestroy()
        // If no merged copy was saved, this deletes the file received through the intent.
        if (imagePath.isNotEmpty()) {
            val imageFile = File(imagePath)
            if (imageFile.exists()) {
                imageFile.delete()
            }
        }
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        val drugsToolbar = DrugsToolbarView(mContext)
        drugsToolbar.setTitle("分享结果")
        drugsToolbar.setBackIcon(R.drawable.top_close)
        initToolbar(toolbar, drugsToolbar)
    }


    companion object Launcher {
        @JvmStatic
        fun start(context: Context?, calculateName: String, path: String) {
            val intent = Intent(context, CalculateShareActivity::class.java)
            intent.putExtra("name", calculateName)
            intent.putExtra("path", path)
            // With a null context nothing is started.
            context?.startActivity(intent)
        }
    }
}
