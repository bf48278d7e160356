/*
 * Pages through news articles passed as parallel extras (titles, ids, descriptions), starting at
 * currIndex, with a drawer at the END edge and menu actions for favorite and show-all.
 * refreshCurrentFragment looks up the fragment of the visible page and syncs isFavorite and the
 * star icon. The menu actions act only on currentFragment, so they do nothing until it is set.
 * onNewIntent either rebuilds the pager from new extras or, for a WeChat bind result, passes that
 * result to the current fragment. Both listeners are built with this activity.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sylatec.android.medicinehelper.ui.adapter.NewsInfoPagerAdapter;
import cn.sylatec.android.medicinehelper.ui.base.BaseActivity;
import cn.sylatec.android.medicinehelper.ui.fragment.NewsInfoFragment;
import cn.sylatec.medicinehelper.R;
import cn.sharesdk.framework.ShareSDK;

public class NewsInfo extends BaseActivity {
	ViewPager viewPager;
	private DrawerLayout drawerLayout;
	private boolean isNewest;
	/**
	 * Starts true and flips on each nav_item selection; only currentFragment is told of the
	 * change.
	 */
	private boolean showAll = true;
	
	String[] titles;
	private int[] ids;
	private String[] descriptions;
	/**
	 * Index of the page shown first; it falls back to 0 when the extra is absent.
	 */
	int currIndex;
    boolean isFavorite;
    NewsInfoFragment currentFragment;
	NewsInfoPagerAdapter pagerAdapter;

	private ViewPager.OnPageChangeListener pageChangeListener = new NewsInfoPageChangeListener(this);
	
	private View.OnClickListener clickListener = new NewsInfoClickListener(this);
	
	private void setupPager(boolean isExport) {
        // A new adapter is built on every call, so onNewIntent replaces every page rather than
        // updating pages in place.
        pagerAdapter = new NewsInfoPagerAdapter(getSupportFragmentManager(), ids, titles, descriptions, isNewest, isExport);
		viewPager.setAdapter(pagerAdapter);
		// On the first call, no page-change listener is attached yet when the start page is
		// selected.
		viewPager.setCurrentItem(currIndex);
        viewPager.setOnPageChangeListener(pageChangeListener);
	}
	
	private void readIntent(Intent intent) {
		titles = intent.getStringArrayExtra("titles");
		ids = intent.getIntArrayExtra("ids");
		descriptions = intent.getStringArrayExtra("descriptions");
		isNewest = intent.getBooleanExtra("isNewest", false);
		currIndex = intent.getIntExtra("currIndex", 0);
	}
	
	private void handleWechatBind(Intent intent) {
		boolean isBind = intent.getBooleanExtra("wechat_bind", false);
		if (isBind) {
			int result = intent.getIntExtra("wechat_bind_result", 0);
			// Only a result of 1024 reaches the fragment; any other value, including the default
			// 0, is ignored.
			if (result == 1024) {
				if (currentFragment != null) {
					currentFragment.onWechatBound();
				}
			}
		}
	}
	
	private void initViews() {
		setActionBarTitleRes(R.string.titleNewsInfo);
		Intent intent = getIntent();
		readIntent(intent);
		// The export flag is read here rather than in readIntent, because it is only needed to
		// build the pager.
		boolean isExport = intent.getBooleanExtra("export", false);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		viewPager = (ViewPager) findViewById(R.id.news_pager);
		// The left and right images share clickListener with the four text tabs, so that listener
		// must tell the views apart.
		ImageView left = (ImageView) findViewById(R.id.left_tab);
		ImageView right = (ImageView) findViewById(R.id.right_tab);
		
		left.setOnClickListener(clickListener);
		right.setOnClickListener(clickListener);
		
		setupPager(isExport);
		bindTabClicks();
	}
	
	private void bindTabClicks() {
		TextView cstmTab = (TextView) findViewById(R.id.cstm_tab);
		TextView secondaryTab = (TextView) findViewById(R.id.seconday_tab);
		TextView tabItem = (TextView) findViewById(R.id.tab_item);
		TextView tabComment = (TextView) findViewById(R.id.tab_comment);
		
		cstmTab.setOnClickListener(clickListener);
		secondaryTab.setOnClickListener(clickListener);
		tabItem.setOnClickListener(clickListener);
		tabComment.setOnClickListener(clickListener);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_info);
		initViews();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.news_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case R.id.nav_config:
    		if (drawerLayout.f(Gravity.END)) {
    			drawerLayout.e(Gravity.END);
    		} else {
    			drawerLayout.d(Gravity.END);
    		}
    		break;
    	case R.id.nav_item:
    		showAll = !showAll;
    		if (currentFragment != null) {
    			currentFragment.setShowAll(showAll);
    		}
    		break;
    	case R.id.favorite:
    		if (currentFragment != null) {
    			// The favorite state flips locally, and invalidateOptionsMenu makes
    			// onPrepareOptionsMenu swap the star icon to match.
    			if (isFavorite) {
    				currentFragment.removeFavorite();
    				isFavorite = false;
    			} else {
    				currentFragment.addFavorite();
    				isFavorite = true;
    			}
    			invalidateOptionsMenu();
    		}
    		break;
    	default:
    		break;
    	}
    	// Every case, handled or not, still returns the superclass result.
    	return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem menuItem = menu.findItem(R.id.favorite);
        if(isFavorite){
        	menuItem.setIcon(R.drawable.ic_menu_star_selected);
        } else {
        	menuItem.setIcon(R.drawable.ic_menu_star);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		// While drawerLayout.f(Gravity.END) is true, every key event, not only Back, is taken here
		// after calling e and never reaches the superclass.
		if (drawerLayout.f(Gravity.END)) {
			drawerLayout.e(Gravity.END);
			handled = true;
		} else {
			handled = super.dispatchKeyEvent(event);
		}

		return handled;
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this new intent.
		setIntent(intent);
		if (intent != null) {
			// A bind intent keeps the current pages; any other intent rebuilds the pager from its
			// extras. handleWechatBind runs either way but acts only when wechat_bind is true.
			if (!intent.getBooleanExtra("wechat_bind", false)) {
				readIntent(intent);
				setupPager(intent.getBooleanExtra("export", false));
			}
			handleWechatBind(intent);
		}
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ShareSDK.stopSDK(this);
	}
	
	public void refreshCurrentFragment() {
		// The adapter must hold a fragment for the current item, because a null here fails on the
		// next line.
		currentFragment = (NewsInfoFragment) pagerAdapter.getFragment(viewPager.getCurrentItem());
		isFavorite = currentFragment.isFavorite();
		invalidateOptionsMenu();
	}
}
