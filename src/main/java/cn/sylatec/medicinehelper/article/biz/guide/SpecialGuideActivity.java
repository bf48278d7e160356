/*
 * Shows a paged list of topic guides, and a tap opens the guide list for that topic. onCreate
 * builds the toolbar and the list, then loads the first page. The adapter's load-more listener
 * goes through loadNextPage to fetch later pages, and the status layout's refresh repeats the
 * first-page load. All loads share pageBean, which tracks the current page and the total, and
 * guides, which backs the adapter and is also indexed on item click.
 */
package cn.sylatec.medicinehelper.article.biz.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import cn.sylatec.medicinehelper.article.R;
import cn.sylatec.medicinehelper.common.adapter.BaseLoadMoreAdapter;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.image.ImageLoader;
import cn.sylatec.medicinehelper.common.model.CommonPageBean;
import cn.sylatec.medicinehelper.common.model.CommonRspGuide;
import cn.sylatec.medicinehelper.common.model.GuideCategoryBean;
import cn.sylatec.medicinehelper.common.network.api.SubjectGuideApi;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.widgets.DividerDecoration;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;

/**
 * 专题指南列表页
 */
public class SpecialGuideActivity extends BaseSwipeBackActivity {

    /**
     * Needs no extras; the activity fetches everything it shows.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SpecialGuideActivity.class);
        context.startActivity(intent);
    }

    private CommonPageBean pageBean;
    /**
     * Backs the adapter, which is why the click handler can look a row up here by adapter
     * position.
     */
    private ArrayList<GuideCategoryBean> guides = new ArrayList<>();
    private RecyclerView recyclerView;
    private StatusController loadingHelper;
    private BaseQuickAdapter<GuideCategoryBean, BaseViewHolder> adapter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_loading_list);
        pageName = "topic_guide_list";

        initToolbarView();
        initViews();
        // False marks the first-page load, so its errors go to the status layout rather than to
        // the load-more footer.
        loadData(false);
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setVisibility(View.GONE);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration(SpecialGuideActivity.this,
                R.drawable.divider_ebebeb_half, 1,
                getResources().getDimensionPixelSize(R.dimen.dimen_16),
                getResources().getDimensionPixelSize(R.dimen.dimen_16)));

        pageBean = new CommonPageBean(10);

        initAdapter();
        recyclerView.setAdapter(adapter);

        // Wraps the list in a status layout. Its refresh shows the loading state and reruns
        // loadData(false) for pageBean's current page.
        loadingHelper = StatusController.wrap(recyclerView, true, new StatusProvider() {
            @Override public void onNetworkRefresh(View v) {
                super.onNetworkRefresh(v);
                loadingHelper.showLoading();
                loadData(false);
            }

            @Override public boolean isRefreshable() {
                return true;
            }
        });
    }

    private void initAdapter() {
        adapter = new BaseLoadMoreAdapter<GuideCategoryBean, BaseViewHolder>(
                R.layout.layout_special_guide_item, guides) {
            @Override protected void convert(BaseViewHolder helper, GuideCategoryBean item) {
                // setGone with false hides the item layout's holder view, so each row shows only
                // the title, description and picture.
                helper.setGone(R.id.holder, false);
                helper.setText(R.id.tv_topic_title, item.title);
                helper.setText(R.id.tv_topic_desc, item.description);

                ImageLoader.load(recyclerView, item.picUrl, (ImageView) helper.getView(R.id.iv_topic_pic));
            }
        };

        // position indexes guides directly. This holds because no header is added and guides is
        // the adapter's own list.
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view,
                    int position) {
                GuideCategoryBean category = guides.get(position);
                AnalyticsUtils.trackEventWithIds(mContext, pageName,
                        "click_guide_topic", String.valueOf(category.id), "");

                SpecialGuideActivity.this.startActivity(GuideListActivity
                        .newIntent(mContext, category.title,
                                String.valueOf(category.id),
                                1));
            }
        });

        // Load-more is bound to recyclerView and routes every request through loadNextPage.
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override public void onLoadMoreRequested() {
                loadNextPage();
            }
        }, recyclerView);
    }

    private void loadNextPage() {
        // pageBean decides isLastPage against the total stored from the last non-empty response.
        // At the end the footer is finished instead of fetching another page.
        if (!pageBean.isLastPage()) {
            pageBean.getNextPage();
            loadData(true);
        } else {
            adapter.loadMoreEnd();
        }
    }

    /**
     * loadMore false covers the first page and the retry button. Every error on that first load
     * reaches the status layout.
     */
    private void loadData(final boolean loadMore) {
        // The first argument stays "0" and the page number comes from pageBean, so a load-more
        // call fetches the page that loadNextPage just advanced to.
        SubjectGuideApi.getInstance()
                .fetchGuideCategories("0", String.valueOf(pageBean.getCurrent()),
                        new ResultCallback<CommonRspGuide<GuideCategoryBean>>() {
                            @Override public void onError(Throwable ex) {
                                if (!loadMore) {
                                    StatusController.handleError(loadingHelper, ex);
                                }
                                if (loadMore) {
                                    // The page advanced by loadNextPage is stepped back, so the
                                    // retry asks for the failed page again.
                                    pageBean.setCurrent(pageBean.getCurrent() - 1);
                                    adapter.loadMoreFail();
                                }
                            }

                            @Override
                            public void onSuccess(
                                    CommonRspGuide<GuideCategoryBean> guideRsp) {
                                // Null or empty data ends the loading state. The total and the
                                // list stay as they were, and a page already advanced by
                                // loadNextPage stays advanced.
                                if (guideRsp.data == null || guideRsp.data
                                        .isEmpty()) {
                                    if (loadMore) {
                                        adapter.loadMoreEnd();
                                    } else {
                                        loadingHelper.showContent();
                                    }
                                    return;
                                }

                                // The total is refreshed on every non-empty page, so isLastPage
                                // reflects the latest count.
                                pageBean.setTotal(guideRsp.count);
                                // Each branch appends the rows to guides, the adapter's list.
                                if (loadMore) {
                                    adapter.addData(guideRsp.data);
                                    adapter.loadMoreComplete();
                                } else {
                                    guides.addAll(guideRsp.data);
                                    // On the first page, guides is empty before the append.
                                    // setNewData then rebinds the same list, and showContent
                                    // replaces the loading state.
                                    adapter.setNewData(guides);
                                    loadingHelper.showContent();
                                }
                            }
                        });
    }

    private void initToolbarView() {
        Toolbar mToolbar = findViewById(R.id.toolbar);
        // The custom toolbar view carries the title and is installed into the Toolbar by
        // initToolbar.
        DrugsToolbarView toolbarView = new DrugsToolbarView(mContext);
        toolbarView.setTitle("专题");
        initToolbar(mToolbar, toolbarView);
    }
}
