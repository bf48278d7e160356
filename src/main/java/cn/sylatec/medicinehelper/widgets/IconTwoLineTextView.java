/*
 * Compound view that inflates a layout holding an image and two text views, then fills them from
 * the text1, text2 and src attributes. All three constructors route into init, with null
 * attributes and style 0 when none are given.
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

public class IconTwoLineTextView extends RelativeLayout {

    public IconTwoLineTextView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public IconTwoLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public IconTwoLineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Inflating with this as the parent attaches the layout's children to this view, which is
        // what lets the findViewById calls below find them.
        inflate(context, R.layout.layout_icon_two_line_text, this);

        // A missing attribute reads as null, which leaves that image or text line empty.
        final TypedArray styles = getContext().obtainStyledAttributes(attrs, R.styleable.IconTwoLineTextView, defStyle, 0);
        String text1 = styles.getString(R.styleable.IconTwoLineTextView_text1);
        String text2 = styles.getString(R.styleable.IconTwoLineTextView_text2);
        Drawable image = styles.getDrawable(R.styleable.IconTwoLineTextView_src);
        // Recycled only after all three values are read, because the TypedArray must not be used
        // after recycle.
        styles.recycle();

        ImageView imageView = (ImageView) findViewById(R.id.btn_image);
        imageView.setImageDrawable(image);

        TextView textView1 = (TextView) findViewById(R.id.btn_title);
        textView1.setText(text1);

        TextView textView2 = (TextView) findViewById(R.id.btn_title_2);
        textView2.setText(text2);
    }

}
