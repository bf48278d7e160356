/*
 * Reads every image row from the device's external MediaStore once and caches it in memory, both
 * as a flat list and grouped into albums by bucket name. getAlbums and getImages load lazily
 * through loadMedia. loadMedia fills images, builds one album per distinct folder, prepends an
 * all-images album that shares the images list itself, and then sorts every album. Because the
 * cache lives in a singleton, later calls return the same lists without querying again. getImages
 * reloads only while images is empty, and it clears albums first so the all-images album is not
 * added twice.
 */
package cn.sylatec.medicinehelper.common.takeimage

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.provider.MediaStore
import android.text.TextUtils
import java.util.ArrayList

object MediaStoreScanner {

    private val images = ArrayList<PhotoItem>()

    private val albums = ArrayList<ImageAlbum>()

    /**
     * Gives a filled oval of the given colour, which SelectImageAdapter uses as the selection
     * badge background.
     */
    fun createCircleDrawable(color: Int): Drawable {
        val shape = ShapeDrawable(OvalShape())
        shape.paint.color = color
        return shape
    }

    /**
     * After loadMedia has run, albums holds at least the all-images album, so this only queries
     * again after getImages has cleared it.
     */
    fun getAlbums(context: Context): List<ImageAlbum> {
        if (albums.size == 0) {
            loadMedia(context)
        }
        return albums
    }

    fun getImages(context: Context):  ArrayList<PhotoItem> {
        if (images.size == 0) {
            // A load that found no images left only the empty all-images album.
            albums.clear()
            loadMedia(context)
        }
        return images
    }


    private fun loadMedia(context: Context) {
        val IMAGE_PROJECTION = arrayOf(
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID
        )
        val cursor = context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  //图片资源位置
                IMAGE_PROJECTION,  //查询字段
                null,  //无查询参数
                null,
                MediaStore.Images.Media._ID
        )

        try {

            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                val folderIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                val sizeIndex = cursor.getColumnIndex(MediaStore.Images.Media.SIZE)
                val pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                val idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID)

                val bucketList = ArrayList<String>()

                do {
                    val imageSize = cursor.getLong(sizeIndex)

                    // Skip empty files
                    if (imageSize <= 0) {
                        // In a do-while, continue jumps to the moveToNext condition, so a skipped
                        // zero-size row still advances the cursor.
                        continue;
                    }

                    // A null bucket name is mapped to "" so all such images share one album.
                    val folderString = cursor.getString(folderIndex) ?: ""
                    val pathString = cursor.getString(pathIndex)
                    // The row's _ID, which the query also sorts by, is what gets stored in
                    // dateModified.
                    val dateModifiedLong = cursor.getLong(idIndex)
                    val media = PhotoItem()
                    media.dateModified = dateModifiedLong
                    media.name = folderString
                    media.path = pathString
                    images.add(media)


                    // bucketList records which folder names already have an album, so a repeated
                    // name appends to that album instead of creating a second one.
                    if (bucketList.contains(folderString)) {
                        for (album in albums) {
                            if (TextUtils.equals(album.folderName, folderString)){
                                album.images.add(media)
                            }
                        }
                    } else {
                        val album = ImageAlbum()
                        album.folderName = folderString
                        album.displayName = folderString
                        album.images.add(media)
                        albums.add(album)
                        bucketList.add(folderString)
                    }

                } while (cursor.moveToNext())
            }

            // Added after the loop so it never matches a folder lookup; its images field is the
            // same list object as images, so it holds every kept row.
            val firstAlbum = ImageAlbum()
            firstAlbum.displayName = "全部"
            firstAlbum.images = images

            albums.add(0, firstAlbum)

            prepareAlbums()
        } finally {
            // Closes the cursor even if reading a row throws.
            cursor?.close()
        }

    }

    /**
     * Sorts each album's list in place using PhotoItem's own ordering; because the first album
     * shares the images list, the flat list ends up sorted too.
     */
    private fun prepareAlbums() {
        albums.forEach {
            it.images.sort()
        }
    }

}
