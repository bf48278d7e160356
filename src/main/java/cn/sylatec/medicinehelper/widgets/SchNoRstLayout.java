/*
 * Panel shown when a search returns nothing, inflated from layout_sch_no_rst. Callers set its hint
 * text, show or hide the feedback view, and register a callback for taps on that view.
 */
package cn.sylatec.medicinehelper.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;

public class SchNoRstLayout extends LinearLayout {
	private TextView hintView;
	private TextView feedbackView;
	
	/**
	 * Receives taps on the feedback view.
	 */
	public interface OnFeedBackClickListener{
		public void onFeedBackClick();
	}
	
	public SchNoRstLayout(Context context) {
		this(context, null);
	}
	
	public SchNoRstLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SchNoRstLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Inflates with this layout as the root, so the children are attached directly to this
		// LinearLayout.
		LayoutInflater.from(context).inflate(R.layout.layout_sch_no_rst, SchNoRstLayout.this);
		hintView = (TextView) findViewById(R.id.sch_no_rst_hint);
		feedbackView = (TextView) findViewById(R.id.search_feedback);
	}
	
	public void setTextHint(String hint){
		hintView.setText(hint);
	}
	
	/**
	 * vis is passed straight to setVisibility, so it takes View.VISIBLE, INVISIBLE or GONE.
	 */
	public void setSubmitBtnVisibility(int vis){
		feedbackView.setVisibility(vis);
	}
	
	/**
	 * Each call replaces the earlier click handler. With a null listener the view still takes
	 * clicks, but a tap does nothing.
	 */
	public void setOnFeedBackClickListener(final OnFeedBackClickListener listener){
		feedbackView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onFeedBackClick();
				}
			}
		});
	}
}
