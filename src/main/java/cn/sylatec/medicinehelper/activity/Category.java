/*
 * Shows the drugs of one category as a paged list. The intent supplies the category id and title,
 * and setupAdapter stores the category's drug count in pageModel and loads its first page into the
 * inherited dataList. A "load more" footer is attached only while pageModel reports more pages.
 * The footer and item listeners are built with this activity; the package-private fields and the
 * updateFooter and refreshAdapter methods are open to them within the package.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sylatec.android.medicinehelper.api.model.SearchParams;
import cn.sylatec.android.medicinehelper.ui.adapter.DataAdapter;
import cn.sylatec.android.medicinehelper.ui.adapter.DrugListAdapter;
import cn.sylatec.android.medicinehelper.ui.base.BaseActivity;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.sso.util.AppUtil;

/**
 * 显示分类下药品列表界面
 **/
public class Category extends BaseActivity {
	private ListView listView;
	private DataAdapter adapter;
	long id;// 分类ID
	private String title;
	boolean isZhongyao = false;
	SearchParams pageModel;//搜索分页参数	
	TextView loadMoreText;
	private View footerView;
	boolean loading = false;
	
	private View.OnClickListener footerClickListener = new CategoryFooterClickListener(this);
	
	private AdapterView.OnItemClickListener itemClickListener = new CategoryItemClickListener(this);
	
	private void initViews() {
		listView = (ListView) findViewById(R.id.listview);
		listView.setOnItemClickListener(itemClickListener);
		readIntent();
		this.setActionBarTitle(title);
		setupAdapter();
	}
	
	private void readIntent() {
		Intent intent = getIntent();
		// A missing extra gives -1, and that value goes unchanged to both the count query and the
		// page query.
		id = intent.getLongExtra("id", -1);
		title = intent.getStringExtra("title");
		// When AppUtil.isEmpty reports the title as empty, the titleHospital string resource is
		// used instead.
		if (AppUtil.isEmpty(title)) {
			title = getResources().getString(R.string.titleHospital);
		}
		isZhongyao = intent.getBooleanExtra("zhongyao", false);
	}
	
	private void setupAdapter() {
		// 创建adapter，传入参数
		pageModel = new SearchParams();
		LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer is inflated without a parent, so it is a detached view that updateFooter can
		// add and remove many times.
		footerView = inflater.inflate(R.layout.list_footer, null);
		loadMoreText = (TextView) footerView.findViewById(R.id.load_more);
		loadMoreText.setOnClickListener(footerClickListener);
		
		// The total must be stored before updateFooter runs, because isLastPage is then asked of
		// pageModel.
		pageModel.items = dataAccess.countDrugsByCategory(id);
		dataList = dataAccess.getDrugsByCategory(id, pageModel.page);
		adapter = new DrugListAdapter(this, R.layout.solden_listrow, dataList,
				"showName", R.id.title);
		// This runs before setAdapter; older Android releases accept addFooterView only while the
		// list has no adapter.
		updateFooter();
		listView.setAdapter(adapter);
	}
	
	final void updateFooter() {
		// Removing the footer first keeps at most one copy of it when updateFooter is called
		// again; on the last page it simply stays removed.
		if (listView.getFooterViewsCount() > 0) listView.removeFooterView(footerView);
		if (!pageModel.isLastPage()) {
			loadMoreText.setClickable(true);
			loadMoreText.setText("加载更多");
			listView.addFooterView(footerView);
		} 
		// The loading flag is cleared on every call, whether or not the footer is shown.
		loading = false;
	}
	
	/**
	 * Hands the current dataList to the existing adapter instead of building a new one.
	 */
	final void refreshAdapter() {
		adapter.updateData(dataList);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		initViews();
	}
}
