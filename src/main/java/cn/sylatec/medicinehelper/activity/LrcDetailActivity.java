/*
 * Turns the "level" extra into lactation safety levels and notes, and shows one row per level L1
 * to L5, visible only when that level appears. parseLevelExtra splits the string into levels and
 * notes. showLevels maps each note to a display phrase from TRANSLATIONS and records it through
 * showLevel and setLevelFlags into levelFlags and levelValues, keyed 0 to 4. showAllLevels then
 * sets each row's visibility and title. Page time is reported from onResume to onStop, and entry
 * and exit use slide animations.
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
 * Shows the lactation safety levels (L1 to L5) passed in the "level" extra.
 */
public class LrcDetailActivity extends BaseActivity2 {

    private String[] levels;
    private String[] levelNotes;
    private int[] levelIndexes;
    /**
     * Index 0 to 4 stands for L1 to L5; a value of 1 marks that the level is present, and an
     * absent key reads as 0.
     */
    private SparseIntArray levelFlags;
    /**
     * The display note for each present level, under the same 0 to 4 index as levelFlags.
     */
    private SparseArray<String> levelValues;

    private TextView levelTitle1, levelTitle2, levelTitle3;
    private TextView levelTitle4, levelTitle5;
    private LinearLayout levelLayout1, levelLayout2, levelLayout3;
    private LinearLayout levelLayout4, levelLayout5;
    private String pageName;

    /**
     * Notes are matched against these keys by substring, and the first key found in HashMap
     * iteration order wins. "for acute use" also contains "acute", and showLevels resolves that
     * overlap explicitly.
     */
    private static final HashMap<String, String> TRANSLATIONS = new HashMap<String, String>();

    static {
        TRANSLATIONS.put("in 3rd trimester", "如在妊娠晚期用药");
        TRANSLATIONS.put("in 2nd and 3rd trimester", "如在妊娠中、晚期用药");
        TRANSLATIONS.put("during third trimester", "如在妊娠晚期用药");
        TRANSLATIONS.put("low dose", "低剂量");
        TRANSLATIONS.put("in high doses", "高剂量");
        TRANSLATIONS.put("for acute use", "紧急使用");
        TRANSLATIONS.put("acute", "急性");
        TRANSLATIONS.put("for chronic use", "长期使用");
        TRANSLATIONS.put("Chronic", "慢性病");
        TRANSLATIONS.put("orally", "口服");
        TRANSLATIONS.put("topically", "局部用药");
        TRANSLATIONS.put("IV dose", "静脉注射");
        TRANSLATIONS.put("neonatal period", "新生儿期");
        TRANSLATIONS.put("with close observation", "密切观察");
        TRANSLATIONS.put("early postpartum", "产后早期");
        TRANSLATIONS.put("in preterm infants", "早产儿");
        TRANSLATIONS.put("on nipple", "乳头用药");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lrc_safety);
        pageName = "drug_safety_LRC";
        // Slides in from the top; both exit paths pair this with push_up_out.
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);

        parseLevelExtra();
        setupToolbar();
        bindViews();

        // With no usable extra, levels is null and every row keeps its layout-defined state.
        if (levels != null && levels.length > 0) {
            showLevels();
        }
    }

    private void parseLevelExtra() {
        String level = getIntent().getStringExtra("level");
        if (!TextUtils.isEmpty(level)) {
            // A fixed index list, one entry per row from L1 to L5.
            levelIndexes = new int[]{0, 1, 2, 3, 4};

            levelFlags = new SparseIntArray(5);
            levelValues = new SparseArray<String>(5);

            // Drops the first five and last five characters, so the extra needs at least ten
            // characters or substring throws.
            String levelStr = level.substring(5, level.length() - 5);
            if (levelStr.contains("(")) {
                // Text before the first "(" gives the levels, and the text between it and the
                // first ")" gives the notes, each split on "/". For example, "L2/L3(low
                // dose/acute)" yields levels [L2, L3] and notes [low dose, acute].
                levels = levelStr.substring(0, levelStr.indexOf("(")).split("/");
                levelNotes = levelStr.substring(levelStr.indexOf("(") + 1, levelStr.indexOf(")")).split("/");
            } else {
                // Without parentheses each slash-separated level serves as its own note.
                levels = levelStr.split("/");
                levelNotes = levelStr.split("/");
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.push_up_out);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        final ToolbarHelper helper;
        helper = new ToolbarHelper(this, 17) {

            @Override
            protected void onBackClick() {
                finishByUser = true;
                LrcDetailActivity.this.finish();
                // Uses the same exit animation as onBackPressed, so both ways out slide up.
                overridePendingTransition(0, R.anim.push_up_out);
            }
        };

        helper.setText(5, getString(R.string.fda_detail_breast_title));
        super.setupToolbar(toolbar, helper);
    }

    private void bindViews() {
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

    private void showLevels() {
        for (int i = 0; i < levels.length; i++) {
            String curLevel = levels[i];
            // Notes can be fewer than levels. A missing note becomes "", which matches no key and
            // so gives an empty note.
            String curNote = i < levelNotes.length ? levelNotes[i] : "";
            String note = "";

            for (String key : TRANSLATIONS.keySet()) {
                if (curNote.contains(key)) {
                    note = TRANSLATIONS.get(key);
                    // When a note such as "for acute use" is reached through the shorter key
                    // "acute", the longer phrase's translation is used instead.
                    if (key.equals("acute") && curNote.contains("for acute use")) {
                        note = TRANSLATIONS.get("for acute use");
                    }

                    break;
                }
            }

            // Codes other than L1 to L5 hit the default case and are ignored.
            showLevel(curLevel, note);
        }

        showAllLevels();
    }

    private void showLevel(String level, String note) {
        switch (level) {
            case "L1":
                setLevelFlags(true, false, false, false, false, note);
                break;
            case "L2":
                setLevelFlags(false, true, false, false, false, note);
                break;
            case "L3":
                setLevelFlags(false, false, true, false, false, note);
                break;
            case "L4":
                setLevelFlags(false, false, false, true, false, note);
                break;
            case "L5":
                setLevelFlags(false, false, false, false, true, note);
                break;
            default:
                break;
        }
    }

    /**
     * showLevel sets exactly one flag per call. If a level is repeated, the later note overwrites
     * the earlier one in levelValues.
     */
    private void setLevelFlags(boolean isL1, boolean isL2, boolean isL3, boolean isL4, boolean isL5, String note) {
        if (isL1) {
            levelFlags.put(0, 1);
            levelValues.put(0, note);
        }
        if (isL2) {
            levelFlags.put(1, 1);
            levelValues.put(1, note);
        }
        if (isL3) {
            levelFlags.put(2, 1);
            levelValues.put(2, note);
        }
        if (isL4) {
            levelFlags.put(3, 1);
            levelValues.put(3, note);
        }
        if (isL5) {
            levelFlags.put(4, 1);
            levelValues.put(4, note);
        }
    }

    private void showAllLevels() {
        for (int index : levelIndexes) {
            // Levels that were never parsed read as 0, so their rows are hidden.
            int flag = levelFlags.get(index, 0);

            showLevelView(index, flag);
        }
    }

    private void showLevelView(int index, int flag) {
        // This is null for unset indexes, but it is only shown when the flag is 1, and in that
        // case a note was stored.
        String level = levelValues.get(index);

        switch (index) {
            case 0:
                bindLevelView(levelLayout1, flag, levelTitle1, R.string.lactation_safety_l1_title, level);
                break;
            case 1:
                bindLevelView(levelLayout2, flag, levelTitle2, R.string.lactation_safety_l2_title, level);
                break;
            case 2:
                bindLevelView(levelLayout3, flag, levelTitle3, R.string.lactation_safety_l3_title, level);
                break;
            case 3:
                bindLevelView(levelLayout4, flag, levelTitle4, R.string.lactation_safety_l4_title, level);
                break;
            case 4:
                bindLevelView(levelLayout5, flag, levelTitle5, R.string.lactation_safety_l5_title, level);
                break;
            default:
                break;
        }
    }

    /**
     * The title resource is used as a format string, with the bracketed note as its argument. A
     * non-empty note X is formatted as "(X)"; otherwise "" is passed.
     */
    private void bindLevelView(LinearLayout layout, int flag, TextView textView, int resId, String level) {
        if (flag == 1) {
            layout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(level)) {
                level = "(" + level + ")";
                textView.setText(String.format(getString(resId), level));
            } else {
                textView.setText(String.format(getString(resId), ""));
            }
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    public static Intent createIntent(Context context, String level) {
        Intent intent = new Intent(context, LrcDetailActivity.class);
        intent.putExtra("level", level);
        return intent;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtil.onPageStart(this, pageName);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The page span ends in onStop rather than onPause, so it closes only once the screen is
        // no longer visible.
        AnalyticsUtil.onPageEnd(this, pageName);
    }

}
