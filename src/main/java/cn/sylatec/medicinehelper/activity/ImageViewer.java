/*
 * Displays one image, whose URL comes from the "imageUrl" extra, in a zoomable PhotoView loaded by
 * Glide. A progress bar shows until the load ends, and a failed load also shows a toast. Tapping
 * the photo closes the activity.
 */
package cn.sylatec.medicinehelper.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.util.ToastUtil;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewer extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.info_image);
		setContentView(R.layout.activity_image_viewer);

		// 解析参数
		String imageUrl = getIntent().getStringExtra("imageUrl");

		// 初始化 UI
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar_image);
		// Shown from the start; both Glide callbacks hide it, so it disappears whether the load
		// succeeds or fails.
		progressBar.setVisibility(View.VISIBLE);
		PhotoView photoView = (PhotoView) findViewById(R.id.iv_image);

		// 设置点击关闭
		photoView.getIPhotoViewImplementation().setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
			@Override
			public void onPhotoTap(View view, float x, float y) {
				finish();
			}
		});

		// 加载图像
		Glide.with(this)
				.load(imageUrl)
				.listener(new RequestListener<String, GlideDrawable>() {
					@Override
					public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
						// 失败时 Toast 提示
						ToastUtil.showToast(ImageViewer.this, "\u56fe\u7247\u52a0\u8f7d\u5931\u8d25");
						progressBar.setVisibility(View.GONE);
						// Returning false in both callbacks leaves Glide to update the target as
						// it normally would.
						return false;
					}

					@Override
					public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
							boolean isFromMemoryCache, boolean isFirstResource) {
						progressBar.setVisibility(View.GONE);
						return false;
					}
				})
				.b()
				.into(photoView);
	}
}
