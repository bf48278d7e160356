/*
 * Shows a paged, pull-to-refresh list of guides whose data source is picked by the guide type in
 * the fragment arguments: 101 loads guide variants, 301 loads items for disId, 1 loads items for
 * guideId, and 2 merges four sections for guideId into one page. onCreate reads the arguments,
 * onCreateView and onViewCreated wire the swipe layout and the status wrapper, and
 * onActivityCreated builds the adapter and page bean before the first refreshData, since
 * requestData and its callbacks use both. Every successful page passes through prepareItems or
 * prepareVariants, which set download flags on an IO thread and then show the rows on the UI
 * thread. A row click stores its position and opens the summary, and onResume rechecks that row's
 * download state.
 */
package cn.sylatec.medicinehelper.article.biz.guide;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sylatec.medicinehelper.article.ArticleResources.ArticleId;
import cn.sylatec.medicinehelper.article.ArticleResources.ArticleLayout;
import cn.sylatec.medicinehelper.article.ArticleResources.ArticleString;
import cn.sylatec.medicinehelper.common.CommonApplication.CacheUtil;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;
import cn.sylatec.medicinehelper.common.model.CommonPageBean;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.CommonRspGuide;
import cn.sylatec.medicinehelper.common.model.GuideExpandRsp;
import cn.sylatec.medicinehelper.common.model.GuideItem;
import cn.sylatec.medicinehelper.common.model.variant.GuideVariant;
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi;
import cn.sylatec.medicinehelper.common.network.api.SubjectGuideApi;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.network.rx.RxSchedulers;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.ListJoiner;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.standard.GuideItemView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collection;
import io.reactivex.schedulers.Schedulers;

/**
 * 指南列表
 */
public class GuideFragment extends BaseFragment {
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    /**
     * Used for every guide type except 101, with guideItems as its data list; for type 101 both
     * stay null.
     */
    private GuideItemAdapter guideAdapter;
    private ArrayList<GuideItem> guideItems;

    /**
     * Used only for type 101; for every other type both stay null, and code that touches them
     * first checks guideType == 101.
     */
    private GuideVariantAdapter variantAdapter;
    private ArrayList<GuideVariant> guideVariants;

    /**
     * Holds the current page, page size and total; it is created in onActivityCreated, so nothing
     * that reads it may run earlier.
     */
    private CommonPageBean pageBean;

    /**
     * Wraps refreshLayout to switch the screen between loading, content, empty and error states.
     */
    private StatusController loadMoreHelper;
    private String guideId = "";
    private long disId;
    private int guideType;
    /**
     * Adapter position of the last clicked row, 0 until a click; onResume refreshes the row at
     * this position.
     */
    private int selectedPosition;
    private boolean loaded;

    /**
     * Passes the caller's bundle unchanged, so the caller must supply the keys that onCreate
     * reads.
     */
    public static GuideFragment newInstance(Bundle args) {
        GuideFragment fragment = new GuideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the values under the keys onCreate reads; dis_id is not set here, so Bundle.getLong
     * yields 0 unless another caller adds it.
     */
    public static GuideFragment newInstance(String gid, int guideType) {
        GuideFragment fragment = new GuideFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", gid);
        bundle.putInt("guide_ls_tp", guideType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle args = getArguments();
            // Sent to SubjectGuideApi for types 1 and 2; Bundle.getString returns null when the
            // key is absent, which replaces the "" default.
            guideId = args.getString("id");
            // dis_id comes from newInstance(Bundle) or, for type 301, from GuideListActivity,
            // which adds it to the (String, int) overload's arguments. disId is read only for type 301.
            disId = args.getLong("dis_id");
            // Chooses the request branch in requestData; a value other than 101, 301, 1 or 2 still
            // builds guideAdapter but sends no request.
            guideType = args.getInt("guide_ls_tp");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ArticleLayout.fragment_refresh_load_more_list, container, false);
        loaded = false;
        refreshLayout = (SwipeRefreshLayout) view.findViewById(ArticleId.swipe_refresh);
        recyclerView = (RecyclerView) view.findViewById(ArticleId.rv_load_more);
        // Pull to refresh always restarts from page 1 and replaces the shown rows.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The retry offered by the error view shows loading and reloads page 1 as a refresh, the
        // same as a pull to refresh; it reads pageBean, which onActivityCreated creates.
        loadMoreHelper = StatusController.wrap(refreshLayout, true, new StatusProvider() {
            @Override
            public void onNetworkRefresh(View v) {
                super.onNetworkRefresh(v);
                loadMoreHelper.showLoading();
                pageBean.setCurrent(1);
                requestData(true, pageBean.getCurrent());
            }

            @Override
            public boolean isRefreshable() {
                return true;
            }
        });

    }

    /**
     * Builds exactly one adapter, chosen by guideType; loadNextPage, requestData and onResume pick
     * the adapter by the same test, so the branches must stay in step.
     */
    private void setupRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        if (guideType == 101) {
            guideVariants = new ArrayList<GuideVariant>();
            variantAdapter = new GuideVariantAdapter();
            variantAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    selectedPosition = position;
                    // The click position indexes the adapter's data list directly, which is
                    // guideVariants after the first refresh.
                    GuideVariant variant = variantAdapter.getData().get(position);
                    AnalyticsUtils.trackEventWithIds(context, pageName, "click_guide_new", String.valueOf(variant.id), variant.title);
                    Navigator.openGuideSummaryWithIndex(variant.id, variant.title, variant.fileType);
                }
            });
            variantAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
                @Override
                public void onLoadMoreRequested() {
                    loadNextPage();
                }
            }, recyclerView);
            recyclerView.setAdapter(variantAdapter);
        } else {
            guideItems = new ArrayList<GuideItem>();
            guideAdapter = new GuideItemAdapter();
            guideAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    selectedPosition = position;
                    if (getActivity() != null) {
                        GuideItem guideItem = guideAdapter.getData().get(position);
                        // Types 1 and 2 log different analytics events; other types open the
                        // summary without logging.
                        switch (guideType) {
                            case 1:
                                AnalyticsUtils.trackEventWithIds(context, pageName, "click_guide", String.valueOf(guideItem.id), guideItem.title);
                                break;
                            case 2:
                                AnalyticsUtils.trackEventWithIds(context, pageName, "click_related_guide", String.valueOf(guideItem.id), guideItem.title);
                                break;
                        }
                        int fileType = guideItem.fileType;
                        Navigator.openGuideSummaryWithIndex(guideItem.id, guideItem.title, fileType);
                    }
                }
            });
            guideAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
                @Override
                public void onLoadMoreRequested() {
                    loadNextPage();
                }
            }, recyclerView);
            recyclerView.setAdapter(guideAdapter);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must come before refreshData because the request callbacks call the adapter and the data
        // lists it creates.
        setupRecyclerView();
        pageBean = new CommonPageBean();
        // This is the default page size. Types 101, 301 and 2 overwrite it from their responses.
        pageBean.setSize(20);
        refreshData();
    }

    private void refreshData() {
        pageBean.setCurrent(1);
        requestData(true, pageBean.getCurrent());
    }

    private void loadNextPage() {
        // The page number passed to requestData is read after getNextPage(). A failed type 1, 101
        // or 301 request rolls it back.
        if (!pageBean.isLastPage()) {
            pageBean.getNextPage();
            requestData(false, pageBean.getCurrent());
        } else {
            // Once pageBean reports the last page, no request is sent and the adapter's footer
            // shows the end of the list.
            if (guideType == 101) {
                variantAdapter.loadMoreEnd();
            } else {
                guideAdapter.loadMoreEnd();
            }
        }
    }

    /**
     * The refresh flag decides whether a result replaces the list or is appended, and whether a
     * failure shows the error state or only marks load-more as failed.
     */
    private void requestData(final boolean refresh, int page) {
        // Only the type 1 branch uses this callback; the other types build their own inline.
        ResultCallback<CommonRspGuide<GuideItem>> callback = new ResultCallback<CommonRspGuide<GuideItem>>() {
            @Override
            public void onError(Throwable e) {
                refreshLayout.setRefreshing(false);
                ToastUtil.showNetworkError(context);
                // The error state replaces the list only on a refresh. A failed next-page load
                // shows a toast, keeps the rows already shown, steps the page back and marks
                // load-more as failed, so the retry asks for that page again.
                if (refresh) StatusController.handleError(loadMoreHelper, e);
                else {
                    pageBean.setCurrent(pageBean.getCurrent() - 1);
                    // Type 1 is the only type that reaches this callback, so its load-more failure
                    // goes to guideAdapter.
                    guideAdapter.loadMoreFail();
                }
            }

            @Override
            public void onSuccess(CommonRspGuide<GuideItem> guideRsp) {
                loaded = true;
                refreshLayout.setRefreshing(false);
                handleGuideResult(guideRsp, refresh);
            }
        };
        if (guideType == 101) {
            // load variants of guide...
            addDisposable(RxSchedulers.subscribeWithSchedulers(ProDrugApi.getInstance().fetchGuideVariant("10", "0", String.valueOf(page), "10"),
                    new ResultCallback<CommonResults<GuideVariant>>() {
                        @Override
                        public void onSuccess(CommonResults<GuideVariant> rsp) {
                            loaded = true;
                            refreshLayout.setRefreshing(false);
                            handleVariantResult(rsp, refresh);
                        }

                        @Override
                        public void onError(Throwable e) {
                            refreshLayout.setRefreshing(false);
                            ToastUtil.showNetworkError(context);
                            if (refresh) StatusController.handleError(loadMoreHelper, e);
                            else {
                                pageBean.setCurrent(pageBean.getCurrent() - 1);
                                variantAdapter.loadMoreFail();
                            }
                        }
                    }));

        } else if (guideType == 301) {
            // Asks for 20 rows per page by disId; onSuccess then overwrites the bean's size with
            // the pageSize the response reports.
            addDisposable(ProDrugApi.getInstance().fetchGuideDetail(String.valueOf(disId), String.valueOf(page), "20", new ResultCallback<CommonResults<GuideItem>>() {
                @Override
                public void onError(Throwable e) {
                    refreshLayout.setRefreshing(false);
                    // This branch shows the network_unavailable string rather than calling
                    // showNetworkError.
                    ToastUtil.showToastText(context, getString(ArticleString.network_unavailable));
                    if (refresh) StatusController.handleError(loadMoreHelper, e);
                    else {
                        pageBean.setCurrent(pageBean.getCurrent() - 1);
                        guideAdapter.loadMoreFail();
                    }
                }

                @Override
                public void onSuccess(CommonResults<GuideItem> rsp) {
                    // A valid result stores the reported size and total before the items are
                    // prepared, so the next isLastPage check sees them.
                    if (rsp.resultsValid()) {
                        pageBean.setSize(rsp.pageSize);
                        pageBean.setTotal(rsp.count);
                        refreshLayout.setRefreshing(false);
                        prepareItems(rsp.results.items, refresh);
                    } else {
                        // An empty or unsuccessful first page shows the empty state.
                        refreshLayout.setRefreshing(false);
                        if (refresh) loadMoreHelper.showEmpty();
                        else guideAdapter.loadMoreFail();
                    }
                }
            }));
        } else if (guideType == 1) {
            // Type 1 keeps the default size of 20, because handleGuideResult sets only the total.
            addDisposable(SubjectGuideApi.getInstance().fetchGuideItems(String.valueOf(page), guideId, callback));
        } else if (guideType == 2) {
            // Type 2 has no paging of its own: each success is shown as a refresh of the whole
            // list.
            addDisposable(SubjectGuideApi.getInstance().fetchGuideExpand(String.valueOf(page), guideId, "1", new ResultCallback<GuideExpandRsp>() {
                @Override
                public void onError(Throwable e) {
                    refreshLayout.setRefreshing(false);
                    // Unlike the other types, an error here shows no toast and does not step the
                    // page back; only a refresh error changes the status view.
                    if (refresh) StatusController.handleError(loadMoreHelper, e);
                }

                @Override
                public void onSuccess(GuideExpandRsp guideExpandRsp) {
                    loaded = true;
                    refreshLayout.setRefreshing(false);
                    if (guideExpandRsp != null) {
                        // Sections are appended in a fixed order: original, translation, analyse,
                        // history. For example, 3 original, 0 translation, 2 analyse and 1 history
                        // rows give a list of 6.
                        ArrayList<GuideItem> guideItemList = new ArrayList<GuideItem>();
                        if (guideExpandRsp.original != null && guideExpandRsp.original.list != null) {
                            guideItemList.addAll(guideExpandRsp.original.list);
                        }
                        if (guideExpandRsp.translation != null && guideExpandRsp.translation.list != null) {
                            guideItemList.addAll(guideExpandRsp.translation.list);
                        }
                        if (guideExpandRsp.analyse != null && guideExpandRsp.analyse.list != null) {
                            guideItemList.addAll(guideExpandRsp.analyse.list);
                        }
                        if (guideExpandRsp.history != null && guideExpandRsp.history.list != null) {
                            guideItemList.addAll(guideExpandRsp.history.list);
                        }
                        // When the response or every section is empty, the list and the status
                        // view are left as they were.
                        if (!guideItemList.isEmpty()) {
                            int amount = guideItemList.size();
                            // Size and total both equal the row count (6 in the example above), so
                            // the whole result fits on one page, and it is always passed with
                            // refresh true.
                            pageBean.setSize(amount);
                            pageBean.setTotal(amount);
                            prepareItems(guideItemList, true);
                        }
                    }
                }
            }));
        }
    }

    /**
     * A null response changes nothing beyond the stopped refresh indicator in the caller.
     */
    private void handleGuideResult(CommonRspGuide<GuideItem> rsp, boolean refresh) {
        if (rsp != null) {
            // On an empty page an expired token shows a toast; on a later page the footer shows
            // the end, and on a refresh the method returns with the list and status unchanged.
            if (rsp.data == null || rsp.data.isEmpty()) {
                if (rsp.tokenExpire()) {
                    ToastUtil.showToast(context, ArticleString.login_expire);
                }
                if (!refresh) guideAdapter.loadMoreEnd();
                return;
            }
            pageBean.setTotal(rsp.count);
            prepareItems(rsp.data, refresh);
        }
    }

    /**
     * Mirrors handleGuideResult for variants, but an invalid result on a later page calls neither
     * loadMoreEnd nor loadMoreFail.
     */
    private void handleVariantResult(CommonResults<GuideVariant> rsp, boolean refresh) {
        if (rsp != null) {
            if (!rsp.resultsValid()) {
                if (rsp.tokenExpire()) {
                    ToastUtil.showToast(context, ArticleString.login_expire);
                }
                return;
            }
            pageBean.setSize(rsp.pageSize);
            pageBean.setTotal(rsp.count);
            prepareVariants(rsp.results.items, refresh);
        }
    }

    private void prepareItems(final ArrayList<GuideItem> list, final boolean refresh) {
        // The download lookup runs on an IO thread and sets the flag on the same objects that are
        // later bound, so rows show their cached state when they first appear. If the fragment has
        // no activity by then, the page is dropped and the status view is not updated.
        Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                for (GuideItem guideItem : list) {
                    guideItem.download = CacheUtil.isDownloaded(guideItem.id) ? 1 : 0;
                }
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showItems(list, refresh);
                        }
                    });
                }
            }
        });
    }

    /**
     * Same flow as prepareItems, for variants; a detached fragment drops the page in the same way.
     */
    private void prepareVariants(final ArrayList<GuideVariant> list, final boolean refresh) {
        Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                for (GuideVariant guideVariant : list) {
                    guideVariant.download = CacheUtil.isDownloaded(guideVariant.id) ? 1 : 0;
                }
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showVariants(list, refresh);
                        }
                    });
                }
            }
        });
    }

    private void showItems(ArrayList<GuideItem> list, boolean refresh) {
        // guideItems always holds every loaded page. On a refresh the whole list is handed to the
        // adapter; on a next page only the new page is passed.
        // A refresh clears the accumulated list so the first page replaces old rows.
        if (refresh) {
            guideItems.clear();
            guideItems.addAll(list);
            guideAdapter.setNewData(guideItems);
            // The library turns load-more off when the first page does not fill the RecyclerView,
            // so a short list never triggers loadNextPage.
            guideAdapter.disableLoadMoreIfNotFullPage(guideAdapter.getRecyclerView());
        } else {
            guideAdapter.addData((Collection<GuideItem>) list);
            guideAdapter.loadMoreComplete();
        }
        // Both paths switch to content, so a successful next page also clears any loading or error
        // state.
        loadMoreHelper.showContent();
        // The ids come from the whole accumulated list, so each page-view event reports every row
        // loaded so far, not only the new page.
        String ids = ListJoiner.join(",", guideItems);
        AnalyticsUtils.trackPageView(context, "list_guide", "", ids, "");
    }

    /**
     * On a refresh, setNewData makes guideVariants the adapter's data list, since
     * GuideVariantAdapter is constructed without one; later pages are appended to the adapter.
     */
    private void showVariants(ArrayList<GuideVariant> list, boolean refresh) {
        if (refresh) {
            guideVariants.clear();
            guideVariants.addAll(list);
            variantAdapter.setNewData(guideVariants);
            variantAdapter.disableLoadMoreIfNotFullPage(variantAdapter.getRecyclerView());
        } else {
            variantAdapter.addData((Collection<GuideVariant>) list);
            variantAdapter.loadMoreComplete();
        }
        loadMoreHelper.showContent();
        // As in showItems, the ids cover every variant loaded so far.
        String ids = ListJoiner.join(",", guideVariants);
        AnalyticsUtils.trackPageView(context, "list_guide", "", ids, "");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (guideType == 101) {
            // The bounds test and the null check skip the refresh when the stored position is not
            // a data row, for example before the first page has loaded.
            if (selectedPosition < variantAdapter.getItemCount()) {
                GuideVariant guideVariant = variantAdapter.getItem(selectedPosition);
                if (guideVariant != null) {
                    guideVariant.download = CacheUtil.isDownloaded(guideVariant.id) ? 1 : 0;
                    variantAdapter.notifyItemChanged(selectedPosition);
                }
            }
        } else {
            if (selectedPosition < guideAdapter.getItemCount()) {
                GuideItem guideItem = guideAdapter.getItem(selectedPosition);
                if (guideItem != null) {
                    guideItem.download = CacheUtil.isDownloaded(guideItem.id) ? 1 : 0;
                    guideAdapter.notifyItemChanged(selectedPosition);
                }
            }
        }
    }

    /**
     * Binds each GuideItem into the GuideItemView inside layout_guide_item.
     */
    private class GuideItemAdapter extends BaseQuickAdapter<GuideItem, BaseViewHolder> {

        GuideItemAdapter() {
            // The adapter takes GuideFragment.this.guideItems as it is at construction time, so
            // setupRecyclerView must assign guideItems before it creates this adapter. Otherwise the
            // adapter is built with null.
            super(ArticleLayout.layout_guide_item, GuideFragment.this.guideItems);
        }

        @Override
        protected void convert(BaseViewHolder holder, GuideItem guideItem) {
            GuideItemView itemView = (GuideItemView) holder.getView(ArticleId.GuideItemView);
            itemView.bindGuideItem(guideItem);
        }
    }

    /**
     * Starts without a data list; showVariants hands it guideVariants on the first successful
     * refresh.
     */
    private class GuideVariantAdapter extends BaseQuickAdapter<GuideVariant, BaseViewHolder> {

        GuideVariantAdapter() {
            super(ArticleLayout.layout_guide_item);
        }

        @Override
        protected void convert(BaseViewHolder holder, GuideVariant guideVariant) {
            // Uses the same row layout and view as GuideItemAdapter, but binds through
            // bindGuideVariant.
            GuideItemView itemView = (GuideItemView) holder.getView(ArticleId.GuideItemView);
            itemView.bindGuideVariant(guideVariant);
        }
    }

}
