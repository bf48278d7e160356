/*
 * Lists lab reports for one id given in the "id" extra, using a LaboratoryCursorAdapter over a
 * cursor from DataAccess.getLaboratoryList. Row taps go to LaboratoryItemClickListener, which is
 * built with this activity.
 */
package cn.sylatec.medicinehelper.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import cn.sylatec.android.data.DataAccess;
import cn.sylatec.android.medicinehelper.ui.adapter.DataAdapter;
import cn.sylatec.android.medicinehelper.ui.adapter.LaboratoryCursorAdapter;
import cn.sylatec.android.medicinehelper.ui.base.BaseActivity;
import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;

/**
 * 显示化验单列表界面
 **/
public class LaboratoryListActivity extends BaseActivity {
	private ListView listView;
	private DataAdapter adapter;
	private Cursor cursor;
	private long laboratoryId;
	DataAccess database;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		listView = (ListView) findViewById(R.id.listview);
		listView.setOnItemClickListener(new LaboratoryItemClickListener(this));
		// The launching intent must carry extras, since a null bundle fails on the next line.
		Bundle bundle = getIntent().getExtras();
		setTitle(bundle.getString("title"));
		// The id falls back to -1 when absent, and that value is passed unchanged to the list
		// query.
		laboratoryId = bundle.getLong("id", -1);
		database = MyApplication.getDataAccess();
		// The cursor is kept in a field and handed to the adapter; it is closed in onDestroy.
		cursor = database.getLaboratoryList(laboratoryId);
		adapter = new LaboratoryCursorAdapter(this, cursor);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		// The null check covers a query that never returned a cursor, and isClosed avoids a second
		// close.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		super.onDestroy();
	}
}
