package cn.sylatec.medicinehelper.drug.biz.evidence;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.sylatec.library.jsbridge.DefaultJsHandler;
import cn.sylatec.library.jsbridge.JsBridgeConfig;
import cn.sylatec.library.jsbridge.JsCallbackHelper;
import cn.sylatec.library.jsbridge.JsMethod;
import cn.sylatec.library.jsbridge.WebViewJsBridge;
import cn.sylatec.medicinehelper.common.CommonApplication.CacheUtil;
import cn.sylatec.medicinehelper.common.activity.ViewPictureActivity;
import cn.sylatec.medicinehelper.common.base.activity.BaseWebDetailActivity;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.Indications;
import cn.sylatec.medicinehelper.common.model.JsInvokeParam;
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.Encryption;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.webtool.ErrorHandlingWebViewClient;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsBottomToolbar;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsDrawerCatView;
import cn.sylatec.medicinehelper.drug.DrugResources;
import cn.sylatec.medicinehelper.drug.biz.drug.SuperInstructionDetailActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EbmDetailActivity extends BaseWebDetailActivity {

    private String innId;

    private int labelId;

    private String title;

    private String htmlBody;

    private StatusController statusView;

    private ArrayList<String> sectionNames = new ArrayList<>();

    private SparseArray<String> sectionTitles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = "edm_detail";
        readIntentExtras();
        setToolbarTitle();
        initListeners();

        sectionTitles = createSectionTitles();
        statusView = StatusController.wrap(mainContent, true, new StatusProvider() {
            @Override
            public boolean isRefreshable() {
                return true;
            }

            @Override
            public void onNetworkRefresh(View v) {
                super.onNetworkRefresh(v);
                statusView.showLoading();
                loadData();
            }
        });
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtils.trackPageView(this, "edm_detail", "", "", "");
    }

    private void initListeners() {
        drawerCatView.setDrugsDrawerCatViewListener(new DrugsDrawerCatView.OnClickMenuListener() {
            @Override
            public void onClickMenu(String field, int code) {
                if (!TextUtils.isEmpty(field)) {
                    webView.loadUrl("javascript:window.goto('" + field + "')");
                }
                drawerLayout.closeDrawer(Gravity.START);
            }
        });

        bottomToolbar.setStyle(DrugsBottomToolbar.RECENT_USER);
        bottomToolbar.setDrugsBottomToolbarListener(new DrugsBottomToolbar.TabClickListener() {
            @Override
            public void onTabClick(int position) {
                if (position == 1) {
                    drawerLayout.openDrawer(Gravity.START);
                    AnalyticsUtils.trackEvent(mContext, pageName, "click_index");
                }
            }
        });

        webView.setWebViewClient(new ErrorHandlingWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String s) {
                super.onPageFinished(view, s);
                String anchor = getAnchorTitle();
                if (!TextUtils.isEmpty(anchor)) {
                    webView.loadUrl("javascript:window.goto('" + anchor + "')");
                }
                progressBar.finish();
            }
        });

        JsBridgeConfig.setupWebView(webView, new DefaultJsHandler(), new JsBridgeHandler(webView));
    }

    public static Intent createIntent(Context context, String title, String innId, int label_id) {
        Intent intent = new Intent(context, EbmDetailActivity.class);
        intent.putExtra("innId", innId);
        intent.putExtra("label_ID", label_id);
        intent.putExtra("title", title);
        return intent;
    }

    private void setToolbarTitle() {
        mDrugsToolbarView.setTitle("循证用药详情");
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        innId = intent.getStringExtra("innId");
        labelId = intent.getIntExtra("label_ID", 3);
        title = intent.getStringExtra("title");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void loadData() {
        progressBar.startFakeProgress();
        addDisposable(ProDrugApi.getInstance().fetchUserGuide(innId, "", new ResultCallback<CommonResults<JsonObject>>() {
            @Override
            public void onSuccess(CommonResults<JsonObject> result) {
                ArrayList<JsonObject> items = result.results.items;
                if (items != null && !items.isEmpty()) {
                    JsonObject data = items.get(0);
                    renderContent(data);
                    statusView.showContent();
                } else {
                    statusView.showEmpty();
                    progressBar.finish();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                StatusController.handleError(statusView, throwable);
                progressBar.finish();
            }
        }));
    }

    private void renderContent(JsonObject data) {
        StringBuilder mainContent = new StringBuilder();
        StringBuilder otherContent = new StringBuilder();
        ArrayList<String> otherContentTitles = new ArrayList<>();

        //Pharmacokinetics
        String[] sequence = new String[]{"T1/2", "TMax", " Oral", "MW", "RID", " M/P", "PB", "Vd", "pKa"};
        String[] pharmacokineticValues = new String[9];
        for (int i = 0; i < pharmacokineticValues.length; i++) {
            pharmacokineticValues[i] = "暂无";
        }

        if (data.has("3") && !TextUtils.isEmpty(data.get("3").getAsString())) {
            String bodyTagString = Encryption.decryptAes(data.get("3").getAsString(), Encryption.getDbPassword(mContext));
            String sectionTitle = sectionTitles.get(3);
            sectionNames.add(sectionTitles.get(3));
            mainContent.append(wrapSection(sectionTitle, bodyTagString));
        }

        for (int i = 4; i < 39; i++) {
            if (data.has(String.valueOf(i))) {
                if (isPharmacokineticKey(i)) {//取出提前存放的药物代谢动力学数据
                    String cencryptAesValue = Encryption.decryptAes(data.get(String.valueOf(i)).getAsString(), Encryption.getDbPassword(mContext)).trim();
                    if (i == 23 && !TextUtils.isEmpty(data.get(String.valueOf(i)).getAsString())) {
                        pharmacokineticValues[2] = cencryptAesValue;
                    } else if (i == 24 && !TextUtils.isEmpty(data.get(String.valueOf(i)).getAsString())) {
                        pharmacokineticValues[7] = cencryptAesValue;
                    } else if (i == 25 && !TextUtils.isEmpty(data.get(String.valueOf(i)).getAsString())) {
                        pharmacokineticValues[1] = cencryptAesValue;
                    } else if (i == 26 && !TextUtils.isEmpty(data.get(String.valueOf(i)).getAsString())) {
                        pharmacokineticValues[5] = cencryptAesValue;
                    } else if (i == 27 && !TextUtils.isEmpty(data.get(String.valueOf(i)).getAsString())) {
                        pharmacokineticValues[0] = cencryptAesValue;
                    } else if (i == 35 && !TextUtils.isEmpty(data.get(String.valueOf(i)).getAsString())) {
                        pharmacokineticValues[6] = cencryptAesValue;
                    } else if (i == 36 && !TextUtils.isEmpty(data.get(String.valueOf(i)).getAsString())) {
                        pharmacokineticValues[8] = cencryptAesValue;
                    } else if (i == 37 && !TextUtils.isEmpty(data.get(String.valueOf(i)).getAsString())) {
                        pharmacokineticValues[4] = cencryptAesValue;
                    } else if (i == 38 && !TextUtils.isEmpty(data.get(String.valueOf(i)).getAsString())) {
                        pharmacokineticValues[3] = cencryptAesValue;
                    }
                } else {
                    if (!TextUtils.isEmpty(data.get(String.valueOf(i)).getAsString())) {
                        String cencryptAesValue = Encryption.decryptAes(data.get(String.valueOf(i)).getAsString(), Encryption.getDbPassword(mContext));
                        String sectionTitle = sectionTitles.get(i);
                        otherContentTitles.add(sectionTitles.get(i));
                        if (i == 8) {
                            cencryptAesValue = "<div class=\"warning\">" + cencryptAesValue + "</div>";
                        }
                        otherContent.append(i == 16 ? wrapAdverseEffectsSection(sectionTitle, cencryptAesValue) : wrapSection(sectionTitle, cencryptAesValue));
                    }
                }
            }
        }
        appendPharmacokinetics(mainContent, sequence, pharmacokineticValues);
        sectionNames.addAll(otherContentTitles);

        //适验症
        appendIndications(data, otherContent);

        //处理bodyTag中的序号
        linkReferenceNumbers(otherContent);

        //参考文献
        appendReferences(data, otherContent);

        mainContent.append(otherContent);
        drawerCatView.setData(sectionNames);
        drawerCatView.setTitle(title);
        showSpecification(mainContent.toString());
    }

    private void appendPharmacokinetics(StringBuilder mainContent, String[] sequence, String[] pharmacokineticValues) {
        //药物代谢动力学
        if (hasAnyValue(pharmacokineticValues)) {
            StringBuilder pharmacokinetic1 = new StringBuilder();
            StringBuilder pharmacokinetic2 = new StringBuilder();
            StringBuilder pharmacokinetic3 = new StringBuilder();

            for (int i = 0; i < 9; i++) {
                if (i < 3) {
                    pharmacokinetic1
                            .append(String.format("<li><span class=\"title\">%s</span><span class=\"text\">%s</span></li>", sequence[i], pharmacokineticValues[i]));
                } else if (i < 6) {
                    pharmacokinetic2
                            .append(String.format("<li><span class=\"title\">%s</span><span class=\"text\">%s</span></li>", sequence[i], pharmacokineticValues[i]));
                } else {
                    pharmacokinetic3
                            .append(String.format("<li><span class=\"title\">%s</span><span class=\"text\">%s</span></li>", sequence[i], pharmacokineticValues[i]));
                }
            }

            String html = String.format("<ul class=\"item-ul\">%s</ul>", pharmacokinetic1) + String.format("<ul class=\"item-ul\">%s</ul>", pharmacokinetic2)
                    + String.format("<ul class=\"item-ul\">%s</ul>", pharmacokinetic3);

            mainContent.append(wrapPharmacokineticSection("药物代谢动力学数据", html));
            sectionNames.add("药物代谢动力学数据");
        }
    }

    private void appendReferences(JsonObject data, StringBuilder otherContent) {
        //参考文献
        if (data.has("100") && !TextUtils.isEmpty(data.get("100").getAsString())) {
            String bodyTagString = Encryption.decryptAes(data.get("100").getAsString(), Encryption.getDbPassword(mContext));
            String contentHtml = formatHtml(new StringBuilder(bodyTagString));
            String sectionTitle = sectionTitles.get(100);
            sectionNames.add(sectionTitles.get(100));
            otherContent.append(wrapSection(sectionTitle, contentHtml));
        }
    }

    private void appendIndications(JsonObject data, StringBuilder otherContent) {
        //适应证样式
        if (data.has("50") && !TextUtils.isEmpty(data.get("50").getAsString())) {
            String cencryptAesValue = Encryption.decryptAes(data.get("50").getAsString(), Encryption.getDbPassword(mContext));
            String sectionTitle = sectionTitles.get(50);
            sectionNames.add(sectionTitles.get(50));

            //解析、处理、装填数据
            Gson gson = new Gson();
            ArrayList<Indications> indications = gson.fromJson(cencryptAesValue.replaceAll("\u0003", ""), new TypeToken<ArrayList<Indications>>() {}.getType());
            StringBuilder indicationHtml = new StringBuilder();
            for (Indications indication : indications) {
                indicationHtml.append(String.format("<a class=\"instruction\" data-id=\"%s\">%s</a><br/>", Long.valueOf(indication.id), indication.indications));
            }
            otherContent.append(wrapSection(sectionTitle, indicationHtml.toString()));
        }
    }

    /**
     * Gives each numbered paragraph an id taken from its serial number.
     *
     * @param formattedBody the reference list text
     */
    private String formatHtml(StringBuilder formattedBody) {
        try {
            if (formattedBody.toString().contains("<p>")) {
                return addParagraphIds(formattedBody);
            } else {
                return wrapParagraphs(formattedBody);
            }
        } catch (Exception e) {// falls back to the unchanged text
            return formattedBody.toString();
        }
    }

    private String wrapParagraphs(StringBuilder originalBody) {
        String[] paragraphs = originalBody.toString().split("\n\n");
        StringBuilder bodyHtml = new StringBuilder();
        for (String paragraph : paragraphs) {
            bodyHtml.append("<p id=\"" + paragraph.substring(0, paragraph.indexOf(".")) + "\">");
            bodyHtml.append(paragraph);
            bodyHtml.append("</p>");
        }
        return bodyHtml.toString();
    }

    private String addParagraphIds(StringBuilder formattedBody) {
        Pattern pattern = Pattern.compile("<p>\\d+\\.");
        Matcher matcher = pattern.matcher(formattedBody.toString());
        int lengthDifference = 0;
        while (matcher.find()) {
            String group = matcher.group();
            int start = matcher.start() + lengthDifference;
            int end = matcher.end() + lengthDifference;
            int z = group.indexOf(">");
            String serialNumber = group.substring(z + 1, group.indexOf("."));
            String newGroup = "<p id=\"" + serialNumber + "\">" + serialNumber + ".";
            formattedBody.replace(start, end, newGroup);
            lengthDifference += newGroup.length() - group.length();
        }
        return formattedBody.toString();
    }

    private void linkReferenceNumbers(StringBuilder formattedBody) {
        Pattern pattern = Pattern.compile("\\[(\\d+)\\]");
        Matcher matcher = pattern.matcher(formattedBody.toString());
        int lengthDifference = 0;
        while (matcher.find()) {
            String group = matcher.group();
            int start = matcher.start() + lengthDifference;
            int end = matcher.end() + lengthDifference;
            String serialNumber = matcher.group(1);
            String newGroup = "<a href=#" + serialNumber + ">[" + serialNumber + "]</a>";
            formattedBody.replace(start, end, newGroup);
            lengthDifference += newGroup.length() - group.length();
        }
    }

    private boolean hasAnyValue(String[] pharmacokineticValues) {
        boolean hasAnyValue = false;
        for (String value : pharmacokineticValues) {
            if (!value.equals("暂无")) {
                hasAnyValue = true;
                break;
            }
        }
        return hasAnyValue;
    }

    private String wrapSection(String title, String content) {
        return String.format("<div class=\"items\"><h2>%s</h2><div class=\"content\">%s</div></div>", title, content);
    }

    private String wrapAdverseEffectsSection(String title, String content) {
        return String.format("<div class=\"items\"><h2 class=\"adverseEffects\">%s</h2><div class=\"content\">%s</div></div>", title, content);
    }

    private String wrapPharmacokineticSection(String title, String content) {
        return String.format("<div class=\"items\"><h2 class=\"pharmacokinetic\">%s</h2><div class=\"content\">%s</div></div>", title, content);
    }

    private void showSpecification(String body) {
        if (TextUtils.isEmpty(body)) {
            return;
        }
        this.htmlBody = body;
        JsBridgeConfig.loadUrl(this, webView, "detail_specification.html");
    }

    private String getAnchorTitle() {
        return sectionTitles.get(labelId);
    }

    public static SparseArray<String> createSectionTitles() {
        SparseArray<String> sectionTitles = new SparseArray<>();
        sectionTitles.append(-1, "药物代谢动力学数据");
        sectionTitles.append(3, "通用名");
        sectionTitles.append(4, "成人剂量");
        sectionTitles.append(5, "儿科剂量");
        sectionTitles.append(6, "剂量调整");
        sectionTitles.append(7, "适应症");
        sectionTitles.append(8, "黑框警示");
        sectionTitles.append(9, "禁忌症");
        sectionTitles.append(10, "注意事项");
        sectionTitles.append(11, "妊娠分级");
        sectionTitles.append(12, "母乳喂养");
        sectionTitles.append(13, "禁忌");
        sectionTitles.append(14, "严重相互作用");
        sectionTitles.append(15, "中等相互作用");
        sectionTitles.append(16, "不良反应");
        sectionTitles.append(17, "US商品名");
        sectionTitles.append(18, "药品易混淆");
        sectionTitles.append(19, "药品分类");
        sectionTitles.append(20, "是否OTC");
        sectionTitles.append(21, "仿制药可用");
        sectionTitles.append(22, "作用机理");
        sectionTitles.append(23, "Oral");
        sectionTitles.append(24, "Vd");
        sectionTitles.append(25, "TMax");
        sectionTitles.append(26, "M/p");
        sectionTitles.append(27, "T1/2");
        sectionTitles.append(28, "管理使用");
        sectionTitles.append(29, "监护");
        sectionTitles.append(30, "包装方式");
        sectionTitles.append(31, "临床疗效");
        sectionTitles.append(32, "治疗");
        sectionTitles.append(33, "毒性范围");
        sectionTitles.append(34, "患者教育");
        sectionTitles.append(35, "PB");
        sectionTitles.append(36, "pKa");
        sectionTitles.append(37, "RID");
        sectionTitles.append(38, "MW");
        sectionTitles.append(50, "超说明书适应症");
        sectionTitles.append(100, "参考文献");
        return sectionTitles;
    }

    public static boolean isPharmacokineticKey(int key) {
        return key == 23 /*oral*/
                || key == 24 /*vd*/
                || key == 25 /*TMax*/
                || key == 26 /*M/p*/
                || key == 27 /*T1/2*/
                || key == 35 /*PB*/
                || key == 36 /*pkA*/
                || key == 37 /*RID*/
                || key == 38 /*MW*/;
    }

    public class JsBridgeHandler extends WebViewJsBridge {

        JsBridgeHandler(WebView webView) {
            super(webView);
        }

        @JsMethod
        public void pageInit(HashMap<String, String> params, int callbackId) {
            JSONObject object = new JSONObject();
            try {
                object.put("title", EbmDetailActivity.this.title);
                object.put("body", EbmDetailActivity.this.htmlBody);
                object.put("fontScale", CacheUtil.getFontScale());
            } catch (JSONException ignored) {
                //不会发生
            }
            JsCallbackHelper.callbackWithJson(mWebView, object, callbackId);
        }

        @JsMethod
        public void getNetworkEnv(HashMap<String, String> params, int callbackId) {
            JSONObject object = new JSONObject();
            try {
                if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    object.put("code", 200);
                    object.put("network", "offline");
                }
            } catch (JSONException ignored) {
                //不会发生
            }
            JsCallbackHelper.callbackWithJson(mWebView, object, callbackId);
        }

        @JavascriptInterface
        @Override
        public void invoke(String type, String params, int callbackId) {
            if (type.equals("openGallery")) {
                if (NetworkUtils.isNetworkAvailable(mContext)) {
                    Gson gson = new Gson();
                    JsInvokeParam jsInvokeParam = gson.fromJson(params, JsInvokeParam.class);
                    ArrayList<String> urls = jsInvokeParam.imgUrls;
                    int position = jsInvokeParam.imgIndex;
                    if (urls != null && !urls.isEmpty()) {
                        EbmDetailActivity.this.startActivity(ViewPictureActivity.newIntent(mContext, urls, position, 1));
                    }
                } else {
                    ToastUtil.showToast(mContext, EbmDetailActivity.this.getString(DrugResources.string.img_need_network));
                }
            } else if (type.equals("redirectSuperInstruction")) {
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    String uri = jsonObject.getString("id");
                    SuperInstructionDetailActivity.start(EbmDetailActivity.this, uri, "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (type.equals("redirectPharmacokinetic")) {
                EbmInfoActivity.start(EbmDetailActivity.this, 1);
                HashMap<String, Object> map = new HashMap<>();
                map.put("edmname", EbmDetailActivity.this.title);
                AnalyticsUtils.trackEventWithIdsAndExtra(mContext, EbmDetailActivity.this.pageName, "click_edm_tip", "", "药物代谢动力学数据", map);
            } else if (type.equals("redirectAdverseEffects")) {
                EbmInfoActivity.start(EbmDetailActivity.this, 0);
                HashMap<String, Object> map = new HashMap<>();
                map.put("edmname", EbmDetailActivity.this.title);
                AnalyticsUtils.trackEventWithIdsAndExtra(mContext, EbmDetailActivity.this.pageName, "click_edm_tip", "", "不良反应", map);
            } else {
                super.invoke(type, params, callbackId);
            }
        }
    }
}
