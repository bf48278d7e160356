/*
 * Shows the drugs of one category page by page, loading 20 rows at a time from the local database
 * in a background task. The scroll listener records the last visible position; when scrolling
 * stops at or past the data count, loadNextPage advances the shared PageBean and starts another
 * DrugLoadTask. That task's onPostExecute appends the rows and logs their ids. The toolbar's
 * subscribe icon toggles the category as a favorite of type 6, and a FavoriteEvent of that type
 * refreshes the icon, so the activity registers with EventBus in onCreate and unregisters in
 * onDestroy. Tapping a row either asks for an activation code or opens the drug's detail screen.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.adapter.BaseListAdapter;
import cn.sylatec.medicinehelper.dialog.ActiveCodeDialog;
import cn.sylatec.medicinehelper.event.FavoriteEvent;
import cn.sylatec.medicinehelper.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.model.DrugBean;
import cn.sylatec.medicinehelper.model.PageBean;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.FavoriteUtil;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DrugListActivity extends BaseActivity {

	private long categoryId;
	private String title;

	private ArrayList<DrugBean> drugs;
	private BaseListAdapter<DrugBean> drugAdapter;

	/**
	 * Shared by both threads: DrugLoadTask writes the count and reads the page start in the
	 * background, and loadNextPage advances the page on the UI thread before it starts a task.
	 */
	private PageBean pageInfo = new PageBean();
	/**
	 * Updated on every scroll event and compared with the data count once scrolling stops.
	 */
	private int lastVisiblePosition;

    private boolean traditionalChinese = false;
    private String statPageName;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drug_list);
		context = this;
		statPageName = "classification_detail_list";
		
		Intent intent = getIntent();
		// A missing id becomes -1.
		categoryId = intent.getLongExtra("id", -1);
		title = intent.getStringExtra("title");
		// An empty title falls back to the category tab label.
		if (TextUtils.isEmpty(title)) {
			title = getString(R.string.tab_category);
		}
		initToolbar();

        traditionalChinese = intent.getBooleanExtra("traditional_chinese_medicine", false);
		RecyclerView drugList = (RecyclerView) findViewById(R.id.rv_drug);
		final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		drugs = new ArrayList<>();
		drugAdapter = new DrugListAdapter(context, drugs);
		drugList.setLayoutManager(layoutManager);
		drugList.setAdapter(drugAdapter);
		drugList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					// Example: with 20 drugs loaded at positions 0 to 19, a last visible position
					// of 20 loads the next page.
					if (lastVisiblePosition >= drugAdapter.getDataCount()) {
						loadNextPage();
					}
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
			}
		});
		EventBus.getDefault().register(this);

		// Loads the first page; later pages come from loadNextPage.
		new DrugLoadTask().execute();
	}

	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbarHelper = new ToolbarHelper(this, 18) {
			@Override
			protected void onBackClick() {
				finish();
			}

			@Override
			protected void onSubscribeClick() {
				// The event name reflects the state before the toggle: a category that is not yet
				// a favorite logs an add, otherwise a cancel.
				if (!FavoriteUtil.isFavorite(DrugListActivity.this.context, 6, String.valueOf(categoryId))) {
					AnalyticsUtil.trackEvent(DrugListActivity.this, statPageName,
							"add_drug_cate_favorite", String.valueOf(categoryId), DrugListActivity.this.title);
				} else {
					AnalyticsUtil.trackEvent(DrugListActivity.this.context, statPageName,
                        "cancel_drug_cate_favorite", String.valueOf(categoryId), DrugListActivity.this.title);
				}
				FavoriteUtil.toggleFavorite(DrugListActivity.this.context, 6, String.valueOf(categoryId));
			}
		};
		toolbarHelper.setItemText(0, title);
		// The starting icon comes from the stored favorite state; later changes arrive through
		// onEvent.
		if (FavoriteUtil.isFavorite(this, 6, String.valueOf(categoryId))) {
			toolbarHelper.setSubscribeIconImageRes(R.drawable.drug_focus_ok);
		} else {
			toolbarHelper.setSubscribeIconImageRes(R.drawable.drug_focus_btn);
		}
		super.setupToolbar(toolbar, toolbarHelper);
	}

	private void loadNextPage() {
		// The page is advanced before the task starts so that the task queries the new start.
		// showLoading runs before onPostExecute can, since both run on the UI thread, so the
		// task's hideLoading always comes after it.
		if (!pageInfo.isLastPage()) {
			pageInfo.getNextPage();
			new DrugLoadTask().execute();
			drugAdapter.showLoading();
		} else {
			drugAdapter.hideLoading();
		}
	}
	
	@Subscribe
	public void onEvent(FavoriteEvent event) {
		// Only events of type 6, the type this screen toggles, change the icon.
		if (event.type == 6) {
			if (FavoriteUtil.isFavorite(this, 6, String.valueOf(categoryId))) {
				toolbarHelper.setSubscribeIconImageRes(R.drawable.drug_focus_ok);
			} else {
				toolbarHelper.setSubscribeIconImageRes(R.drawable.drug_focus_btn);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
        AnalyticsUtil.onPageStart(this, statPageName);
	}

	@Override
	protected void onStop() {
		super.onStop();
        AnalyticsUtil.onPageEnd(this, statPageName);
		// Resets the changed flag for type 6 each time the screen stops.
		FavoriteUtil.setChanged(this, 6, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	private class DrugListAdapter extends BaseListAdapter<DrugBean> {
		public DrugListAdapter(Context context, ArrayList<DrugBean> dataList) {
			super(context, dataList, R.layout.layout_drug_item);
		}

		@Override
		public void convert(ItemViewHolder holder, final int position) {
			final DrugBean drug = getItem(position);
			holder.setText(R.id.tv_drug_name, drug.showName);
			holder.setText(R.id.tv_drug_producer, drug.companyName);

			// Drugs of type 1 get the VIP icon; every other type gets the plain icon.
			if (drug.drugType == 1) {
				holder.setImageResource(R.id.iv_drug_icon, R.drawable.list_drug_vip);
			} else {
				holder.setImageResource(R.id.iv_drug_icon, R.drawable.list_drug);
			}
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The intent stays null when the drug needs activation, in which case the
					// dialog is shown instead, or when it is unavailable. Analytics are logged
					// only when a detail screen is actually opened.
					Intent intent = null;
					if (DrugListActivity.this.needActivate(drug.drugType)) {
						FragmentUtil.showDialog(DrugListActivity.this, ActiveCodeDialog.newInstance(), "NeedActive");
					} else if (!DrugListActivity.this.isUnavailable(drug.drugType)) {
						intent = new Intent(DrugListActivity.this, SimpleDrugInfo.class);
					} 

					if (intent != null) {
						AnalyticsUtil.trackEvent(DrugListActivity.this, statPageName,
								"click_drug_list", String.valueOf(drug.id), drug.showName);
						intent.putExtra("title", drug.showName);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("id", drug.id);
                        intent.putExtra("traditional_chinese_medicine", traditionalChinese);
						startActivity(intent);
					}
				}
			});
		}
	}
	
	private class DrugLoadTask extends AsyncTask<Void, Void, List<DrugBean>> {
		@Override
		protected List<DrugBean> doInBackground(Void[] params) {
			List<DrugBean> data;
			try {
				// The total is counted again on each load and stored in pageInfo next to the page
				// start used for the query.
				pageInfo.count = MyApplication.getInstance().getDbHelper().countCategoryDrugs(categoryId);
				Cursor cursor = MyApplication.getInstance().getDbHelper().queryCategoryDrugs(categoryId,
						pageInfo.getPageStart(), 20);
				data = DrugBean.getVipBeanList(cursor);
			} catch (SQLiteException se) {
				data = new ArrayList<>();
			}
			return data;
		}
		
		@Override
		protected void onPostExecute(List<DrugBean> dataList) {
			super.onPostExecute(dataList);
			// drugs grows across pages, and the adapter is given that same accumulated list each
			// time.
			drugs.addAll(dataList);
			drugAdapter.setData(drugs);
			drugAdapter.hideLoading();
			// Logs the new page's ids joined by commas; ids 3, 7 and 12 give "3,7,12", and an
			// empty page logs an empty id string.
			if (!dataList.isEmpty()) {
				ArrayList<String> ids = new ArrayList<>();
				for (DrugBean bean : dataList) {
					ids.add(String.valueOf(bean.id));
				}
				String idList = TextUtils.join(",", ids);
				AnalyticsUtil.trackAction(context, "list_drug", "", idList, "");
			} else {
				AnalyticsUtil.trackAction(context, "list_drug", "", "", "");
			}
		}
	}
}
