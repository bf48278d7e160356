/*
 * Shows a drug summary screen built from several independent async loads. onCreate reads the drug
 * id and title from the extras. It then starts the title, detail, medicare/price and tag loads,
 * and onStart adds the guide list and an ad slot. Detail comes from the local repository, falling
 * back to the network. Its arrival starts a chain: bindDetail fills the name, producer, INN fields
 * and price and builds drugNames; loadNewsTags turns drugNames into tag ids; loadNews and showNews
 * fill the article section. The callbacks share fields such as drugDetail, title, detailFromNet,
 * drugNames, tags and guideItems, and each subscription is registered through addDisposable.
 */
package cn.sylatec.medicinehelper.drug.biz.drug;

import com.alibaba.android.arouter.facade.annotation.Route;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sylatec.library.ad.AdManager;
import cn.sylatec.library.ad.model.AdvertisementBean;
import cn.sylatec.medicinehelper.common.Const;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.activity.WebActivity;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager;
import cn.sylatec.medicinehelper.common.image.ImageLoader;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.CommonRspItem;
import cn.sylatec.medicinehelper.common.model.CommonRspMsg;
import cn.sylatec.medicinehelper.common.model.DrugDetailBean;
import cn.sylatec.medicinehelper.common.model.DrugMedicareAndPrice;
import cn.sylatec.medicinehelper.common.model.DrugSimpleBeanNet;
import cn.sylatec.medicinehelper.common.model.GuideItem;
import cn.sylatec.medicinehelper.common.model.NewsItem;
import cn.sylatec.medicinehelper.common.model.NewsListResponse;
import cn.sylatec.medicinehelper.common.network.api.DrugService;
import cn.sylatec.medicinehelper.common.network.api.NewsService;
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi;
import cn.sylatec.medicinehelper.common.network.api.SubjectGuideApi;
import cn.sylatec.medicinehelper.common.network.callback.ErrorConsumer;
import cn.sylatec.medicinehelper.common.network.callback.NextConsumer;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.DensityUtil;
import cn.sylatec.medicinehelper.common.util.Encryption;
import cn.sylatec.medicinehelper.common.util.ListJoiner;
import cn.sylatec.medicinehelper.common.util.SystemUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.util.UrlUtil;
import cn.sylatec.medicinehelper.common.widgets.FlowLayout;
import cn.sylatec.medicinehelper.common.widgets.NewsItemView;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.common.widgets.standard.GuideItemView;
import cn.sylatec.medicinehelper.drug.R;

import com.bumptech.glide.Glide;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * ARouter route annotation, so the router can open this screen by this path as well as by an
 * explicit intent.
 */
@Route(path = "/drug/drug/summary")
public class SimpleDrugActivity extends BaseSwipeBackActivity {
    /**
     * Starts as "" but becomes whatever the "title" extra holds, which may be null. loadTitle's
     * TextUtils.isEmpty check treats null and "" alike.
     */
    private String title = "";
    /**
     * Is -1 when extras exist without "id", and stays at the long default 0 when there are no
     * extras at all; every request below is keyed by this value.
     */
    private long drugId;
    private TextView drugNameView;
    private TextView producerView;
    private TextView enterDetailView;
    private LinearLayout loadView;
    private LinearLayout contentLayout;
    private LinearLayout guideLayout;

    private TextView prgValueView;
    private TextView lacValueView;
    private TextView priceValueView;
    private LinearLayout drugExpLayout;
    private View adsLayout;
    private ImageView adsImageView;
    private TextView otcView;
    // 医保
    private TextView medicareView;

    /**
     * Comma-joined names built by bindDetail; loadNewsTags sends them to the article-tag lookup,
     * with null replaced by "".
     */
    private String drugNames;
    /**
     * Comma-joined tag ids set by loadNewsTags on success; the "more articles" click passes it on
     * and is still null before that.
     */
    private String tags;
    /**
     * Replaced by loadGuide's items on success; the "more guides" click opens the list only when
     * this is non-empty.
     */
    private ArrayList<GuideItem> guideItems = new ArrayList<>();
    /**
     * Null until loadDetail delivers a bean; loadTitle checks it to decide whether the views are
     * already bound.
     */
    private DrugDetailBean drugDetail;

    /**
     * Set to true only inside createDetailObservable's map, i.e. only when the local source failed
     * and the network answered. It selects where the company name comes from and whether
     * normalizeName decodes the INN fields.
     */
    private boolean detailFromNet;
    /**
     * Trimmed cnName of the detail, reused in drugNames and as an analytics label; unchanged when
     * the detail's cnName is empty.
     */
    private String cnName;
    private FlowLayout labelFlow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById below reads from it.
        setContentView(R.layout.activity_drug_simple_2);
        // pageName is the page label for every analytics event this screen sends.
        this.pageName = "drug_info";

        Bundle b = getIntent().getExtras();
        if (b != null) { // 未检查数据的合法性
            drugId = b.getLong("id", -1);
            title = b.getString("title");
        }
        // The title is fetched asynchronously only when none was passed. bindCompany reads title
        // whenever detail arrives, and a title arriving later updates the name view and detail link.
        loadTitle();

        // The toolbar and view lookups come before the loads because the load callbacks write into
        // these views.
        setupToolbar();
        initViews();

        setupMoreClicks();
        loadDetail();
        loadMedicare();
        loadTags();
    }

    private void loadTitle() {
        if (TextUtils.isEmpty(title)) {
            addDisposable(DataRepository.getInstance().loadDrugName(drugId, new ResultCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    title = result;
                    // Without detail there is nothing to update yet. With detail, the name view
                    // and the click target still hold the title from bind time, so both are
                    // refreshed. The listener is replaced so the detail screen receives the loaded
                    // title instead of the empty one.
                    if (drugDetail != null) {
                        drugNameView.setText(title);
                        enterDetailView.setOnClickListener(new ActionClickListener(
                                DrugDetailActivity.createIntent(SimpleDrugActivity.this, drugId, title), 5));
                    }
                }

                // A failed name lookup is ignored; the name view keeps the title bindCompany
                // wrote.
                @Override
                public void onError(Throwable error) {

                }
            }));
        }
    }

    /**
     * Fetches the OTC class, medicare type and price list for the drug. The price written here and
     * the one written by bindPriceAndFda go to the same view, so whichever callback runs last
     * decides the text.
     */
    private void loadMedicare() {
        addDisposable(ProDrugApi.getInstance().fetchMedicareAndPrice(String.valueOf(drugId), new ResultCallback<CommonResults<DrugMedicareAndPrice>>() {
            @Override
            public void onSuccess(CommonResults<DrugMedicareAndPrice> result) {
                // Only the first item of a valid result is read.
                if (result.resultsValid()) {
                    ArrayList<DrugMedicareAndPrice> items = result.results.items;
                    DrugMedicareAndPrice info = items.get(0);
                    if (info != null) {
                        DrugMedicareAndPrice.MedicareBean medicare = info.medicare;
                        if (medicare != null) {
                            bindMedicare(medicare);
                        }
                        List<DrugMedicareAndPrice.DrugPriceBean> drugPriceBeans = info.drugPrice;
                        if (drugPriceBeans != null && !drugPriceBeans.isEmpty()) {
                            // A zero average is shown as "无" instead of a number.
                            float averagePrice = averagePrice(drugPriceBeans);
                            showPrice(averagePrice, averagePrice != 0);
                        }

                    }
                }
            }

            // On failure both tag views are hidden; the price view is left as it was.
            @Override
            public void onError(Throwable error) {
                medicareView.setVisibility(View.GONE);
                otcView.setVisibility(View.GONE);
            }
        }));
    }

    /**
     * Arithmetic mean of the price entries. For example, 10.0, 12.5 and 15.0 sum to 37.5, and 37.5
     * / 3 = 12.5. A null or empty list, or a sum of 0, returns 0, which the caller reads as "no
     * price".
     */
    private float averagePrice(List<DrugMedicareAndPrice.DrugPriceBean> prices) {
        float result = 0;
        if (prices != null && !prices.isEmpty()) {
            try {
                float sumPrice = 0;
                for (DrugMedicareAndPrice.DrugPriceBean bean :
                        prices) {
                    sumPrice += bean.price;
                }
                if (sumPrice != 0) {
                    result = sumPrice / prices.size();
                }
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * Maps OTC code 0 and 2 to the rx and nail labels in red, and 3 to the yi label in green.
     * Medicare type 1 maps to the jia label in green and 2 to the yi label in red. Any other code
     * hides its view. Each stroke uses the same hex color as its text color resource.
     */
    private void bindMedicare(DrugMedicareAndPrice.MedicareBean medicare) {
        if (medicare.otc == 0) {
            otcView.setText(R.string.otc_label_rx);
            otcView.setTextColor(getResources().getColor(R.color.color_fc7075));
            otcView.setBackgroundDrawable(createTagBackground("#fc7075"));
        } else if (medicare.otc == 2) {
            otcView.setText(R.string.otc_label_nail);
            otcView.setTextColor(getResources().getColor(R.color.color_fc7075));
            otcView.setBackgroundDrawable(createTagBackground("#fc7075"));
        } else if (medicare.otc == 3) {
            otcView.setText(R.string.otc_label_yi);
            otcView.setTextColor(getResources().getColor(R.color.color_58cc79));
            otcView.setBackgroundDrawable(createTagBackground("#58cc79"));
        } else {
            otcView.setVisibility(View.GONE);
        }
        if (medicare.type == 1) {
            medicareView.setText(R.string.medicare_label_jia);
            medicareView.setTextColor(getResources().getColor(R.color.color_58cc79));
            medicareView.setBackgroundDrawable(createTagBackground("#58cc79"));
        } else if (medicare.type == 2) {
            medicareView.setText(R.string.medicare_label_yi);
            medicareView.setTextColor(getResources().getColor(R.color.color_fc7075));
            medicareView.setBackgroundDrawable(createTagBackground("#fc7075"));
        } else {
            medicareView.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one view to labelFlow per tag code, in the order received. Code 1 gets a text label
     * with a grey border, 2 to 7 each get their own drawable, and any other value still adds an
     * ImageView that has no image. A failed request adds nothing.
     */
    private void loadTags() {
        addDisposable(DrugService.getInstance().getDrugTagInfo(drugId, new ResultCallback<int[]>() {
            @Override
            public void onSuccess(int[] tags) {
                if (tags != null) {
                    for (int tag : tags) {
                        if (tag == 1) {
                            // The layout is inflated with no parent, so the root's layout
                            // attributes are not applied; the explicit wrap-content width and
                            // dimen_20 height given to addView take their place.
                            TextView textView = (TextView) LayoutInflater.from(mContext).inflate(R.layout.layout_base_drug_tags, null);
                            textView.setBackgroundDrawable(createTagBackground("#cccccc"));
                            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.dimen_20));
                            labelFlow.addView(textView, params);
                        } else {
                            ImageView imageView = new ImageView(mContext);
                            if (tag == 2) {
                                imageView.setImageResource(R.drawable.radioactivity_drugs);
                            } else if (tag == 3) {
                                imageView.setImageResource(R.drawable.narcotic_drugs);
                            } else if (tag == 4) {
                                imageView.setImageResource(R.drawable.mental_drugs);
                            } else if (tag == 5) {
                                imageView.setImageResource(R.drawable.athletedisabled_drugs);
                            } else if (tag == 6) {
                                imageView.setImageResource(R.drawable.toxic_drugs);
                            } else if (tag == 7) {
                                imageView.setImageResource(R.drawable.external_drugs);
                            }
                            labelFlow.addView(imageView);
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable error) {

            }
        }));
    }

    /**
     * Builds a rounded outline for tag labels: 11dp corner radius and a 1dp stroke in the given
     * color, with no fill color set. Color.parseColor throws on a malformed string, so callers
     * pass "#rrggbb" literals.
     */
    private GradientDrawable createTagBackground(String colorStr) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(DensityUtil.dp2px(mContext, 11f));
        bg.setStroke(DensityUtil.dp2px(mContext, 1f), Color.parseColor(colorStr));
        return bg;
    }

    /**
     * Tries the local detail first and, on any error there, switches to the network request from
     * createDetailObservable. The work runs on the io scheduler and results arrive on the main
     * thread. If the network path fails too, the error consumer shows a toast and swaps the
     * content for the load layout.
     */
    private void loadDetail() {
        addDisposable(DataRepository.getInstance().observeDrugDetail(drugId)
                .onErrorResumeNext(createDetailObservable())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NextConsumer<DrugDetailBean>() {
                    @Override
                    public void accept(DrugDetailBean result) {
                        // A result arriving while the screen is closing is dropped, before any
                        // view or field is touched.
                        if (isFinishing()) return;
                        drugDetail = result;
                        if (drugDetail != null) {
                            // Network detail carries the company name parsed in toDrugDetail.
                            // Local detail passes "", so bindCompany looks the producer up by
                            // companyId.
                            bindDetail(detailFromNet ? drugDetail.companyName : "");
                            // Must follow bindDetail, which sets the drugNames this lookup sends.
                            loadNewsTags();
                        }
                    }
                }, new ErrorConsumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) {
                        ToastUtil.show(mContext, "暂未找到该药品信息");
                        setLoading(true);
                    }
                }));
    }

    // 设置Toolbar
    private void setupToolbar() {
        // A DrugsToolbarView titled "药品" is handed with the layout's Toolbar to the base class's
        // initToolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        DrugsToolbarView toolbarView = new DrugsToolbarView(mContext);
        toolbarView.setTitle("药品");
        initToolbar(toolbar, toolbarView);
    }

    private void setupMoreClicks() {
        findViewById(R.id.rl_news_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tags and cnName are null here when the tag lookup or detail has not finished,
                // and are then sent as null ids.
                AnalyticsUtils.trackEventWithIds(mContext, pageName,
                        "click_drug_more_article", tags, cnName);
                Navigator.openSimpleList(tags, "药品相关用药经验");
            }
        });

        findViewById(R.id.rl_guide_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEventWithIds(mContext, pageName, "open_guidance_list",
                        String.valueOf(drugId), title);

                // guideItems is non-empty only after a successful loadGuide, so before then the
                // tap shows a toast instead of opening the list.
                if (guideItems != null && !guideItems.isEmpty()) {
                    Navigator.openGuideSimpleList(drugId, "药品相关用药指南");
                } else {
                    ToastUtil.show(mContext, "暂无此药品的指南说明");
                }
            }
        });
    }

    /**
     * Runs on every onStart, so the ad slot is re-evaluated each time the screen returns. The slot
     * is shown only when the ad has an image source, and the image is clickable only when a link
     * parameter can be read from its URL. A tap reports the material to AdManager before opening
     * the ad page. Every path without an image ends by hiding the slot.
     */
    private void loadAd() {
        final AdvertisementBean item = AdManager.getAd(mContext, "16694");
        if (item != null) {
            final String adsUrl = item.getMaterial_src();
            final String jumpUrl = AdManager.getLinkParam(item.getMaterial_url());
            if (!TextUtils.isEmpty(adsUrl)) {
                adsLayout.setVisibility(View.VISIBLE);
                Glide.with(this).load(adsUrl).into(adsImageView);
                if (!TextUtils.isEmpty(jumpUrl)) {
                    adsImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AdManager.openMaterial(SimpleDrugActivity.this.mContext, item);
                            Intent intent = WebActivity.intentForAdPage(mContext, jumpUrl);
                            startActivity(intent);
                        }
                    });
                }
                // Returning here keeps the shown slot from reaching the hide below.
                return;
            }
        }
        // 隐藏广告位
        adsLayout.setVisibility(View.GONE);
    }

    private void initViews() {
        drugNameView = (TextView) findViewById(R.id.tv_drug_name);
        producerView = (TextView) findViewById(R.id.tv_drug_producer);
        enterDetailView = (TextView) findViewById(R.id.tv_enter_drug_detail);

        loadView = (LinearLayout) findViewById(R.id.load_layout);
        // The load layout starts hidden; only setLoading(true) after a failed detail load shows
        // it.
        loadView.setVisibility(View.GONE);
        prgValueView = (TextView) findViewById(R.id.tv_prg_value);
        lacValueView = (TextView) findViewById(R.id.tv_lac_value);
        priceValueView = (TextView) findViewById(R.id.tv_price_value);
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        drugExpLayout = (LinearLayout) findViewById(R.id.ll_drug_exp);
        guideLayout = (LinearLayout) findViewById(R.id.ll_guide_layout);
        adsLayout = findViewById(R.id.ads_layout);
        adsImageView = (ImageView) findViewById(R.id.iv_ads);
        otcView = (TextView) findViewById(R.id.tv_otc);
        medicareView = (TextView) findViewById(R.id.tv_medicare);
        labelFlow = (FlowLayout) findViewById(R.id.fl_label);
        // Tags in labelFlow are spaced by dimen_8 both horizontally and vertically.
        labelFlow.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.dimen_8));
        labelFlow.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.dimen_8));
    }

    /**
     * Shows exactly one of the content and the load layout at a time.
     */
    private void setLoading(boolean isLoad) {
        if (isLoad) {
            contentLayout.setVisibility(View.GONE);
            loadView.setVisibility(View.VISIBLE);
        } else {
            loadView.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    private Observable<DrugDetailBean> createDetailObservable() {
        // Network fallback for the detail: fetches a drug record and maps it into a
        // DrugDetailBean. In RxJava 2, a null returned from map becomes an error, so a null record
        // reaches loadDetail's error consumer.
        return DrugService.getInstance().fetchDrugList(drugId, 1, 0, "")
                .map(new Function<DrugSimpleBeanNet, DrugDetailBean>() {
                    @Override
                    public DrugDetailBean apply(DrugSimpleBeanNet beanNet) {
                        if (beanNet != null) {
                            // The flag is set as a side effect before conversion; bindDetail and
                            // bindPriceAndFda read it once the bean arrives.
                            detailFromNet = true;
                            return toDrugDetail(beanNet);
                        }
                        return null;
                    }
                });
    }

    /**
     * Copies the network record field by field. The three category ids are parsed only when
     * non-empty, and Long.parseLong throws on non-numeric text, which inside the map becomes a
     * stream error.
     */
    private DrugDetailBean toDrugDetail(DrugSimpleBeanNet beanNet) {
        DrugDetailBean result = new DrugDetailBean();
        result.priceId = beanNet.priceId;
        result.price = beanNet.price;

        if (!TextUtils.isEmpty(beanNet.cateId1)) {
            result.cateId1 = Long.parseLong(beanNet.cateId1);
        }
        if (!TextUtils.isEmpty(beanNet.cateId2)) {
            result.cateId2 = Long.parseLong(beanNet.cateId2);
        }
        if (!TextUtils.isEmpty(beanNet.cateId3)) {
            result.cateId3 = Long.parseLong(beanNet.cateId3);
        }
        result.warning = beanNet.warning;
        result.warningInfoId = beanNet.warningInfoId;
        result.cnName = beanNet.cnName;
        result.commonName = beanNet.commonName;
        result.showName = beanNet.showName;
        result.innFDA = beanNet.innFDA;
        result.innLRC = beanNet.innLRC;
        result.innComponentName = beanNet.innComponentName;

        // Text sections arrive as a list keyed by engName. Unknown keys are skipped, a repeated
        // key keeps its last value, and a null engName would throw in the string switch.
        if (beanNet.detail != null) {
            for (DrugSimpleBeanNet.Detail detail : beanNet.detail) {
                switch (detail.engName) {
                    case "component":
                        result.component = detail.value;
                        break;
                    case "indication":
                        result.indication = detail.value;
                        break;
                    case "dosage":
                        result.dosage = detail.value;
                        break;
                    case "adverseReactions":
                        result.adverseReactions = detail.value;
                        break;
                    case "contraindications":
                        result.contraindications = detail.value;
                        break;
                    case "precautions":
                        result.precautions = detail.value;
                        break;
                    case "companyName":
                        result.companyName = detail.value;
                        break;
                    default:
                        break;
                }
            }
        }

        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Guides and the ad are reloaded each time the screen becomes visible; a successful guide
        // load replaces guideItems and rebinds the two guide rows.
        loadGuide();
        loadAd();
    }

    // 加载指南
    private void loadGuide() {
        addDisposable(SubjectGuideApi.getInstance().fetchGuideItem(String.valueOf(drugId), new ResultCallback<CommonRspItem<GuideItem>>() {
            @Override
            public void onSuccess(CommonRspItem<GuideItem> result) {
                // The section is shown only for a non-empty list while the screen is not
                // finishing; anything else, including a null result, hides it.
                if (result != null && result.items != null && !result.items.isEmpty() && !isFinishing()) {
                    guideLayout.setVisibility(View.VISIBLE);
                    guideItems = result.items;
                    bindGuideItems();
                } else {
                    guideLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Throwable error) {
                guideLayout.setVisibility(View.GONE);
            }
        }));
    }

    private void loadNewsTags() {
        // Ensures a non-null name string even when bindDetail left drugNames unset.
        if (TextUtils.isEmpty(drugNames)) {
            drugNames = "";
        }
        addDisposable(NewsService.getInstance().getTagByName(Const.CHANNEL, "4",
                TextUtils.isEmpty(drugNames) ? "" : drugNames, new ResultCallback<CommonRspMsg>() {
            @Override
            public void onSuccess(CommonRspMsg result) {
                // A non-empty tag message leads to the news request; an empty or null one hides
                // the article section, as does a failed request.
                if (result != null && result.message != null && !result.message.isEmpty() && !isFinishing()) {
                    tags = ListJoiner.joinTagIds(",", result.message);
                    loadNews(tags);

                } else {
                    drugExpLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Throwable error) {
                drugExpLayout.setVisibility(View.GONE);
            }
        }));
    }

    private void loadNews(String tags) {
        // Requests page 1 with 10 entries for the joined tag ids.
        addDisposable(NewsService.getInstance().subscribeNewsList(String.valueOf(1), String.valueOf(10),
                tags, String.valueOf(53114), new ResultCallback<NewsListResponse>() {
            @Override
            public void onSuccess(NewsListResponse result) {
                if (isFinishing()) return;
                showNews(result);
            }

            @Override
            public void onError(Throwable error) {
                drugExpLayout.setVisibility(View.GONE);
            }
        }));
    }

    /**
     * Fills two article rows. The first article always takes the first row. The second row prefers
     * the ad item from slot "16695", then the second article, and is hidden if neither exists. For
     * example, one article and no ad shows one row; three articles plus an ad show the first
     * article and the ad.
     */
    private void showNews(NewsListResponse result) {
        if (result != null && result.message != null && result.message.list != null && !result.message.list.isEmpty()) {
            drugExpLayout.setVisibility(View.VISIBLE);
            List<NewsItem> items = new ArrayList<>();
            items.addAll(result.message.list);

            final NewsItem firstItem = items.get(0);
            NewsItem secNewsItem = buildAdNewsItem("16695");
            if (secNewsItem == null && items.size() > 1) {
                secNewsItem = items.get(1);
            }

            NewsItemView firstItemView = (NewsItemView) findViewById(R.id.news_item_first);
            NewsItemView secItemView = (NewsItemView) findViewById(R.id.news_item_second);
            firstItemView.setNewsItem(firstItem);
            secItemView.setVisibility(secNewsItem == null ? View.GONE : View.VISIBLE);
            if (secNewsItem != null) {
                secItemView.setNewsItem(secNewsItem);
            }
            // The second row is the last one shown, so its divider is always hidden.
            secItemView.hideDivider();

            // A final copy is needed because the anonymous listener cannot capture the reassigned
            // secNewsItem.
            final NewsItem finalSecNewsItem = secNewsItem;
            firstItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNews(firstItem);
                }
            });
            secItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNews(finalSecNewsItem);
                }
            });
        } else {
            drugExpLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches on the item type. Type 0 opens in-app, and type 1 opens the jump URL in a web
     * page with share title and description. Type 2 with id -1 reports the ad material and opens
     * the web page with the "chg_stt_clr" extra set. Type 2 with any other id opens in-app. Other
     * types do nothing.
     */
    private void openNews(NewsItem item) {
        if (item.type == 0) { // 普通内容
            openNewsItem(item);
        } else if (item.type == 1) { // 外部链接
            startActivity(WebActivity.intentForAdShare(mContext, item.jumpUrl, item.title, item.description));
        } else if (item.type == 2) {// 广告内容
            if (item.id == -1) { // 外部广告链接
                AdvertisementBean adsItem = item.advertisementBean;
                String linkUrl = item.jumpUrl;
                String shareTitle = item.title;
                String shareDesc = item.description;
                AdManager.openMaterial(mContext, adsItem);
                Intent intent = WebActivity.intentForAdShare(mContext, linkUrl, shareTitle, shareDesc);
                intent.putExtra("chg_stt_clr", true);
                startActivity(intent);
            } else { // 站内
                openNewsItem(item);
            }
        }
    }

    /**
     * A QA flag wins over a topic tag; only items with neither open as a plain article. A null
     * item is ignored.
     */
    private void openNewsItem(NewsItem item) {
        if (item == null) return;
        if (item.QATag) {
            openQaNews(item);
        } else {
            if (item.stag != null) {
                openTopic(item);
            } else {
                openArticle(item);
            }
        }
    }

    /**
     * Wraps an ad as a type 2 NewsItem so it can fill a news row. It returns null unless the ad
     * exists and has both a link parameter and a name. The id comes from the link through
     * UrlUtil.getIdFromUrl, and openNews uses that id to choose between the external page and
     * in-app opening.
     */
    private NewsItem buildAdNewsItem(String adId) {
        NewsItem result = null;
        AdvertisementBean item = AdManager.getAd(mContext, adId);
        if (item != null) {
            String linkUrl = AdManager.getLinkParam(item.getMaterial_url());
            String title = item.getMaterial_name();
            if (!TextUtils.isEmpty(linkUrl) && !TextUtils.isEmpty(title)) {
                String pic = item.getMaterial_src();
                String description = item.getBio();
                result = new NewsItem();
                result.type = 2;
                result.title = title;
                result.description = description;
                result.imgpath = pic;
                result.jumpUrl = linkUrl;
                result.id = UrlUtil.getIdFromUrl(linkUrl);
                result.advertisementBean = item;
                result.labelType = 19;
            }
        }
        return result;
    }

    /**
     * Opens the shared detail screen with the second flag true, while openArticle passes false;
     * both send the same "drug_related" source.
     */
    private void openQaNews(NewsItem item) {
        AnalyticsUtils.trackEventWithIds(SimpleDrugActivity.this,
                pageName, "read_news_qa_drug",
                String.valueOf(item.id), item.title);
        Navigator.openArticleDetailQa(item.id, true, false, "drug_related");
    }

    private void openArticle(NewsItem item) {
        AnalyticsUtils.trackEventWithIds(SimpleDrugActivity.this,
                pageName, "open_article_common",
                String.valueOf(item.id), item.title);
        Navigator.openArticleDetailQa(item.id, false, false, "drug_related");
    }

    /**
     * Topic items open the special list built from the stag id, name and description.
     */
    private void openTopic(NewsItem item) {
        String id = item.stag.tagid;
        String title = item.stag.tagName;
        String description = item.stag.desc;
        AnalyticsUtils.trackEventWithIds(this, pageName, "open_article_topic",
                id, title);
        Navigator.openSpecialList(id, title, description, "", "simple_drug");
    }

    private void showPrice(float value, boolean hasPrice) {
        if (hasPrice) {
            // Rounds to two decimals. For example, 12.3456 becomes 1234.56, rounds to 1235 and
            // divides to 12.35. String.valueOf prints a whole value as "10.0" and keeps no
            // trailing zero beyond one place, so 12.5 shows "12.5".
            float cnt = Math.round(value * 100) / 100f;
            priceValueView.setText(String.format("%s", String.valueOf(cnt)));
        } else {
            priceValueView.setText("无");
        }
    }

    /**
     * Both dividers are first hidden, so rebinding after a later loadGuide starts from the same
     * state; rows with no item are left as they are.
     */
    private void bindGuideItems() {
        GuideItemView firstItemView = (GuideItemView) findViewById(R.id.guide_item_1);
        GuideItemView secItemView = (GuideItemView) findViewById(R.id.guide_item_2);
        firstItemView.findViewById(R.id.line_div_narrow_e8).setVisibility(View.GONE);
        secItemView.findViewById(R.id.line_div_narrow_e8).setVisibility(View.GONE);
        if (guideItems.size() > 0) {
            bindGuideItem(firstItemView, guideItems.get(0));
        }

        if (guideItems.size() > 1) {// 有第2个的情况说明有了分隔，因此需要设置第一个的分隔可显
            firstItemView.findViewById(R.id.line_div_narrow_e8).setVisibility(View.VISIBLE);
            bindGuideItem(secItemView, guideItems.get(1));
        }
    }

    /**
     * Binds one guide row, makes it visible and opens that guide's summary on tap.
     */
    private void bindGuideItem(GuideItemView itemView, final GuideItem item) {
        itemView.bindGuideItem(item);
        itemView.setVisibility(View.VISIBLE);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openGuideSummary(item.id);
            }
        });

    }

    /**
     * Builds drugNames, which feeds the article-tag lookup. For example, cnName "A", commonName
     * "B" and innComponentName "x|y" give "A,B,x,y". An empty cnName leaves a leading comma, as in
     * ",B". The caller passes the parsed company name for network detail and "" otherwise, in
     * which case the producer is looked up by companyId.
     */
    private void bindDetail(String companyName) {
        // The intent captures the title as it is now, possibly empty; loadTitle replaces this
        // listener when a name arrives later.
        final Intent intent = DrugDetailActivity.createIntent(this, drugId, title);
        bindCompany(companyName);
        bindPriceAndFda();

        enterDetailView.setOnClickListener(new ActionClickListener(intent, 5));

        if (!TextUtils.isEmpty(drugDetail.cnName)) {
            cnName = drugDetail.cnName.trim();
        }
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(cnName)) {
            builder.append(cnName);
        }

        if (!TextUtils.isEmpty(drugDetail.commonName)) {
            builder.append(",");
            builder.append(drugDetail.commonName.trim());
        }

        if (!TextUtils.isEmpty(drugDetail.innComponentName)) {
            builder.append(",");
            // split takes a regex, and "[|]" matches a literal pipe. For example, "x| y" splits
            // into "x" and " y", and trimming gives "x" and "y".
            if (drugDetail.innComponentName.contains("|")) {
                String[] values = drugDetail.innComponentName.split("[|]");
                boolean pieChar = true;
                for (String temp :
                        values) {
                    if (pieChar) {
                        pieChar = false;
                    } else {
                        builder.append(",");
                    }
                    builder.append(temp.trim());
                }
            } else {
                builder.append(drugDetail.innComponentName.trim());
            }
        }
        drugNames = builder.toString();
    }

    /**
     * Shows the INN fields, decoded only for local data. A zero price from the detail shows "无".
     */
    private void bindPriceAndFda() {
        String innFDA = drugDetail.innFDA;
        String innLRC = drugDetail.innLRC;
        bindInnFda(innFDA, detailFromNet);
        bindInnLrc(innLRC, detailFromNet);

        if (drugDetail.price != 0) {
            showPrice(drugDetail.price, true);
        } else {
            showPrice(0f, false);
        }
    }

    private void bindCompany(String companyName) {
        // Writes the current title, which is still empty if loadTitle has not answered yet.
        drugNameView.setText(title);
        if (TextUtils.isEmpty(companyName)) {
            // Looks the producer up by companyId; a result after the screen starts finishing is
            // dropped, and a failure clears the view.
            addDisposable(DataRepository.getInstance().loadCompanyName(drugDetail.companyId, new ResultCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    if (isFinishing()) return;
                    producerView.setText(result);
                }

                @Override
                public void onError(Throwable error) {
                    producerView.setText("");
                }
            }));
        } else {
            producerView.setText(companyName);
        }
    }

    private void bindInnFda(String name, boolean fromNet) {
        name = normalizeName(name, fromNet);
        // An empty result shows "无"; anything else is shown through SystemUtils.toSpanned.
        prgValueView.setText(TextUtils.isEmpty(name) ? "无" : SystemUtils.toSpanned(name));
    }

    private void bindInnLrc(String name, boolean fromNet) {
        name = normalizeName(name, fromNet);
        lacValueView.setText(TextUtils.isEmpty(name) ? "无" : SystemUtils.toSpanned(name));
    }

    // 本地数据为加密内容，需解码并去掉前后各5个字符；名称中括号及之后的部分不显示
    private String normalizeName(String name, boolean fromNet) {
        // For example, network text "Foo (bar)" becomes "Foo " with the space before the
        // parenthesis kept. Any exception leaves name at its last value, which is the untouched
        // input when decoding or the 5-character trim fails. Local text shorter than 10 decoded
        // characters makes the trim throw.
        if (!TextUtils.isEmpty(name)) {
            try {
                if (!fromNet) {
                    byte[] cnData = Encryption.decodeBase64(name.trim());
                    String cnNameStr = new String(cnData, "UTF-8");
                    name = cnNameStr.substring(5, cnNameStr.length() - 5);
                    if (name.contains("(")) {
                        name = name.substring(0, name.indexOf("("));
                    }
                } else {
                    if (name.contains("(")) {
                        name = name.substring(0, name.indexOf("("));
                    } else {
                        return name;
                    }
                }
            } catch (Exception e) {
            }
        } else {
            name = "";
        }
        return name;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A page view with the drug id is sent on every resume, not just the first.
        AnalyticsUtils.trackPageView(this, "show_drug-simple","", String.valueOf(drugId), "");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Clears the ad image when the screen stops; loadAd sets it again on the next onStart.
        ImageLoader.with(this).clear(adsImageView);
        // Favorites are synced each time the screen stops.
        FavoriteManager.syncFavorites(this, 1, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AnalyticsUtils.trackEvent(mContext, pageName, "drug_brief_back");
    }

    // 处理点击事件的Listener
    // mode表示行为类型，0代表点击药品信息区块，2代表点击指南，5代表进入药品详情
    private class ActionClickListener implements View.OnClickListener {
        /**
         * Both listeners created in this class use mode 5.
         */
        private int mode;
        private Intent intent;

        private ActionClickListener(Intent intent, int mode) {
            this.intent = intent;
            this.mode = mode;
        }

        @Override
        public void onClick(View v) {
            // A listener without an intent ignores taps.
            if (intent == null) return;
            String statisticId = "";
            // The statistic id is read from the intent but is sent only in mode 2.
            if (intent.hasExtra("STATISTIC_OBJ_ID")) {
                statisticId = intent.getStringExtra("STATISTIC_OBJ_ID");
            }
            switch (mode) {
                case 0:
                    // Mode 0 uses the clicked view's tag as both the analytics label and the
                    // "posLabel" extra, so that tag must be a String or null.
                    AnalyticsUtils.trackEventWithIds(SimpleDrugActivity.this.mContext,
                            pageName, "click_drug_block",
                            String.valueOf(drugId), (String) v.getTag());
                    intent.putExtra("posLabel", (String) v.getTag());
                    startActivity(intent);
                    break;

                case 2:
                    AnalyticsUtils.trackEventWithIds(SimpleDrugActivity.this.mContext,
                            pageName, "click_drug_guide",
                            statisticId, "");
                    startActivity(intent);
                    break;
                case 5:
                    AnalyticsUtils.trackEventWithIds(SimpleDrugActivity.this.mContext,
                            pageName, "click_enter_drug_detail",
                            String.valueOf(drugId), "");
                    // The same intent is reused on every tap, so this overwrites any "posLabel"
                    // left from an earlier one.
                    intent.putExtra("posLabel", "");
                    startActivity(intent);
                default:
                    break;
            }
        }
    }

}
