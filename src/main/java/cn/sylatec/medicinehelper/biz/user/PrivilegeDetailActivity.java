/*
 * Shows the detail screen for one of six membership privileges, selected by the integer "type"
 * extra that createIntent puts in. applyTypeContent fills the title, description, pageName and up
 * to four drawable ids for that type. setupToolbar and populateViews then read those fields, so
 * applyTypeContent must run first. ButterKnife binds the views in onCreate, and they are unbound
 * in onDestroy.
 */
package cn.sylatec.medicinehelper.biz.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

/**
 * 特权详情
 */

public class PrivilegeDetailActivity extends BaseActivity2 {

	private String title;
	private String description;
	/**
	 * A drawable id of 0 means that slot has no image; only the first slot is set for every type.
	 */
	private int image1Res;
	private int image2Res;
	private int image3Res;
	private int image4Res;

	@BindView(R.id.iv_1)
	ImageView mImage1;
	@BindView(R.id.iv_2)
	ImageView mImage2;
	@BindView(R.id.iv_3)
	ImageView mImage3;
	@BindView(R.id.iv_4)
	ImageView mImage4;

	@BindView(R.id.tv_description)
	TextView mTvDescription;

	@BindView(R.id.tv_title)
	TextView mTvTitle;

	private Unbinder unbinder;

	/**
	 * The type passed here picks the case in applyTypeContent; valid values are 0 to 5.
	 */
	public static Intent createIntent(Context cx, int type) {
		Intent intent = new Intent(cx, PrivilegeDetailActivity.class);
		intent.putExtra("type", type);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privilege_detail);
		unbinder = ButterKnife.bind(this);
		applyTypeContent();
		setupToolbar();
		populateViews();
		changeStatusBarColor();
	}

	private void applyTypeContent() {
		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra defaults to 0, the pregnancy case. A type outside 0 to 5 matches no
			// case, so title and description stay null and every image id stays 0.
			switch (intent.getIntExtra("type", 0)) {
				case 0:
					pageName = "priority_pregnant";
					title = "妊娠哺乳安全";
					description = "查看妊娠和哺乳期安全使用数据";
					image1Res = R.drawable.pregnant_01;
					image2Res = R.drawable.pregnant_02;
					image3Res = R.drawable.pregnant_03;
					break;
				case 1:
					pageName = "priority_clinical";
					title = "临床路径查询";
					description = "查看临床路径、住院流程";
					image1Res = R.drawable.clinic_01;
					image2Res = R.drawable.clinic_02;
					image3Res = R.drawable.clinic_03;
					image4Res = R.drawable.clinic_04;
					break;
				case 2:
					pageName = "priority_guide";
					title = "用药相关说明";
					description = "快速查阅指南全文和相关指南";
					image1Res = R.drawable.guide_01;
					image2Res = R.drawable.guide_02;
					image3Res = R.drawable.guide_03;
					break;
				case 3:
					pageName = "priority_professionalMark";
					title = "专业会员标识";
					description = "专业身份展现卓越追求";
					image1Res = R.drawable.member_01;
					image2Res = R.drawable.member_02;
					break;
				case 4:
					pageName = "priority_collection";
					title = "提升收藏上限";
					description = "数据收藏上限提升到 200 条";
					image1Res = R.drawable.favorite_01;
					image2Res = R.drawable.favorite_02;
					break;
				case 5:
					pageName = "priority_multiDevice";
					title = "多台设备支持";
					description = "最多支持同时登录 5 台设备";
					image1Res = R.drawable.equipment;
					break;
			}
		}
	}

	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		ToolbarHelper toolbarHelper = new ToolbarHelper(this, 10) {
			@Override
			protected void onNavigationClick() {
				finish();
			}
		};
		// Uses the title set by applyTypeContent, so the toolbar and the heading show the same
		// text.
		toolbarHelper.setTitle(0, title);
		super.initToolbar(toolbar, toolbarHelper);

	}

	/**
	 * Image 1 is always set. Slots 2 to 4 are filled and made visible only when their id is
	 * nonzero. For example, type 3 sets two ids, so iv_3 and iv_4 keep the visibility given in the
	 * layout.
	 */
	private void populateViews() {
		mTvTitle.setText(title);
		mTvDescription.setText(description);
		mImage1.setImageResource(image1Res);
		if (image2Res != 0) {
			mImage2.setImageResource(image2Res);
			mImage2.setVisibility(View.VISIBLE);
		}
		if (image3Res != 0) {
			mImage3.setImageResource(image3Res);
			mImage3.setVisibility(View.VISIBLE);
		}
		if (image4Res != 0) {
			mImage4.setImageResource(image4Res);
			mImage4.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the bindings made in onCreate, which clears the bound view fields.
		unbinder.unbind();
	}
}
