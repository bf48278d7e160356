/*
 * An image-picking screen. It reads a maximum count from the launch intent, shows images from
 * MediaStoreScanner in a four-column grid, and lists albums in a second list that slides in and
 * out through one shared ValueAnimator. Both adapters report back through onSelectionChanged:
 * while the album list is open the index picks an album, and otherwise it is the selected count
 * shown in the toolbar. Confirming returns the selected paths with RESULT_OK, and a camera result
 * is added to the front of the grid and to the scanner's lists.
 */
package cn.sylatec.medicinehelper.common.takeimage

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Toast

import cn.sylatec.medicinehelper.common.R
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity
import cn.sylatec.medicinehelper.common.util.PhotoCapture
import cn.sylatec.medicinehelper.common.util.ToastUtil
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView

class TakeImageActivity : BaseSwipeBackActivity(), OnSelectionChangedListener {

    private lateinit var mAdapter: SelectImageAdapter

    private val images = ArrayList<PhotoItem>()
    /**
     * Stays 0 when the extra is absent, and onActivityResult applies the limit only when this is
     * above 0.
     */
    private var maxNumber: Int = 0
    /**
     * Created lazily on the first toggle, so the album list's height is read after layout. The
     * animator is then reused, which fixes the height at that first reading.
     */
    private var albumAnimator: ValueAnimator? = null
    /**
     * This flag flips only in onAnimationEnd, so during an animation it still holds the state from
     * before the toggle.
     */
    private var albumsOpen: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_take_images)

        maxNumber = intent.getIntExtra("maxNumber", 0)
        setupToolbar()
        // This must run before loadImages, because loadImages calls mAdapter and a lateinit
        // adapter that isn't set yet would throw.
        setupRecyclerViews()
        loadImages()
    }

    private fun setupToolbar() {
        val titleToolbarView = DrugsToolbarView(mContext, DrugsToolbarView.ToolbarButton.TITLE_CLICK)
        titleToolbarView.apply {
            setTitle("全部")
            setTitleDrawable(R.drawable.solid_arrow_down)
        }
        initToolbar(findViewById<View>(R.id.toolbar)!! as Toolbar, titleToolbarView)
    }

    override fun onToolbarClick(target: DrugsToolbarView.ToolbarTarget?) {
        super.onToolbarClick(target)
        when (target) {
            DrugsToolbarView.ToolbarTarget.TITLE -> {
                // This is the same toggle path as the open_album button in onClick.
                if (albumAnimator == null) {
                    createAlbumAnimator()
                }
                albumAnimator?.start()
            }
            DrugsToolbarView.ToolbarTarget.RIGHT_TEXT_1 -> {
                finishWithSelection()
            }
            else -> {
            }
        }
    }

    private fun finishWithSelection() {
        val selectedImages = mAdapter.getSelectedImages()
        val result = arrayOfNulls<String>(selectedImages.size) as Array<String>
        // Fills each slot with the path of the matching entry in the adapter's selected list,
        // keeping the order of that list.
        for (i in 0 until selectedImages.size) {
            result[i] = selectedImages[i].path
        }
        // The caller receives the paths as a String array under "data".
        setResult(Activity.RESULT_OK, Intent().putExtra("data", result))
        finish()
    }

    private fun setupRecyclerViews() {
        findViewById<RecyclerView>(R.id.image_grid)!!.layoutManager = GridLayoutManager(this, 4)
        // The adapter is given the images list itself, so later changes to images, followed by a
        // notify call, show up in the grid.
        mAdapter = SelectImageAdapter(images, maxNumber)
        mAdapter.setUpdateSelectedImage(this)
        findViewById<RecyclerView>(R.id.image_grid)!!.adapter = mAdapter

        // Only the layout manager is set here; the album adapter is attached in loadImages once
        // the albums are known.
        findViewById<RecyclerView>(R.id.albums)!!.layoutManager = LinearLayoutManager(this)
    }

    private fun loadImages() {
        val albums = MediaStoreScanner.getImages(this)
        // With no images at all, the screen closes and a toast explains why.
        if (albums.size == 0) {
            finish()
            Toast.makeText(this, "手机无图片", Toast.LENGTH_SHORT).show()
            return
        }

        // The scanner's items can keep selection indices from an earlier pick, since
        // addPhotoToAlbum changes the same lists. Any index above 0 is therefore reset before the
        // items are shown.
        val usedImages = albums.filterTo(ArrayList<PhotoItem>()) { it.selectionIndex > 0 }
        for (photo in usedImages) {
            photo.selectionIndex = 0
        }

        images.addAll(albums)
        mAdapter.notifyDataSetChanged()
        val albumAdapter = AlbumAdapter(MediaStoreScanner.getAlbums(this))
        albumAdapter.setUpdateSelectedImage(this)
        findViewById<RecyclerView>(R.id.albums)!!.adapter = albumAdapter
    }

    /**
     * Example: with the album list closed, an index of 3 shows the user_number text for 3. With it
     * open, an index of 0 loads the first album, clears the selection and shows the camera tile.
     */
    override fun onSelectionChanged(index: Int) {
        if (albumsOpen) {
            images.clear()
            images.addAll(MediaStoreScanner.getAlbums(this)[index].images)
            updateSelectionTitle(0)
            mAdapter.clearSelection()
            mAdapter.showCamera = index == 0
            mAdapter.notifyDataSetChanged()
            mDrugsToolbarView.setTitle(MediaStoreScanner.getAlbums(this)[index].displayName)
            // albumsOpen is true in this branch, so the animation closes the album list.
            animateAlbums()
        } else {
            updateSelectionTitle(index)
        }
    }

    private fun updateSelectionTitle(index: Int) {
        // A count of 0 clears the toolbar text instead of showing a number.
        if (index != 0) {
            val format = getString(R.string.user_number, index)
            mDrugsToolbarView.setToolbarText(format)
        } else {
            mDrugsToolbarView.setToolbarText("")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 1 with RESULT_OK is handled; every other result is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            PhotoCapture.getInstance(this).notifyMediaScanner()
            // The captured path is written into the adapter's selectedImage; if that is null,
            // nothing changes.
            val photo = mAdapter.selectedImage
            if (photo != null) {
                photo.path = PhotoCapture.getInstance(this).imagePath
                // Example: with maxNumber 3 and 3 already selected, a toast appears and the photo
                // is still added, but it is not selected.
                if (maxNumber > 0 && mAdapter.getSelectedImages().size >= maxNumber) {
                    ToastUtil.show(this, String.format(getString(R.string.message_upload_image_out_of_range), maxNumber.toString()))
                } else {
                    // Selection indices start at 1, so with 2 already selected the new photo gets
                    // 3.
                    photo.selectionIndex = mAdapter.getSelectedImages().size + 1
                    mAdapter.getSelectedImages().add(photo)
                }
                images.add(0, photo)
                mAdapter.notifyItemInserted(1)
                updateSelectionTitle(mAdapter.getSelectedImages().size)
                // Adding the photo to the scanner's lists keeps later album switches consistent.
                // Only albums whose displayName is exactly "Pictures" receive it.
                addPhotoToAlbum(photo)
            }
        }
    }

    private fun addPhotoToAlbum(photo: PhotoItem) {
        MediaStoreScanner.getImages(this).add(0, photo)
        for (album in MediaStoreScanner.getAlbums(this)) {
            if ("Pictures" == album.displayName) {
                album.images.add(0, photo)
            }
        }
    }

    companion object {
        /**
         * 启动选择图片页面
         */
        @JvmStatic
        fun launch(activity: Activity, requestCode: Int, maxNumber: Int) {
            val newIntent = Intent(activity, TakeImageActivity::class.java)
            newIntent.putExtra("maxNumber", maxNumber)
            // The selected paths reach the calling activity's onActivityResult under the
            // requestCode it passed in.
            activity.startActivityForResult(newIntent, requestCode)
        }
    }

    fun onClick(v: View?) {
        val id = v?.id
        if (id == R.id.top_back) {
            // Going through onBackPressed means an open album list is closed first instead of
            // leaving the screen.
            onBackPressed()
        } else if (id == R.id.open_album) {
            if (albumAnimator == null) {
                createAlbumAnimator()
            }
            albumAnimator?.start()
        } else if (id == R.id.image_used) {
            finishWithSelection()
        }
    }

    override fun onBackPressed() {
        if (albumsOpen) {
            animateAlbums()
            return
        }
        super.onBackPressed()
    }

    fun animateAlbums() {
        // Does nothing until createAlbumAnimator has run once.
        albumAnimator?.start()
    }

    private fun createAlbumAnimator() {
        // Example with a height of 600: when albumsOpen is true, translationY runs from 600 to 0,
        // and when it is false, from 0 to 600; the flag then flips at the end.
        albumAnimator = ValueAnimator.ofInt(0, findViewById<RecyclerView>(R.id.albums)!!.height)
        albumAnimator?.setDuration(200)
        albumAnimator?.addUpdateListener { animation ->
            val animatedValue = animation.animatedValue as Int
            if (albumsOpen) {
                findViewById<RecyclerView>(R.id.albums)!!.translationY = (findViewById<RecyclerView>(R.id.albums)!!.height - animatedValue).toFloat()
            } else {
                findViewById<RecyclerView>(R.id.albums)!!.translationY = animatedValue.toFloat()
            }
        }

        albumAnimator?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The shadow view's visibility follows the new value of albumsOpen.
                albumsOpen = !albumsOpen
                if (albumsOpen) {
                    findViewById<View>(R.id.shadow)!!.visibility = View.VISIBLE
                } else {
                    findViewById<View>(R.id.shadow)!!.visibility = View.GONE
                }
            }
        })
    }
}
