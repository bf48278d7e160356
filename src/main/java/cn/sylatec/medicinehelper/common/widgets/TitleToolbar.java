/*
 * Builds a fixed toolbar in code: a back icon, a centred title, a right-hand text button and a
 * bottom line, all added in the constructor, and then shows or hides the first three from bits of
 * the style. Clicks go to empty protected hooks that subclasses override, and the setters change
 * text, colours and icons on the views built here.
 */
package cn.sylatec.medicinehelper.common.widgets;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.R;

/**
 * Toolbar body of the older screens. The style adds up the parts to show: STYLE_BACK (the back
 * icon on the left), STYLE_RIGHT_TEXT (a text button on the right) and STYLE_TITLE (the centred
 * title); 10 is back and title, 14 adds the right text. Items are addressed by index: ITEM_TITLE
 * and ITEM_RIGHT_TEXT. Subclasses override the click hooks they need.
 */
public class TitleToolbar extends RelativeLayout {

    /**
     * Each flag is its own bit, tested with & at the end of the constructor, so any sum of
     * distinct flags works. Example: 6 = 2 + 4 shows the back icon and the right text and hides
     * the title.
     */
    public static final int STYLE_BACK = 2;
    public static final int STYLE_RIGHT_TEXT = 4;
    public static final int STYLE_TITLE = 8;

    /**
     * These are plain indexes, not bits; setItemText acts only on 0 and 3.
     */
    public static final int ITEM_TITLE = 0;
    public static final int ITEM_RIGHT_TEXT = 3;

    private final ImageView backView;
    private final TextView titleView;
    private final TextView rightTextView;
    private final View underLine;

    public TitleToolbar(Context context, int style) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        // Height in pixels for 48 dp; at density 2 this is 96, and the back icon's width of 44 dp
        // becomes 88.
        int height = (int) (48 * density);

        backView = new ImageView(context);
        backView.setScaleType(ImageView.ScaleType.CENTER);
        backView.setImageResource(R.drawable.arrow_back);
        LayoutParams backParams = new LayoutParams((int) (44 * density), height);
        backParams.addRule(ALIGN_PARENT_LEFT);
        backParams.addRule(CENTER_VERTICAL);
        addView(backView, backParams);
        // One tap on the back icon runs all three hooks in this order, so a subclass overriding
        // more than one of them gets each call.
        backView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                onBack();
                onBackClick();
                onLeftClick();
            }
        });

        titleView = new TextView(context);
        // The title stays on one line and ends in an ellipsis when it is too long.
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.black));
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Centred in the whole toolbar, not in the space between the side items.
        titleParams.addRule(CENTER_IN_PARENT);
        addView(titleView, titleParams);

        rightTextView = new TextView(context);
        rightTextView.setGravity(Gravity.CENTER);
        // The 12 dp side padding widens the right button's clickable area past its text.
        rightTextView.setPadding((int) (12 * density), 0, (int) (12 * density), 0);
        rightTextView.setTextColor(ContextCompat.getColor(context, R.color.color_666666));
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        rightParams.addRule(CENTER_VERTICAL);
        addView(rightTextView, rightParams);
        rightTextView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                onRightClick();
            }
        });

        underLine = new View(context);
        underLine.setBackgroundColor(ContextCompat.getColor(context, R.color.color_ebebeb));
        // The line is one raw pixel tall at any density.
        LayoutParams lineParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        lineParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(underLine, lineParams);

        // Visibility is set after every view is built; a hidden item still exists, so setItemText
        // on it changes text that is not shown.
        backView.setVisibility((style & STYLE_BACK) != 0 ? VISIBLE : GONE);
        titleView.setVisibility((style & STYLE_TITLE) != 0 ? VISIBLE : GONE);
        rightTextView.setVisibility((style & STYLE_RIGHT_TEXT) != 0 ? VISIBLE : GONE);
        setBackgroundColor(ContextCompat.getColor(context, R.color.white));
    }

    protected void onBack() {
    }

    protected void onBackClick() {
    }

    protected void onLeftClick() {
    }

    protected void onRightClick() {
    }

    /**
     * Sets the text of the item at index (ITEM_TITLE or ITEM_RIGHT_TEXT); other indexes are
     * ignored.
     */
    public void setItemText(int index, String text) {
        if (index == ITEM_TITLE) {
            titleView.setText(text);
        } else if (index == ITEM_RIGHT_TEXT) {
            rightTextView.setText(text);
        }
    }

    /**
     * Same as setItemText, as is setTitle below.
     */
    public void setTitleText(int index, String text) {
        setItemText(index, text);
    }

    public void setTitle(int index, String text) {
        setItemText(index, text);
    }

    /**
     * Takes a colour value, unlike setToolbarBackground, which takes a colour resource id and
     * resolves it.
     */
    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
    }

    public void setToolbarBackground(int colorRes) {
        setBackgroundColor(ContextCompat.getColor(getContext(), colorRes));
    }

    public void setBackIconRes(int resId) {
        backView.setImageResource(resId);
    }

    public void setUnderLineVisibility(int visibility) {
        underLine.setVisibility(visibility);
    }
}
