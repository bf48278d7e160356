/*
 * Shows a paged list of guides filtered by a department subject and sorted in one of two orders,
 * with two drop-down popups to change the filter and the sort. On create it builds the list and
 * both popups, then fetches the subjects. Only when that fetch succeeds, or fails for a
 * non-network reason, does it set subjectsLoaded and request the first page of guides.
 * selectedChildId and sortType are shared state that loadGuides reads on every request; the two
 * inner adapters and the sort rows change them and trigger a fresh load. The chosen parent and
 * child ids are saved in shared preferences and restored by bindSubjects on the next subject
 * fetch, and returning from a guide refreshes that row's downloaded flag.
 */
package cn.sylatec.medicinehelper.article.biz.guide;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sylatec.medicinehelper.article.ArticleResources;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.CommonApplication.CacheUtil;
import cn.sylatec.medicinehelper.common.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.common.model.CommonPageBean;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.Subject;
import cn.sylatec.medicinehelper.common.model.SubjectResponse;
import cn.sylatec.medicinehelper.common.model.variant.GuideVariant;
import cn.sylatec.medicinehelper.common.network.api.SubjectGuideApi;
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.SharedPrefsUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.common.widgets.standard.GuideItemView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Handles clicks on the two header controls itself; the popup rows and the inner adapters handle
 * their own clicks.
 */
public class DepartmentGuidesActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private View rootView;
    /**
     * Header labels: sectionText shows the chosen child subject's name and sortText the current
     * order, both rewritten after a choice in a popup.
     */
    private TextView sectionText, sortText;
    private ImageView sectionArrow, sortArrow;
    private PopupWindow sortPopup, sectionPopup;
    private RecyclerView recyclerView;
    private BaseQuickAdapter<GuideVariant, BaseViewHolder> guideAdapter;
    /**
     * Wraps recyclerView and switches it between loading, content, error and no-network views.
     */
    private StatusController loadingHelper;

    private TextView sortByTimeText, sortByHotText;
    private ImageView sortByTimeIcon, sortByHotIcon;
    /**
     * These values are only compared for equality; loadGuides sends "10" for SORT_BY_TIME and "11"
     * for any other value.
     */
    private int SORT_BY_TIME = 17;
    private int SORT_BY_HOT = 18;
    /**
     * Starts as SORT_BY_TIME, so the first request sends "10".
     */
    private int sortType = SORT_BY_TIME;
    /**
     * -1 means no child subject is chosen, and loadGuides then sends "0" as the subject parameter.
     * It is set from saved preferences in bindSubjects or by a click in SubjectChildAdapter.
     */
    private int selectedChildId = -1;
    /**
     * Backing list shared with guideAdapter; fresh loads clear and refill it, while load-more
     * appends through the adapter.
     */
    private ArrayList<GuideVariant> guides = new ArrayList<>();
    /**
     * Gates both header popups and is set once subjects arrive or fail with a non-network error.
     */
    private boolean subjectsLoaded = false;

    private ArrayList<Subject> parentSubjects = new ArrayList<>();
    private ArrayList<Subject> childSubjects = new ArrayList<>();
    /**
     * Maps a parent subject id to its child subjects; key -1 belongs to the synthetic
     * all-departments entry.
     */
    private SparseArray<ArrayList<Subject>> subjectsByParent = new SparseArray<>();
    private SubjectParentAdapter parentAdapter;
    private SubjectChildAdapter childAdapter;

    /**
     * Index of the row opened last; onResume uses it with needRefresh to refresh that row's
     * download flag.
     */
    private int clickedPosition;
    private boolean needRefresh;

    /**
     * Paging state for guide requests; the page size is set to 20 in onCreate.
     */
    private CommonPageBean pager = new CommonPageBean();
    /**
     * Latest guide request; a fresh load disposes it so an older response cannot land in the new
     * list.
     */
    private Disposable guideRequest;

    /**
     * Starts the screen with no extras; the filter comes from preferences and the list from the
     * network.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, DepartmentGuidesActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ArticleResources.ArticleLayout.activity_guide_department);

        // pageName labels every analytics event sent from this screen.
        pageName = "section_guide_list";

        // Each request asks for 20 guides, and a first page that does not fill the screen turns
        // load-more off (see loadGuides).
        pager.setSize(20);

        // bindSubjects, reached from loadSubjects, writes into sectionText and into adapters
        // created by initViews and initSortPopups, so those two must run first.
        setupToolbar();
        initViews();
        initSortPopups();
        loadSubjects();
    }

    private void initViews() {
        rootView = findViewById(ArticleResources.ArticleId.guideDepartmentRoot);

        // Both the label and the arrow of each header open the same popup.
        TextView all_section = (TextView) findViewById(ArticleResources.ArticleId.all_section);
        ImageView arrow_section = (ImageView) findViewById(ArticleResources.ArticleId.arrow_section);
        TextView newest = (TextView) findViewById(ArticleResources.ArticleId.newest);
        ImageView arrow_newest = (ImageView) findViewById(ArticleResources.ArticleId.arrow_newest);
        sectionText = all_section;
        sectionArrow = arrow_section;
        sortText = newest;
        sortArrow = arrow_newest;
        all_section.setOnClickListener(this);
        arrow_section.setOnClickListener(this);
        newest.setOnClickListener(this);
        arrow_newest.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(ArticleResources.ArticleId.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Each row is a GuideItemView bound to the whole GuideVariant.
        guideAdapter = new BaseQuickAdapter<GuideVariant, BaseViewHolder>(ArticleResources
                .ArticleLayout.layout_guide_item, guides) {
            @Override
            protected void convert(BaseViewHolder baseViewHolder, GuideVariant guideVariant) {
                GuideItemView item = (GuideItemView) baseViewHolder.getView(ArticleResources.ArticleId.GuideItemView);
                item.bindGuideVariant(guideVariant);
            }
        };
        guideAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                // Guards against a position past the end of the backing list.
                if (i < guides.size()) {
                    GuideVariant variant = guides.get(i);

                    AnalyticsUtils.trackEventWithIds(mContext, pageName, "click_guide", variant.id
                            + "", "");

                    Navigator.openGuideSummaryWithIndex(variant.id, variant.title, variant.fileType);

                    // Marks the row so onResume can update its download flag once the user comes
                    // back.
                    needRefresh = true;
                    clickedPosition = i;
                }
            }
        });
        guideAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {

            @Override
            public void onLoadMoreRequested() {
                // Load-more requests another page unless the pager reports the last page; in that
                // case the footer shows the end of the list.
                if (!pager.isLastPage()) {
                    loadGuides(true);
                } else {
                    guideAdapter.loadMoreEnd();
                }
            }
        }, recyclerView);
        recyclerView.setAdapter(guideAdapter);

        // The no-network view offers a refresh, which restarts from the subjects because the guide
        // request depends on the restored child selection.
        loadingHelper = StatusController.wrap(recyclerView, true, new StatusProvider() {
            @Override
            public boolean isRefreshable() {
                return true;
            }

            @Override
            public void onNetworkRefresh(View refreshView) {
                super.onNetworkRefresh(refreshView);

                loadingHelper.showLoading();
                loadSubjects();
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(ArticleResources.ArticleId.toolbar);
        DrugsToolbarView titleView = new DrugsToolbarView(mContext);
        titleView.setTitle("按科室查询");
        initToolbar(toolbar, titleView);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ArticleResources.ArticleId.all_section || id == ArticleResources.ArticleId.arrow_section) {
            // Before subjects arrive the popups would be empty, so a toast is shown instead.
            if (subjectsLoaded) {
                sectionArrow.setImageResource(ArticleResources.ArticleDrawable.solid_arrow_up);
                sectionPopup.showAtLocation(rootView, Gravity.TOP, 0, 0);
            } else {
                ToastUtil.showToast(this, "正在获取科室信息");
            }
            // This event is recorded whether or not the popup opened, unlike the sort event below.
            AnalyticsUtils.trackEvent(mContext, pageName, "click_section");

        } else if (id == ArticleResources.ArticleId.newest || id == ArticleResources.ArticleId.arrow_newest) {
            if (subjectsLoaded) {
                AnalyticsUtils.trackEvent(mContext, pageName, "click_sort");
                showSortPopup();
            } else {
                ToastUtil.showToast(this, "正在获取科室信息");
            }
        }
    }

    /**
     * Refreshes the highlight from sortType before showing, so the popup reflects the current
     * order, then points the arrow up; the dismiss listener points it down again.
     */
    private void showSortPopup() {
        if (sortPopup != null) {
            updateSortState();

            sortPopup.showAtLocation(rootView, Gravity.TOP, 0, 0);
            sortArrow.setImageResource(ArticleResources.ArticleDrawable.solid_arrow_up);
        }
    }

    /**
     * Highlights exactly one of the two rows: the active order gets accent colour, bold text and a
     * visible icon, and the other gets plain styling and a hidden icon.
     */
    private void updateSortState() {
        boolean isSortByTime = sortType == SORT_BY_TIME;
        if (isSortByTime) {
            sortByTimeText.setTextColor(getResources().getColor(ArticleResources.ArticleColor.colorAccent));
            sortByTimeText.setTypeface(null, Typeface.BOLD);
            sortByTimeIcon.setVisibility(View.VISIBLE);
            sortByHotText.setTextColor(getResources().getColor(ArticleResources.ArticleColor.color_333333));
            sortByHotText.setTypeface(null, Typeface.NORMAL);
            sortByHotIcon.setVisibility(View.GONE);
        } else {
            sortByTimeText.setTextColor(getResources().getColor(ArticleResources.ArticleColor.color_333333));
            sortByTimeText.setTypeface(null, Typeface.NORMAL);
            sortByTimeIcon.setVisibility(View.GONE);
            sortByHotText.setTextColor(getResources().getColor(ArticleResources.ArticleColor.colorAccent));
            sortByHotText.setTypeface(null, Typeface.BOLD);
            sortByHotIcon.setVisibility(View.VISIBLE);
        }
    }

    private void initSortPopups() {
        // Its bottom edge sets the height of the dim masks in both popups.
        final View contentDiv = findViewById(ArticleResources.ArticleId.content_div);

        //按时间热度排序
        View sortPopView = View.inflate(this, ArticleResources.ArticleLayout.layout_pop_menu_sort, null);
        final View sortMask = sortPopView.findViewById(ArticleResources.ArticleId.fl_toolbar_mask);

        // A full-width popup; being focusable and outside-touchable lets a tap elsewhere or Back
        // dismiss it.
        sortPopup = new PopupWindow(sortPopView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        sortPopup.setOutsideTouchable(true);
        sortPopup.setFocusable(true);

        // Resets the arrow however the popup closes, whether by a choice, a mask tap or Back.
        sortPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                sortArrow.setImageResource(ArticleResources.ArticleDrawable.solid_arrow_down);
            }
        });

        sortByTimeText = (TextView) sortPopView.findViewById(ArticleResources.ArticleId.tv_sort_by_time);
        sortByTimeIcon = (ImageView) sortPopView.findViewById(ArticleResources.ArticleId.iv_sort_by_time);
        sortByHotText = (TextView) sortPopView.findViewById(ArticleResources.ArticleId.tv_sort_by_hot);
        sortByHotIcon = (ImageView) sortPopView.findViewById(ArticleResources.ArticleId.iv_sort_by_hot);

        // Tapping either dim area closes the menu without changing the order.
        sortPopView.findViewById(ArticleResources.ArticleId.mask).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sortPopup.dismiss();
                    }
                });
        sortMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortPopup.dismiss();
            }
        });
        sortPopView.findViewById(ArticleResources.ArticleId.rl_sort_by_time).setOnClickListener
                (new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reloads only when the order changes; picking the active order just
                        // closes the popup.
                        if (sortType != SORT_BY_TIME) {
                            sortType = SORT_BY_TIME;
                            loadGuides(false);
                        }
                        // The label and highlight are refreshed even when the order did not
                        // change.
                        sortPopup.dismiss();
                        sortText.setText(getString(ArticleResources.ArticleString.str_newest));
                        updateSortState();
                        AnalyticsUtils.trackEvent(mContext, pageName, "click_sorted_by_time");
                    }
                });
        sortPopView.findViewById(ArticleResources.ArticleId.rl_sort_by_hot).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (sortType != SORT_BY_HOT) {
                            sortType = SORT_BY_HOT;
                            loadGuides(false);
                        }
                        sortPopup.dismiss();
                        sortText.setText(getString(ArticleResources.ArticleString.str_hottest));
                        updateSortState();
                        AnalyticsUtils.trackEvent(mContext, pageName, "click_sorted_by_hot");
                    }
                });

        //科室
        View sectionPopView = View.inflate(this, ArticleResources.ArticleLayout.layout_guide_dep_sort, null);
        final View sectionMask = sectionPopView.findViewById(ArticleResources.ArticleId.fl_toolbar_mask);

        sectionPopup = new PopupWindow(sectionPopView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        sectionPopup.setOutsideTouchable(true);
        sectionPopup.setFocusable(true);
        // Posted so it runs after layout, when getBottom holds the real edge; if contentDiv ends
        // 300 px down, both masks become 300 px tall.
        contentDiv.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                        .MATCH_PARENT, contentDiv.getBottom());
                sortMask.setLayoutParams(param);
                sectionMask.setLayoutParams(param);
            }
        });
        // Same arrow reset as the sort popup, for the section header.
        sectionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                sectionArrow.setImageResource(ArticleResources.ArticleDrawable.solid_arrow_down);
            }
        });
        RecyclerView prtRecycler = (RecyclerView) sectionPopView.findViewById(ArticleResources.ArticleId.rv_sbj_sub_prt);
        prtRecycler.setLayoutManager(new LinearLayoutManager(this));
        RecyclerView chdRecycler = (RecyclerView) sectionPopView.findViewById(ArticleResources.ArticleId.rv_sbj_sub_chd);
        chdRecycler.setLayoutManager(new LinearLayoutManager(this));
        // The adapters share the activity's lists; bindSubjects refills those lists and then calls
        // replaceData on both adapters.
        parentAdapter = new SubjectParentAdapter(this, parentSubjects);
        prtRecycler.setAdapter(parentAdapter);

        childAdapter = new SubjectChildAdapter(this, childSubjects);
        chdRecycler.setAdapter(childAdapter);

        sectionMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sectionPopup.dismiss();
            }
        });
    }

    private void loadSubjects() {
        addDisposable(SubjectGuideApi.getInstance().fetchSubject(new ResultCallback<SubjectResponse>() {
            @Override
            public void onSuccess(SubjectResponse response) {
                // Set before bindSubjects so the header popups also open when the response holds
                // no subjects.
                subjectsLoaded = true;
                // Guides are requested after bindSubjects runs, so this request reads
                // selectedChildId after any saved child is restored.
                bindSubjects(response);
                loadGuides(false);
            }

            @Override
            public void onError(Throwable e) {
                // A network failure stops at the no-network view, whose refresh retries this
                // method; any other failure still loads guides with the current selectedChildId.
                if (NetworkUtils.isNetworkException(e)) {
                    loadingHelper.showNoNetwork();
                } else {
                    subjectsLoaded = true;
                    loadGuides(false);
                }
            }
        }));
    }

    private void bindSubjects(SubjectResponse response) {
        // A missing or empty response leaves the previous lists untouched, and the caller still
        // loads guides.
        if ((response == null) || (response.data == null) || (response.data.isEmpty())) return;

        // Restores the last choice saved by the adapters' click handlers; -1 means nothing was
        // saved or all departments was picked.
        int preParentId = (int) SharedPrefsUtils.getSharedData(this, "selected_dep_parent_id", -1);
        int preChildId = (int) SharedPrefsUtils.getSharedData(this, "selected_dep_child_id", -1);
        parentSubjects.clear();
        childSubjects.clear();
        subjectsByParent.clear();
        //完善数据
        final Subject allDep = new Subject();
        allDep.name = "全部科室";
        allDep.id = -1;
        allDep.parent = 0;
        parentSubjects.add(allDep);

        // The loop below overwrites this entry with the children whose parent is -1.
        subjectsByParent.put(-1, new ArrayList<Subject>());

        // Subjects with parent 0 are parents and all others are children; the saved parent is
        // marked focused, and the saved child becomes the active filter and header label.
        for (Subject subject : response.data) {
            if (subject.parent == 0) {//父科室
                if (subject.id == preParentId) {
                    subject.focusStatus = 1;
                }
                parentSubjects.add(subject);
            } else {//子科室
                if (subject.id == preChildId) {
                    selectedChildId = subject.id;
                    sectionText.setText(subject.name);
                }
                childSubjects.add(subject);
            }
        }

        // Groups children under each parent id. For example, parents -1, 5 and 8 with children
        // under 5 and 8 give three entries, and the -1 entry stays empty unless a child names -1
        // as its parent.
        for (Subject parent : parentSubjects) {
            ArrayList<Subject> subChildren = new ArrayList<>();
            for (Subject child : childSubjects) {
                if (child.parent == parent.id) {
                    subChildren.add(child);
                }
            }
            subjectsByParent.put(parent.id, subChildren);
        }
        // With no saved parent, the all-departments entry takes the focus instead.
        if (preParentId == -1) {
            parentSubjects.get(0).focusStatus = 1;
        }

        parentAdapter.replaceData(parentSubjects);
        // Shows the children of the saved parent, so with -1 this is the all-departments list.
        childAdapter.replaceData(subjectsByParent.get(preParentId));
    }

    private void loadGuides(final boolean loadMore) {
        // Load-more keeps the list and asks the pager for the next page. A fresh load disposes the
        // previous request, shows loading, clears the list and restarts at page 1.
        if (loadMore) {
            pager.getNextPage();
        } else {
            if (guideRequest != null) {
                guideRequest.dispose();
            }
            showLoadingState();
            guides.clear();
            pager.setCurrent(1);
        }
        // Sends sort code, subject id, page and page size in that order; for example, hot order,
        // child 25 and page 2 send "11", "25", "2", "20".
        addDisposable(guideRequest = ProDrugApi.getInstance().fetchGuideVariant(sortType == SORT_BY_TIME ? "10" :
                "11", selectedChildId == -1 ? "0" : selectedChildId + "", pager.getCurrent() + "",
                pager.getSize() + "")
                .map(new Function<CommonResults<GuideVariant>, CommonResults<GuideVariant>>() {
                    @Override
                    public CommonResults<GuideVariant> apply(CommonResults<GuideVariant> response)
                            throws Exception {
                        // Download flags are set here, inside map. The list is filled by the
                        // subscriber.
                        if (response.resultsValid()) {
                            markDownloaded(response.results.items);
                        }
                        return response;
                    }
                })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<CommonResults<GuideVariant>>() {
                    @Override
                    public void accept(CommonResults<GuideVariant> response) throws Exception {
                        // An invalid response empties the list, including pages already loaded.
                        if (response.resultsValid()) {
                            // The pager keeps the server's count, and the load-more listener asks
                            // this same pager whether the last page is reached.
                            pager.setTotal(response.count);
                            if (loadMore) {
                                // Load-more appends through the adapter so only the new rows are
                                // inserted; a fresh load fills guides and hands it over with
                                // setNewData below.
                                guideAdapter.addData(response.results.items);
                            } else {
                                guides.addAll(response.results.items);
                            }
                        } else {
                            guides.clear();
                        }
                        if (loadMore) {
                            guideAdapter.loadMoreComplete();
                        } else {
                            guideAdapter.setNewData(guides);
                            // If the first page does not fill the screen, load-more is switched
                            // off.
                            guideAdapter.disableLoadMoreIfNotFullPage(guideAdapter.getRecyclerView());
                            hideLoadingState();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        // A failure replaces the list with an error or no-network view; during
                        // load-more the footer is also ended so it stops requesting.
                        if (NetworkUtils.isNetworkException(e)) {
                            loadingHelper.showNoNetwork();
                        } else {
                            loadingHelper.showError();
                        }
                        if (loadMore) {
                            guideAdapter.loadMoreEnd();
                        }
                    }
                }));
    }

    /**
     * Sets download to 1 for guides found in the local cache and 0 otherwise, changing the items
     * in place and returning the same list.
     */
    private ArrayList<GuideVariant> markDownloaded(ArrayList<GuideVariant> guideVariants) {
        for (GuideVariant variant : guideVariants) {
            variant.download = CacheUtil.isDownloaded(variant.id) ? 1 : 0;
        }
        return guideVariants;
    }

    private void showLoadingState() {
        loadingHelper.showLoading();
    }

    private void hideLoadingState() {
        loadingHelper.showContent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // needRefresh is set by a row click, so this runs once per return from an opened guide.
        if (needRefresh) {
            needRefresh = false;
            // The list may have been reloaded and shortened in the meantime, so the index is
            // checked before use.
            if (clickedPosition < guides.size()) {
                GuideVariant recentRead = guides.get(clickedPosition);
                recentRead.download = CacheUtil.isDownloaded(recentRead.id) ? 1 : 0;
                guideAdapter.notifyItemChanged(clickedPosition);
            }
        }
    }

    /**
     * Left list of parents; focusStatus 1 marks the focused row.
     */
    private class SubjectParentAdapter extends BaseRecyclerAdapter<Subject> {

        /**
         * Set during binding to the row whose focusStatus is 1, so a click knows which row to
         * unfocus.
         */
        private int selectedPosition = 0;

        SubjectParentAdapter(Context context, ArrayList<Subject> data) {
            super(context, data, ArticleResources.ArticleLayout.layout_subject_parent_item);
        }

        @Override
        public void bindItem(final ItemViewHolder holder, int position) {
            final Subject subject = getItem(position);

            holder.setText(ArticleResources.ArticleId.tv_subject_prt_name, subject.name);
            if (subject.focusStatus == 1) {
                selectedPosition = position;
                holder.setTextColor(ArticleResources.ArticleId.tv_subject_prt_name,
                        ContextCompat.getColor(context, ArticleResources.ArticleColor.colorAccent));
                holder.setTypeface(ArticleResources.ArticleId.tv_subject_prt_name, Typeface.DEFAULT_BOLD);
                holder.setVisibility(ArticleResources.ArticleId.im_focus, View.VISIBLE);
            } else {
                holder.setTextColor(ArticleResources.ArticleId.tv_subject_prt_name,
                        ContextCompat.getColor(context, ArticleResources.ArticleColor.color_333333));
                holder.setTypeface(ArticleResources.ArticleId.tv_subject_prt_name, Typeface.DEFAULT);
                holder.setVisibility(ArticleResources.ArticleId.im_focus, View.GONE);
            }

            // Focus moves on every click and the child list switches to that parent's children.
            // Only the first row, all departments, also reloads guides, closes the popup and
            // clears the saved ids; other parents wait for a child to be picked.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Subject previous = getItem(selectedPosition);
                    previous.focusStatus = 0;
                    notifyItemChanged(selectedPosition);
                    selectedPosition = holder.getAdapterPosition();
                    subject.focusStatus = 1;
                    notifyItemChanged(selectedPosition);
                    childAdapter.replaceData(subjectsByParent.get(subject.id));
                    if (holder.getAdapterPosition() == 0) {
                        //全部科室
                        selectedChildId = -1;
                        loadGuides(false);

                        sectionText.setText("全部科室");
                        sectionPopup.dismiss();

                        SharedPrefsUtils.putSharedData(context, "selected_dep_parent_id", -1);
                        SharedPrefsUtils.putSharedData(context, "selected_dep_child_id", -1);
                    }
                    AnalyticsUtils.trackEventWithIds(context, pageName, "choose_section", subject.id +
                            "", "");
                }
            });
        }
    }

    /**
     * Right list of children; the selection comes from the activity's selectedChildId, not from a
     * flag on Subject.
     */
    private class SubjectChildAdapter extends BaseRecyclerAdapter<Subject> {

        private int selectedPosition = 0;

        SubjectChildAdapter(Context context, ArrayList<Subject> data) {
            super(context, data, ArticleResources.ArticleLayout.layout_subject_child_item);
        }

        @Override
        public void bindItem(final ItemViewHolder holder, int position) {
            final Subject subject = getItem(position);

            holder.setText(ArticleResources.ArticleId.tv_subject_chd_name, subject.name);
            // Comparing against the shared field makes a choice restored by bindSubjects show as
            // checked.
            if (selectedChildId == subject.id) {
                selectedPosition = position;
                holder.setTextColor(ArticleResources.ArticleId.tv_subject_chd_name,
                        ContextCompat.getColor(context, ArticleResources.ArticleColor.colorAccent));
                holder.setTypeface(ArticleResources.ArticleId.tv_subject_chd_name, Typeface
                        .DEFAULT_BOLD);
                holder.setImageRes(ArticleResources.ArticleId.iv_sub, ArticleResources.ArticleDrawable.check_guide);
            } else {
                holder.setTextColor(ArticleResources.ArticleId.tv_subject_chd_name,
                        ContextCompat.getColor(context, ArticleResources.ArticleColor.color_333333));
                holder.setTypeface(ArticleResources.ArticleId.tv_subject_chd_name, Typeface
                        .DEFAULT);
                holder.setImageRes(ArticleResources.ArticleId.iv_sub, 0);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // selectedChildId changes first, so rebinding the old row draws it unselected
                    // and the new row selected.
                    selectedChildId = subject.id;
                    notifyItemChanged(selectedPosition);//取消选中子科室
                    selectedPosition = holder.getAdapterPosition();
                    notifyItemChanged(selectedPosition);//设置新的选中子科室
                    loadGuides(false);

                    sectionText.setText(subject.name);
                    sectionPopup.dismiss();

                    // bindSubjects reads these ids back on the next subject fetch to restore this
                    // choice.
                    SharedPrefsUtils.putSharedData(context, "selected_dep_parent_id", subject
                            .parent);
                    SharedPrefsUtils.putSharedData(context, "selected_dep_child_id", subject
                            .id);
                }
            });
        }
    }
}
