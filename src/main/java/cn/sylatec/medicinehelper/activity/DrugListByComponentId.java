/*
 * Lists every drug linked to one component id, taken from the "cid" extra, in a single unpaged
 * query. The title comes from the "title" extra and labels the action bar, and the item clicks go
 * to ComponentDrugItemClickListener, which is built with this activity.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.sylatec.android.medicinehelper.ui.adapter.DataAdapter;
import cn.sylatec.android.medicinehelper.ui.adapter.DrugListAdapter;
import cn.sylatec.android.medicinehelper.ui.base.BaseActivity;
import cn.sylatec.medicinehelper.R;

public class DrugListByComponentId extends BaseActivity {
	private ListView listView;
	private DataAdapter adapter;
	private String componentId;
	private String title;
	boolean isZhongyao = false;

	private AdapterView.OnItemClickListener itemClickListener = new ComponentDrugItemClickListener(this);

	private void initViews() {
		listView = (ListView) findViewById(R.id.listview);
		listView.setOnItemClickListener(itemClickListener);
		// The extras must be read first, because both the action bar title and the data query use
		// them.
		readIntent();
		this.setActionBarTitle(title);
		loadData();
	}

	private void readIntent() {
		Intent intent = getIntent();
		// A missing extra leaves componentId null, and that null is passed as is to
		// getDrugsByComponent.
		componentId = intent.getStringExtra("cid");
		title = intent.getStringExtra("title");
		isZhongyao = intent.getBooleanExtra("zhongyao", false);
	}

	private void loadData() {
		dataList = dataAccess.getDrugsByComponent(componentId);
		adapter = new DrugListAdapter(this, R.layout.solden_listrow,
				dataList, "showName", R.id.title);
		listView.setAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		initViews();
	}
}
