/*
 * Builds the home screen: a collapsing app bar with a shrinking logo and search entries, shortcut
 * tiles that open tool screens, and a pull-to-refresh list of at most six news entries followed by
 * a "more" button. On view creation and on each pull-down, loadNews zips a news request with a CMS
 * ad request. mergeNewsWithAds splices the ads, plus up to two AdManager ads, into the news order,
 * and the result goes to onNewsLoaded, or onLoadFailed swaps in the no-network view. The
 * refreshing flag and refreshStartTime, set by the refresh listener, let onNewsLoaded keep the
 * header open for at least one second. Item clicks route by type to article, topic, guide or web
 * screens and log analytics events, and onStop disposes both subscriptions.
 */
package cn.sylatec.medicinehelper.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sylatec.library.ad.AdManager;
import cn.sylatec.library.ad.model.AdvertisementBean;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.article.biz.news.ArticleDetailActivity;
import cn.sylatec.medicinehelper.article.biz.news.TopicListActivity;
import cn.sylatec.medicinehelper.article.biz.news.tab.NewsTabFragment;
import cn.sylatec.medicinehelper.article.biz.pathway.list.ClinicPathwayCategoryListActivity;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.activity.WebActivity;
import cn.sylatec.medicinehelper.common.back.BackListener;
import cn.sylatec.medicinehelper.common.model.CmsAdItem;
import cn.sylatec.medicinehelper.common.model.CmsAdResult;
import cn.sylatec.medicinehelper.common.model.NewsItem;
import cn.sylatec.medicinehelper.common.model.NewsListResponse;
import cn.sylatec.medicinehelper.common.network.NetworkConfig;
import cn.sylatec.medicinehelper.common.network.api.NewsService;
import cn.sylatec.medicinehelper.common.network.callback.ErrorConsumer;
import cn.sylatec.medicinehelper.common.network.callback.NextConsumer;
import cn.sylatec.medicinehelper.common.page.BasePageFragment;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.DensityUtil;
import cn.sylatec.medicinehelper.common.util.FragmentUtils;
import cn.sylatec.medicinehelper.common.util.StatusBarUtil;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.util.UrlUtil;
import cn.sylatec.medicinehelper.common.widgets.NewsItemView;
import cn.sylatec.medicinehelper.common.widgets.standard.LottieRefreshView;
import cn.sylatec.medicinehelper.drug.biz.calculate.CalculateWebFragment;
import cn.sylatec.medicinehelper.drug.biz.evidence.EbmHomeFragment;
import cn.sylatec.medicinehelper.drug.biz.exam.MedicalExamTabFragment;
import cn.sylatec.medicinehelper.drug.biz.infection.InfectionHomeFragment;
import cn.sylatec.medicinehelper.drug.biz.mutual.InteractionAndCompatibilitySearchActivity;
import cn.sylatec.medicinehelper.drug.biz.searchv2.MainSearchActivity;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class HomeFragment extends BasePageFragment {

    private LinearLayout newsContainer;
    private TwinklingRefreshLayout refreshLayout;
    private ImageView logoView;
    private View noNetworkView;
    private View contentScrollView;
    private View newsHolder;
    private RelativeLayout moreNewsView;
    private View searchBarView;
    /**
     * True only between a pull-down in the refresh listener and the moment onNewsLoaded or
     * onLoadFailed closes the header, so a load started from onCreateView never touches the
     * header.
     */
    private boolean refreshing;
    /**
     * Wall-clock time of the latest pull-down, which onNewsLoaded subtracts from to decide how
     * much longer the header must stay open.
     */
    private long refreshStartTime;
    /**
     * Minimum time in milliseconds the refresh header stays visible after a pull-down.
     */
    private final long minRefreshDuration = 1000;
    /**
     * Manager taken from the parent in onCreateView, into which the "more news" and tool screens
     * are pushed on R.id.fl_container.
     */
    private FragmentManager fragmentManager;
    /**
     * Holds the zipped news-and-ads request so onStop can cancel it while it is in flight.
     */
    private Disposable disposable;
    /**
     * Holds the delayed header-close timer so onStop can cancel it.
     */
    private Disposable finishRefreshDisposable;

    public static HomeFragment newInstance() {
        Bundle args = new Bundle();
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // pageName is set before initViews because every click listener and analytics call built
        // there reads it.
        pageName = "home_page";
        fragmentManager = getFragmentManager();
        initViews(view);
        // Runs on every view creation, so returning to this fragment with a new view refetches
        // page 1.
        loadNews();
        return view;
    }

    private void loadNews() {
        // zip pairs the first response of each request, so the list is built only when both
        // succeed; an error from either request goes to onLoadFailed. The news call asks for page
        // 1 with 10 items.
        disposable = Observable.zip(NewsService.getInstance().fetchNewsList(CommonApplication.ssoUserId, String.valueOf(1), String.valueOf(10), "53114", "1", "53114"),
                NewsService.getInstance().fetchAds(NetworkConfig.getAppKey()),
                new BiFunction<NewsListResponse, CmsAdResult, ArrayList<NewsItem>>() {
                    @Override
                    public ArrayList<NewsItem> apply(NewsListResponse newsListResponse, CmsAdResult adResult) throws Exception {
                        return mergeNewsWithAds(newsListResponse, adResult);
                    }
                }).subscribe(new NextConsumer<ArrayList<NewsItem>>() {
            @Override
            public void accept(ArrayList<NewsItem> newsItems) {
                onNewsLoaded(newsItems);
            }
        }, new ErrorConsumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                onLoadFailed();
            }
        });
    }

    /**
     * Takes at most 10 fixed slots, fills some with ads, then walks the filtered news list and
     * uses the ad in a slot where there is one, or else the next news item. The result has exactly
     * as many entries as the filtered news list. Example: 5 news items after filtering and one CMS
     * ad with adPos 2 give news0, ad, news1, news2, news3, and the last news item is left out. A
     * null or empty news response gives an empty list, which onNewsLoaded ignores.
     */
    private ArrayList<NewsItem> mergeNewsWithAds(NewsListResponse newsListResponse, CmsAdResult adResult) {
        if (newsListResponse == null || newsListResponse.message == null
                || newsListResponse.message.list == null || newsListResponse.message.list.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<NewsItem> newsList = newsListResponse.message.list;
        // Records the first QA and non-QA articles from the unfiltered list, before ads remove any
        // duplicates.
        cacheFirstNews(newsList);
        // Fixed slots; a non-null entry takes the place of a news item at that position
        ArrayList<NewsItem> newsItemList = new ArrayList<>();
        ArrayList<CmsAdItem> adList;
        int slotCount = 10;
        for (int i = 0; i < slotCount; i++) {
            newsItemList.add(null);
        }
        adList = null;
        if (adResult.message.list != null
                && !adResult.message.list.isEmpty()) {
            adList = adResult.message.list;
            for (int j = 0; j < adList.size(); j++) {
                CmsAdItem adItem = adList.get(j);
                // adPos counts from 1, so adPos 1 fills slot index 0. When two ads share a
                // position, the later one in the list wins.
                newsItemList.set(adItem.adPos - 1,
                        toNewsItem(adItem));
            }
        }
        if (adList != null) {
            // Drop news that duplicate an ad by link or title
            ArrayList<NewsItem> successList = new ArrayList<>();
            for (int i = 0; i < newsList.size(); i++) {
                boolean exists = false;
                for (int j = 0; j < adList.size(); j++) {
                    // A news item counts as a duplicate when its url equals the ad's outLink or
                    // its title equals the ad's title. Either match drops it from the list.
                    if (adList.get(j).outLink.equals(newsList.get(i).url) || adList.get(j).title.equals(newsList.get(i).title)) {
                        exists = true;
                    }
                }
                if (!exists) {
                    successList.add(newsList.get(i));
                }
            }
            newsList = successList;
        }
        // AdManager ads are placed last, so they override any CMS ad already at slot 0 or slot 3.
        NewsItem item = loadAdItem("");
        if (item != null) {
            newsItemList.set(0, item);
        }
        item = loadAdItem("");
        if (item != null) {
            newsItemList.set(3, item);
        }
        ArrayList<NewsItem> resultList = new ArrayList<>();
        // i walks the slots and j walks the news list separately. j only advances when a news item
        // is actually used, so no news item is skipped because of an ad.
        for (int i = 0, j = 0; i < newsList.size(); i++) {
            if (newsItemList.get(i) == null) {
                resultList.add(newsList.get(j));
                j++;
            } else {
                resultList.add(newsItemList.get(i));
            }
        }
        return resultList;
    }

    /**
     * Closes the header and clears the flag even when no refresh was in progress, then hides both
     * content views in favour of the no-network view.
     */
    private void onLoadFailed() {
        ToastUtil.showNetworkError(context);
        refreshLayout.finishRefreshing();
        refreshing = false;
        showNoNetwork();
    }

    /**
     * A null or empty list changes nothing on screen and leaves the refreshing flag as it is.
     */
    private void onNewsLoaded(ArrayList<NewsItem> items) {
        if (items != null && !items.isEmpty()) {
            showNews(items);
            if (refreshing) {
                // Keep the refresh header visible for at least the minimum duration
                long timeSpend = System.currentTimeMillis() - refreshStartTime;
                if (timeSpend < minRefreshDuration) {
                    // Example: data that arrives 300 ms after the pull-down schedules the close
                    // 700 ms later on the main thread, so the header is visible for a full second.
                    finishRefreshDisposable = Observable.timer(minRefreshDuration - timeSpend, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                                @Override
                                public void accept(Long aLong) {
                                    refreshLayout.finishRefreshing();
                                }
                            });
                } else {
                    refreshLayout.finishRefreshing();
                }
                // Cleared right away, even when the header closes later through the timer.
                refreshing = false;
            }

        }
    }

    private void showNoNetwork() {
        newsHolder.setVisibility(View.GONE);
        contentScrollView.setVisibility(View.GONE);
        noNetworkView.setVisibility(View.VISIBLE);
    }

    private LinearLayout.LayoutParams createMoreLayoutParams() {
        //新建LinearLayout.LayoutParams
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Shows the scroll content, hides the placeholder and the no-network view, then rebuilds the
     * list from scratch. The list ends with a 45 dp "more" button that pushes the news tab screen.
     */
    private void showNews(ArrayList<NewsItem> items) {
        newsHolder.setVisibility(View.GONE);
        noNetworkView.setVisibility(View.GONE);
        contentScrollView.setVisibility(View.VISIBLE);
        // showNews runs after every successful load, and without this the previous entries and
        // "more" button would stay above the new ones.
        newsContainer.removeAllViews();
        addNewsItems(items);
        TextView moreButton = new TextView(context);
        moreButton.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = createMoreLayoutParams();
        params.height = DensityUtil.dip2px(context, 45);
        moreButton.setTextColor(getResources().getColor(R.color.colorAccent));
        moreButton.setLayoutParams(params);
        moreButton.setTextSize(14);
        moreButton.setText(R.string.str_more_hot_news);
        moreButton.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // fragmentManager comes from getFragmentManager in onCreateView and is checked
                // before pushing the news tab.
                if (fragmentManager != null) {
                    FragmentUtils.addFragmentWithAnimation(fragmentManager, R.id.fl_container, NewsTabFragment.newInstance(),
                            NewsTabFragment.class.getName(), true, true);
                    onBack(BackListener.BackType.ENTER);
                }
            }
        });
        newsContainer.addView(moreButton);
    }

    private void addNewsItems(ArrayList<NewsItem> items) {
        // Only the first six merged entries are shown, even though up to ten are fetched.
        for (int i = 0; i < Math.min(6, items.size()); i++) {
            final NewsItem item = items.get(i);
            NewsItemView view = new NewsItemView(context);
            view.setNewsItem(item);
            // The click listener captures the position, and this value is what the type-1 ad click
            // logs as adPosition.
            final int index = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onNewsItemClick(item, index);
                }
            });
            newsContainer.addView(view);
        }

    }

    /**
     * Routes on item.type. Type 0 is news, 1 a CMS ad that opens the web page, and 11 a guide that
     * opens its summary. Type 2 is an AdManager ad: an id other than -1 from its URL opens it as
     * an article, and otherwise the material is reported to AdManager and its link opens in the
     * web page. Any other type does nothing.
     */
    private void onNewsItemClick(NewsItem item, int position) {
        if (item.type == 0) {
            openNewsItem(item);
        } else if (item.type == 1) {
            HashMap<String, Object> extra = new HashMap<>();
            extra.put("adPosition", position);
            extra.put("cmsArticle", true);
            startActivity(WebActivity.intentForAdShare(context,
                    item.jumpUrl, item.title, item.description));
            AnalyticsUtils.trackEventWithIdsAndExtra(context, pageName, "click_operation_ad",
                    "" + item.id, "", extra);
        } else if (item.type == 11) {
            Navigator.openGuideSummary(item.id);
            AnalyticsUtils.trackEventWithIds(context, pageName, "open_article_guide", "" + item.id, "");
        } else if (item.type == 2) {
            if (item.id != -1) {
                openNewsItem(item);
            } else {
                AdvertisementBean advertisementBean = item.advertisementBean;
                String link = item.jumpUrl;
                String title = item.title;
                String desc = item.description;
                AdManager.openMaterial(context, advertisementBean);
                Intent intent = WebActivity.intentForAdShare(context,
                        link, title, desc);
                intent.putExtra("", true);
                startActivity(intent);
            }
        }
    }

    private void openQaArticle(NewsItem item) {
        Intent intent = ArticleDetailActivity.createIntentWithFlags(context, item.id, true, false, "home_news");
        intent.putExtra("", true);
        startActivity(intent);
        AnalyticsUtils.trackEventWithIds(context, pageName, "read_news_qa", String.valueOf(item.id), item.title);
    }

    private void openCommonArticle(NewsItem item) {
        Intent intent = ArticleDetailActivity.createIntentWithFlags(context, item.id, false, false, "home_news");
        intent.putExtra("", true);
        startActivity(intent);
        AnalyticsUtils.trackEventWithIds(context, pageName, "open_article_common", String.valueOf(item.id), item.title);
    }

    /**
     * A topic opens by its stag data (tag id, name and description), not by the item's own id.
     */
    private void openTopic(NewsItem item) {
        String id = item.stag.tagid;
        String title = item.stag.tagName;
        String desc = item.stag.desc;
        startActivity(TopicListActivity.createIntent(context, id, title, desc, ""));
        AnalyticsUtils.trackEventWithIds(context, pageName, "open_article_topic", id, title);
    }

    /**
     * QATag is checked first, so a QA item with a stag opens as a QA article, not as a topic.
     */
    private void openNewsItem(NewsItem item) {
        if (item == null) {
            return;
        }
        if (item.QATag) {
            openQaArticle(item);
        } else if (item.stag != null) {
            openTopic(item);
        } else {
            openCommonArticle(item);
        }

    }

    /**
     * Every view is looked up before initSearchEntries runs, because that method attaches a
     * listener to searchBarView. The offset listener reads refreshLayout only when it fires, so
     * assigning refreshLayout after registering the listener is fine.
     */
    private void initViews(View view) {
        newsHolder = view.findViewById(R.id.news_holder);
        moreNewsView = view.findViewById(R.id.rl_news_more);
        View morePlaceHolder = view.findViewById(R.id.rl_news_more_clps);
        noNetworkView = view.findViewById(R.id.no_network);
        contentScrollView = view.findViewById(R.id.nestedScrollView);
        // One listener is shared by the expanded and collapsed "more news" views, so both push the
        // same news tab screen.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentUtils.addFragmentWithAnimation(fragmentManager, R.id.fl_container, NewsTabFragment.newInstance(),
                        NewsTabFragment.class.getName(), true, true);
                onBack(BackListener.BackType.ENTER);
            }
        };
        moreNewsView.setOnClickListener(onClickListener);
        morePlaceHolder.setOnClickListener(onClickListener);
        newsContainer = view.findViewById(R.id.ll_news_container);
        logoView = view.findViewById(R.id.logo);
        // Width and height are known only after layout, hence the post. The pivot at the bottom
        // centre makes the logo shrink toward its bottom edge.
        logoView.post(new Runnable() {
            @Override
            public void run() {
                logoView.setPivotX(logoView.getWidth() / 2);
                logoView.setPivotY(logoView.getHeight());
            }
        });
        AppBarLayout appBarLayout = view.findViewById(R.id.appbar);
        searchBarView = view.findViewById(R.id.view_main_search_clps);
        // The collapsed search bar is as tall as the status bar plus dimen_35 and two dimen_8
        // margins.
        int height = StatusBarUtil.getStatusBarHeight(context)
                + getResources().getDimensionPixelSize(R.dimen.dimen_35)
                + getResources().getDimensionPixelSize(R.dimen.dimen_8)
                + getResources().getDimensionPixelSize(R.dimen.dimen_8);
        searchBarView.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        // The collapse distance, in pixels, after which the collapsed search bar appears. It is
        // read by the offset listener.
        searchBarOffset = getResources().getDimensionPixelSize(R.dimen.dimen_92) - StatusBarUtil.getStatusBarHeight(context)
                - getResources().getDimensionPixelSize(R.dimen.dimen_8);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset is 0 when the bar is fully expanded and negative while
                // collapsing, so pull-to-refresh works only at the top.
                refreshLayout.setEnableRefresh(verticalOffset >= 0);
                // Example: an offset of -100 with a total scroll range of 200 gives a scale of
                // 0.5, so the logo is at half size and half opacity. At full collapse it reaches
                // 0.
                float scale = 1 - (Math.abs(verticalOffset) / (appBarLayout.getTotalScrollRange() * 1.0f));
                logoView.setScaleX(scale);
                logoView.setScaleY(scale);
                logoView.setAlpha(scale);
                // Visible only after the bar has collapsed by more than searchBarOffset pixels.
                searchBarView.setVisibility(Math.abs(verticalOffset) <= searchBarOffset ? View.INVISIBLE : View.VISIBLE);
            }
        });
        refreshLayout = view.findViewById(R.id.refresh);
        LottieRefreshView headerView = new LottieRefreshView(context);
        refreshLayout.setHeaderView(headerView);
        // A header height of 80, load-more turned off and over-scroll turned off make the layout a
        // pull-down-only refresh.
        refreshLayout.setMaxHeadHeight(80);
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setEnableOverScroll(false);
        refreshLayout.setNestedScrollingEnabled(false);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                // The flag and start time must be set before loadNews, because onNewsLoaded uses
                // them to time the header close.
                refreshing = true;
                refreshStartTime = System.currentTimeMillis();
                loadNews();
                AnalyticsUtils.trackEvent(getActivity(), pageName, "pull_down_update");
            }
        });
        initSearchEntries(view);
    }

    /**
     * Wires the search box and each shortcut tile. Each handler does nothing while the fragment
     * has no activity. Tiles either start an activity or push a fragment into R.id.fl_container
     * and then call onBack with ENTER, and each logs an analytics event.
     */
    private void initSearchEntries(View view) {
        View searchBox = view.findViewById(R.id.search);
        View hintView = view.findViewById(R.id.tv_search_hint);
        searchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    // The expanded box passes the search box and hint views along with the
                    // activity, while the collapsed bar below uses the plain start.
                    MainSearchActivity.startWithTransition(getActivity(), searchBox, hintView);
                    AnalyticsUtils.trackEvent(context, pageName, "search_drug");
                }
            }
        });

        searchBarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    MainSearchActivity.start(getActivity());
                    AnalyticsUtils.trackEvent(context, pageName, "search_drug");
                }
            }
        });

        view.findViewById(R.id.search_medicine_calculate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    FragmentUtils.addFragmentWithAnimation(fragmentManager, R.id.fl_container, CalculateWebFragment.newListInstance(),
                            CalculateWebFragment.class.getName(), true, true);
                    onBack(BackListener.BackType.ENTER);
                    AnalyticsUtils.trackEvent(context, pageName, "open_calculate");
                }
            }
        });
        view.findViewById(R.id.index_pathway).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    startActivity(ClinicPathwayCategoryListActivity.createIntent(context));
                    AnalyticsUtils.trackEvent(context, pageName, "open_clinical_pathway");
                }
            }
        });
        view.findViewById(R.id.search_drug_interaction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    startActivity(InteractionAndCompatibilitySearchActivity.createIntent(context, "type_interaction"));
                    AnalyticsUtils.trackEvent(context, pageName, "click_home_interaction");
                }
            }
        });
        view.findViewById(R.id.search_drug_compatibility).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    startActivity(InteractionAndCompatibilitySearchActivity.createIntent(context, "type_compatibility"));
                    AnalyticsUtils.trackEvent(context, pageName, "click_home_compatibility");
                }
            }
        });
        view.findViewById(R.id.index_evidence).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    FragmentUtils.addFragmentWithAnimation(fragmentManager, R.id.fl_container, EbmHomeFragment.create(),
                            EbmHomeFragment.class.getName(), true, true);
                    onBack(BackListener.BackType.ENTER);
                    AnalyticsUtils.trackEvent(context, pageName, "");
                }
            }
        });
        view.findViewById(R.id.index_medical_exam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    FragmentUtils.addFragmentWithAnimation(fragmentManager, R.id.fl_container, MedicalExamTabFragment.newInstance(),
                            MedicalExamTabFragment.class.getName(), true, true);
                    onBack(BackListener.BackType.ENTER);
                    AnalyticsUtils.trackEvent(context, pageName, "open_medical_examination");
                }
            }
        });
        view.findViewById(R.id.index_infective).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    FragmentUtils.addFragmentWithAnimation(fragmentManager, R.id.fl_container, InfectionHomeFragment.newInstance(),
                            InfectionHomeFragment.class.getName(), true, true);
                    onBack(BackListener.BackType.ENTER);
                    AnalyticsUtils.trackEvent(context, pageName, "open_infection");
                }
            }
        });

    }

    /**
     * Assigned in initViews and compared with the absolute app bar offset on every scroll.
     */
    private int searchBarOffset;

    /**
     * Stores the first QA article's id and title, and the id of the first item that does not fill
     * the QA slot, in configStore. It stops as soon as both are stored, and an empty list stores
     * nothing.
     */
    private void cacheFirstNews(ArrayList<NewsItem> newsList) {
        boolean recordQA = false;
        boolean recordNotQA = false;
        for (NewsItem item : newsList) {
            if (recordQA && recordNotQA) {
                return;
            }
            if (!recordQA && item.QATag) {
                CommonApplication.configStore.setFirstQaArticleId(item.id);
                CommonApplication.configStore.setFirstQaArticleTitle(item.title);
                recordQA = true;
            } else if (!recordNotQA) {
                CommonApplication.configStore.setFirstNewArticleId(item.id);
                recordNotQA = true;
            }
        }
    }

    /**
     * sortCode 7 marks a guide, which takes type 11 with guideId and organization. Any other code
     * becomes a type-1 ad with its own id and description. Both get labelType 20.
     */
    private NewsItem toNewsItem(CmsAdItem item) {
        NewsItem imItem = new NewsItem();
        imItem.title = item.title;
        imItem.imgpath = item.adImg;
        imItem.jumpUrl = item.outLink;
        imItem.numOfShared = item.numOfShared;
        imItem.numOfCollects = item.numOfCollects;
        if (item.sortCode != 7) {
            imItem.id = item.id;
            imItem.description = item.description;
            imItem.type = 1;
        } else {
            imItem.id = item.guideId;
            imItem.description = item.organization;
            imItem.type = 11;
        }
        imItem.labelType = 20;
        return imItem;
    }

    /**
     * Returns null when AdManager has no ad or when either the link parameter or the material name
     * is empty. Otherwise it builds a type-2 item with labelType 19, whose id is taken from the
     * URL, and keeps the bean for the click handler.
     */
    private NewsItem loadAdItem(String placeHolder) {
        AdvertisementBean advertisementBean = AdManager.getAd(context, placeHolder);
        if (advertisementBean == null) {
            return null;
        }
        String url = AdManager.getLinkParam(advertisementBean.getMaterial_url());
        String title = advertisementBean.getMaterial_name();
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(title)) {
            String imgUrl = advertisementBean.getMaterial_src();
            String desc = advertisementBean.getBio();
            NewsItem imItem = new NewsItem();
            imItem.type = 2;
            imItem.title = title;
            imItem.description = desc;
            imItem.imgpath = imgUrl;
            imItem.jumpUrl = url;
            imItem.id = UrlUtil.getUrlId(url);
            imItem.advertisementBean = advertisementBean;
            imItem.labelType = 19;
            return imItem;
        } else {
            return null;
        }
    }

    /**
     * Disposes in onStop, so a load still in flight when the screen stops never reaches
     * onNewsLoaded or onLoadFailed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        if (finishRefreshDisposable != null && !finishRefreshDisposable.isDisposed()) {
            finishRefreshDisposable.dispose();
        }
    }
}
