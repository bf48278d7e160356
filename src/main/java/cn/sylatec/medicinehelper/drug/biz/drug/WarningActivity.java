/*
 * Shows a list of warning news articles. onCreate reads a display name and a comma-separated list
 * of numeric ids from the intent, sorts the ids largest first, and requests the matching warnings
 * from DrugService. The result is copied into NewsItem objects and shown through a RecyclerView
 * adapter, with a page view logged for both empty and non-empty results. Tapping an item logs a
 * click event and opens the article detail. No request is made when the ids extra is empty.
 */
package cn.sylatec.medicinehelper.drug.biz.drug;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.common.model.NewsItem;
import cn.sylatec.medicinehelper.common.model.WarningNewsItem;
import cn.sylatec.medicinehelper.common.network.api.DrugService;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.ListJoiner;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.NewsItemView;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.drug.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WarningActivity extends BaseSwipeBackActivity {

    /**
     * Used only as the last argument of page-view events, never for the request.
     */
    private String warningId;
    private RecyclerView warningList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_warning_list);

        pageName = "drug_warning_list";

        setupToolbar();

        warningList = (RecyclerView) findViewById(R.id.rv_warning_list);

        warningList.setLayoutManager(new LinearLayoutManager(this));

        TextView tvName = (TextView) findViewById(R.id.warning_list_name);
        warningId = getIntent().getStringExtra("id");
        String name = getIntent().getStringExtra("name");
        String infoIds = getIntent().getStringExtra("infoIds");

        if (!TextUtils.isEmpty(name)) {
            tvName.setText(name);
        }

        if (!TextUtils.isEmpty(infoIds)) {
            // Arrays.asList is backed by the split array, which still allows an in-place sort. For
            // example "3,12,7" sorts to 12, 7, 3 and is joined back as "12,7,3".
            List<String> ids = Arrays.asList(infoIds.split(","));
            Collections.sort(ids, new NumericDescComparator());

            String joined = TextUtils.join(",", ids);
            loadWarnings(joined);
        }
    }

    private class NumericDescComparator implements Comparator<String> {
        @Override
        public int compare(String str1, String str2) {
            return compareNumeric(str1, str2);
        }

        /**
         * Each id is parsed with Integer.valueOf, so an id with spaces or letters throws
         * NumberFormatException inside onCreate. The method returns 1 when the first number is
         * smaller, which puts larger numbers first, and it compares directly rather than
         * subtracting, so it cannot overflow.
         */
        public int compareNumeric(String str1, String str2) {
            int num1 = Integer.valueOf(str1);
            int num2 = Integer.valueOf(str2);
            return num1 < num2 ? 1 : (num1 == num2 ? 0 : -1);
        }
    }

    /**
     * Logs the click with the item's id and title, then opens the article through Navigator with
     * fixed flags.
     */
    private void onNewsItemClick(NewsItem item) {
        AnalyticsUtils.trackEventWithIds(mContext, pageName,
            "click_warning_news", String.valueOf(item.id), item.title);
        Navigator.openArticleDetailQa(item.id, false, true, "drug_warning");
    }


    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        DrugsToolbarView toolbarView = new DrugsToolbarView(this);

        toolbarView.setTitle(getString(R.string.warning_title));

        super.initToolbar(toolbar, toolbarView);
    }

    private void loadWarnings(String ids) {
        DrugService service = DrugService.getInstance();

        // On failure only the network error toast is shown, and the list is left without an
        // adapter.
        addDisposable(service.subscribeWarningNews(ids, new ResultCallback<ArrayList<WarningNewsItem>>() {
            @Override
            public void onSuccess(ArrayList<WarningNewsItem> data) {
                showWarnings(data);
            }

            @Override
            public void onError(Throwable e) {
                ToastUtil.showNetworkError(mContext);
            }
        }));
    }

    private class NewsItemAdapter extends BaseRecyclerAdapter<NewsItem> {

        NewsItemAdapter(Context context, List<NewsItem> data) {
            super(context, data, R.layout.view_news_list_item);
        }

        @Override
        public void bindItem(ItemViewHolder holder, int position) {
            final NewsItem item = getItem(position);

            NewsItemView itemView = (NewsItemView) holder.findView(R.id.news_item);
            itemView.setNewsItemWithQaTag(item, true);

            // A fresh listener is set on every bind because holders are reused. Capturing the
            // final item ties each click to the row's current data.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNewsItemClick(item);
                }
            });
        }
    }

    private void showWarnings(ArrayList<WarningNewsItem> data) {
        // A null or empty result shows a no-content toast and logs the page view with an empty id
        // list.
        if (data == null || data.isEmpty()) {
            ToastUtil.showToast(mContext, "暂无警示内容");
            AnalyticsUtils.trackPageView(mContext, "list_warning", "", "", warningId);
            return;
        }

        ArrayList<NewsItem> newsItems = convertToNewsItems(data);

        // convertToNewsItems returns one item per warning and never null, so after the check above
        // this branch always runs.
        if (newsItems != null && newsItems.size() > 0) {
            NewsItemAdapter newsItemAdapter = new NewsItemAdapter(mContext, newsItems);
            warningList.setAdapter(newsItemAdapter);

            String ids = ListJoiner.join(",", newsItems);
            AnalyticsUtils.trackPageView(mContext, "list_warning", "", ids, warningId);
        }
    }

    private ArrayList<NewsItem> convertToNewsItems(ArrayList<WarningNewsItem> data) {
        ArrayList<NewsItem> newsItems = new ArrayList<>();

        for (WarningNewsItem warning : data) {
            NewsItem newsItem = new NewsItem();

            newsItem.id = warning.id;
            newsItem.title = warning.title;
            newsItem.description = warning.description;
            // The two models name these fields differently: time maps to articleDate and thumb to
            // imgpath.
            newsItem.articleDate = warning.time;
            newsItem.imgpath = warning.thumb;

            newsItem.numOfCollects = warning.numOfCollects;
            newsItem.numOfShared = warning.numOfShared;

            // The same tag value goes into both QATag and qaTag.
            newsItem.QATag = newsItem.qaTag = warning.qaTag;
            newsItem.expTag = warning.expTag;

            newsItems.add(newsItem);
        }

        return newsItems;
    }

}
