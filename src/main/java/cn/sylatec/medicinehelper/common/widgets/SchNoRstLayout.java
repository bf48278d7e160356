/*
 * Inflates the layout_sch_no_rst layout into itself and keeps its hint text and feedback view.
 * Callers set the hint string, show or hide the feedback view with a View visibility constant, and
 * register a FeedBackListener that is called when that view is clicked.
 */
package cn.sylatec.medicinehelper.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.R;

public class SchNoRstLayout extends LinearLayout {

  private TextView hintView;
  private TextView feedbackView;

  public SchNoRstLayout(Context context) {
    this(context, null);
  }

  public SchNoRstLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SchNoRstLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    LayoutInflater.from(context).inflate(R.layout.layout_sch_no_rst, this);
    hintView = (TextView) findViewById(R.id.sch_no_rst_hint);
    feedbackView = (TextView) findViewById(R.id.search_feedback);
  }

  public void setTextHint(String hint) {
    hintView.setText(hint);
  }

  public void setSubmitBtnVisibility(int visibility) {
    feedbackView.setVisibility(visibility);
  }

  /**
   * Each call replaces the previous click listener; with a null listener the view stays clickable
   * but clicks do nothing.
   */
  public void setOnFeedBackClickListener(final FeedBackListener listener) {
    feedbackView.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        if (listener != null) {
          listener.onFeedBackClick();
        }
      }
    });
  }

  public interface FeedBackListener {
    void onFeedBackClick();
  }
}
