/*
 * A row that inflates view_calculate_entry into itself and fills its icon and title from the
 * entryIcon and entryTitle XML attributes. Every constructor funnels into initView, so a view
 * built in code without attributes shows no icon and no title.
 */
package cn.sylatec.medicinehelper.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;

public class IconArrowTextView extends RelativeLayout {

    public IconArrowTextView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public IconArrowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public IconArrowTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        inflate(context, R.layout.view_calculate_entry, this);

        // Values written in attrs override defaults supplied through the defStyleAttr theme
        // attribute. With attrs null, both lookups below return null.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.IconArrowTextView, defStyleAttr, 0);
        String title_str = a.getString(R.styleable.IconArrowTextView_entryTitle);
        Drawable icon_drawable = a.getDrawable(R.styleable.IconArrowTextView_entryIcon);

        // Recycled as soon as both values are read, because the array is pooled and must not be
        // touched afterwards.
        a.recycle();

        // icon and title must exist in view_calculate_entry; otherwise findViewById returns null
        // and the next line throws.
        ImageView icon = (ImageView) findViewById(R.id.icon);
        icon.setImageDrawable(icon_drawable);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(title_str);
    }

}
