/*
 * Lists pathway categories from dataAccess.getPathwayCategories through a CategoryListAdapter
 * showing the "cateName" value. The action_search menu item opens SearchActivity with searchType
 * 3. Row taps go to PathwayCategoryItemClickListener, which is built with this activity.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.sylatec.android.medicinehelper.ui.adapter.CategoryListAdapter;
import cn.sylatec.android.medicinehelper.ui.adapter.DataAdapter;
import cn.sylatec.android.medicinehelper.ui.base.BaseActivity;
import cn.sylatec.medicinehelper.R;

public class PathwayCateList extends BaseActivity{
	public ListView listView;
	private DataAdapter adapter;
	private AdapterView.OnItemClickListener itemClickListener = new PathwayCategoryItemClickListener(this);
	
	private void initViews() {
		listView = (ListView) findViewById(R.id.listview);
		listView.setOnItemClickListener(itemClickListener);
		setActionBarTitleRes(R.string.titlePathwaySearch);
		loadCategories();
	}
	
	private void loadCategories() {
		dataList = dataAccess.getPathwayCategories();
		// The adapter shows each entry's "cateName" in R.id.text; the final argument 2 is passed
		// as is.
		adapter = new CategoryListAdapter(this, R.layout.list_item_category, dataList, "cateName", R.id.text, 2);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pathway_category);
		initViews();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.pathway, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.action_search){
			Intent intent = new Intent(context,SearchActivity.class);
			// The value 3 is passed unchanged for SearchActivity to read.
			intent.putExtra("searchType", 3);
			startActivity(intent);
		}
		// The superclass is called for every item, including action_search.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onRestart() {
		// Only a redraw is requested: dataList is not queried again, so rows change only if the
		// existing list objects did.
		adapter.notifyDataSetChanged();
		super.onRestart();
	}
}
