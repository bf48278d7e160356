/*
 * Shows one guide in a GuideDetailFragment after an activation check, with menu actions to
 * favorite it, toggle text zoom and jump to a catalog heading. Catalog titles arrive later through
 * setCatalogTitles, which invalidates the menu so onPrepareOptionsMenu fills the catalog submenu.
 * A selected item that matches none of the fixed ids is compared by title against that catalog.
 * Favorite changes arrive as FavoriteEvent over EventBus, registered in onCreate and unregistered
 * in onDestroy, and type 2 events repaint the favorite icon.
 */
package cn.sylatec.medicinehelper.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.dialog.NeedActiveDialog;
import cn.sylatec.medicinehelper.event.FavoriteEvent;
import cn.sylatec.medicinehelper.fragment.GuideDetailFragment;
import cn.sylatec.medicinehelper.util.AnalyticsHelper;
import cn.sylatec.medicinehelper.util.FavoriteHelper;

import java.util.ArrayList;
import java.util.List;

public class GuideDetail extends BaseActivity {

	private long guideId;
	private String title;
	private String pageName;
	private GuideDetailFragment contentFragment;

	private List<Spanned> catalog;

	/**
	 * Replaces the catalog and forces onPrepareOptionsMenu to run again; a null or empty list
	 * leaves the submenu unfilled and makes catalog jumps do nothing.
	 */
	public void setCatalogTitles(ArrayList<Spanned> titles) {
		catalog = titles;
		invalidateOptionsMenu();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pageName = "guide_detail";

		// 如果未激活，弹出提示，退出页面
		if (!MyApplication.activation.isActivated()) {
			NeedActiveDialog.newInstance().show(getSupportFragmentManager(), "NeedActive");
			// Returns before any layout, fragment or EventBus setup happens.
			finish();
			return;
		}

		setContentView(R.layout.activity_guide_detail);
		setTitle("");

		// Becomes -1 when the extra is absent; that value still goes to the fragment and is used
		// as the favorite key "-1".
		guideId = getIntent().getLongExtra("id", -1);
		title = getIntent().getStringExtra("title");
		contentFragment = GuideDetailFragment.newInstance(guideId);

		// 显示内容
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.container_guide_detail, contentFragment);
		transaction.commit();

		// 注册收藏变更通知
		EventBus.getDefault().register(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 收藏按钮
		getMenuInflater().inflate(R.menu.collect, menu);

		// 字号切换按钮
		getMenuInflater().inflate(R.menu.text_size, menu);

		// 目录按钮
		getMenuInflater().inflate(R.menu.catalog, menu);

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 反注册收藏变更通知
		EventBus.getDefault().unregister(this);
	}

	// 收藏变更
	@Subscribe
	public void onEvent(FavoriteEvent event) {
		// 更新按钮状态
		if (event.type == 2) {
			// Only type 2 events repaint the menu, the same type this activity passes to
			// FavoriteHelper for guides.
			invalidateOptionsMenu();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else if (item.getItemId() == R.id.collect) {
			// The state is read before toggling, so the analytics event names the action about to
			// take place.
			if (!FavoriteHelper.isFavorite(this, 2, String.valueOf(guideId))) {
				// 未被收藏，记录事件
				AnalyticsHelper.trackEvent(this, pageName, "add_guide_favorite", String.valueOf(guideId), title);
			} else {
				// 取消收藏，记录事件
				AnalyticsHelper.trackEvent(this, pageName, "remove_guide_favorite", String.valueOf(guideId), title);
			}
			FavoriteHelper.toggleFavorite(this, 2, String.valueOf(guideId));
		} else if (item.getItemId() == R.id.text_size) {
			// 切换字号
			WebSettings settings = contentFragment.webView.getSettings();
			// Any zoom other than 115, including the default 100, becomes 115; 115 goes back to
			// 100.
			if (settings.getTextZoom() == 115) {
				settings.setTextZoom(100);
			} else {
				settings.setTextZoom(115);
			}
		} else if (catalog != null && catalog.size() > 0) {
			// 跳转至目录
			contentFragment.setCatalogSize(catalog.size());
			// Each title equal to the selected item's title triggers a scroll with its index as a
			// string, so the first heading sends "0"; duplicate titles scroll more than once.
			for (int i = 0; i < catalog.size(); i++) {
				if (item.getTitle().equals(catalog.get(i))) {
					contentFragment.scrollToCatalog(String.valueOf(i));
				}
			}
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// 收藏按钮
		MenuItem item = menu.findItem(R.id.collect);
		if (FavoriteHelper.isFavorite(this, 2, String.valueOf(guideId))) {
			item.setIcon(R.drawable.ic_favorite);
		} else {
			item.setIcon(R.drawable.ic_not_favorite);
		}

		// 载入目录
		MenuItem item2 = menu.findItem(R.id.catalog);
		if (catalog != null) {
			for (Spanned str : catalog) {
				// Each Spanned title becomes a submenu entry, and its title is what
				// onOptionsItemSelected later compares against.
				item2.getSubMenu().add(str);
			}
		}

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsHelper.trackPageStart(this, pageName);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsHelper.trackPageEnd(this, pageName);
	}
}
