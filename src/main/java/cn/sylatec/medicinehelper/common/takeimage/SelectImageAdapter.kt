/*
 * Shows photos in a grid where the user picks up to maxCount of them, numbering the picks 1, 2, 3
 * in the order chosen. When showCamera is true, the grid gets an extra first tile that starts the
 * camera, and every photo sits one position later. Selection state lives both in selectedImages
 * and in each PhotoItem's selectionIndex, where 0 means not picked. handleClick keeps the two in
 * step and reports the new count to the listener. setUpdateSelectedImage must be called before the
 * first tap, and the view context must be an Activity for the camera tile to work.
 */
package cn.sylatec.medicinehelper.common.takeimage

import android.Manifest
import android.app.Activity
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.sylatec.medicinehelper.common.R
import cn.sylatec.medicinehelper.common.image.ImageLoader
import cn.sylatec.medicinehelper.common.util.PhotoCapture
import cn.sylatec.medicinehelper.common.util.PermissionUtils
import cn.sylatec.medicinehelper.common.util.ToastUtil
import java.util.ArrayList

class SelectImageAdapter(private val images: List<PhotoItem>, private val maxCount: Int) : RecyclerView.Adapter<SelectImageAdapter.SelectImageViewHolder>() {

    /**
     * Picked items in pick order: list index i holds the item whose selectionIndex is i + 1.
     */
    private val selectedImages = ArrayList<PhotoItem>()

    private lateinit var mUpdateSelectedImage: OnSelectionChangedListener

    /**
     * Read on every count and bind, so it changes both the item count and which image each
     * position shows.
     */
    var showCamera = true

    /**
     * Set when the camera tile is tapped with permission granted, carrying the name of the item
     * bound to that tile; it is not added to selectedImages.
     */
    var selectedImage: PhotoItem? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectImageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.take_image_item, parent, false)
        return SelectImageViewHolder(view)
    }

    override fun getItemCount(): Int {
        // For example, 20 photos with the camera tile give 21 items.
        return if (showCamera) images.size + 1 else images.size
    }

    override fun onBindViewHolder(holder: SelectImageViewHolder, position: Int) {
        // With the camera entry shown, position 0 is the camera tile and images are shifted by one
        if (showCamera) {
            if (position > 0) {
                holder.bindPosition(images[position - 1], position)
            } else {
                // getOrElse stops an empty photo list from throwing; in that case the camera tile
                // gets a fresh PhotoItem instead of images[0].
                holder.bindPosition(images.getOrElse(position) { PhotoItem() }, 0)
            }
        } else {
            holder.bind(images[position])
        }
    }

    inner class SelectImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: PhotoItem) {
            updateBadge(item)
            itemView.setOnClickListener {
                handleClick(item)
            }
        }

        /**
         * Writes position into item.imageCount, then draws either a photo tile with its badge or,
         * at position 0, the camera tile with a centred icon and no badge.
         */
        fun bindPosition(item: PhotoItem, position: Int) {
            item.imageCount = position;
            if (position != 0){
                itemView.findViewById<TextView>(R.id.select_marked)!!.visibility=View.VISIBLE
                itemView.findViewById<ImageView>(R.id.image)!!.scaleType = ImageView.ScaleType.CENTER_CROP
                updateBadge(item)
            }
            else{
                // a thumbnail still loading into a recycled tile would overwrite the camera icon
                ImageLoader.with(itemView.context).clear(itemView.findViewById<ImageView>(R.id.image)!!)
                itemView.findViewById<ImageView>(R.id.image)!!.setImageResource(R.drawable.album_icon_make_photo)
                itemView.findViewById<ImageView>(R.id.image)!!.scaleType = ImageView.ScaleType.CENTER
                itemView.findViewById<TextView>(R.id.select_marked)!!.visibility=View.GONE
            }
            itemView.setOnClickListener {
                if (position != 0){
                    handleClick(item)
                }else{
                    // Without CAMERA permission the tap only requests it, using request code
                    // 10023; both branches cast the context to Activity.
                    if(PermissionUtils.hasPermission(itemView.context, Manifest.permission.CAMERA)){
                        selectedImage = PhotoItem();
                        selectedImage?.name = item.name
                        var intent = PhotoCapture.getInstance(itemView.context).createCaptureIntent()
                        (itemView.context as Activity).startActivityForResult(intent,1)
                    }else{
                        PermissionUtils.requestPermission(itemView.context as Activity, Manifest.permission.CAMERA, 10023)
                    }
                }
            }
        }

        /**
         * Sets the badge from selectionIndex, then loads the photo from its file path, so a
         * recycled tile shows the current pick number.
         */
        private fun updateBadge(item: PhotoItem) {
            val badge = itemView.findViewById<TextView>(R.id.select_marked)!!
            if (item.selectionIndex > 0) {
                showBadge(badge, item.selectionIndex.toString())
            } else {
                hideBadge(badge)
            }
            ImageLoader.with(itemView.context)
                    .asBitmap()
                    .load("file://" + item.path)
                    .into(itemView.findViewById<ImageView>(R.id.image)!!)
        }

        /**
         * Toggles the tapped photo: it deselects a picked photo, refuses with a toast when the
         * limit is reached, and otherwise appends the photo as the next number.
         */
        private fun handleClick(item: PhotoItem) {

            if (item.selectionIndex != 0) {
                // Example: with picks A=1, B=2 and C=3, tapping B gives deletedIndex 1 and removes
                // B, and the loop renumbers C, now at list index 1, to 2.
                val deletedIndex = item.selectionIndex - 1
                item.selectionIndex = 0
                selectedImages.remove(item)
                // Renumber the images that followed the removed one
                (deletedIndex until selectedImages.size).forEach { selectedImages[it].selectionIndex = it + 1 }

                val badge = itemView.findViewById<TextView>(R.id.select_marked)!!
                hideBadge(badge)
                // Other tiles' numbers may have shifted, so the whole grid is rebound.
                notifyDataSetChanged()
                mUpdateSelectedImage.onSelectionChanged(selectedImages.size)

            } else if (maxCount > 0 && selectedImages.size >= maxCount) {
                // A maxCount of 0 or less means no limit, and the check applies only when adding.
                ToastUtil.showToast(itemView.context, String.format(itemView.context.getString(R.string.message_upload_image_out_of_range),maxCount.toString()));
            } else {
                // Numbers start at 1, so the first pick gets 1; only this tile's badge changes, so
                // the grid is not refreshed.
                item.selectionIndex = selectedImages.size + 1
                selectedImages.add(item)

                val badge = itemView.findViewById<TextView>(R.id.select_marked)!!

                showBadge(badge, item.selectionIndex.toString())

                mUpdateSelectedImage.onSelectionChanged(selectedImages.size)

            }

        }

        /**
         * Draws the number on an accent-coloured circle and removes the radio icon that hideBadge
         * sets.
         */
        private fun showBadge(view: TextView, text: String) {
            view.background = MediaStoreScanner.createCircleDrawable(ContextCompat.getColor(view.context, R.color.colorAccent))
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            view.text = text
        }

        private fun hideBadge(view: TextView) {
            view.background = null
            view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.album_radiobtn_normal, 0, 0, 0)
            view.text = ""
        }
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller alter the adapter's
     * selection.
     */
    fun getSelectedImages(): ArrayList<PhotoItem> {
        return selectedImages
    }

    /**
     * Resets each picked item's number to 0 and empties the list without notifying the adapter, so
     * bound tiles keep their badges until they are rebound.
     */
    fun clearSelection() {
        selectedImages.forEach {
            it.selectionIndex = 0
        }
        selectedImages.clear()
    }

    /**
     * Must be called before any photo is tapped; the listener receives the selection count after
     * each change.
     */
    fun setUpdateSelectedImage(updateSelectedImage: OnSelectionChangedListener) {
        mUpdateSelectedImage = updateSelectedImage
    }


}
