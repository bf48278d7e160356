/*
 * Shows the method page for a calculator: the formula text, resource and footnote arrive as intent
 * extras. They are filled, in that order, into the format placeholders of the asset
 * formulaIntro.html, and the result is loaded into a WebView with the asset folder as its base
 * URL. It opens with a push-down transition and leaves, by Back or by the toolbar, with a push-up
 * one.
 */
package cn.sylatec.medicinehelper.biz.calculate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class CalculateInfoActivity extends BaseActivity2 {
    private String footnote;
    private String formula;
    private String resource;

    public static Intent newIntent(Context context, String key, String source, String comment) {
        Intent intent = new Intent(context, CalculateInfoActivity.class);
        intent.putExtra("formula", key);
        intent.putExtra("resource", source);
        intent.putExtra("footnote", comment);
        return intent;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cal_info);
        this.pageName = "calculation_detail";
        this.formula = getIntent().getStringExtra("formula");
        this.resource = getIntent().getStringExtra("resource");
        this.footnote = getIntent().getStringExtra("footnote");
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
        setupToolbar();
        // Any exception from loading, including a format error in the template, is swallowed and
        // leaves the WebView empty.
        try {
            loadInfoHtml();
        } catch (Exception e) {
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.push_up_out);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper info = new ToolbarHelper(this, 17) {
            @Override
            protected void onBackClick() {
                // closedByToolbar is set before finish so that BaseActivity2 can tell this exit
                // from the Back key.
                CalculateInfoActivity.this.closedByToolbar = true;
                CalculateInfoActivity.this.finish();
                CalculateInfoActivity.this.overridePendingTransition(0, R.anim.push_up_out);
            }
        };
        info.setTitleText(5, getString(R.string.cal_instruction));
        super.initToolbar(toolbar, info);
    }

    /**
     * Lines are joined without line breaks, which HTML rendering tolerates. Relative links in the
     * template resolve against the asset folder.
     */
    private void loadInfoHtml() {
        WebView infoWV = (WebView) findViewById(R.id.wv_cal_info);
        String html = "";
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(getAssets().open("formulaIntro.html")));
            while (true) {
                String temp = bufferedReader.readLine();
                if (temp == null) {
                    break;
                }
                html = html + temp;
            }
        } catch (IOException e) {
            // Whatever was read so far is still shown
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
        }
        // The template is filled with formula, resource and footnote in that order
        infoWV.loadDataWithBaseURL("file:///android_asset/", String.format(html, new Object[]{this.formula, this.resource, this.footnote}), "text/html", "utf-8", null);
    }

    protected void onResume() {
        super.onResume();
        Analytics.logPageEvent(this, "show_calculation-readme", "", "", "");
    }
}
