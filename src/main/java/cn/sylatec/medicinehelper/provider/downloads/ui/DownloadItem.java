/*
 * A list row that turns taps in a strip along its left edge into selection toggles for one
 * download. A gesture must both start and end with its X inside the strip width. Only then does it
 * toggle the child checkbox and report the row's download id and new checked state to the
 * listener. The strip width is read once from the checkmark_area dimension and shared by all
 * instances. Touches that start outside the strip go to normal RelativeLayout handling.
 */
package cn.sylatec.medicinehelper.provider.downloads.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import cn.sylatec.medicinehelper.R;

public class DownloadItem extends RelativeLayout {

	/**
	 * Pixel width of the tappable strip, cached statically across rows; -1 means it has not yet
	 * been read from resources.
	 */
	private static float checkmarkWidth = -1;

	interface OnSelectListener {
		void onSelectChanged(long id, boolean selected);
	}

	/**
	 * Set on ACTION_DOWN inside the strip, so ACTION_UP toggles only when the whole gesture began
	 * there.
	 */
	private boolean touchingCheckArea = false;
	private CheckBox checkBox;
	private long downloadId;
	private OnSelectListener selectListener;

	public DownloadItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadCheckmarkWidth();
	}

	public DownloadItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadCheckmarkWidth();
	}

	public DownloadItem(Context context) {
		super(context);
		loadCheckmarkWidth();
	}

	private void loadCheckmarkWidth() {
		if (checkmarkWidth == -1) {
			checkmarkWidth = getResources().getDimensionPixelSize(R.dimen.checkmark_area);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// toggleSelection relies on this lookup, so the row must be inflated from a layout holding
		// download_checkbox before touches arrive.
		checkBox = (CheckBox) findViewById(R.id.download_checkbox);
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}

	public void setSelectListener(OnSelectListener selectListener) {
		this.selectListener = selectListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean forceRedraw = false;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Example: with a 48px strip, a down at x=30 arms the toggle, while a down at x=60
				// leaves the gesture to the parent's handling.
				if (event.getX() < checkmarkWidth) {
					touchingCheckArea = true;
					forceRedraw = true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				// User clicks the checkbox.
				if (touchingCheckArea && event.getX() < checkmarkWidth) {
					toggleSelection();
					forceRedraw = true;
				}

				// Cleared on every up, so the next gesture starts unarmed.
				touchingCheckArea = false;

				break;
			case MotionEvent.ACTION_CANCEL:
				touchingCheckArea = false;
				break;
			default:
				break;
		}

		// When the strip consumed the event, the superclass never sees it and the row click does
		// not fire; postInvalidate redraws the toggled state.
		boolean handled = forceRedraw ? true : super.onTouchEvent(event);
		if (forceRedraw) {
			postInvalidate();
		}
		return handled;
	}

	/**
	 * A listener must have been set before this runs; it receives the state after the toggle.
	 */
	private void toggleSelection() {
		checkBox.toggle();
		selectListener.onSelectChanged(downloadId, checkBox.isChecked());
	}
}
