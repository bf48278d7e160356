/*
 * Shows the list of calculation items: each time the page resumes, a worker thread loads them,
 * then the UI thread rebuilds the list with favorited items moved to the top. The list in `items`
 * is the one given to CalculateAdapter in initViews. showList clears and refills it, then calls
 * notifyDataSetChanged. The resulting order is stored through CalculateDataHelper.saveOrder, and a
 * tapped row sends its position to the Calculate activity. AnalyticsHelper is told of page start
 * in onResume and page end in onStop.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.adapter.CalculateAdapter;
import cn.sylatec.medicinehelper.data.calculate.CalculateItem;
import cn.sylatec.medicinehelper.util.AnalyticsHelper;
import cn.sylatec.medicinehelper.util.CalculateDataHelper;
import cn.sylatec.medicinehelper.util.FavoriteHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CalculateList extends BaseActivity {

	String pageName;

	CalculateAdapter adapter;
	/**
	 * Created once in initViews and passed to the adapter; showList refills this same object
	 * instead of assigning a new list.
	 */
	List<CalculateItem> items;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calculate_list);

		pageName = "calculation_list";

		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsHelper.trackPageStart(this, pageName);

		// A new thread is started on every resume, so coming back to the page reloads and reorders
		// the list.
		new Thread(null, updateTask, "updateList").start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsHelper.trackPageEnd(this, pageName);
	}

	private void initViews() {
		setTitle(getString(R.string.tab_calculate));

		View emptyView = findViewById(R.id.empty_calculate_list);
		ListView calculateList = (ListView) findViewById(R.id.lv_calculate_list);
		calculateList.setEmptyView(emptyView);

		items = new ArrayList<>();
		adapter = new CalculateAdapter(this, items);
		calculateList.setAdapter(adapter);
		calculateList.setOnItemClickListener(itemClickListener);
	}

	private Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			// Each resume starts a fresh thread, so prepare runs once per thread, which Looper
			// requires.
			Looper.prepare();

			List<CalculateItem> list = CalculateDataHelper.loadItems(CalculateList.this);
			showList(list);
		}
	};

	/**
	 * The loaded list is handed to the UI thread because the adapter's list may only be changed
	 * there.
	 */
	private void showList(final List<CalculateItem> list) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				items.clear();

				List<CalculateSortItem> favoriteItems = new ArrayList<>();
				for (CalculateItem item : list) {
					Long time = FavoriteHelper.getFavoriteTime(CalculateList.this, item.getId());
					if (time != null) {
						favoriteItems.add(new CalculateSortItem(CalculateList.this, item, time.longValue()));
					} else {
						items.add(item);
					}
				}

				// 收藏项排在列表前面
				if (favoriteItems.size() > 0) {
					// Sorted by CalculateSortItem's own ordering, which is not defined in this
					// class.
					Collections.sort(favoriteItems);
					for (CalculateSortItem item : favoriteItems) {
						// Inserting each at index 0 reverses the sorted order: favorites sorted A,
						// B, C end up as C, B, A ahead of all non-favorites.
						items.add(0, item.getItem());
					}
				}

				// Saved after favorites are placed, so the stored order is exactly the order on
				// screen.
				CalculateDataHelper.saveOrder(items);
				adapter.notifyDataSetChanged();
			}
		});
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// 记录操作事件
			AnalyticsHelper.trackEvent(CalculateList.this, pageName, "open_calculate_item", "", ((CalculateItem) adapter.getItem(position)).getName());

			Intent intent = new Intent(CalculateList.this, Calculate.class);
			// Only the row index is passed, not the item id.
			intent.putExtra("position", position);
			openActivity(intent);
		}
	};
}
