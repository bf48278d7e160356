/*
 * Lists the news articles linked to one drug warning, whose id, title and comma-separated article
 * ids arrive as intent extras. onCreate sorts the article ids numerically from highest to lowest
 * and sends them to loadWarningNews. Its subscriber passes the NewsWarning response to
 * showWarningNews, which converts each WarningNewsItem to a NewsItem, binds them with
 * NewsListAdapter and logs the list. A tap on a row goes through openNewsDetail, which logs the
 * click and opens the article. warningId is used only in the list analytics calls.
 */
package cn.sylatec.medicinehelper.biz.drugdis;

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
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.biz.news.ArticleDetailActivity;
import cn.sylatec.medicinehelper.api.ApiClient2;
import cn.sylatec.medicinehelper.viewholder.RecyclerViewHolder;
import cn.sylatec.medicinehelper.model.NewsItem;
import cn.sylatec.medicinehelper.model.NewsWarning;
import cn.sylatec.medicinehelper.model.WarningNewsItem;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.ListUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import rx.Subscriber;

public class WarningActivity extends BaseActivity2 {

    private RecyclerView recyclerView;
    private String warningId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warning_list);
        this.pageName = "drug_warning_list";
        setupToolbar();
        this.recyclerView = (RecyclerView) findViewById(R.id.rv_warning_list);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        TextView warningTitle = (TextView) findViewById(R.id.warning_list_name);
        warningId = getIntent().getStringExtra("id");
        String warningTitleStr = getIntent().getStringExtra("name");
        String infoIds = getIntent().getStringExtra("infoIds");
        if (!TextUtils.isEmpty(warningTitleStr)) {
            warningTitle.setText(warningTitleStr);
        }
        // Without infoIds nothing is requested, so the list stays blank and no toast appears.
        if (!TextUtils.isEmpty(infoIds)) {
            // Arrays.asList gives a fixed-size list backed by the split array, and sorting it in
            // place is allowed. Example: "3,12,7" is sorted to 12, 7, 3 and sent as "12,7,3".
            List<String> tmp = Arrays.asList(infoIds.split(","));
            Collections.sort(tmp, new IdDescendingComparator());
            loadWarningNews(TextUtils.join(",", tmp));
        }
    }

    private void openNewsDetail(NewsItem item) {
        // Logs the click with the article id and title before opening the article.
        Analytics.trackClick(context, pageName, "click_warning_news", String.valueOf(item.id), item.title);
        startActivity(ArticleDetailActivity.newIntent(context, item.id, false, true, "drug_warning"));
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 10) {
            @Override
            protected void onNavigationClick() {
                finish();
            }
        };
        toolbarHelper.setTitle(0, getString(R.string.warning_title));
        super.initToolbar(toolbar, toolbarHelper);
    }


    private void loadWarningNews(String ids) {
        // The common request parameters gain the comma-joined, sorted ids under the key "ids".
        Map<String , String > params = RequestParams.getCommonParams(context);
        params.put("ids" , ids);
        ApiClient2.getInstance().getWarningNews(new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // A failed request only shows an error toast, and the list stays as it was.
                ToastUtil.showError(WarningActivity.this.context);
            }

            @Override
            public void onNext(Object o) {
                handleWarning((NewsWarning) o);
            }

            public void handleWarning(NewsWarning nWarning) {
                showWarningNews(nWarning);
            }

        },params);
    }

    private void showWarningNews(NewsWarning nWarning) {
        // A null response, a null list or an empty list counts as no content. A toast is shown and
        // an empty list is still reported to analytics with the warning id.
        if (nWarning != null && nWarning.getNewsList() != null && nWarning.getNewsList().size() > 0) {
            ArrayList<NewsItem> newsItems = convertToNewsItems(nWarning.getNewsList());
            if (newsItems != null && newsItems.size() > 0) {
                final NewsListAdapter adapter = new NewsListAdapter(context, newsItems);
                recyclerView.setAdapter(adapter);
                // Reports the shown items, joined with commas by ListUtil, together with the
                // warning id.
                Analytics.trackList(context, "list_warning", "", ListUtil.join(",", newsItems), warningId);

            }
        } else {
            ToastUtil.show(context, "暂无警示内容");
            Analytics.trackList(context, "list_warning", "", "", warningId);
        }
    }

    /**
     * Builds one NewsItem per WarningNewsItem in the same order, mapping time to articleDate and
     * thumb to imgpath. This lets the shared news row layout display them.
     */
    private ArrayList<NewsItem> convertToNewsItems(ArrayList<WarningNewsItem> newsItems) {
        ArrayList<NewsItem> newsList = new ArrayList<>();
        for (WarningNewsItem wni : newsItems) {
            NewsItem newsItem = new NewsItem();
            newsItem.id = wni.id;
            newsItem.title = wni.title;
            newsItem.description = wni.description;
            newsItem.articleDate = wni.time;
            newsItem.imgpath = wni.thumb;
            newsList.add(newsItem);
        }
        return newsList;
    }

    private class NewsListAdapter extends BaseRecyclerAdapter<NewsItem> {

        NewsListAdapter(Context context, List<NewsItem> lists) {
            super(context, lists, R.layout.view_news_list_item);
        }

        @Override
        public void bindItem(RecyclerViewHolder holder, int position) {
            final NewsItem item = getItem(position);
            // setNewsItem fills the shared news row layout from the converted item.
            holder.setNewsItem(R.id.news_item, item);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNewsDetail(item);
                }
            });
        }
    }

    /**
     * Orders numeric id strings from highest to lowest.
     */
    private class IdDescendingComparator implements Comparator {


        @Override
        public int compare(Object o1, Object o2) {
            return compareIds((String) o1, (String) o2);
        }

        public int compareIds(String s1, String s2) {
            int integer1 = Integer.valueOf(s1);
            int integer2 = Integer.valueOf(s2);
            // Returns 1 when the first id is smaller, so larger ids come first; for example,
            // compareIds("3", "12") is 1. Ids that are not plain integers, including ones with
            // spaces, make Integer.valueOf throw NumberFormatException, which aborts the sort in
            // onCreate.
            return  integer1 < integer2 ? 1 : (integer1 == integer2 ? 0 : - 1);
        }
    }

}
