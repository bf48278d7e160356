/*
 * Shows each ImageAlbum as a list row with a cover thumbnail and a two-colour title, and reports
 * taps by row position. onCreateViewHolder inflates the row, and onBindViewHolder toggles the
 * divider and hands the album to AlbumViewHolder.bindAlbum, which fills the title, loads the cover
 * and sets the click handler. setUpdateSelectedImage must be called before any row is tapped,
 * because the listener is a lateinit field.
 */
package cn.sylatec.medicinehelper.common.takeimage

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.sylatec.medicinehelper.common.R
import cn.sylatec.medicinehelper.common.image.ImageLoader

class AlbumAdapter(private val albums: List<ImageAlbum>) : RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder>() {

    /**
     * Read only inside click handlers, so tapping a row before a listener is set throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mUpdateSelectedImage: OnSelectionChangedListener

    override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) {
        // The divider line is hidden under the last album
        if (position == albums.size - 1) {
            holder.itemView?.findViewById<View>(R.id.album_item_line)?.visibility = View.GONE
        } else {
            holder.itemView?.findViewById<View>(R.id.album_item_line)?.visibility = View.VISIBLE
        }

        val album = albums[position]
        holder.bindAlbum(album, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.album_item, parent, false)
        return AlbumViewHolder(view)
    }

    override fun getItemCount(): Int {
        return albums.size
    }

    fun setUpdateSelectedImage(updateSelectedImage: OnSelectionChangedListener) {
        mUpdateSelectedImage = updateSelectedImage
    }

    inner class AlbumViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindAlbum(imageAlbum: ImageAlbum, position: Int) {
            val sb = SpannableStringBuilder()
            val displayName = SpannableString(imageAlbum.displayName)
            val firstSpan = ForegroundColorSpan(Color.BLACK)
            displayName.setSpan(firstSpan, 0, displayName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.append(displayName)

            // The title is the name in black followed by the count in gray; for example, an album
            // "Camera" with 12 images shows "Camera(12)".
            val imageCount = SpannableString("(" + imageAlbum.images.size + ")")
            var secondSpan = ForegroundColorSpan(Color.GRAY)
            imageCount.setSpan(secondSpan, 0, imageCount.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.append(imageCount)

            itemView.findViewById<TextView>(R.id.album_item_title)!!.setText(sb, TextView.BufferType.SPANNABLE)

            // The first image in the album's list becomes the cover.
            if (imageAlbum.images.isNotEmpty()) {
                ImageLoader.with(itemView.context)
                        .asBitmap()
                        .load("file://" + imageAlbum.images[0].path)
                        .into(itemView.findViewById<ImageView>(R.id.album_item_front)!!)
            } else {
                // Clears the cover of a recycled row so an empty album does not show another
                // album's picture.
                itemView.findViewById<ImageView>(R.id.album_item_front)!!.setImageDrawable(null)
            }

            // The listener receives the position captured at bind time.
            itemView.setOnClickListener {
                mUpdateSelectedImage.onSelectionChanged(position)
            }
        }
    }


}
