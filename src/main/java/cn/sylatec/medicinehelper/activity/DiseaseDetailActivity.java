/*
 * Shows one disease: its definition, its treatment text and up to six drug components and three
 * guides, each with a link to a full list. onCreate reads the intent, then loadData fills the
 * sections. The definition and guides are read from DiseaseDao on the main thread, and the
 * components come from a background LoadComponentsTask. The scroll view stays hidden until the
 * treatment WebView reports onPageFinished. Only then can refreshViews scroll down to the guides.
 * onNewIntent clears the sections and runs the same load again when a different disease id
 * arrives.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.db.DiseaseDao;
import cn.sylatec.medicinehelper.model.DiseaseBean;
import cn.sylatec.medicinehelper.model.DiseaseComponent;
import cn.sylatec.medicinehelper.model.FavoriteBean;
import cn.sylatec.medicinehelper.provider.record.DownloadRecord;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.FileUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DiseaseDetailActivity extends BaseActivity2 {
    private String pageName;
    private long diseaseId;
    private String diseaseTitle;
    /**
     * Set from the "scr_2_gd" extra and cleared by refreshViews once the scroll is scheduled, so
     * the jump to the guides happens at most once per intent.
     */
    private boolean scrollToGuides;
    private DiseaseBean disease;
    /**
     * Assigned in loadDiseaseInfo and then read by loadComponents, so loadDiseaseInfo has to run
     * first.
     */
    private DiseaseDao diseaseDao;
    /**
     * Copy of every component returned by the query, which may be more than the six rows shown,
     * passed whole to ComponentListActivity; stays null when there are no components.
     */
    private ArrayList<DiseaseComponent> components;
    /**
     * Copy of every guide found, passed whole to GuideListActivity; stays null when there are
     * none.
     */
    private ArrayList<FavoriteBean> guides;
    private ScrollView scrollView;
    private LinearLayout loadingLayout;
    private TextView simpleInfoView;
    private TextView readMoreView;
    private WebView treatmentView;
    private LinearLayout drugLayout;
    private LinearLayout guideLayout;
    private LinearLayout drugContainer;
    private LinearLayout guideContainer;

    private RelativeLayout drugMoreLayout;
    private RelativeLayout guideMoreLayout;

    /**
     * Always keeps the full treatment text, even while the WebView shows the shortened form, so
     * toggleTreatment can rebuild either form.
     */
    private String treatment;

    /**
     * One listener serves the read-more label and both "more" rows, dispatching on the clicked
     * view's id.
     */
    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_read_more:
                    toggleTreatment();
                    break;
                case R.id.rl_dis_drug_more:
                    startActivity(ComponentListActivity.newIntent(activity, diseaseTitle, components));
                    break;
                case R.id.rl_dis_guide_more:
                    startActivity(GuideListActivity.createIntent(activity, guides));
                    break;
            }
        }
    };

    /**
     * The id travels as a String. parseIntent turns it into an int, and a missing or non-numeric
     * id becomes -1.
     */
    public static Intent newIntent(Context context, String id, String title) {
        Intent intent = new Intent(context, DiseaseDetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dis_dtl_layout);
        activity = this;

        // Page name used to start tracking in onResume and to end it in onStop.
        pageName = "indication_info";
        parseIntent();
        setupToolbar();
        bindViews();
        loadData();
        bindListeners();

        // At this point bindViews has left the scroll view hidden, so this call does nothing. The
        // scroll that counts comes from onPageFinished.
        refreshViews();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper helper = new ToolbarHelper(this, 10) {
            @Override
            protected void onBackClick() {
                // The toolbar's back action just closes this screen.
                finish();
            }
        };
        helper.setTitle(0, diseaseTitle);
        helper.setUnderLineVisibility(View.VISIBLE);
        super.setupToolbar(toolbar, helper);
    }

    private void bindViews() {
        scrollView = (ScrollView) findViewById(R.id.sv);
        loadingLayout = (LinearLayout) findViewById(R.id.ll_loading);
        // Kept hidden, with the loading layout showing, until the treatment page finishes loading.
        scrollView.setVisibility(View.GONE);
        readMoreView = (TextView) findViewById(R.id.tv_read_more);
        readMoreView.setVisibility(View.GONE);
        simpleInfoView = (TextView) findViewById(R.id.tv_simple_info);
        treatmentView = (WebView) findViewById(R.id.wv_dis_trt);

        drugLayout = (LinearLayout) findViewById(R.id.ll_dis_drug_layout);
        guideLayout = (LinearLayout) findViewById(R.id.ll_dis_guide_layout);
        drugMoreLayout = (RelativeLayout) findViewById(R.id.rl_dis_drug_more);
        guideMoreLayout = (RelativeLayout) findViewById(R.id.rl_dis_guide_more);
        // Both sections start hidden and are shown only once their data proves non-empty.
        drugLayout.setVisibility(View.GONE);
        guideLayout.setVisibility(View.GONE);

        drugContainer = (LinearLayout) findViewById(R.id.ll_dis_drug_ctn);
        guideContainer = (LinearLayout) findViewById(R.id.ll_dis_guide_ctn);
    }

    /**
     * Order matters: loadDiseaseInfo sets disease and diseaseDao, which loadTreatment and
     * loadComponents then read.
     */
    private void loadData() {
        loadDiseaseInfo();
        loadTreatment();
        loadComponents();
        loadGuides();
    }

    /**
     * Scrolls to the guides only when the caller asked for it, the guide section is shown and the
     * scroll view is visible. It runs once per request. The 200 ms delay lets layout give
     * guideLayout a position. The scroll stops 10 px above it.
     */
    private void refreshViews() {
        if (scrollToGuides && guides != null && !guides.isEmpty() && guideLayout.getVisibility() == View.VISIBLE
                && this.scrollView.getVisibility() == View.VISIBLE) {
            scrollToGuides = false;
            final ScrollView scrollView = (ScrollView) findViewById(R.id.sv);
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, guideLayout.getTop() - 10);
                }
            }, 200L);
        }
    }



    private void loadDiseaseInfo() {
        MyApplication app = MyApplication.getInstance();
        diseaseDao = app.getDiseaseDao();
        // Reset first so a failed query on a later load cannot leave the previous disease in
        // place.
        disease = null;
        try {
            disease = diseaseDao.getDiseaseById(this.diseaseId);
        } catch (SQLiteException e) {
            // ignore
        }
        String defination = null;
        if (disease != null) {
            defination = disease.defination;
        }
        if (!TextUtils.isEmpty(defination)) {
            // The definition is stored as markup and rendered through Html.fromHtml; a null
            // disease or empty definition falls back to a fixed string.
            simpleInfoView.setText(Html.fromHtml(defination));
        } else {
            simpleInfoView.setText(this.getString(R.string.disease_no_drug_info));
        }
    }

    private void loadTreatment() {
        treatment = null;
        if (disease != null) {
            treatment = disease.treatment;
        }
        if (!TextUtils.isEmpty(treatment)) {
            // long treatment text is shown shortened until "show all" is clicked
            String finalTreatment = treatment;
            // Text over 200 characters is cut for display. For example, a 350-character treatment
            // shows its first 200 characters plus "..." and the read-more label appears.
            if (treatment.length() > 200) {
                readMoreView.setVisibility(View.VISIBLE);
                treatment = treatment.substring(0, 200) + "...";
            }
            loadHtml(treatmentView, treatment);
            // Put the full text back into the field after the cut copy has been handed to the
            // WebView.
            treatment = finalTreatment;
        } else {
            readMoreView.setVisibility(View.GONE);
            // An empty treatment shows a fixed message and no read-more label.
            loadHtml(treatmentView, getString(R.string.disease_no_drug_treatment));
        }
    }

    /**
     * Runs the component query off the main thread; the rows are bound later in onPostExecute.
     */
    private void loadComponents() {
        LoadComponentsTask task = new LoadComponentsTask(diseaseDao, diseaseId);
        task.execute();
    }

    private void loadGuides() {
        List<FavoriteBean> gds = null;
        MyApplication app = MyApplication.getInstance();
        try {
            // A SQLiteException leaves gds null, which hides the guide section as if there were no
            // guides.
            gds = app.getDiseaseDao().getGuides(diseaseId);
        } catch (SQLiteException e) {
            //ignore
        }
        if (gds != null && !gds.isEmpty()) {
            guideLayout.setVisibility(View.VISIBLE);
            guides = new ArrayList<>();
            guides.addAll(gds);

            LinearLayout guideItem1 = (LinearLayout) findViewById(R.id.guide_item_1);
            LinearLayout guideItem2 = (LinearLayout) findViewById(R.id.guide_item_2);
            LinearLayout guideItem3 = (LinearLayout) findViewById(R.id.guide_item_3);
            // All three dividers are hidden first, then a row's divider is shown only if a row
            // follows it. With two guides, item 1 shows its divider and item 2 does not.
            View temp = guideItem1.findViewById(R.id.line_div_narrow_e8);
            temp.setVisibility(View.GONE);
            temp = guideItem2.findViewById(R.id.line_div_narrow_e8);
            temp.setVisibility(View.GONE);
            temp = guideItem3.findViewById(R.id.line_div_narrow_e8);
            temp.setVisibility(View.GONE);
            if (gds.size() > 0) {
                bindGuideItem(R.id.guide_item_1, gds.get(0));
            }
            if (gds.size() > 1) {
                temp = guideItem1.findViewById(R.id.line_div_narrow_e8);
                temp.setVisibility(View.VISIBLE);
                bindGuideItem(R.id.guide_item_2, gds.get(1));
            }
            if (gds.size() > 2) {
                temp = guideItem2.findViewById(R.id.line_div_narrow_e8);
                temp.setVisibility(View.VISIBLE);
                bindGuideItem(R.id.guide_item_3, gds.get(2));
            }
        } else {
            guideLayout.setVisibility(View.GONE);
        }
    }

    private void bindGuideItem(int resId, final FavoriteBean bean) {
        View contentItem = guideContainer.findViewById(resId);
        contentItem.setVisibility(View.VISIBLE);
        TextView itemName = (TextView) contentItem.findViewById(R.id.tv_title);
        TextView itemDescription = (TextView) contentItem.findViewById(R.id.tv_description);
        itemName.setText(bean.title);
        // Second line reads as the magazine and year joined by one space.
        itemDescription.setText(String.format("%s %s", bean.magazine, bean.year));
        contentItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGuideClicked(bean);
            }
        });
    }

    private void onGuideClicked(FavoriteBean bean) {
        // Logs the click with the guide id and the disease title before opening the guide.
        AnalyticsUtil.onEvent(this,
                "indication_guide",
                "click_adaption_guide",
                String.valueOf(bean.id),
                diseaseTitle);
        startActivity(SimpleGuideInfo.createIntent(activity, bean.id));
    }

    /**
     * Loads the components on a worker thread and binds up to six of them on the UI thread.
     */
    public class LoadComponentsTask extends AsyncTask<Void, Void, List<DiseaseComponent>> {

        /**
         * Captured at construction, so the query uses the id current when the task was created.
         */
        private DiseaseDao diseaseDao;

        private long diseaseId;

        public LoadComponentsTask(DiseaseDao diseaseDao, long diseaseId) {
            this.diseaseDao = diseaseDao;
            this.diseaseId = diseaseId;
        }

        @Override
        protected List<DiseaseComponent> doInBackground(Void... params) {
            // A SQLiteException turns into an empty list, which onPostExecute treats as "no
            // components" and hides the section.
            List<DiseaseComponent> components;
            try {
                components = diseaseDao.getComponents(diseaseId);
            } catch (SQLiteException e) {
                components = new ArrayList<>();
            }
            return components;
        }

        @Override
        protected void onPostExecute(List<DiseaseComponent> components) {
            super.onPostExecute(components);
            // Runs on the UI thread, so it can touch views directly.
            if (components != null && !components.isEmpty()) {
                drugLayout.setVisibility(View.VISIBLE);
                DiseaseDetailActivity.this.components = new ArrayList<>();
                DiseaseDetailActivity.this.components.addAll(components);

                if (components.size() > 0) {
                    final DiseaseComponent diseaseComponent = components.get(0);
                    bindComponentItem(R.id.dis_component_1, diseaseComponent);
                }
                if (components.size() > 1) {
                    final DiseaseComponent diseaseComponent = components.get(1);
                    bindComponentItem(R.id.dis_component_2, diseaseComponent);
                }
                if (components.size() > 2) {
                    final DiseaseComponent diseaseComponent = components.get(2);
                    bindComponentItem(R.id.dis_component_3, diseaseComponent);
                }
                if (components.size() > 3) {
                    final DiseaseComponent diseaseComponent = components.get(3);
                    bindComponentItem(R.id.dis_component_4, diseaseComponent);
                }
                if (components.size() > 4) {
                    final DiseaseComponent diseaseComponent = components.get(4);
                    bindComponentItem(R.id.dis_component_5, diseaseComponent);
                }
                if (components.size() > 5) {
                    final DiseaseComponent diseaseComponent = components.get(5);
                    bindComponentItem(R.id.dis_component_6, diseaseComponent);
                }
                // Hides the divider of the last visible row. The default branch covers six or more
                // items, since only six rows exist. With four components, rows 1 to 4 show and row
                // 4 loses its divider.
                switch (components.size()) {
                    case 1:
                        findViewById(R.id.dis_component_1)
                                .findViewById(R.id.line_div_narrow_e8)
                                .setVisibility(View.GONE);
                        break;
                    case 2:
                        findViewById(R.id.dis_component_2)
                                .findViewById(R.id.line_div_narrow_e8)
                                .setVisibility(View.GONE);
                        break;
                    case 3:
                        findViewById(R.id.dis_component_3)
                                .findViewById(R.id.line_div_narrow_e8)
                                .setVisibility(View.GONE);
                        break;
                    case 4:
                        findViewById(R.id.dis_component_4)
                                .findViewById(R.id.line_div_narrow_e8)
                                .setVisibility(View.GONE);
                        break;
                    case 5:
                        findViewById(R.id.dis_component_5)
                                .findViewById(R.id.line_div_narrow_e8)
                                .setVisibility(View.GONE);
                        break;
                    default:
                        findViewById(R.id.dis_component_6)
                                .findViewById(R.id.line_div_narrow_e8)
                                .setVisibility(View.GONE);
                        break;
                }
            } else {
                // An empty result hides the whole drug section.
                drugLayout.setVisibility(View.GONE);
            }
        }
    }


    /**
     * The label's own text is the toggle state: if it reads "show all", the full text is loaded
     * and the label switches to collapse; otherwise the 200-character brief is rebuilt and the
     * label switches back.
     */
    private void toggleTreatment() {
        CharSequence current = readMoreView.getText();
        if (TextUtils.equals(current.toString(), getString(R.string.str_show_all))) {
            readMoreView.setText(R.string.str_collapse);
            treatmentView.post(new Runnable() {
                @Override
                public void run() {
                    loadHtml(treatmentView, treatment);
                }
            });
        } else {
            readMoreView.setText(getString(R.string.str_show_all));
            treatmentView.post(new Runnable() {
                @Override
                public void run() {
                    String brief = treatment;
                    // Same 200-character cut as loadTreatment, applied to the full text kept in
                    // treatment.
                    if (brief.length() > 200) {
                        brief = treatment.substring(0, 200) + "...";
                    }
                    loadHtml(treatmentView, brief);
                }
            });
        }
    }

    private void bindListeners() {
        readMoreView.setOnClickListener(moreClickListener);
        drugMoreLayout.setOnClickListener(moreClickListener);
        guideMoreLayout.setOnClickListener(moreClickListener);
        // The page-finished callback reveals the content and is the point where the delayed scroll
        // to the guides can actually happen.
        treatmentView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingLayout.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                refreshViews();
            }
        });
    }

    /**
     * setIntent comes first so parseIntent reads the new extras. For a different id the fields,
     * title and all sections are refreshed here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        long id;
        try {
            // Parses the new id the same way parseIntent does, so that it can be compared with the
            // current one before anything is reset.
            id = Integer.parseInt(getIntent().getStringExtra("id"));
        } catch (NumberFormatException e) {
            id = -1;
        }
        if (this.diseaseId != id) {
            parseIntent();
            this.setTitle(this.diseaseTitle);
            // Drop the old lists so the "more" rows cannot open the previous disease's data.
            components = null;
            guides = null;
            readMoreView.setVisibility(View.GONE);
            drugLayout.setVisibility(View.GONE);
            for (int resId : new int[]{R.id.dis_component_1, R.id.dis_component_2, R.id.dis_component_3,
                    R.id.dis_component_4, R.id.dis_component_5, R.id.dis_component_6}) {
                View item = drugContainer.findViewById(resId);
                item.setVisibility(View.GONE);
                // Restores every divider, because onPostExecute may have hidden one for the
                // previous disease.
                item.findViewById(R.id.line_div_narrow_e8).setVisibility(View.VISIBLE);
            }
            for (int resId : new int[]{R.id.guide_item_1, R.id.guide_item_2, R.id.guide_item_3}) {
                guideContainer.findViewById(resId).setVisibility(View.GONE);
            }
            // Refills every section for the new id using the same path as onCreate.
            loadData();
        }
    }

    /**
     * Reads the extras into fields. Integer.parseInt throws NumberFormatException on a null or
     * non-numeric id, and that case falls back to -1.
     */
    private void parseIntent() {
        String id = getIntent().getStringExtra("id");
        try {
            diseaseId = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            diseaseId = -1;
        }
        diseaseTitle = getIntent().getStringExtra("title");
        scrollToGuides = getIntent().getBooleanExtra("scr_2_gd", false);
        boolean changeTitleColor = getIntent().getBooleanExtra("chg_stt_clr", false);
        if (changeTitleColor) {
            // The "chg_stt_clr" extra decides whether the status bar colour is applied.
            setStatusBarColor();
        }
        // A DownloadRecord of type 2 with this title and id is saved on each parse, so once in
        // onCreate and again for each new id in onNewIntent.
        DownloadRecord record = new DownloadRecord();
        record.setTitle(diseaseTitle);
        record.setId(diseaseId);
        record.setType(2);
        record.save(getContentResolver());
    }

    /**
     * Wraps content in the disease-detail.html asset, which is used as a format string. If reading
     * it fails, the template stays "%s" and the content is shown bare.
     */
    private void loadHtml(WebView webView, String content) {
        String html = "%s";
        try {
            html = FileUtil.readAsString(getAssets().open("disease-detail.html"));
        } catch (IOException e) {
            // ignore
        }
        // The asset base URL lets the template refer to other files in the app's assets.
        webView.loadDataWithBaseURL("file:///android_asset/", String.format(html, content), "text/html", "utf-8", null);
    }

    /**
     * Fills one component row with its name and makes the whole row open that component's drug
     * list.
     */
    private void bindComponentItem(int resId, final DiseaseComponent component) {
        View contentItem = drugContainer.findViewById(resId);
        contentItem.setVisibility(View.VISIBLE);
        TextView itemName = (TextView) contentItem.findViewById(R.id.tv_item_name);
        itemName.setText(component.name);
        contentItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onComponentClicked(component);
            }
        });
    }

    private void onComponentClicked(DiseaseComponent component) {
        // Logs the click with the component id and the disease title.
        AnalyticsUtil.onEvent(this,
                "indication_drug",
                "click_adaption_drug",
                component.componentId,
                this.diseaseTitle);
        // Passes the component id, route id and name on to ComponentDrugListActivity.
        startActivity(ComponentDrugListActivity.newIntent(activity, component.componentId,
                component.routeId, component.name));
    }

    /**
     * Page tracking starts here and ends in onStop, both under pageName.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // 页面 tracker
        AnalyticsUtil.onPageStart(this, this.pageName);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // 页面 tracker
        AnalyticsUtil.onPageEnd(this, this.pageName);
    }
}
