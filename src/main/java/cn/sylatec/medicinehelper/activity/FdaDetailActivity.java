/*
 * Shows which pregnancy safety levels (A, B, C, D, X) apply to a drug, using a level string passed
 * as the "level" intent extra. parseLevelExtra trims that string and splits it into level letters
 * and optional detail phrases. fillLevels matches each detail against a fixed phrase table and
 * records a flag and a translated description for each row index 0–4. refreshLevelViews then shows
 * each row whose flag is 1 and hides the rest. The toolbar back action and onBackPressed both
 * leave with the same push_up_out animation.
 */
package cn.sylatec.medicinehelper.activity;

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
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.HashMap;

/**
 * Fda安全等级
 */
public class FdaDetailActivity extends BaseActivity2 {

    /**
     * The five row indices that refreshLevelViews walks, in A, B, C, D, X order.
     */
    private int[] levelIndices;
    /**
     * Maps a row index to 1 when that level appears in the data. Indices never put read back as 0,
     * so their rows are hidden.
     */
    private SparseIntArray levelFlags;
    //用药等级描述
    private SparseArray<String> levelDescriptions;
    //控件
    private LinearLayout levelLayout1, levelLayout2, levelLayout3, levelLayout4, levelLayout5;
    private TextView levelTitle1, levelTitle2, levelTitle3, levelTitle4, levelTitle5;
    //字符串解析结果
    private String[] levels, levelDetials;
    //统计
    private String pageName;

    /**
     * Maps English condition phrases to the Chinese text shown after a level. fillLevels tests
     * them with a case-sensitive substring check, so "Chronic" matches only that capitalised form.
     */
    private static final HashMap<String, String> levelTranslations = new HashMap<>();

    static {
        levelTranslations.put("in 3rd trimester", "如在妊娠晚期用药");
        levelTranslations.put("in 2nd and 3rd trimester", "如在妊娠中、晚期用药");
        levelTranslations.put("during third trimester", "如在妊娠晚期用药");
        levelTranslations.put("low dose", "低剂量");
        levelTranslations.put("in high doses", "高剂量");
        levelTranslations.put("for acute use", "紧急使用");
        levelTranslations.put("acute", "急性");
        levelTranslations.put("for chronic use", "长期使用");
        levelTranslations.put("Chronic", "慢性病");
        levelTranslations.put("orally", "口服");
        levelTranslations.put("topically", "局部用药");
        levelTranslations.put("IV dose", "静脉注射");
        levelTranslations.put("neonatal period", "新生儿期");
        levelTranslations.put("with close observation", "密切观察");
        levelTranslations.put("early postpartum", "产后早期");
        levelTranslations.put("in preterm infants", "早产儿");
        levelTranslations.put("on nipple", "乳头用药");
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fda_safety);
        pageName = "drug_safety_FDA";
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
        parseLevelExtra();
        setupToolbar();

        bindViews();
        // With no extra, levels stays null and fillLevels is skipped, so every row keeps the
        // visibility set in the layout.
        if (levels != null && levels.length > 0) {
            fillLevels();
        }
    }

    /**
     * 解析用药等级数据
     */
    private void parseLevelExtra() {
        // A missing or empty extra leaves all parse fields null, which onCreate checks before
        // filling.
        String level = this.getIntent().getStringExtra("level");
        if (!TextUtils.isEmpty(level)) {
            this.levelIndices = new int[]{0, 1, 2, 3, 4};
            this.levelFlags = new SparseIntArray(5);
            this.levelDescriptions = new SparseArray<>(5);
            // Drops five characters from each end, so the extra must be at least ten characters
            // long.
            String rawString = level.substring(5, level.length() - 5);
            if (rawString.contains("(")) {
                // Letters before the parenthesis split on "/" into levels, and the text inside
                // splits the same way into details matched by position. For example, "B/D(low
                // dose/in high doses)" gives levels [B, D] and details [low dose, in high doses].
                // A ")" must follow, otherwise indexOf returns -1 and substring throws.
                int parIndex = rawString.indexOf("(");
                this.levels = rawString.substring(0, parIndex).split("/");
                this.levelDetials = rawString.substring(parIndex + 1, rawString.indexOf(")")).split("/");
            } else {
                // Without a parenthesis, the whole text is both the single level and its detail.
                // So "C" shows row C with no description, while "B/C" matches no level case and
                // every row stays hidden.
                this.levels = new String[]{rawString};
                this.levelDetials = new String[]{rawString};
            }
        }
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.push_up_out);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper helper = new ToolbarHelper(this, 0x11) {
            @Override
            protected void onBackClick() {
                finishedByUser = true;
                finish();
                overridePendingTransition(0, R.anim.push_up_out);
            }
        };
        helper.addMenuItem(0x05, this.getString(R.string.pregnancy_drug_safe_level));
        helper.setUnderLineVisibility(View.VISIBLE);
        super.initToolbar(toolbar, helper);
    }

    private void bindViews() {
        this.levelTitle1 = (TextView) findViewById(R.id.tv_lv_title_1);
        this.levelTitle2 = (TextView) findViewById(R.id.tv_lv_title_2);
        this.levelTitle3 = (TextView) findViewById(R.id.tv_lv_title_3);
        this.levelTitle4 = (TextView) findViewById(R.id.tv_lv_title_4);
        this.levelTitle5 = (TextView) findViewById(R.id.tv_lv_title_5);

        this.levelLayout1 = (LinearLayout) findViewById(R.id.ll_safe_lv_1);
        this.levelLayout2 = (LinearLayout) findViewById(R.id.ll_safe_lv_2);
        this.levelLayout3 = (LinearLayout) findViewById(R.id.ll_safe_lv_3);
        this.levelLayout4 = (LinearLayout) findViewById(R.id.ll_safe_lv_4);
        this.levelLayout5 = (LinearLayout) findViewById(R.id.ll_safe_lv_5);
    }

    /**
     * 填充数据
     */
    private void fillLevels() {
        // Each detail is read at the same index as its level; a level with no detail at its index
        // gets an empty one.
        int size = levels.length;
        for (int i = 0; i < size; ++i) {
            String level = levels[i];
            String detail = i < levelDetials.length ? levelDetials[i] : "";
            String str = "";
            // HashMap iteration order is unspecified, and the loop stops at the first key found in
            // the detail. When several phrases occur, which translation wins is therefore not
            // fixed by the order of the table.
            for (String key : levelTranslations.keySet()) {
                if (detail.contains(key)) {
                    str = levelTranslations.get(key);
                    // "acute" is also a substring of "for acute use", so if the shorter key is
                    // reached first, this swaps in the longer phrase's translation.
                    if (key.equals("acute") && detail.contains("for acute use")) {
                        str = levelTranslations.get("for acute use");
                    }
                    break;
                }
            }
            // Letters other than A, B, C, D and X fall through with no effect. A letter that
            // appears twice keeps the description from its last occurrence.
            switch (level) {
                case "A":
                    this.setLevelFlags(true, false, false, false, false, str);
                    break;
                case "B":
                    this.setLevelFlags(false, true, false, false, false, str);
                    break;
                case "C":
                    this.setLevelFlags(false, false, true, false, false, str);
                    break;
                case "D":
                    this.setLevelFlags(false, false, false, true, false, str);
                    break;
                case "X":
                    this.setLevelFlags(false, false, false, false, true, str);
                    break;
            }
        }
        // Runs once after all levels are recorded and updates all five rows, including rows that
        // were never flagged.
        this.refreshLevelViews();
    }

    /**
     * Each true flag marks its row index as present and stores des for it. The callers here pass
     * exactly one true flag, so each call touches one row.
     */
    private void setLevelFlags(boolean a, boolean b, boolean c, boolean d, boolean x, String des) {
        if (a) {
            this.levelFlags.put(0, 1);
            this.levelDescriptions.put(0, des);
        }

        if (b) {
            this.levelFlags.put(1, 1);
            this.levelDescriptions.put(1, des);
        }

        if (c) {
            this.levelFlags.put(2, 1);
            this.levelDescriptions.put(2, des);
        }

        if (d) {
            this.levelFlags.put(3, 1);
            this.levelDescriptions.put(3, des);
        }

        if (x) {
            this.levelFlags.put(4, 1);
            this.levelDescriptions.put(4, des);
        }
    }

    private void refreshLevelViews() {
        for (int index : this.levelIndices) {
            this.updateLevelView(index, this.levelFlags.get(index, 0));
        }
    }

    private void updateLevelView(int index, int val) {
        // Null when the level never appeared; bindLevelRow's empty check covers that case.
        String des = this.levelDescriptions.get(index);
        switch (index) {
            case 0:
                this.bindLevelRow(levelLayout1, val, levelTitle1, R.string.pregnancy_safety_a_text, des);
                break;
            case 1:
                this.bindLevelRow(levelLayout2, val, levelTitle2, R.string.pregnancy_safety_b_text, des);
                break;
            case 2:
                this.bindLevelRow(levelLayout3, val, levelTitle3, R.string.pregnancy_safety_c_text, des);
                break;
            case 3:
                this.bindLevelRow(levelLayout4, val, levelTitle4, R.string.pregnancy_safety_d_text, des);
                break;
            case 4:
                this.bindLevelRow(levelLayout5, val, levelTitle5, R.string.pregnancy_safety_x_text, des);
                break;
        }
    }

    private void bindLevelRow(LinearLayout layout, int visible, TextView textView, int templateResId, String des) {
        // A shown row formats its template with one argument: the description wrapped in
        // parentheses, such as the low-dose translation, or an empty string when there is none.
        if (visible == 1) {
            layout.setVisibility( View.VISIBLE);
            if (!TextUtils.isEmpty(des)) {
                String s = "(" + des + ")";
                textView.setText(String.format(getString(templateResId), s));
            } else {
                textView.setText(String.format(getString(templateResId), ""));
            }
        } else {
            layout.setVisibility( View.GONE);
        }
    }

    /**
     * Builds the intent whose "level" extra parseLevelExtra reads, so the string must have the
     * shape that method expects.
     */
    public static Intent intentFor(Context context, String level) {
        Intent intent = new Intent(context, FdaDetailActivity.class);
        intent.putExtra("level", level);
        return intent;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtil.onPageStart(this, pageName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsUtil.onPageEnd(this, pageName);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
