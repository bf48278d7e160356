/*
 * Lists the pathways under one id taken from the "id" extra and reloads them from dataAccess on
 * every onResume. The first load creates a PathwayListAdapter; later loads hand the new list to
 * updateData, so coming back to the screen shows fresh rows without replacing the adapter.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.sylatec.android.medicinehelper.ui.adapter.DataAdapter;
import cn.sylatec.android.medicinehelper.ui.adapter.PathwayListAdapter;
import cn.sylatec.android.medicinehelper.ui.base.BaseActivity;
import cn.sylatec.medicinehelper.R;

public class PathwayList extends BaseActivity{
	private ListView listView;
	private long pathwayId;
	private DataAdapter adapter;
	
	private AdapterView.OnItemClickListener itemClickListener = new PathwayItemClickListener(this);
	
	private void readIntent() {
		Intent intent = getIntent();
		// A missing extra gives -1, and that value is passed unchanged to getPathways.
		pathwayId = intent.getLongExtra("id", -1);
		setActionBarTitle(intent.getStringExtra("title"));
	}
	
	private void refreshList() {
		dataList = dataAccess.getPathways(pathwayId);
		// The adapter is null only on the first resume after onCreate.
		if (adapter == null) {
			adapter = new PathwayListAdapter(this, R.layout.solden_li, dataList, "title", R.id.p_title);
			listView.setAdapter(adapter);
		} else {
			adapter.updateData(dataList);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		listView = (ListView) findViewById(R.id.listview);
		listView.setBackgroundColor(getResources().getColor(R.color.list_background));
		listView.setOnItemClickListener(itemClickListener);
		// No data is loaded here, because onResume always follows onCreate and calls refreshList.
		readIntent();
	}
	
	@Override
	public void onResume() {
		refreshList();
		super.onResume();
	}
}
