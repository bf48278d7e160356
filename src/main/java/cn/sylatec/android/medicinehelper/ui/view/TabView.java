/*
 * Draws a single row of text tabs and highlights each label equal to the selected string with a
 * grey background and red text. Every tab is a cell whose width is twice the text size in pixels.
 * onMeasure gives the view that same height, so onDraw and onMeasure must keep using one cell
 * size.
 */
package cn.sylatec.android.medicinehelper.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class TabView extends View {

	private String[] items;
	private String selected;
	private int textSize;
	private Paint backgroundPaint = new Paint();
	private Paint textPaint = new Paint();
	private Paint selectedTextPaint = new Paint();

	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);

		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setStrokeJoin(Paint.Join.ROUND);
		backgroundPaint.setColor(0xffe8e8e8);
		backgroundPaint.setStrokeWidth(2f);

		textSize = dpToPx(18);

		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);
		textPaint.setColor(0xff666666);
		textPaint.setTextAlign(Paint.Align.CENTER);

		selectedTextPaint.setAntiAlias(true);
		selectedTextPaint.setTextSize(textSize);
		selectedTextPaint.setTextAlign(Paint.Align.CENTER);
		selectedTextPaint.setColor(0xffe66767);
	}

	/**
	 * 把当前值从dp(密度无关像素)转成px(像素)
	 */
	public int dpToPx(int dp) {
		// The cast truncates the scaled value, so 18 dp at a density of 1.5 gives 27 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
	}

	public void setItems(String[] items, String selected) {
		this.items = items;
		this.selected = selected;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			int height = getHeight();// 获取对应容器高度


			// 计算出合适的 Y 轴绘制位置
			int y = height - (height / 4);

			// Tab i starts at i times twice the text size. With a 36 px text size, tab 2 spans x
			// 144 to 216 and its label is centred at 180. The text baseline sits a quarter of the
			// view height above the bottom, for example at 54 in a 72 px view.
			int width = textSize * 2;
			int intervalHeight = dpToPx(3);

			for (int i = 0; i < items.length; i++) {
				// Matching uses equals, so every item equal to the selected string is highlighted,
				// and a null selection highlights nothing.
				if (items[i].equals(selected)) {
					canvas.drawRect(i * width, 0, i * width + width, height, backgroundPaint);
					canvas.drawText(items[i], 0, items[i].length(), i * width + (width / 2), y, selectedTextPaint);
				} else {
					canvas.drawText(items[i], 0, items[i].length(), i * width + (width / 2), y, textPaint);
				}
			}

		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The suggested width is used as given, whatever the measure mode. The height is forced to
		// twice the text size, the same cell size that onDraw uses.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// 取得 MeasureSpec 给的建议尺寸
		int width = MeasureSpec.getSize(widthMeasureSpec);

		// 高度为两倍文字大小
		int height = textSize * 2;

		// 将换算好的尺寸设定回去
		setMeasuredDimension(width, height);
	}
}
