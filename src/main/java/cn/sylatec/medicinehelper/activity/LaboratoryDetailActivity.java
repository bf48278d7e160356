/*
 * Shows one lab-report entry. The "id" extra picks a row through getLaboratoryDetail, and its
 * title, introduce, require, rvalue and content columns fill five TextViews; introduce and content
 * are rendered as HTML.
 */
package cn.sylatec.medicinehelper.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import cn.sylatec.android.medicinehelper.ui.base.BaseActivity;
import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;

/**
 * 显示化验单详情界面
 **/
public class LaboratoryDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_laboratory_detail);
		
		// The launching intent must carry extras, since a null bundle fails on the next line; the
		// id falls back to -1 when absent.
		Bundle bundle = getIntent().getExtras();
		setTitle(bundle.getString("title")); // 设置标题
		long id = bundle.getLong("id", -1);
		// The shared DataAccess is stored in the inherited field before its first use here.
		dataAccess = MyApplication.getDataAccess();
		Cursor cursor = dataAccess.getLaboratoryDetail(id);
		// Empty defaults mean the views show blank text when no row matches the id.
		String title = "",introduce = "",reqStr = "",rvalue = "",content = "";
		// Only the first row is read, even if the query returns more.
		if(cursor.moveToFirst()){
			title = cursor.getString(cursor.getColumnIndex("title"));
			introduce = cursor.getString(cursor.getColumnIndex("introduce"));
			reqStr = cursor.getString(cursor.getColumnIndex("require"));
			rvalue = cursor.getString(cursor.getColumnIndex("rvalue"));
			content = cursor.getString(cursor.getColumnIndex("content"));
		}
		// The cursor can be closed here because every value has already been copied into a local
		// string.
		cursor.close();
		
		TextView titleTextView = (TextView) findViewById(R.id.labo_title);
		titleTextView.setText(title);
		TextView introduceTextView = (TextView) findViewById(R.id.labo_introduce);
		introduceTextView.setText(Html.fromHtml(introduce));
		TextView reqTextView = (TextView) findViewById(R.id.labo_require);
		reqTextView.setText(reqStr);
		TextView rvalueTextView = (TextView) findViewById(R.id.labo_rvalue);
		rvalueTextView.setText(rvalue);
		TextView contentTextView = (TextView) findViewById(R.id.labo_content);
		contentTextView.setText(Html.fromHtml(content));
	}
}
