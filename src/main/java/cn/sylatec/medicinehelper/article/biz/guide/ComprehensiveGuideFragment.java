/*
 * Builds the comprehensive guide tab: two search bars that open guide search, a block of up to
 * three newest guides, a featured topic card, and entry rows to other guide lists. onCreateView
 * wires the views and then calls loadContent. That either shows the no-network page or fires two
 * independent requests. Each request callback sets its own flag and calls updateVisibility, which
 * waits until both have reported and then picks the loaded layout or the placeholder layout. While
 * the placeholder layout is shown, a network receiver registered in onActivityCreated and removed
 * in onDestroyView reloads the page once a connection returns. Scrolling past a fixed height
 * reveals a sticky copy of the search bar.
 */
package cn.sylatec.medicinehelper.article.biz.guide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.sylatec.medicinehelper.article.R;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;
import cn.sylatec.medicinehelper.common.image.ImageLoader;
import cn.sylatec.medicinehelper.common.util.IntentFilterUtils;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.CommonRspGuide;
import cn.sylatec.medicinehelper.common.model.GuideCategoryBean;
import cn.sylatec.medicinehelper.common.model.variant.GuideVariant;
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi;
import cn.sylatec.medicinehelper.common.network.api.SubjectGuideApi;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.util.DensityUtil;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.medicinehelper.common.widgets.standard.GuideItemView;

import java.util.ArrayList;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

/**
 * 指南分类 - 综合列表页
 */
public class ComprehensiveGuideFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Arguments stay empty; nothing here reads them, and the fragment fetches all of its content
     * itself.
     */
    public static ComprehensiveGuideFragment newInstance() {
        Bundle args = new Bundle();
        ComprehensiveGuideFragment fragment = new ComprehensiveGuideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private ScrollView scrollView;
    private DrugsSearchView searchView;
    private DrugsSearchView stickySearchView;
    private View stickyHeaderView;

    /**
     * Each flag turns true when its request ends, on success or failure, and nothing here sets it
     * back. After the first round, every later callback therefore reaches updateVisibility
     * directly.
     */
    private boolean variantsLoaded = false;
    private boolean specialLoaded = false;

    // 通知断网/有网
    private BroadcastReceiver receiver;
    /**
     * True only while updateVisibility is showing the placeholder layout. The receiver reloads
     * only in that state, so a page that loaded is not refetched on every connectivity change.
     */
    private boolean isInTabNewestGuide;

    // Net failed
    private View contentView;
    private View emptyView;

    // Newest Guides
    private GuideItemView newestGuide1, newestGuide2, newestGuide3;
    private LinearLayout newestHolder;
    private LinearLayout newestGuidesLayout;

    // Special Guide
    private View specialGuideView;
    private TextView topicTitleView, topicDescView;
    private ImageView topicPicView;
    private LinearLayout specialHolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comprehensive_guide, container, false);
        // Set before any click handler can run, since every analytics call in this class passes
        // pageName.
        pageName = "guide_comprehensive";

        initSearchViews(view);
        initViews(view);
        // Loading comes last because loadContent and its callbacks write to the views that the two
        // init calls look up.
        loadContent();
        return view;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDestroyView, so the receiver lives only as long as
        // the view it reloads.
        registerNetworkReceiver();
    }

    private void registerNetworkReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reloads only when the placeholder layout is up and a connection of any type
                // exists. A page whose first load found no network never went through
                // updateVisibility, so isInTabNewestGuide is still false and the refresh button
                // reloads it instead.
                if (isInTabNewestGuide && NetworkUtils
                        .getNetworkType(context) != NetworkUtils.NetworkType.NETWORK_NO) {
                    loadContent();
                    // 刷新页面
                }
            }
        };
        context.registerReceiver(receiver, IntentFilterUtils.createNetworkFilter());
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        context.unregisterReceiver(receiver);
    }

    private void initSearchViews(View view) {
        searchView = view.findViewById(R.id.search);
        stickyHeaderView = view.findViewById(R.id.view_main_search_clps);
        stickySearchView = view.findViewById(R.id.searchSticker);

        searchView.setHint("搜指南");
        // Both bars are display-only; their search listeners open SearchGuideActivity and pass in
        // whichever bar was tapped.
        searchView.setEditTextEnable(false);
        stickySearchView.setHint("搜指南");
        stickySearchView.setEditTextEnable(false);

        searchView.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent(context, "guide_category",
                        "click_guide_search");
                SearchGuideActivity.start(getActivity(), searchView);
            }
        });
        stickySearchView.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent(context, "guide_category",
                        "click_guide_search");
                SearchGuideActivity.start(getActivity(), stickySearchView);
            }
        });
    }

    private void loadContent() {
        // With no network the no-network page is shown and no request is made, so both loaded
        // flags keep their values.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            showNetworkState(false);
            return;
        }
        showNetworkState(true);
        // The two requests run concurrently and may finish in either order; updateVisibility
        // reconciles them.
        loadNewestGuides();
        loadSpecialGuide();
    }

    private void loadSpecialGuide() {
        // Asks for page 1 of the categories under "0" and uses only the first entry as the
        // featured topic.
        addDisposable(SubjectGuideApi.getInstance()
                .fetchGuideCategories("0", String.valueOf(1),
                        new ResultCallback<CommonRspGuide<GuideCategoryBean>>() {
                            @Override public void onError(Throwable ex) {
                                specialLoaded = true;
                                updateVisibility(false);
                                ToastUtil.showError(context);
                            }

                            @Override public void onSuccess(
                                    CommonRspGuide<GuideCategoryBean> guideRsp) {
                                specialLoaded = true;
                                // Visibility is updated before the data check. An empty response
                                // still counts as loaded and shows the card with whatever text and
                                // image it already held.
                                updateVisibility(true);
                                if (guideRsp.data == null || guideRsp.data
                                        .isEmpty()) {
                                    return;
                                }

                                GuideCategoryBean category = guideRsp.data
                                        .get(0);
                                topicTitleView.setText(category.title);
                                topicDescView.setText(category.description);
                                ImageLoader.load(getActivity(), category.picUrl, topicPicView);

                                // The listener captures this response's category, so after a
                                // reload a tap opens the newest topic.
                                specialGuideView
                                        .setOnClickListener(new View.OnClickListener() {
                                            @Override public void onClick(View v) {
                                                AnalyticsUtils
                                                        .trackEventWithIds(context,
                                                                pageName,
                                                                "click_guide_topic",
                                                                String.valueOf(category.id),
                                                                "");
                                                ComprehensiveGuideFragment.this
                                                        .startActivity(GuideListActivity
                                                                .newIntent(
                                                                        context,
                                                                        category.title,
                                                                        String.valueOf(
                                                                                category.id),
                                                                        1));
                                            }
                                        });
                            }
                        }));
    }

    /**
     * Does nothing until both requests have reported. The argument comes from whichever callback
     * finishes second. For example, if the newest guides load and then the topic request fails,
     * that failure passes false, and the placeholder layout is shown even though newest guides
     * were bound.
     */
    private void updateVisibility(boolean hasNewest) {
        if (!variantsLoaded || !specialLoaded) {
            return;
        }
        // True hides both placeholder holders and shows the real newest list. False shows the
        // placeholders and keeps the topic card visible, since specialHolder sits inside it.
        if (hasNewest) {
            isInTabNewestGuide = false;
            newestHolder.setVisibility(View.GONE);
            specialHolder.setVisibility(View.GONE);
            newestGuidesLayout.setVisibility(View.VISIBLE);
            specialGuideView.setVisibility(View.VISIBLE);
        } else {
            isInTabNewestGuide = true;
            newestGuidesLayout.setVisibility(View.GONE);
            specialGuideView.setVisibility(View.VISIBLE);
            newestHolder.setVisibility(View.VISIBLE);
            specialHolder.setVisibility(View.VISIBLE);
        }
    }

    private void loadNewestGuides() {
        // subscribeOn and unsubscribeOn keep the request on an io thread, while observeOn moves
        // both consumers to the main thread, where they touch views.
        addDisposable(ProDrugApi.getInstance()
                .fetchGuideVariant("10", "0", "1", "10")
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<CommonResults<GuideVariant>>() {
                    @Override
                    public void accept(CommonResults<GuideVariant> guideRsp) {
                        variantsLoaded = true;
                        // Success passes true even when the results turn out invalid; in that case
                        // the rows keep what they showed before.
                        updateVisibility(true);
                        if (!guideRsp.resultsValid()) {
                            return;
                        }
                        bindNewestGuides(guideRsp.results.items);
                    }
                }, new Consumer<Throwable>() {
                    @Override public void accept(Throwable throwable) {
                        variantsLoaded = true;
                        // On failure only the flag and the layout change; unlike the topic
                        // request, no error toast is shown.
                        updateVisibility(false);
                    }
                }));
    }

    private void bindNewestGuides(ArrayList<GuideVariant> guideVariants) {
        // All rows and dividers are reset first, so a shorter list after a reload leaves no stale
        // rows or lines.
        newestGuide1.setVisibility(View.GONE);
        newestGuide2.setVisibility(View.GONE);
        newestGuide3.setVisibility(View.GONE);

        newestGuide1.setDividerVisible(false);
        newestGuide2.setDividerVisible(false);
        newestGuide3.setDividerVisible(false);

        if (guideVariants == null) {
            return;
        }

        // Indices 0, 1 and 2 past the end of the list are treated as null entries. Null entries
        // are skipped.
        GuideVariant variant1 = guideVariants.size() > 0 ? guideVariants.get(0) : null;
        if (variant1 != null) {
            newestGuide1.bindGuideVariant(variant1);
            newestGuide1.setVisibility(View.VISIBLE);
            bindGuideClick(newestGuide1, variant1);
        }

        // A row's divider is switched on only when the next slot is bound. For a list of two, rows
        // 1 and 2 show with a divider under row 1 only. For [a, null, c], rows 1 and 3 show, row 1
        // gets no divider, and the divider turned on belongs to the hidden row 2.
        GuideVariant variant2 = guideVariants.size() > 1 ? guideVariants.get(1) : null;
        if (variant2 != null) {
            newestGuide2.bindGuideVariant(variant2);
            newestGuide2.setVisibility(View.VISIBLE);
            newestGuide1.setDividerVisible(true);
            bindGuideClick(newestGuide2, variant2);
        }

        GuideVariant variant3 = guideVariants.size() > 2 ? guideVariants.get(2) : null;
        if (variant3 != null) {
            newestGuide3.bindGuideVariant(variant3);
            newestGuide3.setVisibility(View.VISIBLE);
            newestGuide2.setDividerVisible(true);
            bindGuideClick(newestGuide3, variant3);
        }
    }

    /**
     * variant is final because the anonymous listener captures it. Each row opens the guide
     * summary by id, title and file type, then logs the click with that id.
     */
    private void bindGuideClick(GuideItemView itemView, final GuideVariant variant) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Navigator.openGuideSummaryWithIndex(variant.id, variant.title, variant.fileType);
                AnalyticsUtils.trackEventWithIds(context, pageName,
                        "click_guide", String.valueOf(variant.id), "");
            }
        });
    }

    /**
     * Content and the no-network page are exclusive: exactly one is VISIBLE and the other is GONE.
     */
    private void showNetworkState(boolean hasNetwork) {
        contentView.setVisibility(hasNetwork ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(!hasNetwork ? View.VISIBLE : View.GONE);
    }

    private void initViews(View view) {
        contentView = view.findViewById(R.id.ll_content);
        emptyView = view.findViewById(R.id.page_no_network);
        View refresh = view.findViewById(R.id.net_work_refresh);
        // Made visible so the no-network page offers a retry, which reruns loadContent.
        refresh.setVisibility(View.VISIBLE);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                loadContent();
            }
        });
        // Sets the initial state from connectivity; loadContent runs right after and sets it
        // again.
        showNetworkState(NetworkUtils.isNetworkAvailable(getActivity()));

        view.findViewById(R.id.rl_more_new_guide).setOnClickListener(this);
        scrollView = view.findViewById(R.id.scrollView);
        newestGuide1 = view.findViewById(R.id.newest_guide_1);
        newestGuide2 = view.findViewById(R.id.newest_guide_2);
        newestGuide3 = view.findViewById(R.id.newest_guide_3);

        view.findViewById(R.id.rl_dep_entrance).setOnClickListener(this);
        view.findViewById(R.id.rl_more_framers).setOnClickListener(this);

        view.findViewById(R.id.rl_more_special).setOnClickListener(this);
        specialGuideView = view.findViewById(R.id.special_guide);
        topicTitleView = view.findViewById(R.id.tv_topic_title);
        topicDescView = view.findViewById(R.id.tv_topic_desc);
        topicPicView = view.findViewById(R.id.iv_topic_pic);

        newestHolder = view.findViewById(R.id.ll_newest_holder);
        newestGuidesLayout = view.findViewById(R.id.ll_newest_guides);
        // Looked up inside specialGuideView, so that view must be assigned first. This is the
        // placeholder shown within the topic card.
        specialHolder = specialGuideView.findViewById(R.id.holder);

        // 61.5dp converted to pixels, roughly 123px on a 2x-density screen. It is the scroll
        // offset at which the sticky search bar appears.
        final int headerHeight = DensityUtil.dp2px(context, 61.5f);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {
                    @Override public void onScrollChanged() {
                        if (scrollView.getScrollY() > headerHeight) {
                            stickyHeaderView.setVisibility(View.VISIBLE);
                        } else {
                            // INVISIBLE keeps the sticky header's layout space, so toggling it
                            // does not shift the content below.
                            stickyHeaderView.setVisibility(View.INVISIBLE);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Dispatches the four entry rows registered in initViews by view id. Each one opens its
        // screen and then logs a distinct event.
        int id = v.getId();
        if (id == R.id.rl_more_new_guide) {
            Navigator.openGuideList(101, 0L);
            AnalyticsUtils.trackEventWithIds(context, pageName,
                    "click_guide_more", "", "");
        } else if (id == R.id.rl_dep_entrance) {
            DepartmentGuidesActivity.launch(getActivity());
            AnalyticsUtils.trackEventWithIds(context, pageName,
                    "click_guide_section_entrance", "", "");
        } else if (id == R.id.rl_more_framers) {
            GuideFramersListActivity.start(getActivity());
            AnalyticsUtils.trackEventWithIds(context, pageName,
                    "click_guide_maker_entrance", "", "");
        } else if (id == R.id.rl_more_special) {
            SpecialGuideActivity.start(getActivity());
            AnalyticsUtils.trackEventWithIds(context, pageName,
                    "click_guide_topic_more", "", "");
        }
    }
}
