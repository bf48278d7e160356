/*
 * Shows one disease's detail page. It reads the disease id and title from the launching intent and
 * writes a browse record, then sends three separate DataService requests: one for the disease
 * text, one for related drug components and one for related guides. Each subscriber fills only its
 * own section. The definition goes into a TextView, the treatment text is put into an asset HTML
 * template and loaded into a WebView, and up to six components and three guides are bound to fixed
 * item views. The scroll view stays hidden behind a loading layout until the WebView finishes a
 * page. Loaded lists are kept so the "more" rows can open full list screens.
 */
package cn.sylatec.medicinehelper.biz.drugdis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.biz.guide.DrgDisGuideActivity;
import cn.sylatec.medicinehelper.biz.guide.SimpleGuideActivity;
import cn.sylatec.medicinehelper.data.DataService;
import cn.sylatec.medicinehelper.model.DiseaseBean;
import cn.sylatec.medicinehelper.model.DrugComponent;
import cn.sylatec.medicinehelper.model.FavoriteBean;
import cn.sylatec.medicinehelper.provider.record.BrowseRecord;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.CacheUtil;
import cn.sylatec.medicinehelper.util.HtmlUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.io.IOException;
import java.util.ArrayList;

import rx.Subscriber;

public class DiseaseDetailActivity extends BaseActivity2
{
    /**
     * Toolbar title. It comes from the intent, and handleDisease replaces it when it is empty.
     */
    private String          title;
    /**
     * Parsed from the string "id" extra. It is -1 when the extra is missing or not a number, and
     * only positive values produce a browse record.
     */
    private long            diseaseId;

    private TextView        summaryView;
    private WebView         treatmentWebView;
    private TextView        readMoreView;
    /**
     * Set from the "scr_2_gd" extra; onCreate uses it to scroll the page down to the guide
     * section.
     */
    private boolean         scrollToGuide;
    /**
     * Full treatment text of the loaded disease. toggleTreatment reloads either all of it or only
     * its first 200 characters.
     */
    private String          treatmentText;

    private LinearLayout    guideLayout;
    private LinearLayout    drugLayout;

    private RelativeLayout  guideMoreView;
    private RelativeLayout  drugMoreView;

    private LinearLayout    drugContainer;
    private LinearLayout    guideContainer;

    private DiseaseBean     disease;

    /**
     * Copies of every loaded component and guide, not only the ones shown, so the "more" rows can
     * open list screens with the complete data.
     */
    private ArrayList<DrugComponent> drugComponents;
    private ArrayList<FavoriteBean>  favoriteGuides;

    private ScrollView scrollView;
    private LinearLayout loadingLayout;

    /**
     * The id is passed as a string and parsed in readIntentExtras, so a non-numeric id ends up as
     * -1.
     */
    public static Intent newIntent(Context context, String id, String title)
    {
        Intent intent = new Intent(context, DiseaseDetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dis_dtl_layout);
        pageName = "indication_info";
        // Extras are read before the toolbar is built because setupToolbar uses title. Views are
        // bound before loadData because the request callbacks write to them.
        readIntentExtras();
        setupToolbar();
        bindViews();
        loadData();
        bindListeners();
        // Scrolls only if guides are already stored and their section is visible at this point.
        // The delayed post runs after the current layout pass has had a chance to place
        // guideLayout, and the 10 px offset leaves a small margin above the section.
        if (scrollToGuide && favoriteGuides != null && !favoriteGuides.isEmpty() && guideLayout.getVisibility() == View.VISIBLE)
        {
            final ScrollView scroller = (ScrollView) findViewById(R.id.sv);
            scroller.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    scroller.scrollTo(0, guideLayout.getTop() - 10);
                }
            }, 200);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        // The current id is compared, as a string, with the new extra. Only a different disease
        // rereads the extras, which saves another browse record, and updates the title; the same
        // id leaves the state as it is.
        if (!String.valueOf(diseaseId).equals(getIntent().getStringExtra("id")))
        {
            readIntentExtras();
            setTitle(title);
        }
    }

    private void readIntentExtras()
    {
        String id = getIntent().getStringExtra("id");
        try
        {
            // Integer.parseInt throws NumberFormatException both for a null extra and for
            // non-numeric text, so either case yields -1.
            diseaseId = Integer.parseInt(id);
        }
        catch (NumberFormatException e)
        {
            diseaseId = -1;
        }
        title = getIntent().getStringExtra("title");
        scrollToGuide = getIntent().getBooleanExtra("scr_2_gd", false);

        // The optional "chg_stt_clr" extra switches the status bar colour through the base class.
        if (getIntent().getBooleanExtra("chg_stt_clr", false))
            setStatusBarColor();

        // A browse record is written on every call that has a positive id and a non-empty title,
        // including calls from onNewIntent with a new id.
        if (diseaseId > 0 && !TextUtils.isEmpty(title))
        {
            BrowseRecord browseRecord = new BrowseRecord();
            browseRecord.setTitle(title);
            browseRecord.setRecordId(diseaseId);
            browseRecord.setType(2);
            browseRecord.save(getContentResolver());
        }
    }

    private void setupToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarHelper = new ToolbarHelper(this, 10)
        {
            @Override
            protected void onBackClick()
            {
                finish();
            }
        };
        // The title may still be empty here; handleDisease sets it again once the disease loads.
        toolbarHelper.setTitle(0, title);
        toolbarHelper.setUnderLineVisibility(0);
        super.setToolbar(toolbar, toolbarHelper);
    }

    private void bindViews()
    {
        // Content starts hidden behind loadingLayout. The WebViewClient set in bindListeners swaps
        // the two once a treatment page finishes loading.
        scrollView = (ScrollView) findViewById(R.id.sv);
        loadingLayout = (LinearLayout) findViewById(R.id.ll_loading);
        scrollView.setVisibility(View.GONE);

        // Read-more stays hidden until handleDisease finds a treatment longer than 200 characters.
        readMoreView = (TextView) findViewById(R.id.tv_read_more);
        readMoreView.setVisibility(View.GONE);

        summaryView = (TextView) findViewById(R.id.tv_simple_info);
        treatmentWebView = (WebView) findViewById(R.id.wv_dis_trt);
        drugLayout = (LinearLayout) findViewById(R.id.ll_dis_drug_layout);
        guideLayout = (LinearLayout) findViewById(R.id.ll_dis_guide_layout);

        drugMoreView = (RelativeLayout) findViewById(R.id.rl_dis_drug_more);
        guideMoreView = (RelativeLayout) findViewById(R.id.rl_dis_guide_more);

        // Both sections stay hidden unless their request delivers a non-empty list.
        drugLayout.setVisibility(View.GONE);
        guideLayout.setVisibility(View.GONE);

        drugContainer = (LinearLayout) findViewById(R.id.ll_dis_drug_ctn);
        guideContainer = (LinearLayout) findViewById(R.id.ll_dis_guide_ctn);
    }

    private void loadData()
    {
        // The three requests do not depend on each other. Each subscriber updates only its own
        // section, so they may finish in any order.
        loadDetail();
        loadDrugs();
        loadGuides();
    }

    private void loadDetail()
    {
        // The subscriber is raw-typed, so onNext casts each emitted object to DiseaseBean.
        DataService.getInstance().getDiseaseDetail(diseaseId, new Subscriber()
        {
            @Override
            public void onNext(Object o)
            {
                handleDisease((DiseaseBean) o);
            }

            @Override
            public void onCompleted()
            {
            }

            @Override
            public void onError(Throwable e)
            {
                // On failure, both the summary and the treatment fall back to the no-info strings.
                // Loading that string into the WebView still ends the loading state.
                summaryView.setText(getString(R.string.disease_no_drug_info));
                readMoreView.setVisibility(View.GONE);
                loadTreatmentHtml(treatmentWebView, getString(R.string.disease_no_drug_treatment));
            }

            public void handleDisease(DiseaseBean disease)
            {
                // A null disease leaves every view untouched.
                if (disease != null)
                {
                    DiseaseDetailActivity.this.disease = disease;

                    // Title fallback chain: first the intent title, then the disease's Chinese
                    // name, then the dis_info string formatted with an empty argument.
                    title = TextUtils.isEmpty(title) ? DiseaseDetailActivity.this.disease.disease_name_cn : title;
                    title = TextUtils.isEmpty(title) ? getString(R.string.dis_info, "") : title;
                    toolbarHelper.setTitle(0, title);

                    // The definition passes through HtmlUtil.formatText before display; an empty
                    // one shows the no-info string.
                    if (!TextUtils.isEmpty(DiseaseDetailActivity.this.disease.defination))
                        summaryView.setText(HtmlUtil.formatText(DiseaseDetailActivity.this.disease.defination));
                    else
                        summaryView.setText(getString(R.string.disease_no_drug_info));

                    treatmentText = DiseaseDetailActivity.this.disease.treatment;

                    // Example: a 350-character treatment shows read-more and loads its first 200
                    // characters plus "...". A 150-character treatment loads unchanged and
                    // read-more stays hidden.
                    if (!TextUtils.isEmpty(treatmentText))
                    {
                        String displayText = treatmentText;
                        if (displayText.length() > 200)
                        {
                            readMoreView.setVisibility(View.VISIBLE);
                            displayText = displayText.substring(0, 200) + "...";
                        }
                        loadTreatmentHtml(treatmentWebView, displayText);
                    }
                    else
                    {
                        readMoreView.setVisibility(View.GONE);
                        loadTreatmentHtml(treatmentWebView, getString(R.string.disease_no_drug_treatment));
                    }
                }
            }
        });
    }

    private void loadDrugs()
    {
        DataService.getInstance().getDiseaseDrugs(diseaseId, new Subscriber()
        {
            @Override
            public void onCompleted()
            {
            }

            @Override
            public void onError(Throwable throwable)
            {
                drugLayout.setVisibility(View.GONE);
            }

            @Override
            public void onNext(Object object)
            {
                // Unchecked cast of the emitted object; the list is passed on as it is.
                handleDrugs((ArrayList<DrugComponent>) object);
            }

            public void handleDrugs(ArrayList<DrugComponent> components)
            {
                showDrugComponents(components);
            }
        });
    }

    private void showDrugComponents(ArrayList<DrugComponent> components)
    {
        // Null or empty input hides the whole drug section and leaves drugComponents unchanged.
        if (components == null || components.isEmpty())
        {
            drugLayout.setVisibility(View.GONE);
            return;
        }

        drugLayout.setVisibility(View.VISIBLE);
        drugComponents = new ArrayList<>();
        drugComponents.addAll(components);
        // Only six fixed item views exist, so at most six components are shown; the rest are
        // reachable through the "more" row. Example: with 8 components, items 1 to 6 are bound.
        if (components.size() > 0)
        {
            bindDrugItem(R.id.dis_component_1, components.get(0));
        }
        if (components.size() > 1)
        {
            bindDrugItem(R.id.dis_component_2, components.get(1));
        }
        if (components.size() > 2)
        {
            bindDrugItem(R.id.dis_component_3, components.get(2));
        }
        if (components.size() > 3)
        {
            bindDrugItem(R.id.dis_component_4, components.get(3));
        }
        if (components.size() > 4)
        {
            bindDrugItem(R.id.dis_component_5, components.get(4));
        }
        if (components.size() > 5)
        {
            bindDrugItem(R.id.dis_component_6, components.get(5));
        }

        // 隐藏最后一个分割线
        switch (components.size())
        {
            // Sizes 1 to 5 pick that item's divider. The default case also covers 6 or more, where
            // the sixth item is the last one shown. Example: with 4 components, the divider under
            // item 4 is hidden.
            case 1:
                findViewById(R.id.dis_component_1).findViewById(
                        R.id.line_div_narrow_e8).setVisibility(View.GONE);
                break;
            case 2:
                findViewById(R.id.dis_component_2).findViewById(
                        R.id.line_div_narrow_e8).setVisibility(View.GONE);
                break;
            case 3:
                findViewById(R.id.dis_component_3).findViewById(
                        R.id.line_div_narrow_e8).setVisibility(View.GONE);
                break;
            case 4:
                findViewById(R.id.dis_component_4).findViewById(
                        R.id.line_div_narrow_e8).setVisibility(View.GONE);
                break;
            case 5:
                findViewById(R.id.dis_component_5).findViewById(
                        R.id.line_div_narrow_e8).setVisibility(View.GONE);
                break;
            default:
                findViewById(R.id.dis_component_6).findViewById(
                        R.id.line_div_narrow_e8).setVisibility(View.GONE);
                break;
        }
    }

    private void loadGuides()
    {
        DataService.getInstance().getDiseaseGuides(diseaseId, new Subscriber()
        {
            @Override
            public void onNext(Object object)
            {
                handleGuides((ArrayList<FavoriteBean>) object);
            }

            @Override
            public void onCompleted()
            {
            }

            @Override
            public void onError(Throwable e)
            {
                guideLayout.setVisibility(View.GONE);
            }

            public void handleGuides(ArrayList<FavoriteBean> favorites)
            {
                showGuides(favorites);
            }
        });
    }

    private void showGuides(ArrayList<FavoriteBean> favorites)
    {
        if (favorites != null && !favorites.isEmpty())
        {
            guideLayout.setVisibility(View.VISIBLE);
            // A fresh copy is stored for the "more" row, replacing any earlier list.
            favoriteGuides = new ArrayList<>();
            favoriteGuides.addAll(favorites);

            final LinearLayout item1 = (LinearLayout) findViewById(R.id.guide_item_1);
            final LinearLayout item2 = (LinearLayout) findViewById(R.id.guide_item_2);
            final LinearLayout item3 = (LinearLayout) findViewById(R.id.guide_item_3);

            // All dividers are hidden first, then each one is re-shown only when another guide
            // follows it. Example: with two guides, item 1's divider is shown and item 2's stays
            // hidden. With three guides, the dividers under items 1 and 2 are shown.
            item1.findViewById(R.id.line_div_narrow_e8).setVisibility(View.GONE);
            item2.findViewById(R.id.line_div_narrow_e8).setVisibility(View.GONE);
            item3.findViewById(R.id.line_div_narrow_e8).setVisibility(View.GONE);
            // Only three item views exist, so guides beyond the third are shown only through the
            // "more" row.
            if (favorites.size() > 0)
            {
                bindGuideItem(R.id.guide_item_1, favorites.get(0));
            }
            if (favorites.size() > 1)
            {
                item1.findViewById(R.id.line_div_narrow_e8).setVisibility(View.VISIBLE);
                bindGuideItem(R.id.guide_item_2, favorites.get(1));
            }
            if (favorites.size() > 2)
            {
                item2.findViewById(R.id.line_div_narrow_e8).setVisibility(View.VISIBLE);
                bindGuideItem(R.id.guide_item_3, favorites.get(2));
            }
        }
        else
        {
            guideLayout.setVisibility(View.GONE);
        }

    }

    private void bindGuideItem(int resId, final FavoriteBean guide)
    {
        // Looks the item up inside guideContainer, makes it visible, fills its text and opens the
        // guide on click.
        View item = guideContainer.findViewById(resId);
        item.setVisibility(View.VISIBLE);
        TextView titleView = (TextView) item.findViewById(R.id.tv_title);
        TextView descriptionView = (TextView) item.findViewById(R.id.tv_description);

        titleView.setText(guide.title);
        // Both fields go through %s, so a null magazine or year prints as "null".
        descriptionView.setText(String.format("%s %s", guide.magazine, guide.year));

        item.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onGuideClick(guide);
            }
        });
    }

    /**
     * One listener serves all three rows and dispatches on view id. The "more" rows pass the
     * stored lists to their list screens.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.tv_read_more:
                    toggleTreatment();
                    break;
                case R.id.rl_dis_drug_more:
                    startActivity(ComponentListActivity.createIntent(context, drugComponents));
                    break;
                case R.id.rl_dis_guide_more:
                    startActivity(DrgDisGuideActivity.createIntent(context, favoriteGuides));
                    break;
            }
        }

    };

    private void bindListeners()
    {
        readMoreView.setOnClickListener(clickListener);
        drugMoreView.setOnClickListener(clickListener);
        guideMoreView.setOnClickListener(clickListener);

        // The first finished page reveals the content. Later reloads from toggleTreatment run this
        // again, which only keeps the same views visible.
        treatmentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingLayout.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
            }
        });

    }

    private void onGuideClick(FavoriteBean guide)
    {
        Analytics.logItemEvent(context, pageName, "click_adaption_guide",
                String.valueOf(guide.id), title);
        // Opens the single guide by its id.
        Intent intent = SimpleGuideActivity.createIntent(context, guide.id);
        startActivity(intent);
    }

    private void toggleTreatment()
    {
        // The expanded or collapsed state is not stored; it is read from the button label. Any
        // label other than str_show_all is treated as expanded, so the click collapses.
        String showText = readMoreView.getText().toString();
        if (TextUtils.equals(showText,
                getString(R.string.str_show_all)))
        {
            Analytics.logEvent(context, pageName, "click_read_all_dis");
            readMoreView.setText(R.string.str_collapse);
            // The reload is posted to the WebView's queue, so it runs after the current click
            // handling returns.
            treatmentWebView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    loadTreatmentHtml(treatmentWebView, treatmentText);
                }
            });
        }
        else
        {
            Analytics.logEvent(context, pageName, "click_collapse_dis");
            readMoreView.setText(getString(R.string.str_show_all));
            treatmentWebView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String content = treatmentText;
                    // Applies the same 200-character cut as handleDisease, so collapsing restores
                    // the initial view.
                    if (content.length() > 200)
                        content = content.substring(0, 200) + "...";
                    loadTreatmentHtml(treatmentWebView, content);
                }
            });

        }
    }

    private void loadTreatmentHtml(WebView webView, String treatmentText)
    {
        if (webView != null)
        {
            // If the template cannot be read, content stays "%s", so String.format yields the
            // treatment text alone as the page.
            String content = "%s";
            try
            {
                // The template is read from assets on every call and must hold exactly one %s
                // where the text goes.
                content = CacheUtil.readStream(getAssets().open("disease-detail.html"));
            }
            catch (IOException e)
            {
                // 模板读取失败时直接显示原文
            }
            // The asset base URL lets relative links in the template resolve to files in the app's
            // assets.
            webView.loadDataWithBaseURL("file:///android_asset/", String.format(content, treatmentText), "text/html", "utf-8", null);
        }
    }

    private void bindDrugItem(int resId, final DrugComponent component)
    {
        // Looks up one of the six fixed item ids inside drugContainer, shows it, and sets its name
        // and click target.
        View item = drugContainer.findViewById(resId);
        item.setVisibility(View.VISIBLE);

        TextView titleView = (TextView) item.findViewById(R.id.tv_item_name);
        titleView.setText(component.name);

        item.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onDrugClick(component);
            }
        });
    }

    private void onDrugClick(DrugComponent component)
    {
        Analytics.logItemEvent(context, pageName, "click_adaption_drug",
                component.componentId, title);
        // The component id, route id and name are forwarded to the drug list for this component.
        Intent intent = ComponentDrugListActivity.createIntent(
                context, component.componentId, component.routeId, component.name);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is released after the base class teardown.
        releaseWebView();
    }

    /**
     * 销毁WebView
     */
    private void releaseWebView() {
        // The view is detached from its parent before destroy. The field is then nulled, so a
        // later call does nothing.
        if (treatmentWebView != null) {
            treatmentWebView.removeAllViews();
            ((ViewGroup) treatmentWebView.getParent()).removeView(treatmentWebView);
            treatmentWebView.setTag(null);
            treatmentWebView.clearHistory();
            treatmentWebView.destroy();
            treatmentWebView = null;
        }
    }
}
