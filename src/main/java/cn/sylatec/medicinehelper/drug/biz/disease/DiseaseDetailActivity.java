/*
 * Shows a disease detail page in a JS-bridged WebView and turns taps on that page into navigation
 * to other screens. onCreate reads the disease id and title, builds the toolbar and views, and
 * then calls loadData. With a network it zips the main-data and other-data requests into one JSON
 * payload. Offline, or when that zipped request fails, loadMainData builds a smaller payload from
 * DataRepository. Either path stores the payload in pageData and calls renderPage, which loads
 * disease.html. The bridge's pageInit returns pageData to the page, and redirectFromDisease passes
 * taps to handleRedirect, which searches mainData and the stored lists.
 */
package cn.sylatec.medicinehelper.drug.biz.disease;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.android.arouter.facade.annotation.Route;

import cn.sylatec.library.jsbridge.JsBridgeConfig;
import cn.sylatec.library.jsbridge.JsBridgeHandler;
import cn.sylatec.library.jsbridge.JsCallbackHelper;
import cn.sylatec.library.jsbridge.JsMethod;
import cn.sylatec.library.jsbridge.WebViewJsBridge;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.base.navigation.NavigationActivity;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.DiseaseMainData;
import cn.sylatec.medicinehelper.common.model.DiseaseOtherData;
import cn.sylatec.medicinehelper.common.model.DrugComponent;
import cn.sylatec.medicinehelper.common.model.MedicalExamListItem;
import cn.sylatec.medicinehelper.common.network.api.DrugSearchApi;
import cn.sylatec.medicinehelper.common.network.callback.ErrorConsumer;
import cn.sylatec.medicinehelper.common.network.callback.NextConsumer;
import cn.sylatec.medicinehelper.common.service.ProPayService;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.DateUtils;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.webtool.CustomActionWebView;
import cn.sylatec.medicinehelper.common.webtool.ErrorHandlingWebViewClient;
import cn.sylatec.medicinehelper.common.widgets.FakeProgressbar;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.drug.DrugResources;
import cn.sylatec.medicinehelper.drug.biz.drug.ComponentDrugListActivity;
import cn.sylatec.medicinehelper.drug.biz.drug.ComponentListActivity;
import cn.sylatec.medicinehelper.drug.biz.exam.MedicalExamDetailActivity;
import cn.sylatec.medicinehelper.drug.biz.exam.MedicalExamListActivity;
import cn.sylatec.medicinehelper.drug.biz.uptodate.UtdOutlineActivity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Route(path = "/drug/disease/detail")
public class DiseaseDetailActivity extends NavigationActivity {
    /**
     * Set by whichever load path succeeds. handleRedirect reads its treatment, differential and
     * diagnosis text for types 3, 6 and 7.
     */
    private DiseaseMainData mainData;
    /**
     * Parsed from the "id" extra. It is -1 when the extra is missing or is not an int.
     */
    private long diseaseId;
    private String title;
    private CustomActionWebView webView;
    private FakeProgressbar progressBar;
    private StatusController webStateHelper;
    /**
     * These four lists are assigned only when the other-data response has a non-empty section.
     * Otherwise they stay null, or keep values from an earlier load after onNewIntent.
     * handleRedirect and openExamDetail iterate them.
     */
    private List<DiseaseOtherData.RelDiseaseComponentBean> componentList;
    private List<DiseaseOtherData.UpToDateBean> utdList;
    private List<DiseaseOtherData.RelTestItemBean> examsList;
    private List<DiseaseOtherData.GuideBean> guideList;
    /**
     * The JSON handed to the page by pageInit. It is null until a load succeeds, and each
     * successful load replaces it.
     */
    private JSONObject pageData;

    /**
     * The id travels as a String. readArguments parses it.
     */
    public static Intent buildIntent(Context context, String id, String name) {
        Intent intent = new Intent(context, DiseaseDetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", name);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(DrugResources.Layout.activity_dis_dtl);
        pageName = "indication_info";

        // The order matters. readArguments must fill title and diseaseId before the toolbar and
        // the load use them. initViews must create progressBar and webStateHelper before loadData,
        // whose error handler touches both.
        readArguments();
        setupToolbar();
        initViews();
        loadData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Compares string forms. With diseaseId 123 and a new extra "123" nothing reloads. An
        // unparsable extra such as "abc" never equals "-1", so it triggers a reload. setIntent
        // above makes readArguments read the new Intent.
        if (!String.valueOf(diseaseId).equals(getIntent().getStringExtra("id"))) {
            readArguments();
            mDrugsToolbarView.setTitle(title);
            webStateHelper.showLoading();
            loadData();
        }
    }

    private void readArguments() {
        String idStr = getIntent().getStringExtra("id");
        try {
            // Integer.parseInt also throws NumberFormatException for null, so a missing extra
            // lands in the catch as well.
            diseaseId = Integer.parseInt(idStr);
        } catch (NumberFormatException e) {
            diseaseId = -1;
        }
        title = getIntent().getStringExtra("title");
    }

    protected void initViews() {
        webView = (CustomActionWebView) findViewById(DrugResources.Id.webView);
        progressBar = (FakeProgressbar) findViewById(DrugResources.Id.progressbar);
        // The fake progress started here is stopped in onPageFinished, in renderPage, or in the
        // main-data error handler.
        progressBar.startFakeProgress();
        webView.initWebSettings();
        webView.setWebViewClient(new ErrorHandlingWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.finish();
            }
        });


        // Exposes DiseaseBridge's @JsMethod methods, pageInit and redirectFromDisease, to the
        // loaded page.
        JsBridgeConfig.setupWebView(webView, new JsBridgeHandler(), new DiseaseBridge(webView));
        // The retry action shows loading and calls loadData again, which checks the network afresh
        // and picks a path.
        webStateHelper = StatusController.wrap(webView, new StatusProvider() {
            @Override
            public void onNetworkRefresh(View view) {
                super.onNetworkRefresh(view);
                webStateHelper.showLoading();
                loadData();
            }

            @Override
            public boolean isRefreshable() {
                return true;
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(DrugResources.Id.toolbar);
        DrugsToolbarView toolbarView = new DrugsToolbarView(mContext);
        toolbarView.setTitle(title);
        super.initToolbar(toolbar, toolbarView);
        mDrugsToolbarView.setToolbarIcon(DrugResources.Drawable2.icon_more);

        // This class overrides initViews, so the super. prefix is needed to reach
        // NavigationActivity's version instead of re-running the local one.
        super.initViews();
    }

    @Override
    public void onToolbarClick(DrugsToolbarView.ToolbarTarget target) {
        if (target == DrugsToolbarView.ToolbarTarget.BACK) {
            AnalyticsUtils.trackEvent(mContext, pageName, "indication_brief_back");
            finish();
        } else if (target == DrugsToolbarView.ToolbarTarget.RIGHT_IMAGE_1) {
            showOptionMenu();
            AnalyticsUtils.trackEvent(mContext, pageName, "click_head_navigator");
        }
    }

    @Override
    protected void onSwipeBackClosed() {
        AnalyticsUtils.trackEvent(mContext, pageName, "slide_right_return");
    }

    /**
     * Main-only path. It maps the repository's DiseaseMainData into JSON with the keys id,
     * introduce, curePlan, diagnosis and differential. The work runs on the io scheduler and the
     * result arrives on the main thread. This is the only path whose error shows the error state.
     */
    private void loadMainData() {
        // 只加载疾病详情主数据
        addDisposable(
                DataRepository.getInstance()
                        .observeDiseaseMain(diseaseId)
                        .map(new Function<DiseaseMainData, JSONObject>() {
                            @Override
                            public JSONObject apply(DiseaseMainData diseaseMainData) throws Exception {
                                JSONObject data = new JSONObject();
                                // mainData is kept for handleRedirect even if one of the puts
                                // below fails, and the caught exception still lets a partial
                                // object through.
                                mainData = diseaseMainData;
                                try {
                                    data.put("id", String.valueOf(diseaseId));
                                    data.put("introduce", mainData.defination);
                                    data.put("curePlan", mainData.treatment);
                                    data.put("diagnosis", mainData.diagnosis);
                                    data.put("differential", mainData.differential);
                                } catch (Exception e) {
                                    // ignore
                                }

                                return data;
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new NextConsumer<JSONObject>() {
                            @Override
                            public void accept(JSONObject data) {
                                super.accept(data);
                                pageData = data;
                                renderPage();
                            }
                        }, new ErrorConsumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                super.accept(throwable);
                                // handleError lets webStateHelper show an error view for the
                                // failure. The progress bar is finished by hand because no page
                                // load will run.
                                StatusController.handleError(webStateHelper, throwable);
                                progressBar.finish();
                            }
                        })
        );
    }

    /**
     * zip combines the first emission of each request into one JSON object. If either request
     * errors, the whole zip errors and the error consumer falls back to loadMainData. Other-data
     * sections go under the keys relTestItem, cureDrugComponents, upToDate and latestGuides.
     */
    private void loadAllData() {
        addDisposable(
                Observable.zip(
                        DrugSearchApi.getInstance().fetchDiseaseMain(String.valueOf(diseaseId)),
                        DrugSearchApi.getInstance().fetchDiseaseOther(String.valueOf(diseaseId)),
                        new BiFunction<CommonResults<DiseaseMainData>, CommonResults<DiseaseOtherData>, JSONObject>() {
                            @Override
                            public JSONObject apply(CommonResults<DiseaseMainData> diseaseMainDataCommonResults, CommonResults<DiseaseOtherData> diseaseOtherDataCommonResults) throws Exception {
                                JSONObject data = new JSONObject();
                                try {
                                    data.put("id", String.valueOf(diseaseId));
                                    // Only the first item of each valid response is used.
                                    if (diseaseMainDataCommonResults.resultsValid()) {
                                        // CommonResults<DiseaseMainData>
                                        mainData = diseaseMainDataCommonResults.results.items.get(0);

                                        data.put("introduce", mainData.defination);
                                        data.put("curePlan", mainData.treatment);
                                        data.put("diagnosis", mainData.diagnosis);
                                        data.put("differential", mainData.differential);
                                    }

                                    if (diseaseOtherDataCommonResults.resultsValid()) {
                                        // CommonResults<DiseaseOtherData>
                                        DiseaseOtherData otherData = diseaseOtherDataCommonResults.results.items.get(0);

                                        // Each section is stored and serialized only when
                                        // non-empty. An empty or null section leaves its JSON key
                                        // out and leaves its field as it was.
                                        if (otherData.relTestItem != null && !otherData.relTestItem.isEmpty()) {
                                            // section: 校验/拼凑需要的数据
                                            examsList = otherData.relTestItem;
                                            JSONArray relTestItems = new JSONArray();
                                            for (DiseaseOtherData.RelTestItemBean bean : examsList) {
                                                // Each entry becomes {"id": ..., "name": ...}
                                                // through buildIdNameJson. The page sends the same
                                                // id back in redirectFromDisease, and that id is
                                                // matched against the stored list.
                                                relTestItems.put(buildIdNameJson(bean.itemId, bean.title));
                                            }
                                            data.put("relTestItem", relTestItems);
                                        }

                                        if (otherData.relDiseaseComponent != null && !otherData.relDiseaseComponent.isEmpty()) {
                                            componentList = otherData.relDiseaseComponent;
                                            JSONArray relDiseaseComponents = new JSONArray();
                                            for (DiseaseOtherData.RelDiseaseComponentBean component : componentList) {
                                                relDiseaseComponents.put(buildIdNameJson(component.componentId, component.componentName));
                                            }
                                            data.put("cureDrugComponents", relDiseaseComponents);
                                        }

                                        if (otherData.upToDate != null && !otherData.upToDate.isEmpty()) {
                                            utdList = otherData.upToDate;
                                            JSONArray upToDates = new JSONArray();
                                            for (DiseaseOtherData.UpToDateBean item : utdList) {
                                                upToDates.put(buildIdNameJson(item.id, item.title));
                                            }
                                            data.put("upToDate", upToDates);
                                        }

                                        if (otherData.guide != null && !otherData.guide.isEmpty()) {
                                            guideList = otherData.guide;
                                            // section: 校验/拼凑数据
                                            JSONArray guides = new JSONArray();
                                            for (DiseaseOtherData.GuideBean guide : guideList) {
                                                JSONObject guideObj = new JSONObject();
                                                // Guide ids are numeric and are sent as strings.
                                                // handleRedirect converts them back with
                                                // Integer.valueOf to compare.
                                                guideObj.put("id", String.valueOf(guide.id));
                                                guideObj.put("title", guide.title);
                                                // The keys are renamed for the page: magazine
                                                // becomes organization, newSign becomes isNew, and
                                                // publishDate is formatted as yyyy-MM-dd.
                                                guideObj.put("organization", guide.magazine);
                                                guideObj.put("isNew", guide.newSign);
                                                guideObj.put("date", DateUtils.formatTimestamp(guide.publishDate, "yyyy-MM-dd"));
                                                guides.put(guideObj);
                                            }
                                            data.put("latestGuides", guides);
                                        }
                                    }

                                } catch (Exception e) {
                                    // ignore
                                }
                                // The catch wraps every section, so if one put or one date format
                                // throws, the sections after it are skipped but the data built so
                                // far is still returned and rendered.
                                return data;
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new NextConsumer<JSONObject>() {
                            @Override
                            public void accept(JSONObject jsonObject) {
                                super.accept(jsonObject);
                                pageData = jsonObject;
                                renderPage();
                            }
                        }, new ErrorConsumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                super.accept(throwable);
                                // 出现 Error，降级只查询主结果，不查询 Other 数据
                                loadMainData();
                            }
                        })
        );
    }

    /**
     * Offline, the zipped network request is skipped and only the DataRepository main-data path
     * runs.
     */
    private void loadData() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            loadAllData();
        } else {
            loadMainData();
        }
    }

    /**
     * With the org.json library used here, a null name removes the key, so an item with a null
     * title serializes as {"id": "7"} only.
     */
    private JSONObject buildIdNameJson(String id, String name) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("name", name);
        return object;
    }

    /**
     * Skipped while the activity is finishing. The subscribers already deliver on the main thread,
     * so runOnUiThread runs the body at once. Each call reloads disease.html, and pageInit then
     * serves the current pageData.
     */
    private void renderPage() {
        if (isFinishing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JsBridgeConfig.loadUrl(DiseaseDetailActivity.this, webView, "disease.html");
                progressBar.finish();
                webStateHelper.showContent();
            }
        });
    }

    @Override
    protected void onFontScaleChanged(float scale) {
        // Same string joining as the font update in CurePlanActivity: the float's string form goes
        // straight into the JavaScript call.
        webView.loadUrl("javascript:changeFontSize(" + scale + ")");
    }

    private class DiseaseBridge extends WebViewJsBridge {
        DiseaseBridge(WebView webView) {
            super(webView);
        }

        /**
         * If pageData is still null, an empty object is created and kept. fontScale is written
         * into the stored object itself on every call, so it stays in pageData afterwards.
         */
        @JsMethod
        public void pageInit(HashMap<String, String> params, int callback) {
            try {
                if (pageData == null) {
                    pageData = new JSONObject();
                }
                pageData.put("fontScale", CommonApplication.CacheUtil.getFontScale());
            } catch (JSONException e) {
                // ignore
            }
            JsCallbackHelper.callbackWithJson(mWebView, pageData, callback);
        }

        @JsMethod
        public void redirectFromDisease(HashMap<String, String> params, int callback) {
            handleRedirect(params);
        }
    }

    /**
     * The page's "type" picks the target. For types 1, 2 and 5 an empty id means "show all", and
     * any other id selects one entry from the stored list. Types 3, 6 and 7 open CurePlanActivity
     * with one of mainData's texts and a fixed title. Any other type does nothing.
     */
    private void handleRedirect(HashMap<String, String> params) {
        String type = params.get("type");
        String id = params.get("id");
        switch (type) {
            case "1":
                // 治疗方案 - 治疗药物成分
                if (TextUtils.isEmpty(id)) {
                    // 查看全部成分
                    AnalyticsUtils.trackEvent(mContext, pageName, "click_drug_component_more");
                    ArrayList<DrugComponent> components = new ArrayList<>();
                    // Copies componentId, componentName and routeId into DrugComponent objects for
                    // the full component list screen.
                    for (DiseaseOtherData.RelDiseaseComponentBean component : componentList) {
                        DrugComponent temp = new DrugComponent();
                        temp.componentId = component.componentId;
                        temp.name = component.componentName;
                        temp.routeId = component.routeId;
                        components.add(temp);
                    }
                    startActivity(ComponentListActivity.newIntent(mContext, components));
                } else {
                    // 查看指定成分
                    for (DiseaseOtherData.RelDiseaseComponentBean component : componentList) {
                        // Matches by exact componentId string equality. Every matching entry
                        // starts ComponentDrugListActivity.
                        if (component.componentId.equals(id)) {
                            AnalyticsUtils.trackEventWithIds(mContext, pageName, "click_indication_component",
                                    component.componentId, component.componentName);
                            startActivity(ComponentDrugListActivity.newIntent(mContext, component.componentId,
                                    component.routeId, component.componentName));
                        }
                    }
                }
                break;
            case "2":
                // 指南
                if (TextUtils.isEmpty(id)) {
                    AnalyticsUtils.trackEvent(mContext, pageName, "click_guide_more");
                    // 查看更多指南
                    Navigator.openGuideList(301, diseaseId);
                } else {
                    // 查看指定指南
                    for (DiseaseOtherData.GuideBean guide : guideList) {
                        // The id string is parsed to a number for the comparison, so "42" matches
                        // the guide whose id is 42. A non-numeric id throws NumberFormatException
                        // here.
                        if (guide.id == Integer.valueOf(id)) {
                            AnalyticsUtils.trackEventWithId(mContext, pageName, "click_indication_guide",
                                    String.valueOf(guide.id));
                            Navigator.openGuideDetail((long) guide.id, guide.title);
                        }
                    }
                }
                break;
            case "3":
                // 查看治疗方案
                CurePlanActivity.openCurePlan(this, "治疗方案详情", mainData.treatment, "indication_therapy");
                break;
            case "4":
                // 点击 UpToDate 条目
                for (DiseaseOtherData.UpToDateBean item : utdList) {
                    if (item.id.equals(id)) {
                        UtdOutlineActivity.start(this, item.title, item.id);
                        break;
                    }
                }
                break;
            case "5":
                if (TextUtils.isEmpty(id)) {
                    // 查看全部检查项目
                    ArrayList<MedicalExamListItem> testItems = new ArrayList<>();
                    for (DiseaseOtherData.RelTestItemBean item : examsList) {
                        MedicalExamListItem _item = new MedicalExamListItem();
                        _item.title = item.title;
                        // The string ids are parsed as longs. A non-numeric categoryId or itemId
                        // throws NumberFormatException and the list screen does not open.
                        _item.categoryId = Long.parseLong(item.categoryId);
                        _item.itemId = Long.parseLong(item.itemId);
                        testItems.add(_item);
                    }
                    MedicalExamListActivity.start(this, testItems);
                    AnalyticsUtils.trackEvent(mContext, pageName, "click_related_more");
                } else {
                    // 查看指定项目
                    if (!CommonApplication.MemberUtil.isProMember()) {
                        Navigator.openProPay(this, "medical_examination", new ProPayService.ProPayCallback() {
                            @Override
                            public void onResult(boolean isPro) {
                                if (isPro) {
                                    openExamDetail(id);
                                }
                            }
                        });
                    } else {
                        openExamDetail(id);
                    }
                }
                break;
            case "6":
                // 鉴别诊断
                CurePlanActivity.openCurePlan(this, "鉴别诊断", mainData.differential, "indication_distinguish");
                AnalyticsUtils.trackEvent(mContext, pageName, "click_distinguish_more");
                break;
            case "7":
                // 诊断
                CurePlanActivity.openCurePlan(this, "诊断", mainData.diagnosis, "indication_diagnosis");
                AnalyticsUtils.trackEvent(mContext, pageName, "click_diagnosis_more");
                break;
        }
    }

    /**
     * Finds the first exam whose itemId equals id and opens its detail. The analytics extra logs
     * that itemId under the "category" key.
     */
    private void openExamDetail(String id) {
        for (DiseaseOtherData.RelTestItemBean item : examsList) {
            if (item.itemId.equals(id)) {
                MedicalExamDetailActivity.start(this, Long.parseLong(item.itemId), item.title);
                HashMap<String, Object> categoryExtra = new HashMap<>();
                categoryExtra.put("category", item.itemId);
                AnalyticsUtils.trackEventWithExtra(mContext, pageName, "click_related_category", categoryExtra);
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the WebView from its parent before destroying it, then drops the reference.
        if (webView != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
