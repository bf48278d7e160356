/*
 * Inflates a news-row layout and fills its title, description, date and image from a NewsItem.
 * setNewsItem picks which title and date fields to show, and bindContent writes them into the
 * child views. Loading the image is passed to ImageLoader.
 */
package cn.sylatec.medicinehelper.common.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.R;
import cn.sylatec.medicinehelper.common.image.ImageLoader;
import cn.sylatec.medicinehelper.common.model.NewsItem;
import cn.sylatec.medicinehelper.common.util.DateUtils;
import cn.sylatec.medicinehelper.common.util.SystemUtils;

public class NewsItemViewOld extends RelativeLayout {

    private final TextView titleView;
    private final TextView descView;
    private final TextView dateView;
    private final ImageView imageView;
    private NewsItem newsItem;

    public NewsItemViewOld(Context context) {
        this(context, null);
    }

    public NewsItemViewOld(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewsItemViewOld(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_news_item_old, this);
        titleView = (TextView) findViewById(R.id.title);
        descView = (TextView) findViewById(R.id.desc);
        dateView = (TextView) findViewById(R.id.date);
        imageView = (ImageView) findViewById(R.id.image);
    }

    /**
     * A null item leaves every child view as it was.
     */
    public void setNewsItem(NewsItem newsItem) {
        this.newsItem = newsItem;

        if (this.newsItem != null) {

            // This overwrites the caller's NewsItem description with the formatted text, so the
            // item passed in is changed as well as displayed.
            this.newsItem.description = DateUtils.formatDescription(this.newsItem.description);

            // The date comes from articleDate when it is non-empty, otherwise from publicDate. In
            // both branches the title is shortTitle when it is non-empty, otherwise title.
            if (!TextUtils.isEmpty(newsItem.articleDate)) {
                if (!TextUtils.isEmpty(newsItem.shortTitle)) {
                    bindContent(newsItem.shortTitle, newsItem.description, newsItem.imgpath, newsItem.articleDate);
                } else {
                    bindContent(newsItem.title, newsItem.description, newsItem.imgpath, newsItem.articleDate);
                }
            } else {
                if (!TextUtils.isEmpty(newsItem.shortTitle)) {
                    bindContent(newsItem.shortTitle, newsItem.description, newsItem.imgpath, newsItem.publicDate);
                } else {
                    bindContent(newsItem.title, newsItem.description, newsItem.imgpath, newsItem.publicDate);
                }
            }
        }
    }

    private void bindContent(String title, String desc, String imagePath, String date) {
        // An empty title or description leaves the text view showing whatever it showed before,
        // while the date is always overwritten.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(SystemUtils.toSpanned(title));
        }

        if (!TextUtils.isEmpty(desc)) {
            descView.setText(SystemUtils.toSpanned(desc));
        }
        dateView.setText(DateUtils.formatDate(date));

        setupImage(imagePath);
    }

    private void setupImage(String imagePath) {
        // With no image path, the image view keeps its previous picture, because nothing clears
        // it.
        if (!TextUtils.isEmpty(imagePath) && getContext() != null) {
            ImageLoader.loadImage(getContext(), imagePath, imageView);
        }
    }
}
