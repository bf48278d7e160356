package cn.sylatec.common.util.image;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * An image SmartImageView can show; loadBitmap gives null when there is none.
 */
public interface ImageSource {
    Bitmap loadBitmap(Context context);
}
