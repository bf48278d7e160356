/*
 * Shows a swipeable pager of images from a list of URLs, with a one-based "current of total"
 * label, starting at the position passed through newIntent.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.adapter.PicturePagerAdapter;
import cn.sylatec.medicinehelper.widgets.HackyViewPager;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;

public class ViewPictureActivity extends BaseActivity {

	private TextView pageIndicator;
	private HackyViewPager pager;

	/**
	 * onCreate reads the extras back under the same keys "img_url" and "index"; slot is a
	 * zero-based position in imageUrls.
	 */
	public static Intent newIntent(Context context,ArrayList<String> imageUrls,int slot ,int type) {
		Intent intent = new Intent(context,ViewPictureActivity.class);
		intent.putStringArrayListExtra("img_url",imageUrls);
		intent.putExtra("index",slot);
		intent.putExtra("type",type);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_picture);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final Window window = getWindow();
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.black));
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		ToolbarHelper th = new ToolbarHelper(this, 10) {
			@Override
			protected void onBackClick() {
				ViewPictureActivity.this.finish();
			}
		};
		th.setTitle(0,"幻灯展示");
		th.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
		th.setBackIconRes(R.drawable.arrow_back_white);
		th.setToolbarBackground(R.color.black);
		th.setUnderLineVisibility(View.GONE);
		super.initToolbar(toolbar, th);

		// Zero-based; a missing extra starts at the first image.
		int init = getIntent().getIntExtra("index", 0); // 初始位置
		final ArrayList<String> imageUrls = getIntent().getStringArrayListExtra("img_url");

		pageIndicator = (TextView) findViewById(R.id.view_pictures_current_page);
		pager = (HackyViewPager) findViewById(R.id.viewpager);
		// Without the "img_url" extra no adapter is set and the pager stays empty.
		if (imageUrls != null) {
			final int count = imageUrls.size();
			// The label starts at the first image: with 5 images it reads 1 of 5.
			pageIndicator.setText(getString(R.string.picture_page_indicator, 1, count));
			PicturePagerAdapter adapter = new PicturePagerAdapter(getSupportFragmentManager(), imageUrls);
			pager.setAdapter(adapter);
			// The listener is added before setCurrentItem, so jumping to a later start index, for
			// example 3, fires onPageSelected and the label becomes 4 of 5.
			pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
                public void onPageSelected(int position) {
					pageIndicator.setText(getString(R.string.picture_page_indicator, position + 1, count));
				}
			});
			pager.setCurrentItem(init);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the page listener, which refers to this activity's views, once the screen is
		// destroyed.
		pager.clearOnPageChangeListeners();
	}
}
