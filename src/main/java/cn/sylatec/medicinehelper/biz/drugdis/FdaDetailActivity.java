/*
 * Shows a pregnancy drug-safety page on which rows for the letter grades A, B, C, D and X are
 * shown or hidden. onCreate calls parseIntent to split the "level" extra into parallel code and
 * detail arrays. It then looks up the five title and row view pairs. bindLevels turns each detail
 * into a Chinese note through the static translations table, marks each grade in levelFlags and
 * levelTexts through addLevel and setLevelFlags, and renderLevels shows or hides every row. The
 * views must be found before binding, because rendering writes into them.
 */
package cn.sylatec.medicinehelper.biz.drugdis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.HashMap;

/**
 * 孕期用药安全分级，分五个等级
 */
public class FdaDetailActivity extends BaseActivity2 {

    /**
     * Maps English qualifier phrases that may appear in a detail to the Chinese note shown beside
     * a grade. Matching is a case-sensitive substring test, so "Chronic" does not match "for
     * chronic use". The static block fills it once and every instance shares it.
     */
    private static final HashMap<String, String> translations = new HashMap<>();
    private TextView levelTitle1, levelTitle2, levelTitle3, levelTitle4, levelTitle5;
    private LinearLayout levelLayout1, levelLayout2, levelLayout3, levelLayout4, levelLayout5;
    /**
     * Row indices that renderLevels walks in order; index 0 is the A row and index 4 is the X row.
     */
    private int[] levelIndexes;
    /**
     * Show flag per row: 1 shows the row, and a missing key reads as 0 and hides it.
     */
    private SparseIntArray levelFlags;
    /**
     * Note text per row, keyed like levelFlags; it is null for a row that was never marked.
     */
    private SparseArray<String> levelTexts;

    static {
        translations.put("in 3rd trimester", "如在妊娠晚期用药");
        translations.put("in 2nd and 3rd trimester", "如在妊娠中、晚期用药");
        translations.put("during third trimester", "如在妊娠晚期用药");
        translations.put("low dose", "低剂量");
        translations.put("in high doses", "高剂量");
        translations.put("for acute use", "紧急使用");
        translations.put("acute", "急性");
        translations.put("for chronic use", "长期使用");
        translations.put("Chronic", "慢性病");
        translations.put("orally", "口服");
        translations.put("topically", "局部用药");
        translations.put("IV dose", "静脉注射");
        translations.put("neonatal period", "新生儿期");
        translations.put("with close observation", "密切观察");
        translations.put("early postpartum", "产后早期");
        translations.put("in preterm infants", "早产儿");
        translations.put("on nipple", "乳头用药");
    }

    /**
     * Parallel arrays from parseIntent: levelCodes[i] is a grade and levelDetails[i] is its
     * qualifier text. Both stay null when the extra is missing or empty.
     */
    private String[] levelCodes;
    private String[] levelDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fda_safety);
        pageName = "drug_safety_FDA";
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
        parseIntent();
        setupToolbar();
        findViews();
        // With no usable extra the arrays and the sparse maps are still null, so binding is
        // skipped and every row keeps the visibility the layout gives it.
        if (levelCodes != null && levelCodes.length > 0) {
            bindLevels();
        }
    }

    /**
     * 解析出 intent 中传递的安全等级信息
     */
    private void parseIntent() {
        String level = getIntent().getStringExtra("level");
        if (TextUtils.isEmpty(level)) return;

        levelIndexes = new int[]{0, 1, 2, 3, 4};
        levelFlags = new SparseIntArray(5);
        levelTexts = new SparseArray<>(5);
        // Drops the first and last five characters of the extra, so it must be at least ten
        // characters long or substring throws. Example: if the middle left is "C/D(low dose/in
        // high doses)", the branch below gives codes ["C", "D"] and details ["low dose", "in high
        // doses"].
        String codeDetail = level.substring(5, level.length() - 5);

        if (codeDetail.contains("(")) {
            String levelCode = codeDetail.substring(0, codeDetail.indexOf("("));
            levelCodes = levelCode.split("/");

            // Takes the text between the first "(" and the first ")" and ignores anything after
            // ")". A ")" must follow the "(", otherwise substring throws.
            String detail = codeDetail.substring(codeDetail.indexOf("(") + 1, codeDetail.indexOf(")"));
            levelDetails = detail.split("/");
        } else {
            // Without parentheses the whole middle is used as both code and detail. For example
            // "B" gives code "B" and detail "B"; that detail contains no translation key, so the
            // row gets no note.
            levelCodes = new String[]{codeDetail};
            levelDetails = new String[]{codeDetail};
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so this exit animation replaces the default one for the finishing
        // activity.
        overridePendingTransition(0, R.anim.push_up_out);
    }

    /**
     * 设置 toolbar
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 17) {
            @Override
            protected void onBackClick() {
                // Marks on the base activity that the page was closed from the toolbar, then
                // finishes with the same exit animation as onBackPressed.
                FdaDetailActivity.this.closedFromToolbar = true;
                FdaDetailActivity.this.finish();
                FdaDetailActivity.this.overridePendingTransition(0, R.anim.push_up_out);
            }
        };
        toolbarHelper.setStyle(5, getString(R.string.pregnancy_drug_safe_level));
        toolbarHelper.setUnderLineVisibility(View.VISIBLE);
        super.initToolbar(toolbar, toolbarHelper);
    }

    /**
     * 找到等级相关的几个 view
     */
    private void findViews() {
        levelTitle1 = (TextView) findViewById(R.id.tv_lv_title_1);
        levelTitle2 = (TextView) findViewById(R.id.tv_lv_title_2);
        levelTitle3 = (TextView) findViewById(R.id.tv_lv_title_3);
        levelTitle4 = (TextView) findViewById(R.id.tv_lv_title_4);
        levelTitle5 = (TextView) findViewById(R.id.tv_lv_title_5);

        levelLayout1 = (LinearLayout) findViewById(R.id.ll_safe_lv_1);
        levelLayout2 = (LinearLayout) findViewById(R.id.ll_safe_lv_2);
        levelLayout3 = (LinearLayout) findViewById(R.id.ll_safe_lv_3);
        levelLayout4 = (LinearLayout) findViewById(R.id.ll_safe_lv_4);
        levelLayout5 = (LinearLayout) findViewById(R.id.ll_safe_lv_5);
    }

    /**
     * 绑定数据
     */
    private void bindLevels() {
        // Details are read at the same index as codes, so levelDetails needs at least as many
        // entries as levelCodes or this throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < levelCodes.length; i++) {
            String code = levelCodes[i];
            String detail = levelDetails[i];
            String text = "";
            // Takes the first key found inside the detail. HashMap iteration order is unspecified,
            // so when a detail contains several keys, which note wins is not fixed.
            for (String key : translations.keySet()) {
                if (detail.contains(key)) {
                    text = translations.get(key);
                    // "acute" is also a substring of "for acute use", so if the short key is
                    // reached first, the longer phrase's translation is used instead.
                    if(key.equals("acute") && detail.contains("for acute use")) {
                        text = translations.get("for acute use");
                    }
                    break;
                }
            }
            addLevel(code, text);
        }
        renderLevels();
    }

    /**
     * 标记相应的安全等级
     *
     * @param text 用于提示的文字描述
     */
    private void addLevel(String code, String text) {
        // Codes are compared exactly, with no trimming or case folding. Any other value, such as
        // "C " from "C / D", is silently ignored and shows nothing.
        switch (code) {
            case "A":
                setLevelFlags(true, false, false, false, false, text);
                break;
            case "B":
                setLevelFlags(false, true, false, false, false, text);
                break;
            case "C":
                setLevelFlags(false, false, true, false, false, text);
                break;
            case "D":
                setLevelFlags(false, false, false, true, false, text);
                break;
            case "X":
                setLevelFlags(false, false, false, false, true, text);
                break;
        }
    }

    /**
     * 标记某个等级显示与否
     */
    private void setLevelFlags(boolean a, boolean b, boolean c, boolean d, boolean x, String text) {
        // Entries are only added and never cleared. A grade listed twice stays shown and keeps the
        // note of its last occurrence.
        if (a) {
            levelFlags.put(0, 1);
            levelTexts.put(0, text);
        }
        if (b) {
            levelFlags.put(1, 1);
            levelTexts.put(1, text);
        }

        if (c) {
            levelFlags.put(2, 1);
            levelTexts.put(2, text);
        }
        if (d) {
            levelFlags.put(3, 1);
            levelTexts.put(3, text);
        }

        if (x) {
            levelFlags.put(4, 1);
            levelTexts.put(4, text);
        }
    }

    /**
     * 渲染此次需要展示的所有安全等级；
     */
    private void renderLevels() {
        for (int index : levelIndexes) {
            // All five rows are rendered, so rows that were never marked are hidden explicitly and
            // not left as the layout had them.
            renderLevel(index, levelFlags.get(index, 0));
        }
    }

    /**
     * 找出和指定索引的等级对应的那个安全等级；
     *
     * @param index 安全等级的索引
     * @param flag  是否显示此安全等级
     */
    private void renderLevel(int index, int flag) {
        String text = levelTexts.get(index);
        switch (index) {
            case 0:
                showLevelRow(levelLayout1, flag, levelTitle1, R.string.pregnancy_safety_a_text, text);
                break;
            case 1:
                showLevelRow(levelLayout2, flag, levelTitle2, R.string.pregnancy_safety_b_text, text);
                break;
            case 2:
                showLevelRow(levelLayout3, flag, levelTitle3, R.string.pregnancy_safety_c_text, text);
                break;
            case 3:
                showLevelRow(levelLayout4, flag, levelTitle4, R.string.pregnancy_safety_d_text, text);
                break;
            case 4:
                showLevelRow(levelLayout5, flag, levelTitle5, R.string.pregnancy_safety_x_text, text);
                break;
        }

    }

    /**
     * For flag 1, shows the row and formats the title string resource with the note wrapped in
     * parentheses; for example "低剂量" becomes "(低剂量)". A null or empty note passes an empty string
     * instead. Any other flag hides the row.
     */
    private void showLevelRow(LinearLayout layout, int flag, TextView title, int textId, String text) {
        if (flag == 1) {
            layout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(text)) {
                text = "(" + text + ")";
                title.setText(String.format(getString(textId), text));
            } else {
                title.setText(String.format(getString(textId), ""));
            }
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * 获取启动当前页面的 intent
     */
    public static Intent getStartIntent(Context context, String level) {
        // The "level" key must match the one parseIntent reads.
        Intent intent = new Intent(context, FdaDetailActivity.class);
        intent.putExtra("level", level);
        return intent;
    }
}
