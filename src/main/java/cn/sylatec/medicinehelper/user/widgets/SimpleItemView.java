/*
 * Shows a list row with an icon, a label, an optional trailing text or icon, and a divider, all
 * from one inflated layout. Each setter looks up its child views by id when called and changes
 * only their content or visibility.
 */
package cn.sylatec.medicinehelper.user.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sylatec.medicinehelper.user.R2;

import com.bumptech.glide.Glide;

public class SimpleItemView extends FrameLayout{

    public SimpleItemView(Context context) {
        this(context, null);
    }

    public SimpleItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R2.Layout.fragment_item_view, this, true);
    }

    /**
     * Sets the icon from a drawable resource and the label text; the icon's visibility is not
     * touched, so it stays hidden after setTitle.
     */
    public void setIconAndLabel(String label, int resId) {
        ((ImageView)findViewById(R2.Id.iv_icon)).setImageResource(resId);
        ((TextView)findViewById(R2.Id.tv_label)).setText(label);
    }

    /**
     * Makes a text-only row; GONE lets the label take the icon's space.
     */
    public void setTitle(String title) {
        findViewById(R2.Id.iv_icon).setVisibility(GONE);
        ((TextView)findViewById(R2.Id.tv_label)).setText(title);
    }

    /**
     * The trailing text and trailing icon exclude each other: this setter shows the text and hides
     * the icon.
     */
    public void setMention(String mention) {
        findViewById(R2.Id.tv_mention).setVisibility(VISIBLE);
        findViewById(R2.Id.iv_mention).setVisibility(GONE);
        ((TextView)findViewById(R2.Id.tv_mention)).setText(mention);
    }

    /**
     * Shows the trailing icon and hides the trailing text, the reverse of setMention.
     */
    public void setMentionIcon(int resId) {
        ImageView imageView = findViewById(R2.Id.iv_mention);
        findViewById(R2.Id.tv_mention).setVisibility(GONE);
        imageView.setVisibility(VISIBLE);
        // Glide loads the drawable resource into the view, with the request tied to this view's
        // context.
        Glide.with(getContext()).load(resId).into(imageView);
    }

    public void setDividerVisible(boolean show) {
        findViewById(R2.Id.divider).setVisibility(show ? VISIBLE : GONE);
    }
}
