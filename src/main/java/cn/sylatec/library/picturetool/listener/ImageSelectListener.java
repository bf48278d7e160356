package cn.sylatec.library.picturetool.listener;

import android.net.Uri;

/**
 * What ImageGridFragment tells its activity: a pick in single mode (added), a selection change in
 * multi mode, or a photo just taken.
 */
public interface ImageSelectListener {
    void onImageAdded(String path);

    void onImageSelected(String path);

    void onImageDeselected(String path);

    void onCameraImageCaptured(Uri path);
}
