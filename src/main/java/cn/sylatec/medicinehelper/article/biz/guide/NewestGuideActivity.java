/*
 * Shows a paged list of the newest guides from ApiService, twenty per page. onCreate sets up the
 * list and asks for the current page. The scroll listener tracks the last visible row and, once
 * scrolling stops at or past the loaded data, asks for the next page; appendGuides then adds it to
 * the guideItems list that the adapter was built with. Each guide's download flag is read from
 * AppData.guideCache when a page arrives. Tapping an item sets needsReload, and the flags are read
 * again in onResume when the user comes back from the guide.
 */
package cn.sylatec.medicinehelper.article.biz.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.sylatec.medicinehelper.article.R;
import cn.sylatec.medicinehelper.common.AppData;
import cn.sylatec.medicinehelper.common.adapter.CommonAdapter;
import cn.sylatec.medicinehelper.common.api.ApiService;
import cn.sylatec.medicinehelper.common.base.activity.BaseToolbarActivity;
import cn.sylatec.medicinehelper.common.model.CommonPageBean;
import cn.sylatec.medicinehelper.common.model.CommonRspGuide;
import cn.sylatec.medicinehelper.common.model.GuideItem;
import cn.sylatec.medicinehelper.common.util.ApiParams;
import cn.sylatec.medicinehelper.common.util.DateUtil;
import cn.sylatec.medicinehelper.common.util.EventTracker;
import cn.sylatec.medicinehelper.common.viewholder.ItemHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import rx.Subscriber;

/**
 * 最新指南列表页
 */
public class NewestGuideActivity extends BaseToolbarActivity {

    private Toolbar toolbar;
    private View loadingView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Paging state: initRecyclerView sets the page size, each non-empty response sets the total,
     * and loadGuides reads the current page, the next page and the last-page check from it.
     */
    private CommonPageBean commonPageBean;

    /**
     * The same list object is handed to GuideAdapter and later cleared or extended in place by
     * appendGuides.
     */
    private ArrayList<GuideItem> guideItems = new ArrayList<>();
    private GuideAdapter adapter;
    /**
     * Refreshed on every scroll event and starts at 0; it is compared with the adapter's data
     * count only when scrolling stops.
     */
    private int lastVisiblePosition;
    /**
     * Set when a guide is opened, then consumed once in onResume to refresh the download flags.
     */
    private boolean needsReload;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, NewestGuideActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_loading_list);
        // pageName is also sent with each item-click tracking event.
        pageName = "guide_list_new";

        initRecyclerView();
        // false asks for the current page rather than the next one, and makes the result replace
        // the list.
        loadGuides(false);
    }

    private void initRecyclerView() {
        loadingView = findViewById(R.id.loading);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        initToolbar();

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new GuideAdapter(this, guideItems);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads more only once scrolling has settled at the end, e.g. with 20 guides
                // loaded, a last visible position of 0 to 19 does nothing and 20 or more requests
                // the next page.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisiblePosition >= adapter.getDataCount()) {
                    loadGuides(true);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });

        commonPageBean = new CommonPageBean();
        commonPageBean.setSize(20);
    }

    private void initToolbar() {
        View customView = View.inflate(this, R.layout.simple_title_toolbar, null);
        customView.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) customView.findViewById(R.id.tv_title)).setText("最新指南");

        super.setCustomToolbar(toolbar, customView);
    }

    private void loadGuides(boolean append) {
        // A page index of 0 means no request is made: on the last page an append only finishes the
        // footer, an append otherwise uses the next page and shows the footer, and a fresh load
        // uses the current page.
        int pageIndex = 0;
        if (append) {
            if (!commonPageBean.isLastPage()) {
                pageIndex = commonPageBean.getNextPage();
                adapter.showFooter();
            } else {
                adapter.finishLoading();
            }
        } else {
            pageIndex = commonPageBean.getCurrent();
        }
        if (pageIndex != 0) {
            requestPage(pageIndex, append);
        }
    }

    /**
     * 接口请求
     *
     * @param pageIndex 页码
     */
    private void requestPage(int pageIndex, final boolean needAddFooter) {
        // needAddFooter carries loadGuides' append flag on to appendGuides, where false replaces
        // the list instead of adding to it; the page number is added to the parameters from
        // ApiParams.create.
        Map<String, String> hashMap = ApiParams.create(context);
        hashMap.put("page", String.valueOf(pageIndex));
        ApiService.getInstance().getNewestGuides(new Subscriber<CommonRspGuide<GuideItem>>() {
            @Override
            public void onCompleted() {
                showContent();
            }

            @Override
            public void onError(Throwable e) {
                // On failure the loading view is hidden and the footer finished, so the list stays
                // usable and a later idle scroll can try again.
                showContent();
                adapter.finishLoading();
                Toast.makeText(context, "加载失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(CommonRspGuide<GuideItem> result) {
                // A null or empty data list leaves both the total and the items unchanged.
                if (result.data != null && !result.data.isEmpty()) {
                    commonPageBean.setTotal(result.count);
                    appendGuides(result.data, needAddFooter);
                }
            }
        }, hashMap);
    }

    private void appendGuides(ArrayList<GuideItem> list, boolean needAddFooter) {
        for (GuideItem item : list) {
            // The download flag is recomputed from the cache on every load.
            item.download = AppData.guideCache.isDownloaded(item.id) ? 1 : 0;
        }
        // A fresh load drops the old items first, so reloading does not duplicate the first page.
        if (!needAddFooter) {
            guideItems.clear();
        }
        guideItems.addAll(list);
        // This finishLoading call is the only adapter call made after the list changes in this
        // path.
        adapter.finishLoading();
    }

    private void showContent() {
        loadingView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only after a guide was opened from this list: each loaded item's flag is recomputed
        // the same way as in appendGuides, then every row is bound again.
        if (needsReload) {
            needsReload = false;
            for (GuideItem item : guideItems) {
                item.download = AppData.guideCache.isDownloaded(item.id) ? 1 : 0;
            }
            adapter.notifyDataSetChanged();
        }
    }

    private class GuideAdapter extends CommonAdapter<GuideItem> {

        GuideAdapter(Context context, ArrayList<GuideItem> list) {
            super(context, list, R.layout.layout_guide_item);
        }

        @Override
        public void convert(ItemHolder holder, int position) {
            // Skips binding while the shared list is empty.
            if (guideItems == null || guideItems.size() == 0) {
                return;
            }
            final GuideItem guide = getItem(position);

            // 标题
            holder.setText(R.id.tv_title, guide.title);

            // 作者或编辑
            if (!TextUtils.isEmpty(guide.maker)) {
                holder.setText(R.id.tv_description, guide.maker);
            } else if (!TextUtils.isEmpty(guide.author)) {
                holder.setText(R.id.tv_description, guide.author);
            } else if (!TextUtils.isEmpty(guide.magazine) || !TextUtils.isEmpty(guide.year)) {
                // Reached only when maker and author are both empty; a null part becomes an empty
                // string and the two are joined with no separator, e.g. magazine "M" with a null
                // year shows "M".
                holder.setText(R.id.tv_description, String.format("%s%s",
                        guide.magazine != null ? guide.magazine : "",
                        guide.year != null ? guide.year : ""));
            } else {
                // Rows are recycled, so the text is cleared explicitly to avoid showing the
                // previous guide's description.
                holder.setText(R.id.tv_description, "");
            }

            // 是否下载了
            if (guide.download == 1) {
                // download is 1 only when guideCache reported the id as downloaded at the last
                // load or resume.
                holder.setVisibility(R.id.iv_guide_icon, View.VISIBLE);
                holder.setImageResource(R.id.iv_guide_icon, R.drawable.downloaded);
            } else {
                // Hidden explicitly so a recycled row does not keep a previous guide's icon.
                holder.setVisibility(R.id.iv_guide_icon, View.GONE);
            }

            // 发布日期
            Date date = DateUtil.parse(guide.publishDate, "yyyy-MM-dd");
            // The value is parsed and formatted with the same pattern, so a date that parses is
            // shown as yyyy-MM-dd; when DateUtil.parse returns null the date text is cleared.
            if (date != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                String publishDate = sdf.format(date);
                holder.setText(R.id.tv_date, publishDate);
            } else {
                holder.setText(R.id.tv_date, "");
            }

            // 点击事件
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                // Each click logs click_guide under this page's name, with the guide id turned
                // into text, then opens the guide's detail screen and sets needsReload for
                // onResume.
                @Override
                public void onClick(View v) {
                    // 统计操作
                    EventTracker.trackWithObject(mContext,
                            pageName,
                            "click_guide",
                            guide.id + "",
                            "");

                    Intent intent = SimpleGuideActivity.buildIntent(mContext, guide.id);
                    startActivity(intent);
                    // Makes onResume refresh the download icons.
                    needsReload = true;
                }
            });
        }
    }
}
