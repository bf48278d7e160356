/*
 * Shows a short drug page for the drug id in the launching intent. Separate requests fill in the
 * label text, interactions, medicare labels, guides, price and related articles, and each callback
 * either fills or hides only its own section. Drug text comes from DataService first, with an
 * ApiClient2 request as the fallback. Either way it lands in drugDetail, and showDrugDetail then
 * builds the field rows and the searchName that loadDrugTags sends, whose tags in turn feed
 * loadNewsByTags. Guides and the ad reload in onStart and the rating prompt is decided in
 * onResume. onStop cancels only the guide call, while onDestroy cancels every stored call.
 */
package cn.sylatec.medicinehelper.biz.drugdis;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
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
import cn.sylatec.medicinehelper.activity.WebActivity;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.biz.guide.DrgDisGuideActivity;
import cn.sylatec.medicinehelper.biz.guide.SimpleGuideActivity;
import cn.sylatec.medicinehelper.biz.mutual.InteractionResultListActivity;
import cn.sylatec.medicinehelper.biz.news.ArticleDetailActivity;
import cn.sylatec.medicinehelper.biz.news.NewsListActivity;
import cn.sylatec.medicinehelper.biz.news.TopicListActivity;
import cn.sylatec.medicinehelper.biz.user.FeedbackActivity;
import cn.sylatec.medicinehelper.data.DataService;
import cn.sylatec.medicinehelper.dialog.DialogMessages;
import cn.sylatec.medicinehelper.dialog.ShareFragment;
import cn.sylatec.medicinehelper.event.FavoriteChangedEvent;
import cn.sylatec.medicinehelper.api.ApiClient;
import cn.sylatec.medicinehelper.api.ApiClient2;
import cn.sylatec.medicinehelper.api.ApiService;
import cn.sylatec.medicinehelper.model.CommonResults;
import cn.sylatec.medicinehelper.model.CommonRspData;
import cn.sylatec.medicinehelper.model.CommonRspItem;
import cn.sylatec.medicinehelper.model.CommonRspMsg;
import cn.sylatec.medicinehelper.model.DrugDetailBean;
import cn.sylatec.medicinehelper.model.DrugInteraction;
import cn.sylatec.medicinehelper.model.DrugPrice;
import cn.sylatec.medicinehelper.model.DrugSimpleBeanNet;
import cn.sylatec.medicinehelper.model.DrugSimpleRsp;
import cn.sylatec.medicinehelper.model.FavoriteBean;
import cn.sylatec.medicinehelper.model.Guide4DrugBean;
import cn.sylatec.medicinehelper.model.MedicareItem;
import cn.sylatec.medicinehelper.model.NewsItem;
import cn.sylatec.medicinehelper.model.NewsListResponse;
import cn.sylatec.medicinehelper.model.ShareBean;
import cn.sylatec.medicinehelper.provider.history.BrowseRecord;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.DateUtil;
import cn.sylatec.medicinehelper.util.DateUtil2;
import cn.sylatec.medicinehelper.util.DensityUtil;
import cn.sylatec.medicinehelper.util.Encryption;
import cn.sylatec.medicinehelper.util.EventTracker;
import cn.sylatec.medicinehelper.util.FavoriteUtil;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.util.HtmlUtil;
import cn.sylatec.medicinehelper.util.ListUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.NewsItemTopicView;
import cn.sylatec.medicinehelper.widgets.NewsItemView;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import com.bumptech.glide.Glide;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Subscriber;

public class SimpleDrugActivity extends BaseActivity2 {

    /**
     * Drug key used by every lookup. It is -1 when the launching intent has no "id", and in that
     * case a null local result does not trigger the server fallback.
     */
    private long drugId;
    /**
     * Optional extra, sent as the vsNames request parameter and forwarded to DrugDetailActivity.
     */
    private String vsName;
    /**
     * Heading text. When the intent gives none, getDrugName fills it in asynchronously. It is also
     * used for the browse record, share text, warning screen and analytics.
     */
    private String drugTitle = "";
    /**
     * Starts from the intent extra and can be switched on by showWarning when the warning text
     * carries the marker string. When it is set, a missing warning is replaced by a default one.
     */
    private boolean isTcm = false;
    private ShareBean shareBean;
    /**
     * Comma-joined tags from loadDrugTags, kept so both "more articles" views open the list for
     * the same tags that were loaded.
     */
    private String newsTags;
    /**
     * Trimmed cnName from drugDetail. It is the first part of searchName and a label in the "more
     * articles" analytics event.
     */
    private String cnName;
    /**
     * Comma-separated names built at the end of showDrugDetail and sent by loadDrugTags, which is
     * why tags are requested only after the detail has been shown.
     */
    private String searchName;
    /**
     * True when the first article is shown in newsTopicView (a topic or QA item) rather than
     * newsItemView. onResume, onStop and the bottom-line hiding use it to reach the view that is
     * actually shown.
     */
    private boolean isQaItem = false;
    private View adsLayout;
    private ImageView adsImage;
    private TextView drugNameView, producerView, detailLinkView;
    private LinearLayout loadLayout;
    private LinearLayout warningLayout;
    private RelativeLayout drugDetailRow;
    private RelativeLayout priceRow;
    private RelativeLayout lrcRow;
    private RelativeLayout expLayout;
    private TextView otcLabel;
    private TextView medicareLabel;
    private TextView fdaText;
    private TextView lrcText;
    private RelativeLayout guideMoreLayout;
    private TextView priceText;
    private LinearLayout priceDivider;
    private LinearLayout actionLayout;
    private LinearLayout fieldLayout;
    private LinearLayout guideLayout;

    /**
     * Articles from the news reply. bindNewsItems may insert an ad placeholder at index 2, so
     * every index captured by a click handler refers to the list after that insertion.
     */
    private ArrayList<NewsItem> newsItems;

    private NewsItemView newsItemView;
    private NewsItemTopicView newsTopicView;
    private LinearLayout newsContainer;

    /**
     * Set by the local lookup or by toDrugDetail from the server reply. showPrice, loadPrice,
     * showWarning and the field builders all read it after it is assigned.
     */
    private DrugDetailBean drugDetail;
    /**
     * Last price reply, kept so the price row click can pass the full list to DrugPriceActivity.
     */
    private CommonRspData<DrugPrice> priceData;
    /**
     * Own copy of the interaction list. It is sorted in place when the interactions row is tapped.
     */
    private ArrayList<DrugInteraction> interactions;
    /**
     * Guide rows built from the guide reply. The list is recreated in each onStart and passed
     * whole to the guide list screen.
     */
    private ArrayList<FavoriteBean> guides;

    /**
     * Retrofit calls stored only so they can be cancelled when the screen stops or is destroyed.
     */
    private Call<DrugSimpleRsp> drugCall;
    private Call<NewsListResponse> newsCall;
    private Call<CommonRspItem<Guide4DrugBean>> guideCall;
    private Call<CommonRspData<DrugPrice>> priceCall;
    private Call<CommonRspMsg> messageCall;

    /**
     * Builds the minimal launch intent. onCreate reads "id" and "title" from it, and every other
     * extra it reads falls back to a default when absent.
     */
    public static Intent createIntent(Context context, long id, String title) {
        Intent intent = new Intent(context, SimpleDrugActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_simple);
        pageName = "drug_info";

        ShareManager.getInstance().init(this);

        Bundle bundle = getIntent().getExtras();
        drugId = bundle.getLong("id", -1);
        vsName = bundle.getString("vsName");
        drugTitle = bundle.getString("title");

        // The status bar colour changes only when the caller sets the chg_stt_clr flag.
        boolean chgSttClr = getIntent().getBooleanExtra("chg_stt_clr", false);
        if (chgSttClr) {
            changeStatusBarColor();
        }
        // With no title passed in, the name is looked up by id. Errors and completion are ignored,
        // so drugTitle keeps its empty value on failure.
        if (TextUtils.isEmpty(drugTitle)) {
            DataService.getInstance().getDrugName(drugId, new Subscriber<String>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(String name) {
                    drugTitle = name;
                }
            });
        }
        // Runs before bindViews because it creates toolbarWidget, which onEvent later updates.
        setupToolbar();

        isTcm = bundle.getBoolean("traditional_chinese_medicine", false);
        // Records the visit in browse history as type 1, with whatever title and id are known at
        // this point.
        BrowseRecord record = new BrowseRecord();
        record.setName(drugTitle);
        record.setDrugId(drugId);
        record.setType(1);
        record.insert(getContentResolver());

        new EventTracker().trackEvent("SimpleDrugInfo", "View Drug On Simple Mode", String.valueOf(drugId));

        // Views must be bound before listeners are attached and before any load starts, because
        // the listeners and callbacks write into these fields.
        bindViews();
        setupClickListeners();

        // Three independent loads. Each shows or hides only its own part of the page.
        loadDrugDetail();
        loadInteractions();
        loadMedicareInfo();

        // Built last so the share action in the toolbar has data when tapped.
        buildShareBean();
    }

    /**
     * Requests medicare data for this drug id and styles the two labels from the first returned
     * item. On error both labels are hidden. An empty item list leaves them exactly as the layout
     * defines them.
     */
    private void loadMedicareInfo() {
        Map<String, String> data = RequestParams.getCommonParams(context);
        data.put("id", "" + drugId);
        ApiService.getInstance().getMedicareInfo(new Subscriber<CommonResults<MedicareItem>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable error) {
                medicareLabel.setVisibility(View.GONE);
                otcLabel.setVisibility(View.GONE);
            }

            @Override
            public void onNext(CommonResults<MedicareItem> medicareItemCommonResults) {
                // Only the first item is used, even when several are returned.
                if (medicareItemCommonResults.results.items.size() != 0) {
                    MedicareItem item = medicareItemCommonResults.results.items.get(0);
                    showMedicareLabels(item);
                }
            }
        }, data);
    }

    /**
     * Sets the OTC label from item.otc and the medicare label from item.type. Codes 0 and 2 get
     * the same red filled style with different text, and 3 gets a green filled style. Any other
     * OTC code hides that label and pins the medicare label to the parent's right edge so it takes
     * the freed place. Types 1 and 2 get outlined styles in two colours, and any other type hides
     * the medicare label.
     */
    private void showMedicareLabels(MedicareItem item) {
        if (item.otc == 0) {
            otcLabel.setText(R.string.otc_label_rx);
            otcLabel.setTextColor(getResources().getColor(R.color.color_fc7075));
            otcLabel.setBackgroundDrawable(createLabelBackground(true, "#1Afc7075"));
        } else if (item.otc == 2) {
            otcLabel.setText(R.string.otc_label_nail);
            otcLabel.setTextColor(getResources().getColor(R.color.color_fc7075));
            otcLabel.setBackgroundDrawable(createLabelBackground(true, "#1Afc7075"));
        } else if (item.otc == 3) {
            otcLabel.setText(R.string.otc_label_yi);
            otcLabel.setTextColor(getResources().getColor(R.color.color_58cc79));
            otcLabel.setBackgroundDrawable(createLabelBackground(true, "#1A58cc79"));
        } else {
            otcLabel.setVisibility(View.GONE);
            // Reuses the label's current params and only adds one rule, so its other positioning
            // rules stay in force.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) medicareLabel.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            medicareLabel.setLayoutParams(params);
        }
        if (item.type == 1) {
            medicareLabel.setText(R.string.medicare_label_jia);
            medicareLabel.setTextColor(getResources().getColor(R.color.color_35c9cc));
            medicareLabel.setBackgroundDrawable(createLabelBackground(false, "#35c9cc"));
        } else if (item.type == 2) {
            medicareLabel.setText(R.string.medicare_label_yi);
            medicareLabel.setTextColor(getResources().getColor(R.color.color_fc993d));
            medicareLabel.setBackgroundDrawable(createLabelBackground(false, "#fc993d"));
        } else {
            medicareLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a rounded background with 3dp corners. It is either a filled shape (isSolid true,
     * used for OTC) or a 1dp outline (used for medicare) in the given colour. colorStr must be a
     * string that Color.parseColor accepts, otherwise it throws IllegalArgumentException.
     */
    private GradientDrawable createLabelBackground(boolean isSolid, String colorStr) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(DensityUtil.dp2px(context, 3));
        if (isSolid) {
            gradientDrawable.setColor(Color.parseColor(colorStr));
        } else {
            gradientDrawable.setStroke(DensityUtil.dp2px(context, 1), Color.parseColor(colorStr));
        }
        return gradientDrawable;
    }

    /**
     * Tries the local drug store first. A result with a positive priceId also starts the price
     * request. Content is then shown with isFromServer false, and after that the tags are
     * requested. On error, or on a null result with a known id, the loading view is shown and the
     * server fallback runs. A null result with id -1 does nothing.
     */
    private void loadDrugDetail() {
        DataService.getInstance().getDrugDetail(drugId, new Subscriber<DrugDetailBean>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                showLoading(true);
                loadDrugFromServer();
            }

            @Override
            public void onNext(DrugDetailBean drugDetailBean) {
                // drugDetail must be assigned before loadPrice and showDrugDetail run, because
                // both read the field.
                drugDetail = drugDetailBean;
                if (drugDetail != null) {
                    if (drugDetail.priceId > 0) {
                        loadPrice();
                    }
                    // The company name is empty here because the local path looks the producer up
                    // by companyId instead.
                    showDrugDetail("", false);
                    // Called after showDrugDetail so that searchName is already built when the tag
                    // request is assembled.
                    loadDrugTags();
                } else if (drugId != -1) {
                    showLoading(true);
                    loadDrugFromServer();
                }
            }
        });
    }

    /**
     * Creates the toolbar with back, favourite and share actions. The favourite icon starts from
     * the stored state for favourite type 1 and this drug id.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        boolean isCollected = FavoriteUtil.isFavorite(this, 1, String.valueOf(drugId));

        toolbarWidget = new ToolbarHelper(this, 12) {
            @Override
            protected void onBackClick() {
                SimpleDrugActivity.this.finish();
            }

            @Override
            protected void onFavorClick() {
                // This only toggles the stored favourite; the icon itself is refreshed in onEvent.
                FavoriteUtil.toggleFavorite(SimpleDrugActivity.this.context, 1, String.valueOf(drugId));
            }

            @Override
            protected void onShareClick() {
                Analytics.logEvent(SimpleDrugActivity.this.context, SimpleDrugActivity.this.pageName, "drug_share");
                // Shares the shareBean prepared at the end of onCreate.
                ShareFragment shareFragment = ShareFragment.newInstance(0, shareBean);
                FragmentUtil.showFragment(SimpleDrugActivity.this,
                    shareFragment, "ShareDrugFragment");
            }
        };
        if (isCollected) {
            toolbarWidget.setFavorIconImageRes(R.drawable.top_collect_sel);
        } else {
            toolbarWidget.setFavorIconImageRes(R.drawable.top_collect);
        }
        toolbarWidget.setUnderLineVisibility(View.VISIBLE);
        toolbarWidget.setTextSizeIconVisibility(View.GONE);

        super.initToolbar(toolbar, toolbarWidget);
    }

    /**
     * Wires the fixed click targets. bindViews must run first because newsItemView, newsTopicView,
     * actionLayout and guideMoreLayout are read here.
     */
    private void setupClickListeners() {
        findViewById(R.id.tv_drug_correct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(context, pageName, "click_drug_err_correct");
                Intent startIntent = new Intent(context, DrugCorrectActivity.class);
                startIntent.putExtra("drugId", drugId);
                startIntent.putExtra("drugName", drugTitle);
                startActivity(startIntent);
            }
        });

        // This row and the next view behave the same: each logs the event and opens the article
        // list for newsTags.
        findViewById(R.id.rl_news_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logObjectEvent(context, pageName, "click_drug_more_article",
                        newsTags, cnName);
                Intent startIntent = NewsListActivity.createIntent(context, newsTags);
                startActivity(startIntent);
            }
        });

        findViewById(R.id.tv_enter_news_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logObjectEvent(context, pageName, "click_drug_more_article",
                        newsTags, cnName);
                Intent startIntent = NewsListActivity.createIntent(context, newsTags);
                startActivity(startIntent);
            }
        });

        newsItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onNewsItemClick checks the list bounds, so a tap before any articles arrive does
                // nothing.
                onNewsItemClick(0);
            }
        });

        newsTopicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFirstNews();
            }
        });

        actionLayout.setOnClickListener(itemClickListener);
        guideMoreLayout.setOnClickListener(itemClickListener);
    }

    /**
     * Opens the first article from the topic view. That view is only shown for topic or QA items,
     * so a non-QA item here is treated as a topic.
     */
    private void openFirstNews() {
        NewsItem item = newsItems.get(0);
        if (!item.QATag) {
            openTopic(item);
        } else {
            openQaArticle(item);
        }
    }

    /**
     * Shows the banner ad only when the ad has an image source, and attaches a click handler only
     * when the link parameter is non-empty. Every other case hides the ad area. It runs in
     * onStart, so the ad is refreshed each time the screen becomes visible.
     */
    private void loadAd() {
        final AdvertisementBean ad = AdManager.getAd(context, "16694");
        String url = "";
        if (ad != null) {
            String src = ad.getMaterial_src();
            url = AdManager.getLinkParam(ad.getMaterial_url());
            if (!TextUtils.isEmpty(src)) {
                adsLayout.setVisibility(View.VISIBLE);
                Glide.with(SimpleDrugActivity.this).load(src).into(adsImage);
                if (!TextUtils.isEmpty(url)) {
                    final String adUrl = url;
                    adsImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Reports the ad open before showing its link in WebActivity.
                            AdManager.openMaterial(context, ad);
                            Intent adsIntent = WebActivity.createIntent(context, adUrl);
                            startActivity(adsIntent);
                        }
                    });
                }
                // Returning here skips the hide below; a null ad or an empty source falls through
                // to it.
                return;
            }
        }
        adsLayout.setVisibility(View.GONE);
    }

    /**
     * Looks up the views and starts the optional areas hidden: loading view, interactions row, ad
     * and rating prompt. Later callbacks reveal them.
     */
    private void bindViews() {
        drugNameView = (TextView) findViewById(R.id.tv_drug_name);
        producerView = (TextView) findViewById(R.id.tv_drug_producer);
        detailLinkView = (TextView) findViewById(R.id.tv_enter_drug_detail);
        loadLayout = (LinearLayout) findViewById(R.id.load_layout);
        loadLayout.setVisibility(View.GONE);
        warningLayout = (LinearLayout) findViewById(R.id.ll_warning);
        drugDetailRow = (RelativeLayout) findViewById(R.id.rl_prg);
        lrcRow = (RelativeLayout) findViewById(R.id.rl_lac);
        priceRow = (RelativeLayout) findViewById(R.id.rl_price);
        fdaText = (TextView) findViewById(R.id.tv_fda);
        lrcText = (TextView) findViewById(R.id.tv_lrc);
        priceText = (TextView) findViewById(R.id.tv_price);
        priceDivider = (LinearLayout) findViewById(R.id.line_div_safe_price);
        fieldLayout = (LinearLayout) findViewById(R.id.ll_drug_field);
        newsItemView = (NewsItemView) findViewById(R.id.news_item);
        newsTopicView = (NewsItemTopicView) findViewById(R.id.news_topic_item);
        newsContainer = (LinearLayout) findViewById(R.id.ll_news_ctn);
        expLayout = (RelativeLayout) findViewById(R.id.ll_drug_exp);
        actionLayout = (LinearLayout) findViewById(R.id.ll_enter_action);
        actionLayout.setVisibility(View.GONE);
        guideLayout = (LinearLayout) findViewById(R.id.ll_guide_layout);
        guideMoreLayout = (RelativeLayout) findViewById(R.id.rl_guide_more);
        adsLayout = findViewById(R.id.ads_layout);
        adsImage = (ImageView) findViewById(R.id.iv_ads);
        adsLayout.setVisibility(View.GONE);
        // The rating prompt stays hidden until onResume decides to show it.
        findViewById(R.id.ll_like_app).setVisibility(View.GONE);

        otcLabel = (TextView) findViewById(R.id.tv_otc);
        medicareLabel = (TextView) findViewById(R.id.tv_medicare);
    }

    /**
     * Swaps the field list and the loading view so that only one of them is visible.
     */
    private void showLoading(boolean isLoading) {
        if (isLoading) {
            fieldLayout.setVisibility(View.GONE);
            loadLayout.setVisibility(View.VISIBLE);
        } else {
            loadLayout.setVisibility(View.GONE);
            fieldLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Server fallback for the drug text. It sends category 1, the id, the vsName when present, and
     * hasMedicare 0. Any response first hides the loading view. Only a body with success true is
     * converted and shown with isFromServer true, followed by price and tags as in the local path.
     * A transport failure shows a not-found toast.
     */
    private void loadDrugFromServer() {
        Map<String, String> map = RequestParams.getCommonParams(context);
        map.put("category", "1");
        map.put("id", String.valueOf(drugId));
        if (!TextUtils.isEmpty(vsName)) {
            map.put("vsNames", vsName);
        }
        map.put("hasMedicare", "0");

        drugCall = ApiClient2.getInstance().getDrugSimple(new Callback<DrugSimpleRsp>() {
            @Override
            public void onResponse(Call<DrugSimpleRsp> call, Response<DrugSimpleRsp> response) {
                showLoading(false);
                if (response != null) {
                    DrugSimpleRsp rsp = response.body();
                    if (rsp != null && rsp.success) {
                        DrugSimpleBeanNet bean = rsp.data;

                        // The reply has a different shape, so it is copied into a DrugDetailBean
                        // and both sources share the same display code.
                        drugDetail = toDrugDetail(bean);
                        if (drugDetail.priceId > 0) {
                            loadPrice();
                        }
                        // On this path the producer name comes straight from the converted detail.
                        showDrugDetail(drugDetail.companyName, true);
                        loadDrugTags();
                    }
                }
            }

            @Override
            public void onFailure(Call<DrugSimpleRsp> call, Throwable t) {
                ToastUtil.show(context, "暂未找到该药品信息");
                showLoading(false);
            }
        }, map);
    }

    /**
     * Copies the flat fields and unpacks the detail list by engName. Category ids arrive as
     * strings and are parsed only when non-empty; a non-numeric value makes Long.parseLong throw
     * NumberFormatException out of this method. Entries with an unlisted engName are skipped, and
     * if one name appears twice the later value wins. companyName is filled only from this list.
     */
    private DrugDetailBean toDrugDetail(DrugSimpleBeanNet bean) {
        DrugDetailBean detailBean = new DrugDetailBean();
        detailBean.priceId = bean.priceId;
        detailBean.price = bean.price;
        if (!TextUtils.isEmpty(bean.cateId1)) {
            detailBean.cateId1 = Long.parseLong(bean.cateId1);
        }
        if (!TextUtils.isEmpty(bean.cateId2)) {
            detailBean.cateId2 = Long.parseLong(bean.cateId2);
        }
        if (!TextUtils.isEmpty(bean.cateId3)) {
            detailBean.cateId3 = Long.parseLong(bean.cateId3);
        }
        detailBean.warning = bean.warning;
        detailBean.warningInfoId = bean.warningInfoId;
        detailBean.cnName = bean.cnName;
        detailBean.commonName = bean.commonName;
        detailBean.showName = bean.showName;
        detailBean.innFDA = bean.innFDA;
        detailBean.innLRC = bean.innLRC;
        detailBean.innComponentName = bean.innComponentName;

        // A null detail list leaves every text field of the bean unset, so showDrugDetail adds no
        // field rows.
        if (bean.detail != null) {
            for (DrugSimpleBeanNet.Detail detail : bean.detail) {
                switch (detail.engName) {
                    case "component":
                        detailBean.component = detail.value;
                        break;
                    case "indication":
                        detailBean.indication = detail.value;
                        break;
                    case "dosage":
                        detailBean.dosage = detail.value;
                        break;
                    case "adverseReactions":
                        detailBean.adverseReactions = detail.value;
                        break;
                    case "contraindications":
                        detailBean.contraindications = detail.value;
                        break;
                    case "precautions":
                        detailBean.precautions = detail.value;
                        break;
                    case "companyName":
                        detailBean.companyName = detail.value;
                        break;
                }
            }
        }
        return detailBean;
    }

    /**
     * Fills the share data from the id and the current title. shareUrl formats drugId into a
     * string resource. The weibo text joins title, URL and the "at" suffix, separated by spaces.
     */
    private void buildShareBean() {
        shareBean = new ShareBean();
        shareBean.id = String.valueOf(drugId);
        shareBean.title = drugTitle + "-说明书";
        shareBean.imageUrl = getString(R.string.drugs_app_icon);
        shareBean.description = getString(R.string.share_drug_desc);
        shareBean.shareUrl = getString(R.string.share_drug_url, drugId);
        final String at = getString(R.string.share_at);
        shareBean.weiboContent = shareBean.title + "  " + shareBean.shareUrl + " " + at;
        shareBean.shareIconId = R.drawable.icon_120;
        shareBean.shareAppName = getString(R.string.app_name);
        shareBean.shareAppSiteUrl = getString(R.string.app_site_url);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Guides are reset and reloaded each time the screen becomes visible, because onStop
        // cancels guideCall.
        guides = new ArrayList<>();
        loadGuides();

        loadAd();
    }

    /**
     * Asks for the drug's article tags, sending the user name, type 4, and searchName when it is
     * non-empty. A successful non-empty message list is joined with commas (for example ["a","b"]
     * becomes "a,b"), stored in newsTags and used to load articles. An empty list, an unsuccessful
     * body or a failure hides the article section. A null response changes nothing.
     */
    private void loadDrugTags() {
        Map<String, String> params = RequestParams.getCommonParams(context);
        params.put("username", MyApplication.userName);
        params.put("type", "4");
        if (!TextUtils.isEmpty(searchName)) {
            params.put("name", searchName);
        }
        messageCall = ApiClient.getInstance().getDrugTags(new Callback<CommonRspMsg>() {
            @Override
            public void onResponse(Call<CommonRspMsg> call, Response<CommonRspMsg> response) {
                if (response != null) {
                    CommonRspMsg msg = response.body();
                    if (msg != null && msg.success && msg.message != null && !msg.message.isEmpty()) {
                        newsTags = ListUtil.join(",", msg.message);
                        loadNewsByTags(newsTags);
                    } else {
                        expLayout.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonRspMsg> call, Throwable t) {
                expLayout.setVisibility(View.GONE);
            }
        }, params);
    }

    /**
     * Requests the first page of up to 10 articles for the tags, with a fixed mtags value. A
     * non-successful HTTP status leaves the section as it is, while a transport failure hides it.
     */
    private void loadNewsByTags(String tags) {
        Map<String, String> param = RequestParams.getCommonParams(context);
        param.put("pge", String.valueOf(1));
        param.put("limit", String.valueOf(10));
        param.put("tags", tags);
        param.put("mtags", String.valueOf(53114));

        newsCall = ApiClient.getInstance().getNewsList(new Callback<NewsListResponse>() {
            @Override
            public void onResponse(Call<NewsListResponse> call, Response<NewsListResponse> response) {
                if (response != null && response.isSuccessful()) {
                    NewsListResponse newsListResponse = response.body();
                    showNews(newsListResponse);
                }
            }

            @Override
            public void onFailure(Call<NewsListResponse> call, Throwable t) {
                expLayout.setVisibility(View.GONE);
            }
        }, param);
    }

    /**
     * Hides the article section when the reply has no articles. Otherwise it copies the list and
     * shows item 0 in one of two views. A plain item without stag goes to newsItemView as a new
     * NewsItem built from its id, title, description, image path and date. A topic item (stag set)
     * or a QA item goes to newsTopicView, and newsItemView is hidden. The remaining rows are bound
     * afterwards.
     */
    private void showNews(NewsListResponse resp) {
        if (resp == null || resp.message == null || resp.message.list == null
                || resp.message.list.isEmpty()) {
            expLayout.setVisibility(View.GONE);
            return;
        }
        newsItems = new ArrayList<>();
        newsItems.addAll(resp.message.list);
        NewsItem item = newsItems.get(0);
        if (item != null) {
            if (!item.QATag) {
                if (item.stag == null) {
                    isQaItem = false;
                    NewsItem newsItem = new NewsItem(item.id, item.title,
                            item.description, item.imgpath, item.articleDate);
                    newsItemView.setNewsItem(newsItem);
                } else {
                    // Topic items count as "QA" for isQaItem purposes, because the flag only
                    // records which of the two views is showing.
                    isQaItem = true;
                    newsItemView.setVisibility(View.GONE);
                    newsTopicView.setTopicItem(item);
                    newsTopicView.setVisibility(View.VISIBLE);
                }
            } else {
                isQaItem = true;
                newsItemView.setVisibility(View.GONE);
                newsTopicView.setQaItem(item, true);
                newsTopicView.setVisibility(View.VISIBLE);
            }
        }
        bindNewsItems();
    }

    /**
     * Fills up to three text rows below the first article, and row 1 always gets index 1. If an ad
     * with both a link and a title exists, row 2 becomes the ad and row 3 the next article;
     * otherwise rows 2 and 3 get indices 2 and 3. With only one article the rows are hidden, and
     * the bottom divider of the visible first-article view is removed.
     */
    private void bindNewsItems() {
        String url = "";
        String title = "";
        AdvertisementBean ad = null;
        if (newsItems.size() > 1) {
            bindNewsItem(1, R.id.ll_simple_new_1);
            ad = AdManager.getAd(context, "16695");
            if (ad != null) {
                url = AdManager.getLinkParam(ad.getMaterial_url());
                title = ad.getMaterial_name();
            }
            final AdvertisementBean adsModel = ad;
            // An ad needs both a link and a title to take a row; otherwise it is ignored and
            // articles fill rows 2 and 3.
            if (ad != null && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(title)) {
                final TextView view = (TextView) newsContainer.findViewById(R.id.ll_simple_new_2);
                view.setVisibility(View.VISIBLE);
                view.setText(title);
                final String lastAdUrl = url;

                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                String host = uri.getHost();
                List<String> pathSegments = uri.getPathSegments();
                String lastPathSegment = uri.getLastPathSegment();
                // Stays -1 when the last path segment is missing or not a number, which fails the
                // adNewsId > 0 test below.
                int adNewsId = -1;
                try {
                    adNewsId = Integer.parseInt(lastPathSegment);
                } catch (NumberFormatException e) {
                    //ignore
                }
                // An ad linking to one of the site's own articles is opened in-app
                boolean isSiteArticle = TextUtils.equals("http", scheme)
                                    && host.endsWith(".drughelper.example")
                                    && (pathSegments != null && pathSegments.size() == 2)
                                    && TextUtils.equals("article", pathSegments.get(0))
                                    && (adNewsId > 0);
                // Example: an http link on the matching host with path /article/123 has the
                // segments ["article","123"] and passes with id 123. A path with three segments,
                // or a last segment of "abc", does not pass.
                if (isSiteArticle) {
                    // A bare item carrying only the id is inserted at index 2 so that
                    // onNewsItemClick(2) finds it. The article that was at index 2 moves to 3,
                    // which is why row 3 below binds index 3. Example: 5 articles become 6, and
                    // row 3 shows what was the third article.
                    NewsItem item = new NewsItem();
                    item.id = adNewsId;
                    newsItems.add(2, item);
                    view.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(context, R.drawable.article_exp), null, null, null);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AdManager.openMaterial(context, adsModel);
                            onNewsItemClick(2);
                        }
                    });
                    // After the insertion, index 3 exists only when at least three real articles
                    // arrived.
                    if (newsItems.size() > 3) {
                        bindNewsItem(3, R.id.ll_simple_new_3);
                    }
                } else {
                    view.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(context, R.drawable.article_learn), null, null, null);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AdManager.openMaterial(context, adsModel);
                            Intent promoIntent = WebActivity.createIntent(context, lastAdUrl);
                            startActivity(promoIntent);
                        }
                    });
                    // An outside ad takes row 2 without changing the list, so row 3 shows index 2.
                    if (newsItems.size() > 2) {
                        bindNewsItem(2, R.id.ll_simple_new_3);
                    }
                }
            } else {
                if (newsItems.size() > 2) {
                    bindNewsItem(2, R.id.ll_simple_new_2);
                }
                if (newsItems.size() > 3) {
                    bindNewsItem(3, R.id.ll_simple_new_3);
                }
            }
        } else {
            // A single article leaves nothing for the rows, so the whole container is hidden.
            newsContainer.setVisibility(View.GONE);
            if (isQaItem) {
                newsTopicView.hideBottomLine();
            } else {
                newsItemView.hideBottomLine();
            }
        }
    }

    /**
     * Shows the article at index in the given row, with an icon for its kind: QA, topic (stag set)
     * or plain. The click captures index, so index must match the list after any ad insertion.
     */
    private void bindNewsItem(final int index, int viewId) {
        TextView view = (TextView) newsContainer.findViewById(viewId);
        view.setVisibility(View.VISIBLE);
        final NewsItem item = newsItems.get(index);
        if (item.QATag) {
            view.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(context, R.drawable.article_aq), null, null, null);
        } else if (item.stag != null) {
            view.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(context, R.drawable.article_special), null, null, null);
        } else {
            view.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(context, R.drawable.article_exp), null, null, null);
        }
        view.setText(item.title);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNewsItemClick(index);
            }
        });
    }

    /**
     * Routes a tapped article by kind after checking the index against the list and logging the
     * tap. QA items open as QA articles, items with stag open their topic list, and the rest open
     * as ordinary articles.
     */
    private void onNewsItemClick(int index) {
        if (newsItems != null && newsItems.size() > index) {
            NewsItem item = newsItems.get(index);
            Analytics.logObjectEvent(context, pageName, "click_drug_article",
                    String.valueOf(item.id), item.title);
            if (item.QATag) {
                openQaArticle(item);
            } else {
                if (item.stag != null) {
                    openTopic(item);
                } else {
                    openCommonArticle(item);
                }
            }
        }
    }

    /**
     * Both article openers pass "drug_related" as the source; the boolean argument is the only
     * difference between the QA and ordinary cases.
     */
    private void openQaArticle(NewsItem item) {
        Analytics.logObjectEvent(this, pageName, "read_news_qa_drug", String.valueOf(item.id), item.title);
        Intent intent = ArticleDetailActivity.createIntent(this, item.id, true, false, "drug_related");
        startActivity(intent);
    }

    private void openCommonArticle(NewsItem item) {
        Analytics.logObjectEvent(this, pageName, "open_article_common", String.valueOf(item.id), item.title);
        Intent intent = ArticleDetailActivity.createIntent(this, item.id, false, false, "drug_related");
        startActivity(intent);
    }

    /**
     * Reads the topic id, name and description from stag, so it must only be called for items
     * whose stag is set.
     */
    private void openTopic(NewsItem item) {
        String tagId = item.stag.tagid;
        String tagName = item.stag.tagName;
        String topicDesc = item.stag.desc;
        Analytics.logObjectEvent(this, pageName, "open_article_topic", tagId, tagName);
        Intent intent = TopicListActivity.createIntent(this, tagId, tagName,
                topicDesc, "", "simple_drug");
        startActivity(intent);
    }

    /**
     * On events of type 1, refreshes the favourite icon by re-reading the stored state rather than
     * relying on the event's contents.
     */
    @Subscribe
    public void onEvent(FavoriteChangedEvent event) {
        if (event.type == 1) {
            if (FavoriteUtil.isFavorite(this, 1, String.valueOf(drugId))) {
                toolbarWidget.setFavorIconImageRes(R.drawable.top_collect_sel);
            } else {
                toolbarWidget.setFavorIconImageRes(R.drawable.top_collect);
            }
        }
    }

    /**
     * Requests prices for drugDetail.priceId and shows their average. Example: prices 12.5 and
     * 13.75 sum to 26.25 and average 13.125, which showPrice displays as 13.13. If every price is
     * 0, the sum is 0 and the row is hidden. An empty or missing list, a null body or a failure
     * leaves the row as it was.
     */
    private void loadPrice() {
        Map<String, String> param = RequestParams.getCommonParams(context);
        param.put("priceId", String.valueOf(drugDetail.priceId));
        priceCall = ApiClient2.getInstance().getDrugPrice(new Callback<CommonRspData<DrugPrice>>() {
            @Override
            public void onResponse(Call<CommonRspData<DrugPrice>> call,
                                   Response<CommonRspData<DrugPrice>> response) {
                if (response != null) {
                    priceData = response.body();
                    if (priceData != null) {
                        if (priceData.data != null && !priceData.data.isEmpty()) {
                            float priceSum = 0;
                            for (DrugPrice item : priceData.data) {
                                priceSum += item.price;
                            }
                            if (priceSum != 0) {
                                // Divides by the count of all entries, including any with a price
                                // of 0.
                                float priceValue = priceSum / priceData.data.size();
                                showPrice(priceValue, true);
                                return;
                            }
                            showPrice(0, false);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonRspData<DrugPrice>> call, Throwable t) {
            }
        }, param);
    }

    /**
     * Shows a price rounded to two decimals, or hides the price row. The rounding multiplies by
     * 100, applies Math.round and divides by 100; for example 13.125 becomes 1312.5, then 1313,
     * then 13.13. When hiding, the FDA and LRC rows and their divider are also hidden if
     * drugDetail has neither value, so the section does not stay as an empty block.
     */
    private void showPrice(float price, boolean show) {
        if (show) {
            priceRow.setVisibility(View.VISIBLE);
            float v = Math.round(price * 100) / (float) 100;
            priceText.setText(String.format("%s", String.valueOf(v)));
            priceRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads priceData at click time, so a later price reply replaces what the list
                    // shows.
                    openPriceList(priceData);
                }
            });
        } else {
            priceRow.setVisibility(View.GONE);
            if (TextUtils.isEmpty(drugDetail.innFDA) && TextUtils.isEmpty(drugDetail.innLRC)) {
                drugDetailRow.setVisibility(View.GONE);
                lrcRow.setVisibility(View.GONE);
                priceDivider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a toast instead of opening the list when no price data is held, for example when the
     * shown price came from the server detail and no price reply has arrived.
     */
    private void openPriceList(CommonRspData<DrugPrice> dataItem) {
        if (dataItem == null || dataItem.data == null || dataItem.data.isEmpty()) {
            ToastUtil.show(context, "暂无此药品价格");
            return;
        }
        Analytics.logEvent(context, pageName, "open_drug_price_list");
        Intent intent = DrugPriceActivity.newIntent(SimpleDrugActivity.this, dataItem.data);
        startActivity(intent);
    }

    /**
     * Loads the guides for the drug. A successful non-empty reply is converted and up to three
     * guides are shown. An empty or unsuccessful body hides the guide section, and a failure hides
     * only the "more" row.
     */
    private void loadGuides() {
        Map<String, String> param = RequestParams.getCommonParams(context);
        param.put("drugId", String.valueOf(drugId));

        guideCall = ApiClient2.getInstance().getDrugGuides(new Callback<CommonRspItem<Guide4DrugBean>>() {
            @Override
            public void onResponse(Call<CommonRspItem<Guide4DrugBean>> call,
                                   Response<CommonRspItem<Guide4DrugBean>> response) {
                if (response != null && response.isSuccessful()) {
                    CommonRspItem<Guide4DrugBean> rsp = response.body();
                    if (rsp != null && rsp.success && rsp.items != null && !rsp.items.isEmpty()) {
                        buildGuideList(rsp.items);
                        showGuides();
                    } else {
                        guideLayout.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonRspItem<Guide4DrugBean>> call, Throwable t) {
                guideMoreLayout.setVisibility(View.GONE);
            }
        }, param);
    }

    /**
     * Converts each guide into a FavoriteBean with exactly one subtitle source: the maker if
     * present, else the author, else a description built from year, month, volume and period. Each
     * of those parts is appended with its unit only when non-empty, so a guide with only a volume
     * gets just the volume part. The publish date is copied when present.
     */
    private void buildGuideList(ArrayList<Guide4DrugBean> items) {
        // Clears first so that a repeated reply does not duplicate rows.
        guides.clear();
        for (Guide4DrugBean bean : items) {
            FavoriteBean favoriteBean = new FavoriteBean();
            favoriteBean.id = bean.id;
            favoriteBean.title = bean.title;
            if (!TextUtils.isEmpty(bean.maker)) {
                favoriteBean.maker = bean.maker;
            } else {
                if (!TextUtils.isEmpty(bean.author)) {
                    favoriteBean.author = bean.author;
                } else {
                    StringBuilder builder = new StringBuilder();
                    if (!TextUtils.isEmpty(bean.year)) {
                        builder.append(String.format("%s年", bean.year));
                    }
                    if (!TextUtils.isEmpty(bean.month)) {
                        builder.append(String.format("%s月", bean.month));
                    }
                    if (!TextUtils.isEmpty(bean.volume)) {
                        builder.append(String.format(" 第%s卷", bean.volume));
                    }
                    if (!TextUtils.isEmpty(bean.period)) {
                        builder.append(String.format(" 第%s期", bean.period));
                    }
                    favoriteBean.desc = builder.toString();
                }
            }

            if (!TextUtils.isEmpty(bean.publishDate)) {
                favoriteBean.publishDate = bean.publishDate;
            }
            guides.add(favoriteBean);
        }
    }

    /**
     * Binds up to three fixed guide rows. All dividers start hidden, and each one is re-shown only
     * when another row follows, so the last bound row never has a divider. Example: two guides
     * show the divider under row 1 only. Rows beyond the guide count keep their layout visibility.
     */
    private void showGuides() {
        View view1 = findViewById(R.id.guide_item_1);
        View view2 = findViewById(R.id.guide_item_2);
        View view3 = findViewById(R.id.guide_item_3);
        view1.findViewById(R.id.line_div_narrow_e8).setVisibility(View.GONE);
        view2.findViewById(R.id.line_div_narrow_e8).setVisibility(View.GONE);
        view3.findViewById(R.id.line_div_narrow_e8).setVisibility(View.GONE);
        if (guides.size() > 0) {
            bindGuideItem(view1, guides.get(0));
        }
        if (guides.size() > 1) {
            view1.findViewById(R.id.line_div_narrow_e8).setVisibility(View.VISIBLE);
            bindGuideItem(view2, guides.get(1));
        }
        if (guides.size() > 2) {
            view2.findViewById(R.id.line_div_narrow_e8).setVisibility(View.VISIBLE);
            bindGuideItem(view3, guides.get(2));
        }
    }

    /**
     * Fills one guide row, choosing the subtitle in the same maker, author, desc order used when
     * the rows were built. The guide id is stored as STATISTIC_OBJ_ID so the click handler can log
     * it.
     */
    private void bindGuideItem(View itemView, FavoriteBean favorite) {
        itemView.setVisibility(View.VISIBLE);
        TextView titleTv = (TextView) itemView.findViewById(R.id.tv_title);
        TextView descTv = (TextView) itemView.findViewById(R.id.tv_description);
        TextView dateTv = (TextView) itemView.findViewById(R.id.tv_date);
        titleTv.setText(favorite.title);
        if (!TextUtils.isEmpty(favorite.maker)) {
            descTv.setText(favorite.maker);
        } else if (!TextUtils.isEmpty(favorite.author)) {
            descTv.setText(favorite.author);
        } else if (!TextUtils.isEmpty(favorite.desc)) {
            descTv.setText(favorite.desc);
        }
        if (!TextUtils.isEmpty(favorite.publishDate)) {
            dateTv.setText(favorite.publishDate);
        }
        Intent intent = SimpleGuideActivity.createIntent(context, favorite.id);
        intent.putExtra("STATISTIC_OBJ_ID",
                String.valueOf(favorite.id));
        itemView.setOnClickListener(new ActionClickListener(intent, 2));
    }

    /**
     * Loads interactions from DataService. A non-empty result is copied into the field and reveals
     * the interactions row, an empty or null one keeps it hidden, and errors are ignored.
     */
    private void loadInteractions() {
        DataService.getInstance().getDrugInteractions(drugId, new Subscriber<ArrayList<DrugInteraction>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(ArrayList<DrugInteraction> interactions) {
                if (interactions == null || interactions.isEmpty()) {
                    actionLayout.setVisibility(View.GONE);
                } else {
                    // The copy keeps the later in-place sort from touching the list DataService
                    // handed over.
                    SimpleDrugActivity.this.interactions = new ArrayList<>();
                    SimpleDrugActivity.this.interactions.addAll(interactions);
                    actionLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Renders the drug content. One DrugDetailActivity intent is shared by every field row and the
     * detail link. Rows are added in this order: component, indication, dosage, contraindications,
     * precautions, adverse reactions, each only when non-empty after removing <br/> and <br />
     * tags. It ends by building searchName; for example cnName "A", commonName "B" and
     * innComponentName "x | y" give "A,B,x,y".
     */
    private void showDrugDetail(String companyName, boolean isFromServer) {
        Intent intent = new Intent(this, DrugDetailActivity.class);
        intent.putExtra("id", drugId);
        intent.putExtra("title", drugTitle);
        intent.putExtra("vsName", vsName);
        // Tells the detail screen which source the data came from.
        intent.putExtra("fromNetwork", isFromServer);

        showNameAndProducer(companyName, isFromServer);

        showWarning();

        LinearLayout listView = (LinearLayout) findViewById(R.id.simple_drug_list_item_list);
        showComponent(isFromServer, intent, listView);

        if (!TextUtils.isEmpty(drugDetail.indication)) {
            String indication = drugDetail.indication.trim()
                    .replaceAll("<br/>", "").replaceAll("<br />", "");
            if (indication.length() > 0) {
                View viewItem = createFieldView(getString(R.string.indication), indication, intent);
                addFieldView(listView, viewItem);
            }
        }

        if (!TextUtils.isEmpty(drugDetail.dosage)) {
            String dosage = drugDetail.dosage.replaceAll("<br/>", "")
                    .replaceAll("<br />", "");
            if (dosage.length() > 0) {
                View viewItem = createFieldView(getString(R.string.dosage), dosage, intent);
                addFieldView(listView, viewItem);
            }
        }

        if (!TextUtils.isEmpty(drugDetail.contraindications)) {
            String contraindications = drugDetail.contraindications.replaceAll("<br/>", "")
                    .replaceAll("<br />", "");
            if (!TextUtils.isEmpty(contraindications)) {
                View viewItem = createFieldView(getString(R.string.contraindications),
                        contraindications, intent);
                addFieldView(listView, viewItem);
            }
        }

        if (!TextUtils.isEmpty(drugDetail.precautions)) {
            String precautions = drugDetail.precautions.replaceAll("<br/>", "")
                    .replaceAll("<br />", "");
            if (!TextUtils.isEmpty(precautions)) {
                View viewItem = createFieldView(getString(R.string.precautions), precautions, intent);
                addFieldView(listView, viewItem);
            }
        }

        if (!TextUtils.isEmpty(drugDetail.adverseReactions)) {
            String adverseReactions = drugDetail.adverseReactions.replaceAll("<br/>", "")
                    .replaceAll("<br />", "");
            if (!TextUtils.isEmpty(adverseReactions)) {
                View viewItem = createFieldView(getString(R.string.adverse_reactions),
                        adverseReactions, intent);
                addFieldView(listView, viewItem);
            }
        }

        // Type 5 logs the detail-link event and sends an empty posLabel.
        detailLinkView.setOnClickListener(new ActionClickListener(intent, 5));

        if (!TextUtils.isEmpty(drugDetail.cnName)) {
            cnName = drugDetail.cnName.trim();
        }
        StringBuilder searchNameBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(cnName)) {
            searchNameBuilder.append(cnName);
        }
        if (!TextUtils.isEmpty(drugDetail.commonName)) {
            searchNameBuilder.append(",");
            searchNameBuilder.append(drugDetail.commonName.trim());
        }
        if (!TextUtils.isEmpty(drugDetail.innComponentName)) {
            searchNameBuilder.append(",");
            String allInnCompoundName = drugDetail.innComponentName;
            // A "|"-separated list becomes comma-separated names. isFirst avoids a second comma
            // before the first name, since one was already appended above.
            if (allInnCompoundName.contains("|")) {
                boolean isFirst = true;
                String[] innCompoundNames = allInnCompoundName.split("[|]");
                for (String name : innCompoundNames) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        searchNameBuilder.append(",");
                    }
                    searchNameBuilder.append(name.trim());
                }
            } else {
                searchNameBuilder.append(allInnCompoundName.trim());
            }
        }
        searchName = searchNameBuilder.toString();
    }

    /**
     * Shows the FDA and LRC rows only when there is component text, then adds the component row.
     * The price row is then either set from the server detail price or hidden; the local path
     * relies on loadPrice alone to show a price.
     */
    private void showComponent(boolean isFromServer, Intent intent, LinearLayout listView) {
        if (TextUtils.isEmpty(drugDetail.component)) {
            //ignore
        } else {
            String innFDA = drugDetail.innFDA;
            String innLRC = drugDetail.innLRC;
            showFdaField(innFDA, isFromServer);
            showLrcField(innLRC, isFromServer);
            String component = drugDetail.component.trim()
                    .replaceAll("<br/>", "").replaceAll("<br />", "");
            View viewItem = createFieldView(getString(R.string.component), component, intent);
            addFieldView(listView, viewItem);
        }
        if (isFromServer && drugDetail.price != 0) {
            showPrice(drugDetail.price, true);
        } else {
            showPrice(0, false);
        }
    }

    /**
     * Picks the warning text. When isTcm is off, a non-empty warning is shown, and one containing
     * the marker text switches isTcm on; an empty warning hides the area. When isTcm is on, an
     * empty warning is replaced by a default string with no info ids, so tapping it opens nothing.
     */
    private void showWarning() {
        String warningText = drugDetail.warning;
        String warningInfoId = drugDetail.warningInfoId;
        if (!isTcm) {
            if (!TextUtils.isEmpty(warningText)) {
                if (warningText.contains("中成药")) {
                    isTcm = true;
                }
                createWarningView(warningText, warningInfoId);
            } else {
                warningLayout.setVisibility(View.GONE);
            }
        } else {
            if (TextUtils.isEmpty(warningText)) {
                warningText = getResources().getString(R.string.drug_warning);
                createWarningView(warningText, null);
            } else {
                createWarningView(warningText, warningInfoId);
            }
        }
    }

    /**
     * The title comes from drugTitle. The producer comes from the server reply or, on the local
     * path, from a lookup by companyId that shows an empty string on error.
     */
    private void showNameAndProducer(String companyName, boolean isFromServer) {
        drugNameView.setText(drugTitle);
        if (!isFromServer) {
            DataService.getInstance().getCompanyName(drugDetail.companyId, new Subscriber<String>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    producerView.setText("");
                }

                @Override
                public void onNext(String s) {
                    producerView.setText(s);
                }
            });
        } else {
            producerView.setText(companyName);
        }
    }

    /**
     * Rows are inflated without a parent, which drops their root layout params, so full width and
     * wrap-content height are set here before adding.
     */
    private void addFieldView(LinearLayout linearLayout, View viewItem) {
        viewItem.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(viewItem);
    }

    /**
     * Inflates one field row. The title is passed through DateUtil2.formatTitle, and the content
     * through DateUtil.convertText and then rendered as HTML, left empty when the conversion
     * yields nothing. The key is stored as the view tag because ActionClickListener type 0 reads
     * it for analytics and as posLabel.
     */
    private View createFieldView(String key, String val, Intent intent) {
        View view = getLayoutInflater().inflate(R.layout.layout_drug_field_item, null, false);
        TextView textView = (TextView) view.findViewById(R.id.drug_field_title);
        textView.setText(DateUtil2.formatTitle(key));
        String convertedVal = DateUtil.convertText(val);
        if (!TextUtils.isEmpty(convertedVal)) {
            textView = (TextView) view.findViewById(R.id.drug_field_content);
            textView.setText(HtmlUtil.fromHtml(convertedVal));
        } else {
            textView = (TextView) view.findViewById(R.id.drug_field_content);
            textView.setText("");
        }
        view.setOnClickListener(new ActionClickListener(intent, 0));
        view.setTag(key);
        return view;
    }

    /**
     * Shows the FDA row when innFDA is set. Local values are decrypted as UTF-8 and five
     * characters are cut from each end; the full decrypted string is what goes to
     * FdaDetailActivity. Server values are used directly and then framed with "DRUGS", five
     * characters, on both sides, so the detail screen receives a name framed by five characters
     * each side in both paths. In both paths, display text is cut at the first "(". Example: the
     * server value "abc(d)" displays "abc" and passes "DRUGSabc(d)DRUGS".
     */
    private void showFdaField(String innFDA, boolean isFromServer) {
        if (!TextUtils.isEmpty(innFDA)) {
            drugDetailRow.setVisibility(View.VISIBLE);
            try {
                String adaptedFdaName = innFDA;
                if (!isFromServer) {
                    // UnsupportedEncodingException from this conversion is caught below, which
                    // leaves the row visible without a click target.
                    adaptedFdaName = new String(Encryption.decrypt(adaptedFdaName.trim()), "UTF-8");
                    String substring = adaptedFdaName.substring(5, adaptedFdaName.length() - 5);
                    if (substring.contains("(")) {
                        fdaText.setText(HtmlUtil.fromHtml(substring.substring(0,substring.indexOf("("))));
                    } else {
                        fdaText.setText(HtmlUtil.fromHtml(substring));
                    }
                } else {
                    if (adaptedFdaName.contains("(")) {
                        fdaText.setText(HtmlUtil.fromHtml(adaptedFdaName.substring(0,adaptedFdaName.indexOf("("))));
                    } else {
                        fdaText.setText(HtmlUtil.fromHtml(adaptedFdaName));
                    }
                    adaptedFdaName = "DRUGS" + adaptedFdaName + "DRUGS";
                }
                drugDetailRow.setVisibility(View.VISIBLE);
                final Intent intent = FdaDetailActivity.getStartIntent(SimpleDrugActivity.this, adaptedFdaName);
                // Type 1 opens the screen only for an active user; other users see the activation
                // dialog.
                ActionClickListener listener = new ActionClickListener(intent, 1);
                drugDetailRow.setOnClickListener(listener);
            } catch (UnsupportedEncodingException e) {
                //ignore it
            }
        } else {
            drugDetailRow.setVisibility(View.GONE);
        }
    }

    /**
     * Same steps as showFdaField, applied to the LRC value, with LrcDetailActivity and click type
     * 6.
     */
    private void showLrcField(String innLRC, boolean isFromServer) {
        if (!TextUtils.isEmpty(innLRC)) {
            lrcRow.setVisibility(View.VISIBLE);
            try {
                String adaptedLrcName = innLRC;
                if (!isFromServer) {
                    adaptedLrcName = new String(Encryption.decrypt(adaptedLrcName.trim()), "UTF-8");
                    String substring = adaptedLrcName.substring(5, adaptedLrcName.length() - 5);
                    if (substring.contains("(")) {
                        lrcText.setText(HtmlUtil.fromHtml(substring.substring(0,substring.indexOf("("))));
                    } else {
                        lrcText.setText(HtmlUtil.fromHtml(substring));
                    }
                } else {
                    if (adaptedLrcName.contains("(")) {
                        lrcText.setText(HtmlUtil.fromHtml(adaptedLrcName.substring(0,adaptedLrcName.indexOf("("))));
                    } else {
                        lrcText.setText(HtmlUtil.fromHtml(adaptedLrcName));
                    }
                    adaptedLrcName = "DRUGS" + adaptedLrcName + "DRUGS";
                }
                lrcRow.setVisibility(View.VISIBLE);
                final Intent intent = LrcDetailActivity.getStartIntent(SimpleDrugActivity.this, adaptedLrcName);
                ActionClickListener listener = new ActionClickListener(intent, 6);
                lrcRow.setOnClickListener(listener);
            } catch (UnsupportedEncodingException e) {
                //ignore it
            }
        } else {
            lrcRow.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the warning text. The prefix string and ":" are added only when the text does not
     * already start with that prefix, and the click hint is appended only when infoIds is set. The
     * area always gets a listener, but it opens WarningActivity only when infoIds is non-empty.
     */
    private View createWarningView(String warningText, final String infoIds) {
        TextView textView = (TextView) warningLayout.findViewById(R.id.warn_text);
        StringBuffer warningBuffer = new StringBuffer();
        if (warningText.startsWith(getString(R.string.drug_waring_pre))) {
            warningBuffer.append(warningText);
        } else {
            warningBuffer.append(getString(R.string.drug_waring_pre)).append(":").append(warningText);
        }
        if (!TextUtils.isEmpty(infoIds)) {
            warningBuffer.append(getString(R.string.drug_waring_click_to_view));
        }
        textView.setText(warningBuffer);

        warningLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(infoIds)) {
                    Intent intent = new Intent(context, WarningActivity.class);
                    intent.putExtra("id", String.valueOf(drugId));
                    intent.putExtra("name", drugTitle);
                    intent.putExtra("infoIds", infoIds);
                    startActivity(intent);
                }
            }
        });
        return warningLayout;
    }

    /**
     * Resumes whichever article view is shown and logs the page view. It shows the rating prompt
     * when the app has not been rated for this version and has been opened at least 3 times: a
     * third open shows it, a second does not.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!isQaItem) {
            newsItemView.onPageResume();
        } else {
            newsTopicView.onPageResume();
        }
        Analytics.logPageEvent(this, "show_drug-simple",
                "", String.valueOf(drugId), "");
        boolean liked = MyApplication.appSettings.isRated(MyApplication.appVersion);
        int times = MyApplication.appSettings.getOpenCount(MyApplication.appVersion);
        if (!liked && times >= 3) {
            findViewById(R.id.ll_like_app).setVisibility(View.VISIBLE);
            Intent intent = new Intent(context, FeedbackActivity.class);
            Intent actionIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.market_details)));
            // "Very much" opens the market page and "not really" opens feedback. Both use type 3,
            // which also marks the app rated and resets the open count. "Not now" uses type 4 with
            // an empty intent that is never started.
            findViewById(R.id.tv_very_much).setOnClickListener(new ActionClickListener(actionIntent, 3));
            findViewById(R.id.tv_not_really).setOnClickListener(new ActionClickListener(intent, 3));
            findViewById(R.id.tv_not_now).setOnClickListener(new ActionClickListener(new Intent(), 4));
        }
    }

    /**
     * Pauses the article view that is shown and cancels only the guide request, since onStart
     * issues a new one. It also clears the ad image load and resets the favourite-changed flag for
     * type 1.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!isQaItem) {
            newsItemView.onPageStop();
        } else {
            newsTopicView.onPageStop();
        }
        if (guideCall != null && !guideCall.isCanceled()) {
            guideCall.cancel();
        }
        Glide.clear(adsImage);
        FavoriteUtil.setFavoriteChanged(this, 1, false);
    }

    /**
     * A cancelled Retrofit call reports onFailure, so the failure branches (toast, hidden
     * sections) can also run when onDestroy cancels.
     */
    private void cancelRequests() {
        if (drugCall != null && !drugCall.isCanceled()) {
            drugCall.cancel();
        }
        if (newsCall != null && !newsCall.isCanceled()) {
            newsCall.cancel();
        }
        if (guideCall != null && !guideCall.isCanceled()) {
            guideCall.cancel();
        }
        if (priceCall != null && !priceCall.isCanceled()) {
            priceCall.cancel();
        }
        if (messageCall != null && !messageCall.isCanceled()) {
            messageCall.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Analytics.logEvent(context, pageName, "drug_brief_back");
        // All stored calls are cancelled here, after the analytics event is logged.
        cancelRequests();
        releaseResources();
    }

    /**
     * Click handler that carries a target intent and a type code: 0 field row, 1 FDA row, 2 guide
     * row, 3 rating choice that opens a screen, 4 rating dismissal, 5 detail link, 6 LRC row.
     * Types 0, 2 and 5 always log an analytics event before starting the intent. Types 1 and 6 do
     * so only for an active user and otherwise show the activation dialog.
     */
    private class ActionClickListener implements View.OnClickListener {

        private int actionType;
        private Intent targetIntent;

        private ActionClickListener(Intent intent, int actionType) {
            targetIntent = intent;
            this.actionType = actionType;
        }

        @Override
        public void onClick(View v) {
            if (targetIntent != null) {
                String intentTitle = "";
                // STATISTIC_OBJ_ID is set only on guide intents, so intentTitle stays empty for
                // the other types.
                if (targetIntent.hasExtra("STATISTIC_OBJ_ID")) {
                    intentTitle = targetIntent.getStringExtra("STATISTIC_OBJ_ID");
                }
                switch (actionType) {
                    case 0:
                        Analytics.logObjectEvent(context, pageName, "click_drug_block",
                                String.valueOf(drugId), (String) v.getTag());
                        // Carries the tapped row's title key into the detail intent; the shared
                        // intent is overwritten on each tap.
                        targetIntent.putExtra("posLabel", (String) v.getTag());
                        startActivity(targetIntent);
                        break;
                    case 1:
                        if (MyApplication.userManager.getActiveStatus(MyApplication.userName) == 1) {
                            Analytics.logObjectEvent(context, pageName, "click_drug_brief_pregnancy",
                                    drugId + "", drugTitle);
                            startActivity(targetIntent);
                        } else {
                            FragmentUtil.showFragment(SimpleDrugActivity.this,
                                    DialogMessages.newInstance(), "NeedActive");
                        }
                        break;
                    case 2:
                        Analytics.logObjectEvent(context, pageName, "click_drug_guide", intentTitle, "");
                        startActivity(targetIntent);
                        break;
                    case 3:
                        // With no app able to handle the link, the exception is swallowed and the
                        // prompt is still closed and marked rated.
                        try {
                            startActivity(targetIntent);
                        } catch (ActivityNotFoundException e) {
                            //ignore e
                        }
                        findViewById(R.id.ll_like_app).setVisibility(View.GONE);
                        // Marks the app rated for this version, stores the time and resets the
                        // open count, so onResume no longer shows the prompt.
                        MyApplication.appSettings.setRated(true, MyApplication.appVersion);
                        MyApplication.appSettings.setRatedTime(System.currentTimeMillis());
                        MyApplication.appSettings.setOpenCount(0, MyApplication.appVersion);
                        break;
                    case 4:
                        findViewById(R.id.ll_like_app).setVisibility(View.GONE);
                        MyApplication.appSettings.setRated(true, MyApplication.appVersion);
                        MyApplication.appSettings.setRatedTime(System.currentTimeMillis());
                        MyApplication.appSettings.setOpenCount(0, MyApplication.appVersion);
                        break;
                    case 5:
                        Analytics.logObjectEvent(context, pageName, "click_enter_drug_detail",
                                String.valueOf(drugId), "");
                        targetIntent.putExtra("posLabel", "");
                        startActivity(targetIntent);
                        break;
                    case 6:
                        if (MyApplication.userManager.getActiveStatus(MyApplication.userName) == 1) {
                            Analytics.logObjectEvent(context, pageName, "click_drug_brief_breast",
                                    drugId + "", drugTitle);
                            startActivity(targetIntent);
                        } else {
                            FragmentUtil.showFragment(SimpleDrugActivity.this,
                                    DialogMessages.newInstance(), "NeedActive");
                        }
                        break;
                }
            }
        }
    }

    /**
     * Shared listener for the guide "more" row and the interactions row, dispatched by view id.
     * Each branch shows a toast when its data has not arrived or is empty.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_guide_more:
                    Analytics.logObjectEvent(context, pageName, "open_guidance_list",
                            String.valueOf(drugId), drugTitle);
                    if (guides == null || guides.isEmpty()) {
                        ToastUtil.show(context, "暂无此药品的指南说明");
                        return;
                    }
                    Intent guideListIntent = DrgDisGuideActivity.createIntent(context, guides);
                    startActivity(guideListIntent);
                    break;
                case R.id.ll_enter_action:
                    Analytics.logObjectEvent(context, pageName, "open_correlation_list",
                            String.valueOf(drugId), drugTitle);
                    if (interactions == null || interactions.isEmpty()) {
                        ToastUtil.show(context, "暂无此药品的相互作用");
                    } else {
                        // Sorts by level from high to low, for example levels 1, 3, 2 become 3, 2,
                        // 1. The stored list is changed in place before it is passed on.
                        Collections.sort(interactions, new Comparator<DrugInteraction>() {
                            @Override
                            public int compare(DrugInteraction o1, DrugInteraction o2) {
                                return o2.level - o1.level;
                            }
                        });
                        Intent correlationIntent = InteractionResultListActivity.createIntent(
                                context, interactions, false, false, null);
                        startActivity(correlationIntent);
                    }


                    break;
            }
        }
    };
}
