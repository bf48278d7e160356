/*
 * Binds a NewsItem into a row that shows its title, image, collect and share counts, and a
 * category label. Both setters store the item and pass a chosen title to bindContent, which fills
 * the counts, calls updateLabel and loads the image. updateLabel works out a label type only once,
 * writes it back into the item and maps it to a label string.
 */
package cn.sylatec.medicinehelper.common.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.AppResources.IdRes;
import cn.sylatec.medicinehelper.common.AppResources.LayoutRes;
import cn.sylatec.medicinehelper.common.AppResources.StringRes;
import cn.sylatec.medicinehelper.common.image.ImageLoader;
import cn.sylatec.medicinehelper.common.model.NewsItem;
import cn.sylatec.medicinehelper.common.util.SystemUtils;

import java.util.Locale;

public class NewsItemView extends RelativeLayout {
    private Context context;
    private NewsItem newsItem;
    private TextView labelView;
    private TextView shareCommentView;
    private final TextView titleView;
    private final ImageView imageView;

    public NewsItemView(Context context) {
        this(context, null);
    }

    public NewsItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflate(context, LayoutRes.view_news_item_layout, this);
        titleView = (TextView) findViewById(IdRes.title);
        imageView = (ImageView) findViewById(IdRes.image);
        shareCommentView = (TextView) findViewById(IdRes.tv_share_comment);
        labelView = (TextView) findViewById(IdRes.tv_label);
    }

    public void setNewsItem(NewsItem newsItem) {
        if (newsItem == null) {
            return;
        }

        this.newsItem = newsItem;
        // A non-empty shortTitle wins over title; if both are empty, bindContent leaves the
        // previous title text in place.
        if (!TextUtils.isEmpty(newsItem.shortTitle)) {
            bindContent(newsItem.shortTitle, newsItem.imgpath);
        } else {
            bindContent(newsItem.title, newsItem.imgpath);
        }
    }

    public void setNewsItemWithQaTag(NewsItem newsItem, boolean isQaNews) {
        if (newsItem == null) {
            return;
        }

        this.newsItem = newsItem;
        // Copies qaTag into QATag on the passed item, so the caller's object is changed. When
        // title is empty nothing is bound, and the row keeps its previous content.
        if (isQaNews) {
            newsItem.QATag = newsItem.qaTag;
        }
        if (!TextUtils.isEmpty(newsItem.title)) {
            bindContent(newsItem.title, newsItem.imgpath);
        }
    }

    private void bindContent(String title, String imgUrl) {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(SystemUtils.toSpanned(title));
        }

        // The count line shows when either count is non-zero; for example, 3 collects and 0 shares
        // give "3 收藏  ·  0 分享". Locale.CHINA fixes how the numbers are formatted.
        if (newsItem.numOfCollects != 0 || newsItem.numOfShared != 0) {
            shareCommentView.setVisibility(VISIBLE);
            shareCommentView.setText(String.format(Locale.CHINA, "%d 收藏  ·  %d 分享",
                    newsItem.numOfCollects,
                    newsItem.numOfShared));
        } else {
            shareCommentView.setVisibility(GONE);
        }

        updateLabel();
        setupImage(imgUrl);
    }

    public void hideLabels() {
        shareCommentView.setVisibility(GONE);
        labelView.setVisibility(GONE);
    }

    private void setupImage(String imagePath) {
        // An empty path leaves the ImageView showing whatever image it already holds.
        if (!TextUtils.isEmpty(imagePath) && getContext() != null) {
            ImageLoader.loadImage(getContext(), imagePath, imageView);
        }
    }

    /**
     * Reads newsItem, so it may run only after one of the setters has stored an item. A type
     * already set is kept. Otherwise either QA flag wins over stag, and the chosen value is
     * written into the item so later binds reuse it.
     */
    public void updateLabel() {
        // 0: not set yet, 17: QA, 18: special, 19: learn, 20: experience
        if (newsItem.labelType == 0) {
            if (newsItem.QATag || newsItem.qaTag) {
                newsItem.labelType = 17;
            } else if (newsItem.stag != null) {
                newsItem.labelType = 18;
            } else {
                newsItem.labelType = 20;
            }
        }

        switch (newsItem.labelType) {
            case 17:
                labelView.setText(context.getString(StringRes.tag_qa));
                break;
            case 18:
                labelView.setText(context.getString(StringRes.tag_special));
                break;
            case 20:
                labelView.setText(context.getString(StringRes.tag_exp));
                break;
            // For type 19, hideLabels hides both views, but the setVisibility after the switch
            // shows the label again, so only the count line stays hidden.
            case 19:
                labelView.setText(context.getString(StringRes.tag_learn));
                hideLabels();
                break;
        }
        // A labelType outside 17–20 keeps the label's earlier text but still makes it visible.
        labelView.setVisibility(VISIBLE);
    }

    public void hideDivider() {
        findViewById(IdRes.divider).setVisibility(GONE);
    }
}
