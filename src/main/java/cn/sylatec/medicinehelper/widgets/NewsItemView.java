/*
 * Shows a news row from view_news_item. bind chooses the title and date fields, formats them with
 * HtmlUtil, and showContent fills the views before setupImage loads the picture. This version uses
 * the Glide 3 API: the listener receives the String model, and it clears the target directly
 * inside its callbacks. The row has no date icon. The last bound item is kept so refresh can
 * reload its image, and clearImage releases it.
 */
package cn.sylatec.medicinehelper.widgets;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.model.NewsItem;
import cn.sylatec.medicinehelper.util.HtmlUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class NewsItemView extends RelativeLayout {

    private final TextView titleView;
    private final TextView descView;
    private final TextView dateView;
    private final ImageView imageView;

    /**
     * Last bound item, possibly null; only refresh reads it.
     */
    private NewsItem item;

    public NewsItemView(Context context) {
        this(context, null);
    }

    public NewsItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewsItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.view_news_item, this);
        titleView = (TextView) findViewById(R.id.title);
        descView = (TextView) findViewById(R.id.desc);
        dateView = (TextView) findViewById(R.id.date);
        imageView = (ImageView) findViewById(R.id.image);
    }

    /**
     * shortTitle wins over title, and articleDate over publicDate. The description is rewritten on
     * the caller's item itself. A null item only resets this.item, and the views keep their old
     * content.
     */
    public void bind(NewsItem item) {
        this.item = item;
        if (item != null) {
            item.description = HtmlUtil.formatDescription(item.description);

            if (!TextUtils.isEmpty(item.articleDate)) {
                if (!TextUtils.isEmpty(item.shortTitle)) {
                    showContent(item.shortTitle, item.description, item.imgpath, item.articleDate);
                } else {
                    showContent(item.title, item.description, item.imgpath, item.articleDate);
                }
            } else {
                if (!TextUtils.isEmpty(item.shortTitle)) {
                    showContent(item.shortTitle, item.description, item.imgpath, item.publicDate);
                } else {
                    showContent(item.title, item.description, item.imgpath, item.publicDate);
                }
            }
        }
    }

    /**
     * The parameter order is title, desc, img, date. An empty title or desc keeps that view's
     * previous text.
     */
    private void showContent(String title, String desc, String img, String date) {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(Html.fromHtml(title));
        }
        if (!TextUtils.isEmpty(desc)) {
            descView.setText(Html.fromHtml(desc));
        }
        dateView.setText(HtmlUtil.formatDate(date));
        setupImage(img);
    }

    private void setupImage(String img) {
        if (!TextUtils.isEmpty(img)) {
            // Skips the request when the hosting Activity is destroyed, because Glide will not
            // start a load for one.
            if (getContext() == null || !isContextAlive()) {
                return;
            }

            Glide.with(getContext()).load(img)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // Returning true marks the failure as handled, so Glide shows no error
                            // drawable. The target is released at once.
                            Glide.clear(target);
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // A result that arrives after the Activity is destroyed is dropped,
                            // and the target is cleared instead of being shown.
                            if (!isContextAlive()) {
                                Glide.clear(target);
                                return true;
                            }
                            return false;
                        }
                    })
                    .into(imageView);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean isContextAlive() {
        // On API levels below 17 isDestroyed is unavailable, so every Activity counts as alive
        // there.
        return !(getContext() instanceof Activity) || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !((Activity) getContext()).isDestroyed();
    }

    public void refresh() {
        if (item != null) {
            setupImage(item.imgpath);
        }
    }

    public void clearImage() {
        // Glide 3's static clear needs no context, so it works even after the Activity is gone.
        Glide.clear(imageView);
    }

    public void hideDivider() {
        findViewById(R.id.line_div_narrow_e8).setVisibility(View.GONE);
    }
}
