/*
 * Shows one drug's package-insert text in a web view. loadData picks a source: online, it decrypts
 * the network fields and uses a header bean, and on failure it falls back to loadByDetailState.
 * There detailState chooses among the repository, cached field values and the simple detail. Every
 * path ends in showHtml, which stores htmlBody, loads detail_specification.html, fills the drawer
 * catalog and records history, while fillDrugDetail prepares the level texts and JSON that
 * pageInit returns to the page. The inner bridge handler answers page requests for server data,
 * the gallery, field sharing and correction, membership-gated detail pages and mini-program
 * launches.
 */
package cn.sylatec.medicinehelper.drug.biz.drug;

import com.alibaba.android.arouter.facade.annotation.Route;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.sylatec.library.jsbridge.DrugsBridgeHandler;
import cn.sylatec.library.jsbridge.JsBridgeConfig;
import cn.sylatec.library.jsbridge.JsCallbackHelper;
import cn.sylatec.library.jsbridge.JsMethod;
import cn.sylatec.library.jsbridge.WebViewJsBridge;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.CommonApplication.CacheUtil;
import cn.sylatec.medicinehelper.common.CommonApplication.MemberUtil;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.activity.DrugCommonHtmlActivity;
import cn.sylatec.medicinehelper.common.activity.ViewPictureActivity;
import cn.sylatec.medicinehelper.common.base.navigation.NavigationActivity;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.database.EncryptedDbCache;
import cn.sylatec.medicinehelper.common.dialog.AppCommentDialog;
import cn.sylatec.medicinehelper.common.dialog.ShareDialog;
import cn.sylatec.medicinehelper.common.event.FavoriteChangeEvent;
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.DrugDetailBean;
import cn.sylatec.medicinehelper.common.model.DrugDetailItem;
import cn.sylatec.medicinehelper.common.model.DrugMedicareAndPrice;
import cn.sylatec.medicinehelper.common.model.DrugSimpleBeanNet;
import cn.sylatec.medicinehelper.common.model.HistoryItem;
import cn.sylatec.medicinehelper.common.model.HtmlDetailResult;
import cn.sylatec.medicinehelper.common.model.JsInvokeParam;
import cn.sylatec.medicinehelper.common.model.ShareBean;
import cn.sylatec.medicinehelper.common.network.api.DrugSearchApi;
import cn.sylatec.medicinehelper.common.network.api.DrugService;
import cn.sylatec.medicinehelper.common.network.api.JsonHttpClient;
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi;
import cn.sylatec.medicinehelper.common.network.callback.ErrorConsumer;
import cn.sylatec.medicinehelper.common.network.callback.NextConsumer;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.network.model.DataList;
import cn.sylatec.medicinehelper.common.service.ProPayService;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.DateUtil;
import cn.sylatec.medicinehelper.common.util.DensityUtil;
import cn.sylatec.medicinehelper.common.util.Encryption;
import cn.sylatec.medicinehelper.common.util.FragmentUtils;
import cn.sylatec.medicinehelper.common.util.GsonUtils;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.ScreenUtil;
import cn.sylatec.medicinehelper.common.util.TextHelper;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.util.WeChatUtil;
import cn.sylatec.medicinehelper.common.webtool.CustomActionWebView;
import cn.sylatec.medicinehelper.common.widgets.FakeProgressbar;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsBottomToolbar;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsDrawerCatView;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.drug.DrugResources;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 药品详情页面
 */
@Route(path = "/drug/drug/detail")
public class DrugDetailActivity extends NavigationActivity {
    /**
     * Drug shown by this page; read from the "id" extra with -1 when absent, and used in every
     * request, share path, analytics event and favorite call.
     */
    private long drugId;

    /**
     * Display title: starts as the intent's title and, when that is empty, takes the bean's
     * showName in fillDrugDetail; it heads the body as the name item and names the shares.
     */
    private String title = "";
    /**
     * HTML body returned to the page by pageInit; loaders fill it on an io thread and showHtml
     * stores it again before loading the page, so the page reads the body that was just accepted.
     */
    private String htmlBody = "";
    /**
     * Short FDA and LRC level texts from parseLevelText, meaning the part before any parenthesis;
     * an empty value makes the matching detail redirect ignore the tap.
     */
    private String fdaLevelText;
    private String lrcLevelText;
    /**
     * Catalog headings from the last successful showHtml; cleared and refilled on each call so the
     * drawer never mixes entries from two loads.
     */
    private ArrayList<Spanned> catalogList = new ArrayList<>();
    /**
     * Source selector for loadByDetailState: 0 asks the repository for the real state, 1 and 2
     * load cached field values (encrypted or plain), 3 loads the simple detail with a hint, and -1
     * shows the error page.
     */
    private int detailState = 0;
    /**
     * Sent to the page as drugDetailType: 3 after the online path, 2 for cached field states 1 and
     * 2, and 1 for state 3 or when no path changed it.
     */
    private int detailType = 1;

    /**
     * Built together by fillDrugDetail and sent by pageInit; both stay null until a header bean
     * has arrived.
     */
    private JSONObject drugComponentJson;
    private JSONObject warningJson;
    /**
     * Read from MemberUtil in onCreate; after that only the pro-pay callbacks change it, and it
     * gates the FDA, LRC and price pages and is sent to the page.
     */
    private boolean isMember;
    /**
     * Warning article ids from the bean, forwarded to WarningActivity and reported to the page as
     * warningArticlesExist when non-empty.
     */
    private String warningInfoId;
    /**
     * Price rows from the first medicare-and-price result; set only after the page requests that
     * data, and needed before the price page can open.
     */
    private ArrayList<DrugMedicareAndPrice.DrugPriceBean> priceList;
    /**
     * Share payload built once in onCreate; bitmap, mini-program path and mini-program title are
     * refreshed just before each share dialog.
     */
    private ShareBean shareBean;

    private DrawerLayout drawerLayout;
    private DrugsBottomToolbar bottomToolbar;
    private DrugsDrawerCatView drawerCatView;
    private FakeProgressbar progressBar;
    private CustomActionWebView webView;
    private View noNetworkView;
    /**
     * Field values keyed by field id, kept by loadDetailSource so that buildDetailHtml can attach
     * each value to its field definition.
     */
    private SparseArrayCompat<String> fieldIdList;
    /**
     * Set by the chosen source path; when true, buildDetailHtml decrypts each cached value with
     * encryptKey.
     */
    private boolean isEncrypted;
    private String encryptKey;
    /**
     * Header bean of the current load; it is assigned before fillDrugDetail runs because
     * parseLevelText writes the wrapped level strings into it.
     */
    private DrugDetailBean drugDetail;
    /**
     * Set by the selection menu just before it calls window.getFieldInfo(); receiveFieldInfo reads
     * both to choose between opening correction with the selected text and sharing.
     */
    private boolean isCorrectingField;
    private String correctionSourceText;

    /**
     * Views are built before loadData so that results and bridge calls find them; loads finish
     * asynchronously, so initShareData sees the title that came with the intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(DrugResources.Layout.activity_detail_drug);
        pageName = "drug_detail";
        readIntentExtras();
        setupToolbar();
        initContentViews();
        loadData();
        initShareData();
        showCorrectGuideIfNeeded();

        // The fake progress runs until onPageFinished, showErrorPage or showContentPage calls
        // finish.
        progressBar.startFakeProgress();
        isMember = MemberUtil.isMember();
    }

    /**
     * Fills the fixed share fields; the Weibo text is the share title, two spaces, the share URL,
     * one space and the share_at string.
     */
    private void initShareData() {
        shareBean = new ShareBean();
        shareBean.minProgram = true;
        shareBean.id = String.valueOf(drugId);
        shareBean.title = title + "-说明书";
        shareBean.imageUrl = getString(DrugResources.string.drugs_app_icon);
        shareBean.description = getString(DrugResources.string.share_drug_desc);
        shareBean.shareUrl = getString(DrugResources.string.share_drug_url, drugId);
        String shareAt = getString(DrugResources.string.share_at);
        shareBean.weiboContent = shareBean.title + "  " + shareBean.shareUrl + " " + shareAt;
        shareBean.shareIconId = DrugResources.Drawable.icon_120;
        shareBean.shareAppName = getString(DrugResources.string.app_name);
        shareBean.shareAppSiteUrl = getString(DrugResources.string.app_site_url);
    }

    private void showCorrectGuideIfNeeded() {
        // Opens the correction guide on top when the cache asks for it; the detail keeps loading
        // underneath either way.
        boolean showGuide = CacheUtil.shouldShowCorrectGuide();
        if (showGuide) {
            Intent intent = new Intent(mContext, CorrectGuideActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 获取传递参数
     */
    private void readIntentExtras() {
        // Keys match both createIntent overloads; a missing title appends an empty string so title
        // stays non-null, and a missing detailState gives 0, which makes the offline path ask the
        // repository.
        Intent intent = getIntent();
        drugId = intent.getLongExtra("id", -1);
        String titleExtra = intent.getStringExtra("title");
        title += titleExtra == null ? "" : titleExtra;
        detailState = intent.getIntExtra("detailState", 0);
    }

    /**
     * Only the first right image, given the more icon in setupToolbar, opens the option menu;
     * other targets get the base handling alone.
     */
    @Override
    public void onToolbarClick(DrugsToolbarView.ToolbarTarget target) {
        super.onToolbarClick(target);

        if (target == DrugsToolbarView.ToolbarTarget.RIGHT_IMAGE_1) {
            showOptionMenu();
        }
    }

    private void setupToolbar() {
        // The custom toolbar view goes to the base class first, and the more icon is set through
        // the base's mDrugsToolbarView after initToolbar.
        Toolbar toolbar = findViewById(DrugResources.Id.toolbar);
        DrugsToolbarView toolbarView = new DrugsToolbarView(mContext);
        toolbarView.setTitle("药品说明书");
        super.initToolbar(toolbar, toolbarView);

        mDrugsToolbarView.setToolbarIcon(DrugResources.Drawable.icon_more);
        super.initViews();
    }

    private void setupBottomToolbar() {
        bottomToolbar = findViewById(DrugResources.Id.bottom_toolbar);
        bottomToolbar.setStyle(DrugsBottomToolbar.DEFAULT);
        bottomToolbar.setDrugsBottomToolbarListener(new DrugsBottomToolbar.TabClickListener() {
            @Override
            public void onTabClick(int position) {
                // Tab positions: 1 opens the catalog drawer, 2 toggles the favorite, 3 shares the
                // whole page, and 4 opens correction with no selected text and no field name.
                switch (position) {
                    case 1:
                        AnalyticsUtils.trackEventWithIds(mContext, pageName, "click_drug_detail_content_navigation",
                            String.valueOf(drugId), title);
                        drawerLayout.openDrawer(Gravity.START);
                        break;

                    case 2:
                        // The favorite state is read before toggling, so the event names the
                        // action about to happen: a drug that is not yet a favorite logs
                        // add_drug_favorite.
                        boolean isFavor = FavoriteManager.isFavorite(DrugDetailActivity.this, 1,
                            String.valueOf(drugId));
                        if (!isFavor) {
                            AnalyticsUtils.trackEventWithIds(DrugDetailActivity.this, pageName,
                                "add_drug_favorite", String.valueOf(drugId), title);
                        } else {
                            AnalyticsUtils.trackEventWithIds(DrugDetailActivity.this, pageName,
                                "cancel_drug_favorite", String.valueOf(drugId), title);
                        }
                        FavoriteManager.toggleFavorite(DrugDetailActivity.this, 1,
                            String.valueOf(drugId));
                        break;
                    case 3:
                        shareDrug();
                        break;
                    case 4:
                        NewDrugCorrectActivity.start(mContext, drugId, title, "", "");
                        AnalyticsUtils.trackEventFull(mContext, pageName, "click_drug_err_correct",
                            String.valueOf(drugId), "", "click", null);
                        break;
                    default:
                }
            }
        });

        // Initial button state; later changes are applied by onEvent.
        boolean isFavor = FavoriteManager.isFavorite(this, 1, String.valueOf(drugId));
        bottomToolbar.setFavorState(isFavor);
    }

    private void initContentViews() {
        progressBar = findViewById(DrugResources.Id.web_load_progress);
        webView = findViewById(DrugResources.Id.jwv_drug_detail);
        noNetworkView = findViewById(DrugResources.Id.page_no_network);
        // The no-network view starts hidden; its text becomes the needs-network message and its
        // refresh button, like btn_refresh, runs loadData again.
        noNetworkView.setVisibility(View.GONE);
        ((TextView) (noNetworkView.findViewById(DrugResources.Id.textView)))
            .setText(getString(DrugResources.string.str_drug_data_need_network));
        noNetworkView.findViewById(DrugResources.Id.net_work_refresh).setVisibility(View.VISIBLE);
        noNetworkView.findViewById(DrugResources.Id.net_work_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });

        findViewById(DrugResources.Id.btn_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadData();
            }
        });

        // The web view, bottom toolbar and drawer are all set up here, before any load result can
        // reach showHtml or setCatalogItems.
        setupWebView();
        setupBottomToolbar();
        setupDrawer();
    }

    private void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(DrugResources.Id.drawerlayout);
        // Locked closed so a swipe cannot open the drawer; tab 1 still opens it through
        // openDrawer.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerCatView = (DrugsDrawerCatView) findViewById(DrugResources.Id.drawer);
        drawerCatView.setDrugsDrawerCatViewListener(new DrugsDrawerCatView.OnClickMenuListener() {
            @Override
            public void onClickMenu(String title, int position) {
                // Jumps the page to the chosen heading by calling window.goto with the title
                // wrapped in corner brackets, e.g. heading X runs window.goto('【X】'); the drawer
                // closes even when no jump is made.
                if (!TextUtils.isEmpty(title) && !isFinishing() && webView != null) {
                    String js = "javascript:window.goto('【" + title + "】')";
                    webView.loadUrl(js);
                }
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
    }

    @Override
    protected void onFontScaleChanged(float scale) {
        // Passes the new scale to the page's changeFontSize, e.g. 1.2 runs
        // javascript:changeFontSize(1.2); pageInit supplies the starting scale.
        webView.loadUrl("javascript:changeFontSize(" + scale + ")");
    }

    private void setupWebView() {
        webView.initWebSettings();

        // Custom selection-menu entries; each text must match a case in onCustomMenuClick exactly
        // or the tap does nothing.
        List<String> actionList = new ArrayList<>();
        actionList.add("复制");
        actionList.add("分享");
        actionList.add("纠错");
        webView.setActionList(actionList);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // When the page finishes, the progress bar ends and, 500 ms later, the rating
                // dialog shows if it was never dismissed and the drug view count is at least 3;
                // the isFinishing check skips it once the activity is closing.
                super.onPageFinished(view, url);
                progressBar.finish();

                if (view != null) {
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                boolean commentDismissed = CacheUtil.isCommentDismissed(CommonApplication.appContext);
                                int viewCount = CacheUtil.getDrugViewCount(CommonApplication.appContext);
                                if (!commentDismissed && viewCount >= 3) {
                                    AppCommentDialog.show(getSupportFragmentManager());
                                }
                            }
                        }
                    }, 500);
                }
            }
        });
        webView.setCustomMenuClickListener(new CustomActionWebView.CustomMenuClickListener() {
            @Override
            public void onCustomMenuClick(String item, String data) {
                // Copy goes straight to the clipboard; share and correction both ask the page for
                // the field under the selection, and isCorrectingField tells receiveFieldInfo
                // which of the two to run with the answer.
                switch (item) {
                    case "复制":
                        TextHelper.copyToClipboard(DrugDetailActivity.this, data);
                        AnalyticsUtils.trackEventWithIds(mContext, pageName, "click_drug_copy",
                            String.valueOf(drugId), "");
                        break;
                    case "分享":
                        isCorrectingField = false;
                        webView.loadUrl("javascript:window.getFieldInfo()");
                        break;
                    case "纠错":
                        isCorrectingField = true;
                        correctionSourceText = data;
                        webView.loadUrl("javascript:window.getFieldInfo()");
                        AnalyticsUtils.trackEventFull(mContext, pageName, "click_drug_err_correct",
                            String.valueOf(drugId), "", "hold", null);
                        break;
                }
            }
        });

        // Binds the default handler and this activity's bridge to the web view, so that page calls
        // reach JsBridgeHandler.
        JsBridgeConfig.setupWebView(webView, new DrugsBridgeHandler(), new JsBridgeHandler(webView));
    }

    /**
     * Online, the encrypted network path runs first and drops to loadByDetailState on any error;
     * offline, loadByDetailState runs directly.
     */
    private void loadData() {
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            loadEncryptedDetail();
        } else {
            loadByDetailState();
        }
    }

    /**
     * Dispatches on detailState; a value outside 0 to 3 and -1 loads nothing.
     */
    private void loadByDetailState() {
        if (detailState == 0) {
            loadDetailFromNetwork();
        } else if (detailState == 1) {
            // States 1 and 2 share loadDetailSource and differ only in where field values come
            // from and whether they are decrypted.
            detailType = 2;
            isEncrypted = true;
            loadDetailSource(fetchFieldIds());
        } else if (detailState == 2) {
            detailType = 2;
            isEncrypted = false;
            loadDetailSource(fetchFieldListFromCache());
        } else if (detailState == 3) {
            // State 3 builds the body from cached detail items without merging names into the
            // title, and reveals tv_simple_hint.
            detailType = 1;
            loadDetailAndCatalog();
            findViewById(DrugResources.Id.tv_simple_hint).setVisibility(View.VISIBLE);
            isEncrypted = false;
        } else if (detailState == -1) {
            showErrorPage();
        }
    }

    private void loadDetailFromNetwork() {
        // Replaces state 0 with the repository's stored state for this drug and dispatches again
        // on the main thread.
        addDisposable(DataRepository.getInstance().observeDrugDetailState(drugId)
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Integer>() {
                @Override
                public void accept(Integer integer) throws Exception {
                    detailState = integer;
                    loadByDetailState();
                }
            }));
    }

    private void loadDetailAndCatalog() {
        // Zips the cached detail items with the header bean; the combiner runs on the io scheduler
        // and leaves its output in htmlBody and drugDetail, so the returned string only signals
        // completion and the consumer reads htmlBody.
        addDisposable(Observable.zip(
            EncryptedDbCache.getInstance().queryDrugDetails(drugId),
            DataRepository.getInstance().observeDrugDetail(drugId),
            new BiFunction<ArrayList<DrugDetailItem>, DrugDetailBean, String>() {
                @Override
                public String apply(ArrayList<DrugDetailItem> items,
                                    DrugDetailBean drugDetailBean) throws Exception {
                    drugDetail = drugDetailBean;
                    fillDrugDetail(drugDetailBean);
                    htmlBody = buildHtmlItems(items, false);
                    return "";
                }
            })
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<String>() {
                           @Override
                           public void accept(String html) throws Exception {
                               if (!isFinishing()) {
                                   showHtml(htmlBody);
                               }
                           }
                       },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failure of either source ends on the error page, through showHtml with
                        // an empty body.
                        showHtml("");
                    }
                }));
    }

    private Observable<SparseArrayCompat<String>> fetchFieldListFromCache() {
        // Maps the drug's first category id to a locally available category and reads that
        // category's field values; with no category it emits an empty array, which
        // loadDetailSource turns into the error page.
        return DataRepository.getInstance().observeDrugFirstCategoryId(drugId)
            .concatMap(new Function<String, ObservableSource<SparseArrayCompat<String>>>() {
                @Override
                public ObservableSource<SparseArrayCompat<String>> apply(String text) throws Exception {
                    String category = FilePaths.findAvailableCategory(text);
                    if (!TextUtils.isEmpty(category)) {
                        return EncryptedDbCache.getInstance()
                            .queryDrugProps(category, drugId);
                    } else {
                        return Observable.just(new SparseArrayCompat<String>());
                    }
                }
            });
    }

    private Observable<SparseArrayCompat<String>> fetchFieldIds() {
        // Field values from the repository, used by state 1, whose values are decrypted later.
        return DataRepository.getInstance().observeDrugProps(drugId);
    }

    /**
     * Turns the field map into field definitions, zips them with the header bean on the io
     * scheduler, and shows the resulting HTML on the main thread.
     */
    private void loadDetailSource(Observable<SparseArrayCompat<String>> fields) {
        addDisposable(
            Observable.zip(fields.map(new Function<SparseArrayCompat<String>, ArrayList<DrugDetailItem>>(){
                @Override
                public ArrayList<DrugDetailItem> apply(SparseArrayCompat<String> fields) throws Exception {
                    // Keys are joined with commas to request their definitions, e.g. keys 3, 7 and
                    // 12 give "3,7,12"; the map itself is kept in fieldIdList for the values.
                    if (fields != null && fields.size() > 0) {
                        fieldIdList = fields;
                        StringBuilder idStringBuilder = new StringBuilder();
                        boolean isStart = true;
                        for (int i = 0; i < fields.size(); i++) {
                            if (isStart) {
                                isStart = false;
                            } else {
                                idStringBuilder.append(",");
                            }
                            idStringBuilder.append(fields.keyAt(i));
                        }

                        String idString = idStringBuilder.toString();
                        if (!TextUtils.isEmpty(idString)) {
                            return DataRepository.getInstance().getDrugFields(idString);
                        }
                    }
                    // With no fields the mapper returns null, which RxJava 2 reports as an error,
                    // so the error consumer shows the error page.
                    return null;
                }
            }),
                DataRepository.getInstance().observeDrugDetail(drugId),
                new BiFunction<ArrayList<DrugDetailItem>, DrugDetailBean, String>() {
                    @Override
                    public String apply(ArrayList<DrugDetailItem> items,
                                        DrugDetailBean drugDetailBean) throws Exception {
                        drugDetail = drugDetailBean;
                        String html = buildDetailHtml(items, drugDetailBean);
                        // An empty or null html becomes an empty string, because RxJava 2 does not
                        // accept a null zip result; showHtml then shows the error page.
                        if (!TextUtils.isEmpty(html)) {
                            return html;
                        } else {
                            return "";
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NextConsumer<String>() {
                               @Override
                               public void accept(String html) {
                                   if (!isFinishing()) {
                                       showHtml(html);
                                   }
                               }
                           },
                    new ErrorConsumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            showHtml("");
                        }
                    }));
    }

    /**
     * Build formatted html from the detail items.
     * @param details html body details
     * @param bean html head infos
     * @return html, or null if there are no details
     */
    private String buildDetailHtml(ArrayList<DrugDetailItem> details, DrugDetailBean bean) {
        // Fills each field definition with its value from fieldIdList, decrypting when needed,
        // keeps only complete fields and builds the body with the first names merged into the
        // title.
        String html = null;
        if (details != null && !details.isEmpty()) {
            int countSize = details.size();
            ArrayList<DrugDetailItem> items = new ArrayList<>(countSize);

            //获取key
            if (isEncrypted) {
                // The database password is fetched once per build and kept in encryptKey for every
                // field.
                encryptKey = Encryption.getCurrentDbPassword();
            }

            for (DrugDetailItem field : details) {
                // Each definition gets its value by id; a field id missing from the map gives a
                // null value, which the check below drops.
                field.value = fieldIdList.get(field.id);
                if (isEncrypted) {
                    field.value = decryptField(field.value, encryptKey);
                }

                // Fields missing a Chinese name, English name or value are dropped, so empty
                // sections never reach the page.
                if (!TextUtils.isEmpty(field.cnName) && !TextUtils.isEmpty(field.engName)
                    && !TextUtils.isEmpty(field.value)) {
                    items.add(field);
                }
            }

            html = buildHtmlItems(items, true);
        }

        // The bean is applied even when there are no details, so level texts and JSON are ready
        // before showHtml decides what to show.
        fillDrugDetail(bean);
        return html;
    }

    private void fillDrugDetail(DrugDetailBean bean) {
        // A null bean leaves title, level texts and both JSON objects as they were.
        if (bean == null) {
            return;
        }
        if (TextUtils.isEmpty(title)) {
            title = bean.showName;
        }

        // Both calls also store wrapped level strings on drugDetail, which must already point at
        // this bean.
        fdaLevelText = parseLevelText(bean.innFDA, true);
        lrcLevelText = parseLevelText(bean.innLRC, false);

        int priceId = bean.priceId;
        String companyName = bean.companyName;
        warningInfoId = bean.warningInfoId;
        // Fresh objects on each call; empty values are left out, priceID is written only when
        // non-zero and warning content only when present, while warningArticlesExist is always
        // written.
        drugComponentJson = new JSONObject();
        warningJson = new JSONObject();
        try {
            putIfNotEmpty(drugComponentJson, "fdaLevel", fdaLevelText);
            putIfNotEmpty(drugComponentJson, "lrcLevel", lrcLevelText);
            putIfNotEmpty(drugComponentJson, "companyName", companyName);
            putIfNotEmpty(drugComponentJson, "drugID", drugId + "");
            if (priceId != 0) {
                drugComponentJson.put("priceID", priceId);
            }
            if (!TextUtils.isEmpty(bean.warning)) {
                warningJson.put("content", bean.warning);
            }

            warningJson.put("warningArticlesExist", !TextUtils.isEmpty(warningInfoId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps absent values out of the JSON instead of writing empty strings.
     */
    private void putIfNotEmpty(JSONObject json, String name, String value) throws JSONException {
        if (!TextUtils.isEmpty(value)) {
            json.put(name, value);
        }
    }

    /**
     * Returns the level text shown on the page and stores on drugDetail the wrapped form that the
     * FDA and LRC detail pages receive.
     */
    private String parseLevelText(String levelText, boolean isFDA) {
        String result = "";
        String temp = "";
        if (!TextUtils.isEmpty(levelText)) {
            try {
                // Base64 input is decoded as UTF-8 and the five characters on each side are
                // removed; decoded text shorter than ten characters makes substring throw, and the
                // whole decoded text is used instead.
                if (isBase64(levelText)) {
                    byte[] data = Encryption.decodeBase64(levelText.trim());
                    temp = new String(data, "UTF-8");
                    try {
                        // decoded text is wrapped by a 5-char prefix and suffix
                        String dropLevel = temp.substring(5, temp.length() - 5);
                        // Only the part before the first parenthesis is shown, e.g. "C(x)" gives
                        // "C".
                        if (dropLevel.contains("(")) {
                            result = dropLevel.substring(0, dropLevel.indexOf("("));
                        } else {
                            result = dropLevel;
                        }
                    } catch (Exception e) {
                        result = temp;
                    }
                } else {
                    // Plain input is shortened the same way, e.g. "B(y)" gives "B".
                    if (levelText.contains("(")) {
                        result = levelText.substring(0, levelText.indexOf("("));
                    } else {
                        result = levelText;
                    }

                    // Plain input is wrapped in five-character markers on both sides, so
                    // drugDetail gets the same shape as decoded Base64, e.g. "C(x)" is stored as
                    // "DRUGSC(x)DRUGS".
                    temp = "DRUGS" + levelText + "DRUGS";
                }
            } catch (Exception e) {
                // ignored
            }
        }

        // Empty input, or a failure before temp is set, stores an empty string and returns an
        // empty result.
        if (isFDA) {
            drugDetail.fdaLevel = temp;
        } else {
            drugDetail.lrdLevel = temp;
        }
        return result;
    }

    /**
     * Counts a string as Base64 when decoding and re-encoding it, with the encoder's line breaks
     * removed, gives back the same text; input that itself contains a line break therefore fails,
     * and malformed input can make decode throw, which parseLevelText catches.
     */
    public static boolean isBase64(String str) {
        byte[] bytes = android.util.Base64.decode(str.getBytes(), android.util.Base64.DEFAULT);
        return Base64.encodeToString(new String(bytes).getBytes(), Base64.DEFAULT).replaceAll("\n", "")
            .equals(str);
    }

    /**
     * Header fallback for the online path: fetches the simple drug record and converts it; a null
     * response maps to null, which RxJava 2 turns into an error.
     */
    private Observable<DrugDetailBean> fetchSimpleDetail() {
        return DrugService.getInstance().fetchDrugList(drugId, 1, 0, "")
            .map(new Function<DrugSimpleBeanNet, DrugDetailBean>() {
                @Override
                public DrugDetailBean apply(DrugSimpleBeanNet drugSimpleBeanNet)
                    throws Exception {
                    if (drugSimpleBeanNet != null) {
                        return convertSimpleBean(drugSimpleBeanNet);
                    }
                    return null;
                }
            });
    }

    /**
     * Copies the header fields, parsing each non-empty category id string to a long, then takes
     * known detail entries by English name; other names are ignored and a later duplicate
     * overwrites an earlier one.
     */
    private DrugDetailBean convertSimpleBean(DrugSimpleBeanNet node) {
        DrugDetailBean bean = new DrugDetailBean();
        bean.priceId = node.priceId;
        bean.price = node.price;
        if (!TextUtils.isEmpty(node.cateId1)) {
            bean.cateId1 = Long.parseLong(node.cateId1);
        }
        if (!TextUtils.isEmpty(node.cateId2)) {
            bean.cateId2 = Long.parseLong(node.cateId2);
        }
        if (!TextUtils.isEmpty(node.cateId3)) {
            bean.cateId3 = Long.parseLong(node.cateId3);
        }
        bean.warning = node.warning;
        bean.warningInfoId = node.warningInfoId;
        bean.cnName = node.cnName;
        bean.commonName = node.commonName;
        bean.showName = node.showName;
        bean.innFDA = node.innFDA;
        bean.innLRC = node.innLRC;
        bean.innComponentName = node.innComponentName;
        if (node.detail != null) {
            for (DrugSimpleBeanNet.Detail detail : node.detail) {
                switch (detail.engName) {
                    case "component":
                        bean.component = detail.value;
                        break;
                    case "indication":
                        bean.indication = detail.value;
                        break;
                    case "dosage":
                        bean.dosage = detail.value;
                        break;
                    case "adverseReactions":
                        bean.adverseReactions = detail.value;
                        break;
                    case "contraindications":
                        bean.contraindications = detail.value;
                        break;
                    case "precautions":
                        bean.precautions = detail.value;
                        break;
                    case "companyName":
                        bean.companyName = detail.value;
                        break;
                }
            }
        }
        return bean;
    }

    private void loadEncryptedDetail() {
        // Network values are encrypted, so the flag is set here; states 1 to 3 set it again for
        // their own sources if this path fails.
        isEncrypted = true;
        // Zips the network field list with the repository's header bean; when the repository
        // fails, the simple record fetched from the network is used instead.
        addDisposable(Observable.zip(
            DrugSearchApi.getInstance()
                .fetchDrugDetails(String.valueOf(drugId), "2", ""),
            DataRepository.getInstance().observeDrugDetail(drugId)
                .onErrorResumeNext(fetchSimpleDetail()),
            new BiFunction<DataList<DrugDetailItem>, DrugDetailBean, String>() {
                @Override
                public String apply(DataList<DrugDetailItem> items, DrugDetailBean drugDetailBean) throws Exception {
                    // Every network value is decrypted with the database password before the body
                    // is built with names merged into the title; type 3 marks this source for the
                    // page.
                    List<DrugDetailItem> netList = items.result;
                    ArrayList<DrugDetailItem> detailItems = new ArrayList<>(netList.size());
                    String key = Encryption.getCurrentDbPassword();
                    for (DrugDetailItem item : netList) {
                        item.value = Encryption.decryptAes(item.value, key);
                    }
                    detailItems.addAll(netList);
                    detailType = 3;
                    htmlBody = buildHtmlItems(detailItems, true);
                    drugDetail = drugDetailBean;
                    fillDrugDetail(drugDetailBean);
                    return "";
                }
            })
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<String>() {
                           @Override
                           public void accept(String html) throws Exception {
                               if (!isFinishing()) {
                                   showHtml(htmlBody);
                               }
                           }
                       },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Any error on this path falls back to the offline state machine instead
                        // of showing the error page directly.
                        if (!isFinishing()) {
                            loadByDetailState();
                        }
                    }
                }));
    }

    /**
     * Shows the content only when both the given body and the html extracted from it are
     * non-empty; otherwise the error page appears.
     */
    private void showHtml(String html) {
        if (!TextUtils.isEmpty(html)) {
            // initDrugCatalog yields the processed html and the catalog headings used for the
            // drawer.
            HtmlDetailResult result = HtmlDetailResult.initDrugCatalog(html);
            if (!TextUtils.isEmpty(result.html)) {
                htmlBody = html;
                // The page is loaded only after htmlBody is set, so pageInit returns this body.
                JsBridgeConfig.loadUrl(this, webView, "detail_specification.html");
                showContentPage();
                setCatalogItems(result.catalog);
                // History is recorded only for content that was actually shown.
                HistoryItem.add2History(this, drugId, title, HistoryItem.TYPE_DRUG);
            } else {
                showErrorPage();
            }
        } else {
            showErrorPage();
        }
    }

    /**
     * Both page switches are skipped once the activity is finishing, so late results cannot touch
     * views being torn down.
     */
    private void showErrorPage() {
        if (!isFinishing()) {
            webView.setVisibility(View.GONE);
            noNetworkView.setVisibility(View.VISIBLE);
            progressBar.finish();
        }
    }

    private void showContentPage() {
        if (!isFinishing()) {
            webView.setVisibility(View.VISIBLE);
            noNetworkView.setVisibility(View.GONE);
            progressBar.finish();
        }
    }

    /**
     * Trims, removes a trailing literal backslash-r pair and trims again before decrypting, e.g. a
     * value ending in backslash, r and a space loses all three; empty or null input returns an
     * empty string without decryption.
     */
    private String decryptField(String field, String encryptKey) {
        if (!TextUtils.isEmpty(field)) {
            field = field.trim();
            if (field.endsWith("\\r")) {
                field = field.substring(0, field.lastIndexOf("\\r"));
            }

            field = field.trim();
            return Encryption.decryptAes(field, encryptKey);
        }
        return "";
    }

    /**
     * 获取药品的各项数据，并组成正文内容，切包含目录，和分享用的img.
     *
     * @return str
     */
    private String buildHtmlItems(ArrayList<DrugDetailItem> items, boolean needMerge) {
        // A null list gives an empty body, which showHtml treats as an error.
        if (items == null) {
            return "";
        }
        StringBuilder html = new StringBuilder();
        // 药品的名称
        DrugDetailItem titleItem = new DrugDetailItem();
        // A generated name item always heads the body, starting with the display title.
        titleItem.cnName = "名称";
        titleItem.engName = "name";
        titleItem.value = title;

        // With merging on and more than two items, the first three are checked for cnName,
        // commonName and engName fields, whose labelled values move into the name item.
        if (needMerge && items.size() > 2) {
            int count = 2;

            String keyCn;
            String value;
            DrugDetailItem item;

            // Walking from index 2 down to 0 keeps unvisited indices stable when one is removed
            // and, because each match is prepended, keeps their order: A, B, C with title T give
            // "labelA: A<br>labelB: B<br>labelC: C<br>T".
            for (; count >= 0; count--) {
                item = items.get(count);
                if (item.engName.equals("cnName")
                    || item.engName.equals("commonName")
                    || item.engName.equals("engName")) {
                    keyCn = item.cnName;
                    value = item.value;
                    titleItem.value = keyCn + ": " + value.replaceAll("\n", "")
                        + "<br>" + titleItem.value;
                    // The caller's list is changed in place: matches are removed here and the name
                    // item is inserted at index 0 below.
                    items.remove(count);
                }
            }
        }

        items.add(0, titleItem);
        for (DrugDetailItem item : items) {
            String engName = item.engName;
            String cnName = DateUtil.format(item.cnName);
            String value = item.value;
            Resources resources = getResources();
            switch (engName) {
                // Picture fields become an img tag under the drug_image heading.
                case "picPath":
                    value = "<img src=\"" + value + "\" />";
                    cnName = getString(DrugResources.string.drug_image);
                    break;
                // Only the first letter of an FDA value is read; A, B, C, D and X are replaced by
                // their resource text, and any other letter keeps the raw value.
                case "FDA":
                    if (!TextUtils.isEmpty(value)) {
                        String fda = String.valueOf(value.charAt(0));
                        switch (fda) {
                            case "A":
                                value = resources.getString(DrugResources.string.A);
                                break;
                            case "B":
                                value = resources.getString(DrugResources.string.B);
                                break;
                            case "C":
                                value = resources.getString(DrugResources.string.C);
                                break;
                            case "D":
                                value = resources.getString(DrugResources.string.D);
                                break;
                            case "X":
                                value = resources
                                    .getString(DrugResources.string.X);
                                break;
                        }
                    }
                    break;
            }

            html.append(wrapItemHtml(cnName, value, engName));
        }

        return html.toString();
    }

    /**
     * Each section becomes a div whose id is the English name with a leading underscore, e.g.
     * engName dosage gives id "_dosage", holding an h2 heading and a content div.
     */
    private String wrapItemHtml(String title, String content, String engName) {
        return String.format("<div class=\"items\" id=\"_" + engName
            + "\"><h2 class=\"bracket\">%s</h2><div class=\"content\">%s</div></div>", title, content);
    }

    @Subscribe
    public void onEvent(FavoriteChangeEvent event) {
        // Only type 1 changes, the type used by this page's favorite calls, refresh the bottom
        // button.
        if (event.type == 1) {
            boolean isFavor = FavoriteManager.isFavorite(this, 1, String.valueOf(drugId));
            bottomToolbar.setFavorState(isFavor);
        }
    }

    /**
     * Stores the headings and gives the drawer their plain text plus the title; choosing one sends
     * it back to the page through window.goto.
     */
    private void setCatalogItems(ArrayList<Spanned> catalogItems) {
        catalogList.clear();
        catalogList.addAll(catalogItems);

        ArrayList<String> texts = new ArrayList<>();
        for (Spanned spanned : catalogList) {
            texts.add(spanned.toString());
        }

        drawerCatView.setData(texts);
        drawerCatView.setTitle(title);
    }

    /**
     * Shares the whole page with a full-screen capture.
     */
    private void shareDrug() {
        shareBean.shareBitmap = ScreenUtil.captureScreen(this);
        // The mini-program path carries the drug id and, once the bean is loaded, its showName,
        // e.g. id 42 and showName X give pages/drug-detail/drug-detail?id=42&showName=X.
        String path = "pages/drug-detail/drug-detail?id=" + drugId;
        if (drugDetail != null) {
            path = path + "&showName=" + drugDetail.showName;
        }
        shareBean.minProgramPath = path;
        shareBean.minProgramTitle = title;
        ShareDialog dialog = ShareDialog.newInstance(0, shareBean);
        dialog.setChannelClickListener(new ShareDialog.OnChannelClickListener() {
            @Override
            public void onClickChannel(int type) {
                Map<String, Object> extra = new HashMap<>();
                extra.put("channel", type);
                // Whole-page shares are tracked with the click action; field shares use hold.
                AnalyticsUtils.trackEventFull(mContext, pageName, "drug_share", String.valueOf(drugId), "", "click", extra);
            }
        });
        FragmentUtils.addDialogFragment(this, dialog, "ShareDrugFragment");
    }

    private void shareDrugWithField(String fieldId) {
        // Shares a crop around the last touch instead of a full screenshot; the path gains fieldID
        // when the page named a field.
        shareBean.shareBitmap = captureWindowBitmap();
        String path = "pages/drug-detail/drug-detail?id=" + drugId;
        if (drugDetail != null) {
            path = path + "&showName=" + drugDetail.showName;
        }

        if (!TextUtils.isEmpty(fieldId)) {
            path = path + "&fieldID=" + fieldId;
        }

        shareBean.minProgramPath = path;
        shareBean.minProgramTitle = title;
        ShareDialog dialog = ShareDialog.newInstance(0, shareBean);
        dialog.setChannelClickListener(new ShareDialog.OnChannelClickListener() {
            @Override
            public void onClickChannel(int type) {
                Map<String, Object> extra = new HashMap<>();
                extra.put("channel", type);
                AnalyticsUtils.trackEventFull(mContext, pageName, "drug_share", String.valueOf(drugId), "", "hold", extra);
            }
        });
        FragmentUtils.addDialogFragment(this, dialog, "ShareDrugFragment");
    }

    /**
     * Cuts a full-width strip from the window's drawing cache, centred on the last touch in the
     * web view and kept clear of the toolbar and bottom bar.
     */
    private Bitmap captureWindowBitmap() {
        try {
            View dView = getWindow().getDecorView();
            dView.setDrawingCacheEnabled(true);
            Bitmap bmp = dView.getDrawingCache();

            // The strip's height is the fixed ratio of the window width, e.g. 1080 px wide gives
            // 843 px.
            int y = webView.getLastTouchY();
            int width = bmp.getWidth();
            // 截图高度相对屏幕宽度的比例
            float ratio = 0.7813954F;
            int height = (int) (width * ratio);
            int top = ScreenUtil.getStatusBarHeight(this) + DensityUtil.dpToPx(mContext, 56);
            int bottom = DensityUtil.dpToPx(mContext, 50);
            // Clamps the strip: with top 210, height 843 and a 1920 px window with 131 px bottom
            // margin, a touch at 1000 gives y 579, and a touch at 300 would start above top so y
            // becomes 210.
            if (y - height / 2 < top) {
                y = top;
            } else if (y - height / 2 + height > bmp.getHeight() - bottom) {
                y = bmp.getHeight() - bottom - height;
            } else {
                y = y - height / 2;
            }

            // Any exception logs its message and returns null as the bitmap.
            return Bitmap.createBitmap(bmp, 0, y, width, height);
        } catch (Exception e) {
            Log.e("getBitmapFromWindow", "" + e.getMessage());
            return null;
        }
    }

    /**
     * Type 1 opens the FDA page, type 2 the LRC page and type 3 the price list; non-members go to
     * pro pay with the matching entrance, and its result only updates isMember without retrying
     * the redirect.
     */
    private void handleSafeDetailRedirect(int type, JSONObject params) {
        if (type == 1) {
            // No FDA level text means nothing to show, so the tap is ignored.
            if (TextUtils.isEmpty(fdaLevelText)) {
                return;
            }

            if (isMember) {
                AnalyticsUtils.trackEventWithIds(mContext, pageName, "click_drug_detail_pregnancy", drugId + "", "");
                startActivity(FdaDetailActivity.createIntent(this, drugDetail.fdaLevel));
            } else {
                HashMap<String, Object> extra = new HashMap<>();
                extra.put("entrance", "1");

                AnalyticsUtils.trackEventWithIdsAndExtra(mContext, pageName, "click_goto_pro", "", "", extra);
                Navigator.openProPay(this, "1", new ProPayService.ProPayCallback() {
                    @Override
                    public void onResult(boolean isMember) {
                        DrugDetailActivity.this.isMember = isMember;
                    }
                });
            }
        } else if (type == 2) {
            if (TextUtils.isEmpty(lrcLevelText)) {
                return;
            }

            if (isMember) {
                String lrdName = "";
                String lrcDescription = "";
                try {
                    // Reliability and explanation come from the page's lrcComponent object;
                    // missing keys or a malformed object leave them empty.
                    if (params.has("lrcComponent") && params.get("lrcComponent") != null) {
                        JSONObject json = params.getJSONObject("lrcComponent");
                        if (json != null) {
                            if (json.has("lrcexplain")) {
                                lrcDescription = json.getString("lrcexplain");
                            }

                            if (json.has("lrcreliability")) {
                                lrdName = json.getString("lrcreliability");
                            }
                        }
                    }
                } catch (Exception e) {
                    // ignored
                }

                AnalyticsUtils.trackEventWithIds(mContext, pageName, "click_drug_detail_breast", drugId + "", "");
                startActivity(LrcDetailActivity.newIntent(this, drugDetail.lrdLevel, lrdName, lrcDescription));
            } else {
                HashMap<String, Object> extra = new HashMap<>();
                extra.put("entrance", "2");

                AnalyticsUtils.trackEventWithIdsAndExtra(mContext, pageName, "click_goto_pro", "", "", extra);
                Navigator.openProPay(this, "2", new ProPayService.ProPayCallback() {
                    @Override
                    public void onResult(boolean isMember) {
                        DrugDetailActivity.this.isMember = isMember;
                    }
                });
            }
        } else if (type == 3) {
            // The price list exists only after the page's medicare-and-price request succeeded;
            // without it the only feedback is a no-network toast when offline.
            if (priceList != null && !priceList.isEmpty()) {
                if (isMember) {
                    AnalyticsUtils.trackEventWithIds(mContext, pageName, "open_drug_price_list",
                            drugId + "", "");
                    startActivity(DrugPriceActivity.createIntent(this, priceList));
                } else {
                    HashMap<String, Object> extra = new HashMap<>();
                    extra.put("entrance", "3");

                    AnalyticsUtils.trackEventWithIdsAndExtra(mContext, pageName,
                            "click_goto_pro", "", "", extra);
                    Navigator.openProPay(this, "3", new ProPayService.ProPayCallback() {
                        @Override
                        public void onResult(boolean isMember) {
                            DrugDetailActivity.this.isMember = isMember;
                        }
                    });
                }
            } else {
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    ToastUtil.showNoNetworkToast(this);
                }
            }
        }
    }

    /**
     * Answers the page's medicare-and-price request natively and keeps the price rows for the type
     * 3 redirect.
     */
    private void loadMedicareAndPrice(final int callbackId) {
        addDisposable(ProDrugApi.getInstance().fetchMedicareAndPrice(String.valueOf(drugId), new ResultCallback<CommonResults<DrugMedicareAndPrice>>() {
            @Override
            public void onSuccess(CommonResults<DrugMedicareAndPrice> results) {
                if (results.resultsValid() && !isFinishing()) {
                    try {
                        // The result is serialized with Gson and reparsed so that the page
                        // receives its JSON wrapped with code 200.
                        String resposneString = GsonUtils.toJson(results);
                        JSONObject json = new JSONObject(resposneString);
                        JSONObject jsonObject = wrapJsResponse(json);
                        JsCallbackHelper.callbackWithJson(webView, jsonObject, callbackId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Prices come from the first result item.
                    priceList = results.results.items.get(0).drugPrice;
                }
            }

            // Errors send nothing back, so this request's callbackId gets no answer.
            @Override
            public void onError(Throwable e) {
            }
        }));
    }

    /**
     * Wraps data for the page: null gives code 404 with an empty data string, anything else code
     * 200 with the object.
     */
    public JSONObject wrapJsResponse(JSONObject dataObj) {
        JSONObject response = new JSONObject();
        try {
            if (dataObj == null) {
                response.put("code", 404);
                response.put("data", "");
            } else {
                response.put("code", 200);
                response.put("data", dataObj);
            }
        } catch (Exception e) {
            // ignored
        }

        return response;
    }

    private void openWarningList() {
        // Passes id, title and the warning info ids that fillDrugDetail stored.
        AnalyticsUtils.trackEventWithIds(mContext, pageName, "click_warning_news", drugId + "", "");
        Intent intent = new Intent(mContext, WarningActivity.class);
        intent.putExtra("id", String.valueOf(drugId));
        intent.putExtra("name", title);
        intent.putExtra("infoIds", warningInfoId);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A page view is tracked on every resume, including returns from pages opened here.
        AnalyticsUtils.trackPageView(this, "show_drug-detail", "", String.valueOf(drugId), "");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Favorites of type 1 are synced each time the page stops.
        FavoriteManager.syncFavorites(this, 1, false);
    }

    /**
     * Without detailState the extra is absent and readIntentExtras uses 0.
     */
    public static Intent createIntent(Context context, long id, String title) {
        Intent intent = new Intent(context, DrugDetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);

        return intent;
    }

    public static Intent createIntent(Context context, long id, String title, int detailState) {
        Intent intent = new Intent(context, DrugDetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("detailState", detailState);

        return intent;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closes any open text-selection menu so it does not outlive the pause.
        if (webView != null) {
            webView.finishActionMode();
        }
    }

    private class JsBridgeHandler extends WebViewJsBridge {
        JsBridgeHandler(WebView webView) {
            super(webView);
        }

        // 页面初始化
        @JsMethod
        public void pageInit(HashMap<String, String> params, int callbackId) {
            // Answers the page's start-up request with what it renders: title, body, font scale,
            // component data, membership and source type; JSONObject drops a key whose value is
            // null, so drugComponent is absent until fillDrugDetail ran, and warning is sent only
            // alongside it.
            JSONObject resp = new JSONObject();
            try {
                resp.put("title", title);
                resp.put("body", htmlBody);
                resp.put("fontScale", CacheUtil.getFontScale());
                resp.put("drugComponent", drugComponentJson);
                resp.put("isMember", isMember);
                resp.put("drugDetailType", detailType);
                if (drugComponentJson != null) {
                    resp.put("warning", warningJson);
                }
            } catch (JSONException e) {
                // ignored
            }
            JsCallbackHelper.callbackWithJson(mWebView, resp, callbackId);
        }

        // 无网环境获取离线信号
        @JsMethod
        public void getNetworkEnv(HashMap<String, String> params, int callbackId) {
            // Online, the page receives an empty object; offline, code 200 with network offline.
            JSONObject resp = new JSONObject();
            try {
                boolean isNetConnect = NetworkUtils.isNetworkAvailable(mContext);
                if (!isNetConnect) {
                    resp.put("code", 200);
                    resp.put("network", "offline");
                }
            } catch (JSONException e) {
                // ignored
            }
            JsCallbackHelper.callbackWithJson(mWebView, resp, callbackId);
        }

        // 警告信息正文
        @JsMethod
        public void redirectWarningArticleList(HashMap<String, String> params, int callbackId) {
            openWarningList();
        }

        // 跳转pro
        @JsMethod
        public void redirectMemberDetail(HashMap<String, String> params, int callbackId) {
            // After pro pay returns, the page is reloaded so pageInit sends the new membership
            // flag.
            HashMap<String, Object> extra = new HashMap<>();
            extra.put("entrance", "11");
            AnalyticsUtils.trackEventWithIdsAndExtra(mContext, pageName, "click_goto_pro", "", "", extra);
            Navigator.openProPay(DrugDetailActivity.this, "11", new ProPayService.ProPayCallback() {
                @Override
                public void onResult(boolean isMember) {
                    DrugDetailActivity.this.isMember = isMember;
                    JsBridgeConfig.loadUrl(DrugDetailActivity.this, mWebView, "detail_specification.html");
                }
            });
        }

        @JsMethod
        public void redirectMiniProgram(HashMap<String, String> params, int callbackId) {
            // The page supplies the mini program's user name as id and its path; the launch goes
            // through the WeChat SDK only when WeChat is installed, otherwise a toast appears, and
            // the jump is tracked either way.
            String userName = params.get("id");
            String path = params.get("path");

            if (WeChatUtil.isWeChatInstalled(DrugDetailActivity.this)) {
                final IWXAPI api = WXAPIFactory.createWXAPI(DrugDetailActivity.this,
                    "YOUR_WECHAT_APP_ID");
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = userName;
                req.path = path;
                req.miniprogramType = 0;
                api.sendReq(req);
            } else {
                ToastUtil.showToast(DrugDetailActivity.this, "「安装微信，打开小程序购买」");
            }

            HashMap<String, Object> extra = new HashMap<>();
            extra.put("drug", drugId);
            extra.put("miniprogram", "1");
            AnalyticsUtils.trackEventWithExtra(mContext, pageName, "click_jump_miniprogram", extra);
        }

        @JsMethod
        public void redirectCommon(HashMap<String, String> params, int callbackId) {
            // Opens the common HTML page at the page-given path; tracking needs the loaded bean
            // for its showName.
            String path = params.get("path");

            DrugCommonHtmlActivity.start(DrugDetailActivity.this, path, "监管等级说明");
            if (drugDetail != null) {
                AnalyticsUtils.trackEventWithIds(mContext, pageName, "click_supervision",
                        String.valueOf(drugId), drugDetail.showName);
            }
        }

        @Override
        @JavascriptInterface
        public void invoke(String method, String params, final int callbackId) {
            // Runs on the web view's JavaScript thread rather than the UI thread, which is why the
            // field-info answer is posted to the web view before any dialog or activity starts.
            if (method.equals("getServerData")) {
                // getServerData params are parsed into a string map only to read the url.
                HashMap<String, String> paramsMap = new Gson().fromJson(params,
                        new TypeToken<HashMap<String, String>>() {
                        }.getType());
                String url = paramsMap.get("url");

                // The medicare-and-price URL is served natively so priceList also gets filled; any
                // other request is forwarded as the raw params JSON and its raw result returned to
                // the callback.
                if (url.contains("drug/medicareAndprice")) {
                    DrugDetailActivity.this.loadMedicareAndPrice(callbackId);
                } else {
                    JsonHttpClient.getInstance().send(params, new JsonHttpClient.JsonCallback() {
                        @Override
                        public void onJsonResult(Call call, String result) {
                            super.onJsonResult(call, result);
                            JsCallbackHelper.callback(JsBridgeHandler.this.mWebView, result, callbackId);
                        }
                    });
                }
            } else if (method.equals("openGallery")) {
                // Opens the picture viewer at imgIndex, but only when there are image URLs.
                Gson gson = new Gson();
                JsInvokeParam param = gson.fromJson(params, JsInvokeParam.class);
                ArrayList<String> urls = param.imgUrls;
                int currentIndex = param.imgIndex;

                if (urls != null && !urls.isEmpty()) {
                    startActivity(ViewPictureActivity.newIntent(mContext, urls, currentIndex, 1));
                }
            } else if (method.equals("receiveFieldInfo")) {
                try {
                    // Answer to window.getFieldInfo(): the flag set by the selection menu picks
                    // correction or share, and an empty field name shares the whole page.
                    String fieldName = new JSONObject(params).getString("fieldName");
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isCorrectingField) {
                                NewDrugCorrectActivity.start(mContext, drugId, title, correctionSourceText, fieldName);
                            } else {
                                if (TextUtils.isEmpty(fieldName)) {
                                    shareDrug();
                                } else {
                                    shareDrugWithField(fieldName);
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (method.equals("redirectDrugSafeDetail")) {
                try {
                    // The type arrives as a string and is parsed to pick the FDA, LRC or price
                    // branch; the whole object is passed for its lrcComponent.
                    JSONObject jsonObject = new JSONObject(params);
                    String type = jsonObject.getString("type");
                    DrugDetailActivity.this.handleSafeDetailRedirect(Integer.valueOf(type), jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Names not handled above go to the base bridge.
                super.invoke(method, params, callbackId);
            }
        }
    }
}
