/*
 * Wraps Glide with guards that skip the request when the context, view or url is missing. Variants
 * add rounded corners or a circle crop. The display, loadImage and loadAd methods only forward to
 * the plain load.
 */
package cn.sylatec.medicinehelper.common.image;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

/**
 * Image loading over Glide 4. A null or empty url loads nothing and leaves the view as it is.
 */
public class ImageLoader {

    private ImageLoader() {
    }

    /**
     * Returns Glide's request manager for callers that build their own request.
     */
    public static RequestManager with(Context context) {
        return Glide.with(context);
    }

    public static void load(Context context, String url, ImageView imageView) {
        // Returning early starts no request, so a recycled view keeps whatever image it showed
        // before.
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        Glide.with(context).load(url).into(imageView);
    }

    /**
     * Loads through the lifecycle of the view's screen.
     */
    public static void load(View view, String url, ImageView imageView) {
        if (view == null || TextUtils.isEmpty(url)) {
            return;
        }
        // Glide.with(view) binds the request to the fragment or activity holding the view, so the
        // request stops with that screen.
        Glide.with(view).load(url).into(imageView);
    }

    /**
     * With corners rounded by radiusDp.
     */
    public static void load(Context context, String url, ImageView imageView, int radiusDp) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        // Converts dp to whole pixels by truncation. For example, 8 dp at density 2.0 gives 16 px,
        // and 3 dp at 1.5 gives 4.5, which truncates to 4. A radius of 0 is raised to 1 because
        // RoundedCorners takes only a positive radius.
        int radius = Math.max(1, (int) (radiusDp * context.getResources().getDisplayMetrics().density));
        Glide.with(context).load(url).apply(RequestOptions.bitmapTransform(new RoundedCorners(radius))).into(imageView);
    }

    public static void display(Context context, String url, ImageView imageView) {
        load(context, url, imageView);
    }

    public static void loadImage(Context context, String url, ImageView imageView) {
        load(context, url, imageView);
    }

    public static void loadAd(Context context, String url, ImageView imageView) {
        load(context, url, imageView);
    }

    /**
     * A round crop of the avatar.
     */
    public static void loadAvatar(Context context, String url, ImageView imageView) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        // circleCropTransform crops the image to the largest centred circle that fits.
        Glide.with(context).load(url).apply(RequestOptions.circleCropTransform()).into(imageView);
    }
}
