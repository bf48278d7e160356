/*
 * Shows a condensed drug instruction page. onCreate reads the drug id, title and flags from the
 * launching intent, tries the local database for the drug detail and falls back to a network
 * request. It then fills the producer, warning, FDA/LRC names, price and instruction fields; each
 * field opens the full instruction page. onStart starts the work that depends on the page being
 * visible (average price, related news tags followed by their articles, guides, and an ad banner),
 * and onStop cancels every pending call through cancelRequests. Shared fields pass results between
 * steps: showDrugInfo fills drugNames and chineseName, fetchTopicArticles fills tagIds and
 * topicItems, and useTopicView tells onResume and onStop which news view is active.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sylatec.library.ad.AdManager;
import cn.sylatec.library.ad.model.AdvertisementBean;
import cn.sylatec.library.share.ShareManager;
import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.d.ActiveCodeDialog;
import cn.sylatec.medicinehelper.e.FavoriteEvent;
import cn.sylatec.medicinehelper.fragment.ShareDialogFragment2;
import cn.sylatec.medicinehelper.model.CommonResSimple;
import cn.sylatec.medicinehelper.model.CommonRspItem;
import cn.sylatec.medicinehelper.model.DrugDetailBean;
import cn.sylatec.medicinehelper.model.DrugDetailBeanNet;
import cn.sylatec.medicinehelper.model.DrugNews;
import cn.sylatec.medicinehelper.model.DrugPrice;
import cn.sylatec.medicinehelper.model.DrugToActionBean;
import cn.sylatec.medicinehelper.model.FavoriteBean;
import cn.sylatec.medicinehelper.model.Guide4DrugBean;
import cn.sylatec.medicinehelper.model.NewsItem;
import cn.sylatec.medicinehelper.model.NewsTopicItem;
import cn.sylatec.medicinehelper.model.ShareBean;
import cn.sylatec.medicinehelper.model.SimpleDrugInfoResponse;
import cn.sylatec.medicinehelper.model.TopicArticleResponse;
import cn.sylatec.medicinehelper.provider.c.DownloadRecord;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.ApiClient;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.ApiService;
import cn.sylatec.medicinehelper.util.DateUtil;
import cn.sylatec.medicinehelper.util.Encryption;
import cn.sylatec.medicinehelper.util.FavoriteUtil;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.util.HtmlUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.NewsItemTopicView;
import cn.sylatec.medicinehelper.widgets.NewsItemView;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import com.bumptech.glide.Glide;
import com.umeng.fb.FeedbackAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 药品极简模式。
 */
public class SimpleDrugInfo extends BaseActivity2 {
    /**
     * Pending detail request. cancelRequests cancels it in onStop, and onStart uses isCanceled on
     * it to tell that a fetch was interrupted and must be restarted.
     */
    private Call<SimpleDrugInfoResponse> detailCall;
    /**
     * These calls are kept only so cancelRequests can cancel whichever of them is still pending
     * when the activity stops.
     */
    private Call<DrugNews> drugNewsCall;
    private Call<TopicArticleResponse> topicArticleCall;
    private Call<CommonResSimple<DrugPrice>> priceCall;
    private Call<CommonRspItem<Guide4DrugBean>> guideCall;
    /**
     * Analytics page key, set in onCreate and sent with every event and with the page start and
     * end calls.
     */
    private String pageName;
    /**
     * Drug id from the intent extras; -1 when the extra is missing, and that value skips the
     * network detail fetch in onCreate and onStart.
     */
    private long drugId;
    /**
     * Never null after onCreate, because a missing or empty title is replaced by "". The share
     * title and the intents built later therefore never carry null.
     */
    private String drugTitle = "";
    /**
     * Optional extra; fetchDrugDetail sends it as "vsNames" only when non-empty, and showDrugInfo
     * forwards it to the full instruction page.
     */
    private String vsName;
    /**
     * Comma-joined drug names built at the end of showDrugInfo and sent by fetchDrugNews to look
     * up related news tags.
     */
    private String drugNames;
    /**
     * Comma-joined tag ids set by fetchTopicArticles before its request; the "more articles" links
     * pass it to NewsListActivity together with chineseName.
     */
    private String tagIds;
    private String chineseName;
    /**
     * Starts from the intent flag. showWarning also sets it when the warning text contains 中成药.
     * While true, a warning is always shown, using a default text if none is given.
     */
    private boolean traditionalChineseMedicine = false;
    private TextView drugNameText, producerText, detailText;
    private LinearLayout loadLayout, warningLayout, fieldLayout, guideLayout;
    private RelativeLayout fdaLayout, lrcLayout, priceLayout;
    private LinearLayout safePriceDivider;
    private TextView fdaText, lrcText, priceText;
    private NewsItemView newsItemView;
    private NewsItemTopicView newsTopicView;
    private LinearLayout newsContainer;
    private RelativeLayout relatedNewsLayout;
    /**
     * Articles from fetchTopicArticles; null until they arrive. Index 0 is the headline item and
     * the following entries fill the text links. showRelatedTopics may insert an ad article at
     * index 2.
     */
    private ArrayList<NewsTopicItem> topicItems;
    /**
     * Ids of topicItems in list order; an empty array until articles arrive.
     */
    private int[] topicIds = new int[]{};
    /**
     * True when the headline is a Q&A or special topic shown by newsTopicView. It selects which
     * news view onResume refreshes, onStop clears, and showRelatedTopics strips of its divider.
     */
    private boolean useTopicView = false;
    /**
     * Detail from the database or the network; null until one of them succeeds. The show methods
     * and fetchPrices read it without a null check, so they run only after it is set.
     */
    private DrugDetailBean drugDetail;
    private ShareBean shareBean;
    /**
     * Last price response, kept so a click on the price row can hand the full list to
     * DrugPriceActivity.
     */
    private CommonResSimple<DrugPrice> drugPrices;
    /**
     * Deduplicated interactions read from the local database in onCreate; the interaction entry
     * passes this list to DrugInteractionActivity.
     */
    private ArrayList<DrugToActionBean> actionList;
    /**
     * Guides from the latest fetch. It is recreated in onStart, up to three entries are shown
     * inline, and the whole list goes to GuideListActivity.
     */
    private ArrayList<FavoriteBean> guideList;
    private LinearLayout interactionLayout;
    private RelativeLayout guideMoreLayout;
    private View adsLayout;
    private ImageView adsImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because every later step in onCreate looks up views in it.
        setContentView(R.layout.activity_drug_simple);

        this.activity = this;
        this.pageName = "drug_info";
        ShareManager.getInstance().init(this);

        // newIntent supplies only id and title, so on that path vsName stays null and both boolean
        // flags fall back to false.
        Bundle bundle = getIntent().getExtras();
        drugId = bundle.getLong("id", -1);
        vsName = bundle.getString("vsName");
        drugTitle = bundle.getString("title");

        // Optional flag; the status bar is changed only when the caller sets it.
        boolean changeAppearance = getIntent().getBooleanExtra("chg_stt_clr", false);
        if (changeAppearance) {
            changeStatusBar();
        }

        // A null title would otherwise end up in the share title as "null-说明书"; with "" it becomes
        // "-说明书".
        if (TextUtils.isEmpty(drugTitle)) {
            drugTitle = "";
        }

        // Needs drugId, because the favorite icon state is read for this drug.
        setupToolbar();

        traditionalChineseMedicine = bundle.getBoolean("traditional_chinese_medicine", false);

        // Stores the drug id and title with type 1 through the content resolver each time onCreate
        // runs.
        DownloadRecord r = new DownloadRecord();
        r.setTitle(drugTitle);
        r.setId(drugId);
        r.setType(1);
        r.insert(this.getContentResolver());

        SearchLogger.log(SimpleDrugInfo.class.getName(), "View Drug On Simple Mode",
                String.valueOf(drugId));

        // initViews must come before anything that touches the view fields, including
        // setClickListeners, showDrugInfo and loadInteractions below.
        initViews();
        setClickListeners();

        try {
            // 首先，从本地数据库查找该药品的详细
            drugDetail = MyApplication.getInstance().getDbHelper().getDrugDetail(drugId);
        } catch (SQLiteException ignored) {
            // A database error falls back to the network fetch below, with the loading view shown.
            drugDetail = null;
        }

        // 如果获得，就直接显示
        if (drugDetail != null) {
            // An empty producer is passed because, when fromNetwork is false, showProducer looks
            // the company name up in the database by companyId.
            showDrugInfo("", false);
        } else {
            // 否则，从网络请求
            if (drugId != -1) {
                // With id -1 and no local detail nothing is requested, and the field area stays as
                // the layout defines it.
                showLoading(true);
                fetchDrugDetail();
            }
        }

        // Opens the error-report page for this drug, passing its id and title.
        findViewById(R.id.tv_drug_correct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.onEvent(SimpleDrugInfo.this, pageName, "click_drug_err_correct");
                Intent intent = new Intent(SimpleDrugInfo.this, DrugErrorCorrect.class);
                intent.putExtra("drugId", drugId);
                intent.putExtra("drugName", drugTitle);
                startActivity(intent);
            }
        });

        // Reads the local database. If that fails, actionList becomes an empty list, so a later
        // click on the entry shows the "none" toast instead of opening anything.
        try {
            loadInteractions();
        } catch (SQLiteException ignored) {
            // 取相互作用失败时，该区域直接隐藏。
            actionList = new ArrayList<>();
            interactionLayout.setVisibility(View.GONE);
        }

        // Built after drugTitle has been normalized, so the share title and text never contain
        // null.
        setupShareBean();

        // Registered last, after toolbarHelper exists, because onEvent updates it; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
    }

    /**
     * The toolbar helper's back, favorite and share callbacks act on this drug. The favorite icon
     * starts from the stored state for type 1 and drugId, the same key onEvent checks again.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        boolean favored = FavoriteUtil.isFavorite(this, 1, String.valueOf(drugId));
        toolbarHelper = new ToolbarHelper(this, 12) {
            @Override
            protected void onBackClick() {
                SimpleDrugInfo.this.finish();
            }

            @Override
            protected void onFavorClick() {
                FavoriteUtil.toggleFavorite(SimpleDrugInfo.this, 1, String.valueOf(drugId));
            }

            @Override
            protected void onShareClick() {
                AnalyticsUtil.onEvent(activity, pageName, "drug_share");
                // shareBean is always set by the time the toolbar can be clicked, because
                // setupShareBean runs in onCreate.
                ShareDialogFragment2 shareFragment = ShareDialogFragment2.newInstance(0, shareBean);
                FragmentUtil.showDialog(SimpleDrugInfo.this, shareFragment, "ShareDrugFragment");
            }
        };
        if (favored) {
            toolbarHelper.setFavorIconImageRes(R.drawable.top_collect_sel);
        } else {
            toolbarHelper.setFavorIconImageRes(R.drawable.top_collect);
        }
        toolbarHelper.setUnderLineVisibility(View.VISIBLE);
        toolbarHelper.setTextSizeIconVisibility(View.GONE);
        super.initToolbar(toolbar, toolbarHelper);
    }

    private void setClickListeners() {
        // Both the "more" row and its text open the news list with tagIds and chineseName; either
        // may still be null if news or the detail has not arrived.
        findViewById(R.id.rl_news_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.onObjectEvent(SimpleDrugInfo.this, pageName, "click_drug_more_article",
                        tagIds, chineseName);
                Intent intent = NewsListActivity.newIntentWithName(activity, tagIds, chineseName);
                startActivity(intent);
            }
        });
        findViewById(R.id.tv_enter_news_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.onObjectEvent(SimpleDrugInfo.this, pageName, "click_drug_more_article",
                        tagIds, chineseName);
                Intent intent = NewsListActivity.newIntentWithName(activity, tagIds, chineseName);
                startActivity(intent);
            }
        });
        // The headline news item opens index 0 through openTopicItem, which checks the list bounds
        // and logs the click.
        newsItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTopicItem(0);
            }
        });
        // openFirstTopic does no bounds check. It is safe to reach only because showFirstTopic
        // makes this view visible after topicItems has been filled.
        newsTopicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFirstTopic();
            }
        });
        // One listener serves both entries and tells them apart by view id.
        interactionLayout.setOnClickListener(actionClickListener);
        guideMoreLayout.setOnClickListener(actionClickListener);
    }

    /**
     * newsTopicView shows only Q&A items or items with a non-null stag, so the else branch can
     * rely on stag being present for openTopicList.
     */
    private void openFirstTopic() {
        NewsTopicItem topic = topicItems.get(0);
        if (topic.QATag) {
            openQaArticle(topic);
        } else {
            openTopicList(topic);
        }
    }

    /**
     * Shows the banner only when the slot returns an ad with a non-empty image URL. A click
     * handler is added only when the resolved target URL is non-empty; the click is reported
     * before WebActivity opens. The banner is reloaded on every onStart, and onStop clears the
     * loaded image.
     */
    private void loadAdvertisement() {
        final AdvertisementBean advertisement = AdManager.getAdvertisement(activity, "16694");
        if (advertisement != null) {
            String imageUrl = advertisement.getMaterial_src();
            final String targetUrl = AdManager.resolveUrl(advertisement.getMaterial_url());
            if (!TextUtils.isEmpty(imageUrl)) {
                adsLayout.setVisibility(View.VISIBLE);
                Glide.with(this).load(imageUrl).into(adsImage);
                if (!TextUtils.isEmpty(targetUrl)) {
                    adsImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AdManager.reportClick(activity, advertisement);
                            Intent intent = new Intent(activity, WebActivity.class);
                            intent.putExtra("url", ApiConfig.buildWebUrl(targetUrl));
                            startActivity(intent);
                        }
                    });
                }
            } else {
                adsLayout.setVisibility(View.GONE);
            }
        } else {
            adsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // Looks up every view field used later. The loading, interaction, ad and rating sections
        // start hidden and are revealed only by their own loaders.
        drugNameText = (TextView) findViewById(R.id.tv_drug_name);
        producerText = (TextView) findViewById(R.id.tv_drug_producer);
        detailText = (TextView) findViewById(R.id.tv_enter_drug_detail);
        loadLayout = (LinearLayout) findViewById(R.id.load_layout);
        loadLayout.setVisibility(View.GONE);
        warningLayout = (LinearLayout) findViewById(R.id.ll_warning);
        fdaLayout = (RelativeLayout) findViewById(R.id.rl_prg);
        lrcLayout = (RelativeLayout) findViewById(R.id.rl_lac);
        priceLayout = (RelativeLayout) findViewById(R.id.rl_price);
        fdaText = (TextView) findViewById(R.id.tv_fda);
        lrcText = (TextView) findViewById(R.id.tv_lrc);
        priceText = (TextView) findViewById(R.id.tv_price);
        safePriceDivider = (LinearLayout) findViewById(R.id.line_div_safe_price);
        fieldLayout = (LinearLayout) findViewById(R.id.ll_drug_field);
        newsItemView = (NewsItemView) findViewById(R.id.news_item);
        newsTopicView = (NewsItemTopicView) findViewById(R.id.news_topic_item);
        newsContainer = (LinearLayout) findViewById(R.id.ll_news_ctn);
        relatedNewsLayout = (RelativeLayout) findViewById(R.id.ll_drug_exp);
        interactionLayout = (LinearLayout) findViewById(R.id.ll_enter_action);
        // 默认隐藏，有相互作用数据时再显示
        interactionLayout.setVisibility(View.GONE);
        guideLayout = (LinearLayout) findViewById(R.id.ll_guide_layout);
        guideMoreLayout = (RelativeLayout) findViewById(R.id.rl_guide_more);
        adsLayout = findViewById(R.id.ads_layout);
        adsImage = (ImageView) findViewById(R.id.iv_ads);
        adsLayout.setVisibility(View.GONE);
        findViewById(R.id.ll_like_app).setVisibility(View.GONE);
    }

    /**
     * 显示加载。加载完成时，隐藏加载。
     *
     * @param visible 是否显示
     */
    private void showLoading(boolean visible) {
        // The loading and field layouts are swapped so that exactly one of the two is visible.
        if (visible) {
            fieldLayout.setVisibility(View.GONE);
            loadLayout.setVisibility(View.VISIBLE);
        } else {
            loadLayout.setVisibility(View.GONE);
            fieldLayout.setVisibility(View.VISIBLE);
        }
    }

    private void fetchDrugDetail() {
        ApiService apiService = ApiClient.getRetrofit(ApiConfig.getBaseUrl()).create(ApiService.class);
        Map<String, String> params = RequestParams.create();
        params.put("category", "1");
        params.put("id", String.valueOf(drugId));
        // vsNames is added only when present, so the request has no empty parameter.
        if (!TextUtils.isEmpty(vsName)) {
            params.put("vsNames", vsName);
        }
        params.put("hasMedicare", "0");
        detailCall = apiService.getSimpleDrugInfo(params);
        detailCall.enqueue(new Callback<SimpleDrugInfoResponse>() {
            @Override
            public void onResponse(Call<SimpleDrugInfoResponse> call,
                                   Response<SimpleDrugInfoResponse> response) {
                // Loading is hidden on any response, even an error body. If no detail can be
                // built, the field area is then shown empty.
                showLoading(false);
                if (response != null) {
                    SimpleDrugInfoResponse rsp = response.body();
                    if (rsp != null && rsp.success) {
                        DrugDetailBeanNet beanNet = rsp.data;
                        drugDetail = toDrugDetailBean(beanNet);
                    }
                    // Checks drugDetail rather than rsp, so an unsuccessful body leaves nothing to
                    // show and the fields stay blank.
                    if (drugDetail != null) {
                        // The producer comes from the companyName detail entry, because on this
                        // path there is no database lookup by companyId.
                        showDrugInfo(drugDetail.companyName, true);
                    }
                }
            }

            @Override
            public void onFailure(Call<SimpleDrugInfoResponse> call, Throwable t) {
                // Cancellation comes from onStop. Returning here keeps the loading view up, and
                // onStart sees the cancelled call and fetches again.
                if (call.isCanceled()) {
                    return;
                }
                // Any other failure shows a not-found toast and reveals the field area without
                // content.
                ToastUtil.show(SimpleDrugInfo.this, "暂未找到该药品信息");
                showLoading(false);
            }
        });
    }

    /**
     * Copies the network bean into the database-shaped DrugDetailBean used by the display code.
     * Category ids arrive as strings and are parsed only when non-empty, so "" leaves the default
     * value. A non-numeric id makes Long.parseLong throw NumberFormatException out of the response
     * callback.
     */
    private DrugDetailBean toDrugDetailBean(DrugDetailBeanNet bean) {
        DrugDetailBean drug = new DrugDetailBean();

        drug.priceId = bean.priceId;
        drug.price = bean.price;
        if (!TextUtils.isEmpty(bean.cateId1)) {
            drug.cateId1 = Long.parseLong(bean.cateId1);
        }
        if (!TextUtils.isEmpty(bean.cateId2)) {
            drug.cateId2 = Long.parseLong(bean.cateId2);
        }
        if (!TextUtils.isEmpty(bean.cateId3)) {
            drug.cateId3 = Long.parseLong(bean.cateId3);
        }
        drug.warning = bean.warning;
        drug.warningInfoId = bean.warningInfoId;
        drug.cnName = bean.cnName;
        drug.commonName = bean.commonName;
        drug.showName = bean.showName;
        drug.innFDA = bean.innFDA;
        drug.innLRC = bean.innLRC;
        drug.innComponentName = bean.innComponentName;
        if (bean.detail != null) {
            // The instruction sections arrive as name/value entries and are matched by engName.
            // Unknown names are ignored, and a repeated name keeps the last value. companyName
            // also comes from this list.
            for (DrugDetailBeanNet.Detail detail : bean.detail) {
                switch (detail.engName) {
                    case "component":
                        drug.component = detail.value;
                        break;

                    case "indication":
                        drug.indication = detail.value;
                        break;

                    case "dosage":
                        drug.dosage = detail.value;
                        break;

                    case "adverseReactions":
                        drug.adverseReactions = detail.value;
                        break;

                    case "contraindications":
                        drug.contraindications = detail.value;
                        break;

                    case "precautions":
                        drug.precautions = detail.value;
                        break;

                    case "companyName":
                        drug.companyName = detail.value;
                        break;

                    default:
                        break;
                }
            }
        }

        return drug;
    }

    /**
     * 创建分享内容
     */
    private void setupShareBean() {
        shareBean = new ShareBean();
        shareBean.id = String.valueOf(drugId);
        // Example: title "X" gives "X-说明书". The weibo text is that title, two spaces, the share
        // URL, one space, then the share_at string.
        shareBean.title = drugTitle + "-说明书";
        shareBean.imageUrl = getString(R.string.drugs_app_icon);
        shareBean.description = getString(R.string.share_drug_desc);
        // The share URL is the string resource formatted with drugId.
        shareBean.shareUrl = getString(R.string.share_drug_url, drugId);
        String shareAt = getString(R.string.share_at);
        shareBean.weiboContent = shareBean.title + "  " + shareBean.shareUrl
                + " " + shareAt;
        shareBean.shareIconId = R.drawable.icon_120;
        shareBean.shareAppName = getString(R.string.app_name);
        shareBean.shareAppSiteUrl = getString(R.string.app_site_url);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Prices are fetched only for a detail that has a price id above zero. On the network path
        // the first onStart finds drugDetail still null, so no price is requested until a later
        // start.
        if (drugDetail != null && drugDetail.priceId > 0) {
            fetchPrices();
        }

        // A detail fetch cancelled by onStop is started again.
        if (drugDetail == null && drugId != -1 && detailCall != null && detailCall.isCanceled()) {
            showLoading(true);
            fetchDrugDetail();
        }

        // Sends drugNames, which showDrugInfo fills. On the database path it is already set here;
        // on the network path it is set only once the detail response arrives.
        fetchDrugNews();

        // A fresh list per start, so guides from an earlier start are not mixed with the new
        // result.
        guideList = new ArrayList<>();
        fetchGuides();

        loadAdvertisement();
    }

    /**
     * Fetch drug news correspond to this drug.
     */
    private void fetchDrugNews() {
        drugNewsCall = ApiClient.createNewsService(ApiConfig.getNewsBaseUrl()).getDrugNews(
                RequestParams.create(), MyApplication.getInstance().getClientId(),
                "4", drugNames
        );
        drugNewsCall.enqueue(new Callback<DrugNews>() {
            @Override
            public void onResponse(Call<DrugNews> call, Response<DrugNews> response) {
                if (response != null) {
                    DrugNews rsp = response.body();
                    // Related news needs a successful response with a non-empty message list;
                    // anything else hides the section.
                    if (rsp != null && rsp.success && rsp.message != null
                            && !rsp.message.isEmpty()) {
                        List<String> tagIds = new ArrayList<>();
                        for (DrugNews.Message m : rsp.message) {
                            // Collects each message's tag id as a string and skips empty ones; the
                            // ids are joined for the article query.
                            String tagId = String.valueOf(m.tagid);
                            if (!TextUtils.isEmpty(tagId)) {
                                tagIds.add(tagId);
                            }
                        }

                        // With no usable tag the section is hidden and no article request is made.
                        if (!tagIds.isEmpty()) {
                            fetchTopicArticles(tagIds);
                        } else {
                            relatedNewsLayout.setVisibility(View.GONE);
                        }
                    } else {
                        relatedNewsLayout.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(Call<DrugNews> call, Throwable t) {
                // Any failure, cancellation by onStop included, hides the related-news section.
                relatedNewsLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 从网络获取对应文章
     *
     * @param tagsList 标签ID列表
     */
    private void fetchTopicArticles(List<String> tagsList) {
        // tagIds is stored before the request so the "more articles" links can use it even if this
        // request fails.
        this.tagIds = TextUtils.join(",", tagsList);
        ApiService apiService = ApiClient.createNewsService(ApiConfig.getNewsBaseUrl());
        Map<String, String> params = RequestParams.create();
        // Requests the first page with at most ten articles for the joined tags.
        params.put("pge", String.valueOf(1));
        params.put("limit", String.valueOf(10));
        params.put("tags", tagIds);
        params.put("mtags", String.valueOf(53114));
        topicArticleCall = apiService.getTopicArticles(params);
        topicArticleCall.enqueue(new Callback<TopicArticleResponse>() {
            @Override
            public void onResponse(Call<TopicArticleResponse> call,
                                   Response<TopicArticleResponse> response) {
                // An HTTP error returns without changing the section's visibility.
                if (response == null || !response.isSuccessful()) {
                    return;
                }

                TopicArticleResponse rsp = response.body();
                // A body without a non-empty article list hides the section.
                if (rsp == null || rsp.message == null
                        || rsp.message.list == null
                        || rsp.message.list.isEmpty()) {
                    relatedNewsLayout.setVisibility(View.GONE);
                    return;
                }

                // The articles are copied into a new list, so showRelatedTopics can insert at
                // index 2 without touching the response object.
                topicItems = new ArrayList<>();
                topicItems.addAll(rsp.message.list);
                topicIds = new int[topicItems.size()];
                for (NewsTopicItem t : topicItems) {
                    topicIds[topicItems.indexOf(t)] = t.id;
                }
                // The headline must be bound first: showRelatedTopics reads useTopicView, which
                // showFirstTopic sets.
                showFirstTopic();
                showRelatedTopics();
            }

            @Override
            public void onFailure(Call<TopicArticleResponse> call, Throwable t) {
                relatedNewsLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sorts the first article into one of three kinds: Q&A (QATag), special topic (stag non-null)
     * or ordinary. Q&A and special topics hide newsItemView and show newsTopicView. Ordinary
     * articles are converted to a NewsItem and bound to newsItemView without changing its
     * visibility.
     */
    private void showFirstTopic() {
        NewsTopicItem topicItem = topicItems.get(0);
        if (topicItem != null) {
            if (topicItem.QATag) { // 问答
                useTopicView = true;
                newsItemView.setVisibility(View.GONE);
                newsTopicView.bind(topicItem, true);
                newsTopicView.setVisibility(View.VISIBLE);
            } else {
                if (topicItem.stag == null) { // 普通
                    useTopicView = false;
                    NewsItem newsItem = new NewsItem(
                            topicItem.id,
                            topicItem.title,
                            topicItem.description,
                            topicItem.imgpath,
                            topicItem.articleDate
                    );
                    newsItemView.bind(newsItem);
                } else { // 专题
                    useTopicView = true;
                    newsItemView.setVisibility(View.GONE);
                    newsTopicView.bind(topicItem);
                    newsTopicView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Fills up to three text links below the headline from topicItems starting at index 1. When
     * the ad slot returns both a URL and a title, the ad takes the middle link. With a single
     * article the link list is hidden.
     */
    private void showRelatedTopics() {
        if (topicItems.size() > 1) {
            // The second article always goes into the first link.
            bindTopicItem(1, R.id.ll_simple_new_1);
            final AdvertisementBean advertisement = AdManager.getAdvertisement(activity, "16695");
            String url = "";
            String title = "";
            if (advertisement != null) {
                url = AdManager.resolveUrl(advertisement.getMaterial_url());
                title = advertisement.getMaterial_name();
            }
            // The ad is used only when it has both a non-empty URL and a non-empty title.
            if (advertisement != null && !TextUtils.isEmpty(url) &&
                    !TextUtils.isEmpty(title)) {
                TextView tv = (TextView) newsContainer.findViewById(R.id.ll_simple_new_2);
                tv.setVisibility(View.VISIBLE);
                tv.setText(title);
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                String host = uri.getHost();
                List<String> pathSegments = uri.getPathSegments();
                String lastPathSegment = uri.getLastPathSegment();
                int articleId = -1;
                // articleId stays -1 when the last path segment is missing or not an integer, and
                // that rules out the in-app branch.
                try {
                    articleId = Integer.parseInt(lastPathSegment);
                } catch (NumberFormatException ignored) {
                }
                // 站内文章链接直接在应用内打开，其他链接用网页打开
                if (TextUtils.equals("http", scheme) && host.endsWith(".drugportal.example")
                        && pathSegments != null && pathSegments.size() == 2
                        && TextUtils.equals("article", pathSegments.get(0))
                        && articleId > 0) {
                    NewsTopicItem nti = new NewsTopicItem();
                    nti.id = articleId;

                    // Inserts a stub that carries only the id at index 2, so the middle link and
                    // openTopicItem(2) reach the ad article. topicItems has at least two entries
                    // here, so index 2 is valid.
                    topicItems.add(2, nti);
                    tv.setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(activity, R.drawable.article_exp),
                            null, null, null);
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AdManager.reportClick(activity, advertisement);
                            openTopicItem(2);
                        }
                    });

                    // After the insert, index 3 holds the article that was at index 2. Example:
                    // [t0,t1,t2] becomes [t0,t1,ad,t2]; its size 4 is above 3, so the third link
                    // shows t2.
                    if (topicItems.size() > 3) {
                        bindTopicItem(3, R.id.ll_simple_new_3);
                    }
                } else {
                    // Other ad URLs open in WebActivity. topicItems is unchanged, so the third
                    // link shows index 2.
                    tv.setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(activity, R.drawable.article_learn),
                            null, null, null);
                    final String tUrl = url;
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AdManager.reportClick(activity, advertisement);
                            Intent intent = new Intent(activity, WebActivity.class);
                            intent.putExtra("url", ApiConfig.buildWebUrl(tUrl));
                            startActivity(intent);
                        }
                    });

                    if (topicItems.size() > 2) {
                        bindTopicItem(2, R.id.ll_simple_new_3);
                    }
                }
            } else {
                // Without an ad, the second and third links show indexes 2 and 3 when they exist.
                if (topicItems.size() > 2) {
                    bindTopicItem(2, R.id.ll_simple_new_2);
                }
                if (topicItems.size() > 3) {
                    bindTopicItem(3, R.id.ll_simple_new_3);
                }
            }
        } else {
            // With only the headline article, the link container and the divider of whichever
            // headline view is in use are hidden.
            newsContainer.setVisibility(View.GONE);
            if (useTopicView) {
                newsTopicView.hideDivider();
            } else {
                newsItemView.hideDivider();
            }
        }
    }

    /**
     * index is captured as final, so each link opens the same list position later. The icon
     * follows the same Q&A, special-topic and ordinary split as showFirstTopic.
     */
    private void bindTopicItem(final int index, int containerId) {
        TextView tv = (TextView) newsContainer.findViewById(containerId);
        tv.setVisibility(View.VISIBLE);
        NewsTopicItem item = topicItems.get(index);
        if (item.QATag) { // 问答
            tv.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(activity, R.drawable.article_aq),
                    null, null, null);
        } else {
            if (item.stag != null) {// 专题
                tv.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(activity, R.drawable.article_special),
                        null, null, null);
            } else { // 普通
                tv.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(activity, R.drawable.article_exp),
                        null, null, null);
            }
        }
        tv.setText(item.title);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTopicItem(index);
            }
        });
    }

    private void openTopicItem(int index) {
        // The bounds check makes a click before articles arrive, or at a missing position, do
        // nothing.
        if (topicItems != null && topicItems.size() > index) {
            NewsTopicItem item = topicItems.get(index);

            AnalyticsUtil.onObjectEvent(activity, pageName,
                    "click_drug_article", String.valueOf(item.id), item.title);

            if (item.QATag) { // 问答
                openQaArticle(item);
            } else {
                if (item.stag != null) { // 专题
                    openTopicList(item);
                } else { // 普通
                    openArticle(item);
                }
            }
        }
    }

    /**
     * 打开问答详情
     *
     * @param item topic
     */
    private void openQaArticle(NewsTopicItem item) {
        // The third argument true marks a Q&A article; openArticle calls the same factory with
        // false.
        AnalyticsUtil.onObjectEvent(this, pageName, "read_news_qa",
                String.valueOf(item.id), item.title);
        startActivity(
                ArticleDetailActivity.createQaIntent(
                        SimpleDrugInfo.this,
                        item.id,
                        true,
                        false,
                        "drug_related"
                )
        );
    }

    /**
     * 阅读文章
     *
     * @param item topic
     */
    private void openArticle(NewsTopicItem item) {
        AnalyticsUtil.onObjectEvent(this, pageName, "open_article_common",
                String.valueOf(item.id), item.title);
        startActivity(
                ArticleDetailActivity.createQaIntent(
                        SimpleDrugInfo.this,
                        item.id,
                        false,
                        false,
                        "drug_related"
                )
        );
    }

    /**
     * 打开专题列表
     *
     * @param item topic
     */
    private void openTopicList(NewsTopicItem item) {
        // Reads stag without a check; both callers reach here only for items whose stag is
        // non-null.
        String tagId = item.stag.tagid;
        String tagName = item.stag.tagName;
        String tagDesc = item.stag.desc;
        AnalyticsUtil.onObjectEvent(
                this, pageName, "open_article_topic", tagId, tagName
        );
        startActivity(TopicListActivity.createIntent(
                SimpleDrugInfo.this, tagId, tagName, tagDesc, "", "simple_drug")
        );
    }

    @Subscribe
    public void onEvent(FavoriteEvent event) {
        // Only type 1 events matter here. The icon is set from the stored favorite state, not from
        // the event's contents.
        if (event.type == 1) {
            if (FavoriteUtil.isFavorite(this, 1, String.valueOf(drugId))) {
                toolbarHelper.setFavorIconImageRes(R.drawable.top_collect_sel);
            } else {
                toolbarHelper.setFavorIconImageRes(R.drawable.top_collect);
            }
        }
    }

    private void fetchPrices() {
        ApiService apiService = ApiClient.getRetrofit(ApiConfig.getBaseUrl()).create(ApiService.class);
        Map<String, String> params = RequestParams.create();
        // drugDetail must be non-null with a price id; onStart checks both before calling.
        params.put("priceId", String.valueOf(drugDetail.priceId));
        priceCall = apiService.getDrugPrices(params);
        priceCall.enqueue(new Callback<CommonResSimple<DrugPrice>>() {
            @Override
            public void onResponse(
                    Call<CommonResSimple<DrugPrice>> call,
                    Response<CommonResSimple<DrugPrice>> response
            ) {
                if (response != null) {
                    drugPrices = response.body();
                    if (drugPrices != null && drugPrices.data != null
                            && !drugPrices.data.isEmpty()) {
                        // have price
                        float allPrice = 0f;
                        for (DrugPrice d : drugPrices.data) {
                            allPrice += d.price;
                        }
                        // A zero sum hides the price row, and with it the FDA/LRC row when both
                        // names are empty.
                        if (allPrice != 0f) {
                            showPrice(allPrice / drugPrices.data.size(), true);
                        } else {
                            showPrice(0f, false);
                        }
                    }
                }
            }

            // Failures are ignored, so the price row keeps the state showComponent gave it.
            @Override
            public void onFailure(Call<CommonResSimple<DrugPrice>> call, Throwable t) {

            }
        });
    }

    private void showPrice(float price, boolean hasPrice) {
        if (hasPrice) {
            priceLayout.setVisibility(View.VISIBLE);

            // Rounds to two decimals. Example: 12.345 × 100 = 1234.5, Math.round gives 1235, and
            // dividing by 100 gives 12.35.
            float formattedPrice = (float) Math.round(price * 100) / 100;
            priceText.setText(String.format("%s", String.valueOf(formattedPrice)));
            priceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openPriceList(drugPrices);
                }
            });
        } else {
            priceLayout.setVisibility(View.GONE);
            // When neither an FDA nor an LRC name exists, the whole safety/price row goes,
            // including its divider.
            if (TextUtils.isEmpty(drugDetail.innFDA) && TextUtils.isEmpty(drugDetail.innLRC)) {
                fdaLayout.setVisibility(View.GONE);
                lrcLayout.setVisibility(View.GONE);
                safePriceDivider.setVisibility(View.GONE);
            }
        }
    }

    private void openPriceList(CommonResSimple<DrugPrice> prices) {
        // A click with no price list shows a toast instead of opening an empty list.
        if (prices == null || prices.data == null || prices.data.isEmpty()) {
            ToastUtil.show(this, "暂无此药品价格");
            return;
        }
        AnalyticsUtil.onEvent(this.activity, pageName, "open_drug_price_list");
        startActivity(DrugPriceActivity.newIntent(this, prices.data));
    }

    /**
     * 从网络拉取该药品相关的指南
     */
    private void fetchGuides() {
        ApiService apiService = ApiClient.createService(ApiConfig.getBaseUrl());
        Map<String, String> params = RequestParams.create();
        params.put("drugId", String.valueOf(drugId));
        guideCall = apiService.getDrugGuides(params);
        // The call is stored in guideCall before it is enqueued, so cancelRequests can reach it.
        loadGuides(guideCall);
    }

    private void loadGuides(Call<CommonRspItem<Guide4DrugBean>> call) {
        new ApiClient<>().enqueue(call, new ApiClient.ApiCallback<CommonRspItem<Guide4DrugBean>>() {
            @Override
            public void onSuccess(Response<CommonRspItem<Guide4DrugBean>> response) {
                CommonRspItem<Guide4DrugBean> rsp = response.body();
                // Only a successful response with items fills and shows the list. An empty result
                // hides the whole guide section, while an error hides only the "more" row.
                if (rsp != null && rsp.success && rsp.items != null && !rsp.items.isEmpty()) {
                    buildGuideList(rsp.items);
                    showGuideItems();
                } else {
                    guideLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Throwable t) {
                guideMoreLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Clears and refills guideList, turning each guide into a FavoriteBean with id, title and a
     * description. Year and month are appended without spaces, volume and period each with a
     * leading space. Example: volume "3" and period "12" with no year or month give " 第3卷 第12期".
     */
    private void buildGuideList(ArrayList<Guide4DrugBean> data) {
        guideList.clear();
        for (Guide4DrugBean guide : data) {
            FavoriteBean favoriteBean = new FavoriteBean();
            favoriteBean.id = guide.id;
            favoriteBean.title = guide.title;
            StringBuilder descBuilder = new StringBuilder();
            if (!TextUtils.isEmpty(guide.year)) {
                descBuilder.append(String.format("%s年", guide.year));
            }
            if (!TextUtils.isEmpty(guide.month)) {
                descBuilder.append(String.format("%s月", guide.month));
            }
            if (!TextUtils.isEmpty(guide.volume)) {
                descBuilder.append(String.format(" 第%s卷", guide.volume));
            }
            if (!TextUtils.isEmpty(guide.period)) {
                descBuilder.append(String.format(" 第%s期", guide.period));
            }
            favoriteBean.desc = descBuilder.toString();
            guideList.add(favoriteBean);
        }
    }

    /**
     * Fills at most three fixed slots. All dividers are hidden first; a divider is then shown
     * under a slot only when the next slot is filled. Example: with two guides, slots 1 and 2 are
     * shown and only slot 1 has a divider.
     */
    private void showGuideItems() {
        LinearLayout guideItem1 = (LinearLayout) findViewById(R.id.guide_item_1);
        LinearLayout guideItem2 = (LinearLayout) findViewById(R.id.guide_item_2);
        LinearLayout guideItem3 = (LinearLayout) findViewById(R.id.guide_item_3);
        guideItem1.findViewById(R.id.line_div_narrow_e8).setVisibility(View.GONE);
        guideItem2.findViewById(R.id.line_div_narrow_e8).setVisibility(View.GONE);
        guideItem3.findViewById(R.id.line_div_narrow_e8).setVisibility(View.GONE);

        if (guideList.size() > 0) {
            bindGuideItem(guideItem1, guideList.get(0));
        }
        if (guideList.size() > 1) {
            guideItem1.findViewById(R.id.line_div_narrow_e8).setVisibility(View.VISIBLE);
            bindGuideItem(guideItem2, guideList.get(1));
        }
        if (guideList.size() > 2) {
            guideItem2.findViewById(R.id.line_div_narrow_e8).setVisibility(View.VISIBLE);
            bindGuideItem(guideItem3, guideList.get(2));
        }
    }

    private void bindGuideItem(View view, FavoriteBean item) {
        view.setVisibility(View.VISIBLE);
        TextView titleText = (TextView) view.findViewById(R.id.tv_title);
        TextView descText = (TextView) view.findViewById(R.id.tv_description);
        titleText.setText(item.title);
        descText.setText(item.desc);
        // Action type 2 opens the guide page directly, with no activation check.
        Intent intent = SimpleGuideInfo.createIntent(activity, item.id);
        view.setOnClickListener(new ActionClickListener(intent, 2));
    }

    /**
     * 加载相互作用数据
     */
    private void loadInteractions() {
        // Interaction ids come from the database as one string. An empty string hides the entry
        // without running the second query.
        String ids = MyApplication.getInstance().getDbHelper().getInteractionIds(drugId);
        if (!TextUtils.isEmpty(ids)) {
            actionList = queryInteractions(ids);
            if (actionList != null && !actionList.isEmpty()) {
                interactionLayout.setVisibility(View.VISIBLE);
            } else {
                interactionLayout.setVisibility(View.GONE);
            }
        } else {
            interactionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the interaction rows for the given ids and builds "name1 vs showName" titles. Pairs
     * that are just reversed are dropped: rows A/B and then B/A give "A vs B" first; the second
     * row's reversed title "A vs B" is already stored, so it is skipped.
     */
    private ArrayList<DrugToActionBean> queryInteractions(String ids) {
        ArrayList<DrugToActionBean> actions = new ArrayList<>();

        // 去掉 "A vs B" 与 "B vs A" 这样的重复条目
        HashMap<String, String> set = new HashMap<>();
        Cursor cur = MyApplication.getInstance().getDbHelper().queryInteractionDrugs(ids);
        // Rows are read only when the cursor reports some; the cursor is closed either way.
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                DrugToActionBean action = new DrugToActionBean();
                String id = cur.getString(cur.getColumnIndex("id"));
                String name1 = cur.getString(cur.getColumnIndex("name1"));
                String showName = cur.getString(cur.getColumnIndex("showName"));
                action.id = id;
                action.title = name1 + " vs " + showName;
                action.name1 = name1;
                action.showName = showName;

                if (!set.containsValue(action.title)
                        && !set.containsValue(showName + " vs " + name1)) {
                    set.put(id, action.title);
                    actions.add(action);
                }
            }
        }
        cur.close();

        return actions;
    }

    /**
     * 将药品数据铺到视图中
     *
     * @param producer    生产商名称。从网络获取时传入的字符串
     * @param fromNetwork 调用是否从网络获取
     */
    private void showDrugInfo(String producer, boolean fromNetwork) {
        // One intent is shared by every field view and the detail link. ActionClickListener adds
        // posLabel to it on each click.
        Intent intent = new Intent(this, DetailDrugInfo.class);
        intent.putExtra("id", drugId);
        intent.putExtra("title", drugTitle);
        intent.putExtra("vsName", vsName);
        intent.putExtra("fromNetwork", fromNetwork);

        // set the producers
        showProducer(producer, fromNetwork);

        // set the warning
        showWarning();

        // Field views are appended in a fixed order: component, indication, dosage,
        // contraindications, precautions, adverse reactions.
        LinearLayout fieldsLayout = (LinearLayout) findViewById(R.id.simple_drug_list_item_list);

        // set the components and price
        showComponent(fromNetwork, intent, fieldsLayout);

        // set drug indication
        if (!TextUtils.isEmpty(drugDetail.indication)) {
            // Indication is trimmed before the line breaks are removed; the other sections here
            // are not. Only the "<br/>" and "<br />" spellings are removed.
            String indication = drugDetail.indication.trim();
            indication = indication.replaceAll("<br/>", "");
            indication = indication.replaceAll("<br />", "");
            // A section left empty after cleanup gets no field view.
            if (indication.length() > 0) {
                View indicationView = createFieldView(getString(R.string.indication), indication, intent);
                addFieldView(fieldsLayout, indicationView);
            }
        }

        // set drug dosage
        if (!TextUtils.isEmpty(drugDetail.dosage)) {
            String dosage = drugDetail.dosage;
            dosage = dosage.replaceAll("<br/>", "");
            dosage = dosage.replaceAll("<br />", "");
            if (dosage.length() > 0) {
                View dosageView = createFieldView(getString(R.string.dosage), dosage, intent);
                addFieldView(fieldsLayout, dosageView);
            }
        }

        // set drug contraindications
        if (!TextUtils.isEmpty(drugDetail.contraindications)) {
            String contradication = drugDetail.contraindications;
            contradication = contradication.replaceAll("<br/>", "");
            contradication = contradication.replaceAll("<br />", "");
            if (!TextUtils.isEmpty(contradication)) {
                View contraindicationsView = createFieldView(
                        getString(R.string.contraindications), contradication, intent
                );
                addFieldView(fieldsLayout, contraindicationsView);
            }
        }

        // set drug precautions
        if (!TextUtils.isEmpty(drugDetail.precautions)) {
            String precautions = drugDetail.precautions;
            precautions = precautions.replaceAll("<br/>", "");
            precautions = precautions.replaceAll("<br />", "");
            if (!TextUtils.isEmpty(precautions)) {
                View precautionsView = createFieldView(
                        getString(R.string.precautions), precautions, intent
                );
                addFieldView(fieldsLayout, precautionsView);
            }
        }

        // set drug adverse reactions
        if (!TextUtils.isEmpty(drugDetail.adverseReactions)) {
            String adverseReactions = drugDetail.adverseReactions;
            adverseReactions = adverseReactions.replaceAll("<br/>", "");
            adverseReactions = adverseReactions.replaceAll("<br />", "");
            if (!TextUtils.isEmpty(adverseReactions)) {
                View adverseReactionsView = createFieldView(
                        getString(R.string.adverse_reactions), adverseReactions, intent
                );
                addFieldView(fieldsLayout, adverseReactionsView);
            }
        }

        // handle detail text
        detailText.setOnClickListener(new ActionClickListener(intent, 0));

        // build drug names
        if (!TextUtils.isEmpty(drugDetail.cnName)) {
            // chineseName is also used by the "more articles" links, so it is set here even when
            // the name list ends up empty.
            chineseName = drugDetail.cnName.trim();
        }
        // Names go in the order Chinese name, common name, INN component name. Example: "A", "B"
        // and an empty INN name give "A,B".
        List<String> names = new ArrayList<>();
        if (!TextUtils.isEmpty(chineseName)) {
            names.add(chineseName);
        }
        if (!TextUtils.isEmpty(drugDetail.commonName)) {
            names.add(drugDetail.commonName.trim());
        }
        if (!TextUtils.isEmpty(drugDetail.innComponentName)) {
            names.add(drugDetail.innComponentName.trim());
        }
        drugNames = TextUtils.join(",", names);
    }

    private void showComponent(boolean fromNetwork, Intent intent,
                               LinearLayout fieldsLayout) {
        // The FDA and LRC rows are updated only when a component text exists; otherwise they keep
        // their layout state.
        if (!TextUtils.isEmpty(drugDetail.component)) {
            String innFDA = drugDetail.innFDA;
            String innLRC = drugDetail.innLRC;
            showFdaInfo(innFDA, fromNetwork);
            showLrcInfo(innLRC, fromNetwork);
            String component = drugDetail.component.trim();
            component = component.replaceAll("<br/>", "");
            component = component.replaceAll("<br />", "");
            View pharView = createFieldView(getString(R.string.component), component, intent);
            addFieldView(fieldsLayout, pharView);
        }

        // The database path always hides the price row here, and fetchPrices in onStart may show
        // it later. The network path shows the price field when it is non-zero.
        if (fromNetwork && drugDetail.price != 0) {
            showPrice(drugDetail.price, true);
        } else {
            showPrice(0, false);
        }
    }

    private void showWarning() {
        String warning = drugDetail.warning;
        String warningInfoId = drugDetail.warningInfoId;

        // For this kind of medicine a warning is always shown: the default text without a link
        // when none is given, otherwise the given text and its link id.
        if (traditionalChineseMedicine) {
            if (TextUtils.isEmpty(warning)) {
                bindWarning(getResources().getString(R.string.drug_warning), null);
            } else {
                bindWarning(warning, warningInfoId);
            }
        } else {
            if (!TextUtils.isEmpty(warning)) {
                // Warnings that mention 中成药 set the flag, so later code treats the drug that way.
                if (warning.contains("中成药")) {
                    traditionalChineseMedicine = true;
                }
                bindWarning(warning, warningInfoId);
            } else {
                warningLayout.setVisibility(View.GONE);
            }
        }

    }

    private void showProducer(String producer, boolean fromNetwork) {
        drugNameText.setText(drugTitle);
        try {
            // The database path looks the producer up by companyId; a database error leaves the
            // producer empty.
            if (!fromNetwork) {
                producerText.setText(MyApplication.getInstance().getDbHelper().getCompanyName(drugDetail.companyId));
            } else {
                producerText.setText(producer);
            }
        } catch (SQLiteException ignored) {
            producerText.setText("");
        }
    }

    private void addFieldView(LinearLayout fieldsLayout, View view) {
        // Each field fills the list's width and takes the height of its content.
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        fieldsLayout.addView(view);
    }

    /**
     * Builds one instruction field. The label goes through DateUtil.format, and the content
     * through HtmlUtil.formatHtml and then Html.fromHtml. The label is also stored as the view
     * tag, which ActionClickListener sends as posLabel and in analytics.
     */
    private View createFieldView(String label, String content, Intent intent) {
        View view = getLayoutInflater().inflate(R.layout.layout_drug_field_item,
                null, false);
        ((TextView) view.findViewById(R.id.drug_field_title)).setText(
                DateUtil.format(label));
        String contentText = HtmlUtil.formatHtml(content);
        if (!TextUtils.isEmpty(contentText)) {
            ((TextView) view.findViewById(R.id.drug_field_content)).setText(Html.fromHtml(contentText));
        } else {
            ((TextView) view.findViewById(R.id.drug_field_content)).setText("");
        }
        view.setOnClickListener(new ActionClickListener(intent, 0));
        view.setTag(label);

        return view;
    }

    /**
     * 展示FDA同通用名信息
     *
     * @param innFDA      FDA同通用名
     * @param fromNetwork 调用是否通过网络获取
     */
    private void showFdaInfo(String innFDA, boolean fromNetwork) {
        // A non-empty name shows the row and links it to the FDA detail. On the database path the
        // stored value is Base64-decoded as UTF-8, passed on as the id, and shown without its
        // first and last five characters. The network path shows the raw name and builds the id by
        // adding "DRUGS" at both ends. Either way the id has five characters, the name, then five
        // characters.
        if (!TextUtils.isEmpty(innFDA)) {
            fdaLayout.setVisibility(View.VISIBLE);
            try {
                String innFDAId;
                if (!fromNetwork) {
                    innFDAId = new String(Encryption.decodeBase64(innFDA.trim()), "UTF-8");
                    // The decoded text must be at least ten characters long for this substring.
                    String sourceStr = innFDAId.substring(5, innFDAId.length() - 5);
                    // Only the text before the first "(" is shown. Example: "Name(extra)" shows as
                    // "Name".
                    if (sourceStr.contains("(")) {
                        fdaText.setText(Html.fromHtml(sourceStr.substring(0, sourceStr.indexOf("("))));
                    } else {
                        fdaText.setText(Html.fromHtml(sourceStr));
                    }
                } else {
                    if (innFDA.contains("(")) {
                        fdaText.setText(Html.fromHtml(innFDA.substring(0, innFDA.indexOf("("))));
                    } else {
                        fdaText.setText(Html.fromHtml(innFDA));
                    }
                    innFDAId = "DRUGS" + innFDA + "DRUGS";
                }
                fdaLayout.setVisibility(View.VISIBLE);
                Intent intent = FdaDetailActivity.intentFor(this, innFDAId);
                // Action type 1 opens the detail only after activation; otherwise the activation
                // dialog is shown.
                ActionClickListener clickListener = new ActionClickListener(intent, 1);
                fdaLayout.setOnClickListener(clickListener);
            } catch (UnsupportedEncodingException e) {
            }
        } else {
            fdaLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 展示LRC同通用名信息
     *
     * @param innLRC      LRC同通用名
     * @param fromNetwork 调用是否通过网络获取
     */
    private void showLrcInfo(String innLRC, boolean fromNetwork) {
        // Same handling as showFdaInfo, for the LRC name: decode and strip five characters at each
        // end on the database path, wrap with "DRUGS" on the network path, and make the link
        // activation-gated.
        if (!TextUtils.isEmpty(innLRC)) {
            lrcLayout.setVisibility(View.VISIBLE);
            try {
                String innLRCId;
                if (!fromNetwork) {
                    innLRCId = new String(Encryption.decodeBase64(innLRC.trim()), "UTF-8");
                    String sourceStr = innLRCId.substring(5, innLRCId.length() - 5);
                    if (sourceStr.contains("(")) {
                        lrcText.setText(Html.fromHtml(sourceStr.substring(0, sourceStr.indexOf("("))));
                    } else {
                        lrcText.setText(Html.fromHtml(sourceStr));
                    }
                } else {
                    if (innLRC.contains("(")) {
                        lrcText.setText(Html.fromHtml(innLRC.substring(0, innLRC.indexOf("("))));
                    } else {
                        lrcText.setText(Html.fromHtml(innLRC));
                    }
                    innLRCId = "DRUGS" + innLRC + "DRUGS";
                }
                lrcLayout.setVisibility(View.VISIBLE);
                Intent intent = LrcDetailActivity.createIntent(this, innLRCId);
                ActionClickListener clickListener = new ActionClickListener(intent, 1);
                lrcLayout.setOnClickListener(clickListener);
            } catch (UnsupportedEncodingException e) {
            }
        } else {
            lrcLayout.setVisibility(View.GONE);
        }
    }

    private View bindWarning(String content, String moreLinkId) {
        TextView textView = (TextView) warningLayout.findViewById(R.id.warn_text);
        StringBuffer buffer = new StringBuffer();
        // The warning prefix is added only when missing. Example: text "X" becomes prefix + ":" +
        // "X", and the "click to view" suffix follows only when a link id exists.
        if (content.startsWith(getString(R.string.drug_waring_pre))) {
            buffer.append(content);
        } else {
            buffer.append(getString(R.string.drug_waring_pre)).append(":").append(content);
        }
        if (!TextUtils.isEmpty(moreLinkId)) {
            buffer.append(getString(R.string.drug_waring_click_to_view));
        }
        textView.setText(buffer);
        warningLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a link id the warning is still clickable but does nothing.
                if (!TextUtils.isEmpty(moreLinkId)) {
                    Intent intent = new Intent(SimpleDrugInfo.this, WarningActivity.class);
                    intent.putExtra("id", String.valueOf(drugId));
                    intent.putExtra("name", drugTitle);
                    intent.putExtra("infoIds", moreLinkId);
                    startActivity(intent);
                }
            }
        });

        // Returns the warning layout; the callers here ignore it.
        return warningLayout;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes whichever news view showFirstTopic put into use.
        if (!useTopicView) {
            newsItemView.refresh();
        } else {
            newsTopicView.refresh();
        }
        AnalyticsUtil.onPageStart(this, pageName);
        AnalyticsUtil.logEvent(this, "show_drug-simple", "",
                String.valueOf(drugId), "");
        boolean rated = MyApplication.preferences.isRated(MyApplication.getInstance().getUserId());
        int launchCount = MyApplication.preferences.getLaunchCount(MyApplication.getInstance().getUserId());
        // The rating prompt appears for users who have not rated and have at least three launches.
        if (!rated && launchCount >= 3) {
            findViewById(R.id.ll_like_app).setVisibility(View.VISIBLE);
            Bundle bundle = new Bundle();
            // The feedback page receives the id of the default feedback conversation.
            bundle.putString(
                    "conversation_id",
                    new FeedbackAgent(activity).getDefaultConversation()
                            .getId()
            );
            Intent feedbackIntent = new Intent(activity, ConversationActivity.class);
            feedbackIntent.putExtras(bundle);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.market_details)));
            // "Very much" opens the market page and "not really" opens feedback, both with action
            // 3; "not now" uses action 4 with a null intent. All three hide the prompt and reset
            // the rating state.
            findViewById(R.id.tv_very_much).setOnClickListener(
                    new ActionClickListener(marketIntent, 3));
            findViewById(R.id.tv_not_really).setOnClickListener(
                    new ActionClickListener(feedbackIntent, 3));
            findViewById(R.id.tv_not_now).setOnClickListener(
                    new ActionClickListener(null, 4));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the image of the news view in use, matching the refresh done in onResume.
        if (!useTopicView) {
            newsItemView.clearImage();
        } else {
            newsTopicView.clearImage();
        }
        // Pending calls are cancelled on every stop. onStart restarts the detail fetch and runs
        // the other requests again.
        cancelRequests();
        Glide.clear(adsImage);

        AnalyticsUtil.onPageEnd(this, pageName);
        FavoriteUtil.setChanged(this, 1, false);
    }

    private void cancelRequests() {
        // Each call is cancelled only if it was started and is not already cancelled.
        if (detailCall != null && !detailCall.isCanceled()) {
            detailCall.cancel();
        }
        if (topicArticleCall != null && !topicArticleCall.isCanceled()) {
            topicArticleCall.cancel();
        }
        if (guideCall != null && !guideCall.isCanceled()) {
            guideCall.cancel();
        }
        if (priceCall != null && !priceCall.isCanceled()) {
            priceCall.cancel();
        }
        if (drugNewsCall != null && !drugNewsCall.isCanceled()) {
            drugNewsCall.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Click handler that carries an intent and an action type. 0 opens the full instructions with
     * the clicked view's tag as posLabel; 1 requires activation; 2 opens directly; 3 opens the
     * intent and records the prompt as answered; 4 only records it as answered.
     */
    private class ActionClickListener implements View.OnClickListener {
        private Intent intent;
        private int actionType;

        /**
         * 构造函数
         *
         * @param intent intent
         * @param action action, 0：条目 1：需激活后打开的页面 2：直接打开的页面 3：评价或反馈 4：忽略
         */
        private ActionClickListener(Intent intent, int action) {
            this.intent = intent;
            this.actionType = action;
        }

        @Override
        public void onClick(View v) {
            switch (actionType) {
                case 0:
                    // 打开完整说明书
                    AnalyticsUtil.onObjectEvent(SimpleDrugInfo.this, pageName,
                            "click_drug_block", String.valueOf(drugId), (String) v.getTag());
                    // The same intent object is reused, so posLabel is overwritten on every click
                    // before it starts.
                    intent.putExtra("posLabel", (String) v.getTag());
                    startActivity(intent);
                    break;
                case 1:
                    // Without activation the activation dialog is shown and the intent is not
                    // started.
                    if (!MyApplication.activation.isActivated()) {
                        FragmentUtil.showDialog(
                                SimpleDrugInfo.this,
                                ActiveCodeDialog.newInstance(),
                                "NeedActive"
                        );
                    } else {
                        startActivity(intent);
                    }
                    break;
                case 2:
                    startActivity(intent);
                    break;
                case 3:
                    // If nothing can handle the intent the error is ignored, and the prompt is
                    // still hidden and the rating state saved.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                    findViewById(R.id.ll_like_app).setVisibility(View.GONE);
                    MyApplication.preferences.setRated(true, MyApplication.getInstance().getUserId());
                    MyApplication.preferences.setRatedTime(System.currentTimeMillis());
                    MyApplication.preferences.setLaunchCount(0, MyApplication.getInstance().getUserId());
                    break;
                // Dismisses the prompt as answered, marks it rated with the current time, and sets
                // the launch count back to zero.
                case 4:
                    findViewById(R.id.ll_like_app).setVisibility(View.GONE);
                    MyApplication.preferences.setRated(true, MyApplication.getInstance().getUserId());
                    MyApplication.preferences.setRatedTime(System.currentTimeMillis());
                    MyApplication.preferences.setLaunchCount(0, MyApplication.getInstance().getUserId());
                    break;
                default:
                    break;
            }
        }
    }

    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_enter_action:
                    AnalyticsUtil.onObjectEvent(
                            SimpleDrugInfo.this, pageName,
                            "open_correlation_list",
                            String.valueOf(drugId), drugTitle
                    );
                    try {
                        // An empty or null list shows a toast instead of opening an empty
                        // interaction page.
                        if (actionList != null && actionList.size() > 0) {
                            startActivity(
                                    DrugInteractionActivity.newIntent(
                                            SimpleDrugInfo.this,
                                            actionList,
                                            String.valueOf(drugId))
                            );
                        } else {
                            ToastUtil.show(SimpleDrugInfo.this, "暂无此药品的相互作用");
                        }
                    } catch (SQLiteException ignored) {
                        ToastUtil.show(SimpleDrugInfo.this, "请稍后重试！");
                    }
                    break;

                case R.id.rl_guide_more:
                    AnalyticsUtil.onObjectEvent(
                            SimpleDrugInfo.this, pageName,
                            "open_guidance_list",
                            String.valueOf(drugId), drugTitle
                    );
                    // Guides are opened as a list only when the latest fetch produced at least
                    // one.
                    if (guideList == null || guideList.isEmpty()) {
                        ToastUtil.show(SimpleDrugInfo.this, "暂无此药品的指南说明");
                    } else {
                        startActivity(GuideListActivity.createIntent(activity, guideList));
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Builds a launch intent with only the id and title; onCreate then leaves vsName null and both
     * flags false.
     */
    public static Intent newIntent(Context context, long drugId, String drugName) {
        Intent intent = new Intent(context, SimpleDrugInfo.class);
        intent.putExtra("id", drugId);
        intent.putExtra("title", drugName);

        return intent;
    }
}
