/*
 * Shows a topic row. bind picks a title, description and date from a NewsItem, and showContent
 * writes them into views inflated from view_topic_item, with a date icon that differs for Q&A
 * items. setupImage then loads the item's picture with Glide, but only while the hosting Activity
 * is not destroyed. Results that arrive after destruction are discarded and their target cleared
 * on a later frame. topicItem keeps the last bound item so that refresh can reload its image, and
 * clearImage cancels and releases that image.
 */
package cn.sylatec.medicinehelper.widgets;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.common.model.NewsItem;
import cn.sylatec.medicinehelper.common.util.DateUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class NewsItemTopicView extends RelativeLayout {

    private final TextView titleView;
    private final TextView descView;
    private final TextView dateView;
    private final ImageView imageView;
    /**
     * Last item passed to bind, possibly null; only refresh reads it.
     */
    private NewsItem topicItem;

    public NewsItemTopicView(Context context) {
        this(context, null);
    }

    public NewsItemTopicView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewsItemTopicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.view_topic_item, this);
        titleView = (TextView) findViewById(R.id.title);
        descView = (TextView) findViewById(R.id.desc);
        dateView = (TextView) findViewById(R.id.date);
        imageView = (ImageView) findViewById(R.id.image);
    }

    /**
     * Behaves exactly like bind(item, false).
     */
    public void bind(NewsItem item) {
        topicItem = item;
        if (item != null) {
            // Overwrites the description on the caller's item in place, so binding the same item
            // twice formats an already formatted string.
            item.description = DateUtils.formatDescription(item.description);

            // Prefers articleDate over publicDate and shortTitle over title. For example, an item
            // with an empty articleDate and shortTitle "Flu" shows "Flu" with its publicDate. A
            // null item only resets topicItem, and the views keep what the previous bind put
            // there.
            if (!TextUtils.isEmpty(item.articleDate)) {
                if (!TextUtils.isEmpty(item.shortTitle)) {
                    showContent(item.shortTitle, item.description, item.articleDate, item.imgpath, false);
                } else {
                    showContent(item.title, item.description, item.articleDate, item.imgpath, false);
                }
            } else {
                if (!TextUtils.isEmpty(item.shortTitle)) {
                    showContent(item.shortTitle, item.description, item.publicDate, item.imgpath, false);
                } else {
                    showContent(item.title, item.description, item.publicDate, item.imgpath, false);
                }
            }
        }
    }

    /**
     * isAQ makes the date carry article_aq as its icon instead of article_special. The field
     * choice is the same as in bind(item).
     */
    public void bind(NewsItem item, boolean isAQ) {
        topicItem = item;
        if (item != null) {
            item.description = DateUtils.formatDescription(item.description);

            if (!TextUtils.isEmpty(item.articleDate)) {
                if (!TextUtils.isEmpty(item.shortTitle)) {
                    showContent(item.shortTitle, item.description, item.articleDate, item.imgpath, isAQ);
                } else {
                    showContent(item.title, item.description, item.articleDate, item.imgpath, isAQ);
                }
            } else {
                if (!TextUtils.isEmpty(item.shortTitle)) {
                    showContent(item.shortTitle, item.description, item.publicDate, item.imgpath, isAQ);
                } else {
                    showContent(item.title, item.description, item.publicDate, item.imgpath, isAQ);
                }
            }
        }
    }

    /**
     * An empty title or desc leaves that view's text from its previous bind. The date icon and
     * date text are set on every call.
     */
    private void showContent(String title, String desc, String date, String img, boolean isAQ) {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(Html.fromHtml(title));
        }
        if (!TextUtils.isEmpty(desc)) {
            descView.setText(Html.fromHtml(desc));
        }
        if (isAQ) {
            dateView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.article_aq), null, null, null);
        } else {
            dateView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.article_special), null, null, null);
        }
        dateView.setText(DateUtils.formatDate(date));
        setupImage(img);
    }

    private void setupImage(String img) {
        // With an empty path no request is made, and the ImageView keeps its previous image.
        if (!TextUtils.isEmpty(img)) {
            // Glide refuses to start a load for a destroyed Activity, so the check returns early
            // in that case.
            if (getContext() == null || !isContextAlive()) {
                return;
            }

            Glide.with(getContext()).load(img)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning true marks the failure as handled, so Glide sets no error
                            // drawable. Glide 4 allows no clear() inside its callbacks: it is posted.
                            clearLater(target);

                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // The Activity can be destroyed while the load runs. Returning true
                            // keeps Glide from setting the drawable into the view.
                            if (!isContextAlive()) {
                                clearLater(target);

                                return true;
                            }
                            return false;
                        }
                    })
                    .into(imageView);

        }
    }

    /**
     * Uses the application context, so the posted clear does not go through an Activity that may
     * already be destroyed.
     */
    private void clearLater(final Target<Drawable> target) {
        imageView.post(new Runnable() {
            @Override
            public void run() {
                Glide.with(getContext().getApplicationContext()).clear(target);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean isContextAlive() {
        // True unless the context is an Activity that reports itself destroyed. isDestroyed only
        // exists from API 17, so on older versions every Activity counts as alive; the SDK check
        // guards the call that @TargetApi allows.
        return !(getContext() instanceof Activity) || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !((Activity) getContext()).isDestroyed();
    }

    /**
     * Reloads only the image; the text views are not rebound.
     */
    public void refresh() {
        if (topicItem != null) {
            setupImage(topicItem.imgpath);
        }
    }

    /**
     * Cancels any pending load into imageView and releases its resource through the application
     * context, so it still works after the Activity is gone.
     */
    public void clearImage() {
        Glide.with(getContext().getApplicationContext()).clear(imageView);
    }

    /**
     * line_div_narrow_e8 must be in view_topic_item; this class offers no way to show it again.
     */
    public void hideDivider() {
        findViewById(R.id.line_div_narrow_e8).setVisibility(View.GONE);
    }
}
