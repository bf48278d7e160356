/*
 * Shows a calculator's formula and source text, passed in by CalculateActivity through
 * createIntent, inside a WebView. The page comes from the asset formulaIntro.html, used as a
 * String.format template whose two slots take formula and resource in that order. The activity
 * slides down on entry and up on exit, whether it is left by the back key or by the toolbar back
 * button.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class CalculateInfo extends BaseActivity2 {

    private String formula;
    private String resource;
    private String pageName;

    public static Intent createIntent(Context context, String formula,
                                      String resource) {
        Intent intent = new Intent(context, CalculateInfo.class);
        intent.putExtra("formula", formula);
        intent.putExtra("resource", resource);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cal_info);
        pageName = "calculation_detail";
        formula = getIntent().getStringExtra("formula");
        resource = getIntent().getStringExtra("resource");
        // The enter animation slides this page down over the calculator.
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
        initToolbar();
        // Any exception thrown while building the page is ignored, so the activity still opens,
        // with the WebView left empty.
        try {
            loadIntroHtml();
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super so this slide-up replaces the default exit transition.
        overridePendingTransition(0, R.anim.push_up_out);
    }

    /**
     * 设置标题栏
     */
    private void initToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper widget = new ToolbarHelper(this, 17) {
            @Override
            protected void onBackClick() {
                exitAnimated = true;
                finish();
                // Same exit slide as onBackPressed, so both ways out look alike.
                overridePendingTransition(0, R.anim.push_up_out);
            }
        };
        widget.setMenuItemText(5,
                getString(R.string.cal_instruction));
        super.setupToolbar(toolbar, widget);
    }

    /**
     * 装载说明页面内容
     */
    private void loadIntroHtml() {
        WebView wv = (WebView) findViewById(R.id.wv_cal_info);
        // Stays "" when the asset cannot be read, which produces an empty page.
        String stringFile = "";
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(getAssets().open(
                    "formulaIntro.html")));
            String line = "";
            while ((line = in.readLine()) != null) {
                // Lines are joined without line breaks, so "<p>a" followed by "b</p>" becomes
                // "<p>ab</p>".
                stringFile += line;
            }
        } catch (IOException e) {
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
            }
        }

        // 装载公式和原文信息
        wv.loadDataWithBaseURL("file:///android_asset/",
                String.format(stringFile, formula, resource), "text/html",
                "utf-8", null);
    }

    // 统计数据 - 页面打开
    @Override
    protected void onResume() {
        super.onResume();
        // Page timing starts here and ends in onStop, and each resume also logs one readme view.
        AnalyticsUtil.onPageStart(this, pageName);
        // 计算器方法说明浏览量
        AnalyticsUtil.logDetailEvent(this, "show_calculation-readme", "", "", "");
    }

    // 统计数据 - 页面关闭
    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsUtil.onPageEnd(this, pageName);
    }
}
