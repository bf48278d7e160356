/*
 * Adapts the text view's ordinary click handling. setOnLinkClickListener wraps an
 * OnLinkClickListener in a View.OnClickListener, so a tap on the row calls onLinkClick.
 */
package cn.sylatec.sso.v2.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of the about page; tapping it follows its link.
 */
public class DXYAboutItemView extends AppCompatTextView {

    public interface OnLinkClickListener {
        void onLinkClick();
    }

    public DXYAboutItemView(Context context) {
        this(context, null);
    }

    public DXYAboutItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLinkClickListener(final OnLinkClickListener listener) {
        // Passing null clears the click listener instead of wrapping null, so the inner call to
        // listener.onLinkClick never runs with a null listener.
        setOnClickListener(listener == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLinkClick();
            }
        });
    }
}
