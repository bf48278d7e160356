/*
 * Lists drug warning articles for the ids passed in the "infoIds" extra. onCreate sorts the ids
 * numerically, largest first, and loadWarningNews fetches them in one request. The reply is turned
 * into NewsItem objects for NewsAdapter, and each row click logs an event and opens the article
 * detail. The shown ids are reported as a list view under listId, and onResume and onStop pair
 * page-start and page-end tracking under pageName.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.viewholder.ItemViewHolder;
import cn.sylatec.medicinehelper.model.NewsItem;
import cn.sylatec.medicinehelper.model.NewsWarning;
import cn.sylatec.medicinehelper.model.WarningNewsItem;
import cn.sylatec.medicinehelper.util.ApiClient;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.ApiService;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 用药警示信息列表
 *
 */
public class WarningActivity extends BaseActivity2 {
	private RecyclerView listView;
	private NewsAdapter adapter;
	/**
	 * Filled only after a successful, non-empty response; null until then.
	 */
	private ArrayList<NewsItem> newsItems;
	/**
	 * Comes from the "id" extra and is sent with every list analytics event.
	 */
	private String  listId;
	private String pageName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_warning_list);
		pageName = "drug_warning_list";

		context = this;

		setupToolbar();
		//初始化列表
		listView = (RecyclerView) findViewById(R.id.rv_warning_list);
		listView.setLayoutManager(new LinearLayoutManager(this));

		TextView name = (TextView) findViewById(R.id.warning_list_name);
		listId = getIntent().getStringExtra("id");
		String listName = getIntent().getStringExtra("name");
		String infoIds = getIntent().getStringExtra("infoIds");

		if ( !TextUtils.isEmpty(listName)) name.setText(listName);

		// With no infoIds nothing is requested and the list stays empty.
		if (!TextUtils.isEmpty(infoIds)) {
			// For example, "3,10,7" sorts to 10, 7, 3 and is sent as "10,7,3". Each id must parse
			// as an int, or the sort throws NumberFormatException.
			List<String> ids = Arrays.asList(infoIds.split(","));
			Collections.sort(ids,new IdDescComparator());
			loadWarningNews(TextUtils.join(",",ids));
		}

	}

	private void openNewsDetail(NewsItem item){
		AnalyticsUtil.trackEvent(this, pageName, "click_warning_news",String.valueOf(item.id),item.title);
		startActivity(ArticleDetailActivity.createQaIntent(this, item.id, false, true, "drug_warning"));
	}
	/**
	 * Orders id strings by numeric value, largest first; equal ids compare as 1 rather than 0.
	 */
	private class IdDescComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			String id1 = (String) o1;
			String id2 = (String) o2;
			return compareIds(id1, id2);
		}

		public int compareIds(String id1,String id2){
			if (Integer.valueOf(id1) <= Integer.valueOf(id2)) return 1;
			else return -1;
		}
	}

	/**
	 * 设置标题栏
	 */
	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		ToolbarHelper th = new ToolbarHelper(this, 10) {
			@Override
			protected void onBackClick() {
				finish();
			}
		};

		th.setTitle(0,getString(R.string.warning_title));
		super.initToolbar(toolbar, th);
	}

	/**
	 * Retrofit on Android delivers both callbacks on the main thread, so the adapter and toasts
	 * are touched directly.
	 */
	private void loadWarningNews(String ids) {
		final ApiService api = ApiClient.getRetrofit(ApiConfig.getBaseUrl()).create(ApiService.class);
		Map<String, String> parmas = RequestParams.getCommonParams();
		parmas.put("ids", ids);
		api.getWarningNews(parmas).enqueue(new Callback<NewsWarning>(){
			@Override
			public void onResponse(Call<NewsWarning> call, Response<NewsWarning> response) {

				if (response != null) {
					NewsWarning warning = response.body();
					// A missing body or empty list shows a toast and still logs an empty list
					// view, while a network failure only shows a toast.
					if (warning != null && warning.getNewsList() != null && warning.getNewsList().size() > 0) {
						ArrayList<WarningNewsItem> newsList = warning.getNewsList();

						newsItems = convertNews(newsList);

						if (newsItems!=null && newsItems.size() > 0) {
							adapter = new NewsAdapter(WarningActivity.this, newsItems);
							listView.setAdapter(adapter);
							// The logged ids follow the order the server returned, since
							// convertNews keeps that order.
							List<String> newsIds = new ArrayList<String>();
							for(NewsItem item:newsItems){
								newsIds.add(String.valueOf(item.id));
							}

							String ids = TextUtils.join(",", newsIds);

							AnalyticsUtil.trackList(context, "list_warning", "", ids, listId);
						}
					} else {
						ToastUtil.show(WarningActivity.this, "暂无警示内容");

						AnalyticsUtil.trackList(context, "list_warning", "", "", listId);
					}
				}
			}

			@Override
			public void onFailure(Call<NewsWarning> call, Throwable t) {
				ToastUtil.showNetworkError(WarningActivity.this);
			}

		});
	}

	/**
	 * Copies only id, title, description, time (as articleDate) and thumb (as imgpath); the input
	 * list must not be null.
	 */
	private ArrayList<NewsItem> convertNews(ArrayList<WarningNewsItem> newsList){
		ArrayList<NewsItem> result = new ArrayList<NewsItem>();
		for(WarningNewsItem wnItem: newsList){
			NewsItem item = new NewsItem();
			item.id = wnItem.id;
			item.title = wnItem.title;
			item.description = wnItem.description;
			item.articleDate = wnItem.time;
			item.imgpath = wnItem.thumb;

			result.add(item);
		}

		return result;
	}

	/**
	 * Binds each NewsItem to view_news_list_item through the news_item view and opens its detail
	 * on click.
	 */
	private class NewsAdapter extends BaseRecyclerAdapter<NewsItem> {

		public NewsAdapter(Context context, List<NewsItem> objects) {
			super(context, objects, R.layout.view_news_list_item);
		}

		@Override
		public void bindItem(ItemViewHolder holder, int position) {
			final NewsItem item = getItem(position);
			holder.bindData(R.id.news_item, item);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openNewsDetail(item);
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsUtil.onPageStart(this, pageName);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsUtil.onPageEnd(this, pageName);
	}


}
