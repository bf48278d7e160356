/*
 * Shows a pregnancy drug-safety grading from a level string in the launching intent. The string is
 * cut into grade codes and English descriptions, and each description is matched against a fixed
 * table of English phrases to get a Chinese note. The five grade sections A, B, C, D and X are
 * then each shown or hidden. parseLevel fills the arrays and the two sparse tables, applyLevels
 * and markGrade record which grades occur and their notes, and renderLevels walks the five indexes
 * to set each section's visibility and title. When the extra is empty nothing is parsed and no
 * section is changed.
 */
package cn.sylatec.medicinehelper.drug.biz.drug;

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

import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.drug.DrugResources.Anim;
import cn.sylatec.medicinehelper.drug.DrugResources.Drawable2;
import cn.sylatec.medicinehelper.drug.DrugResources.Id;
import cn.sylatec.medicinehelper.drug.DrugResources.Layout;
import cn.sylatec.medicinehelper.drug.DrugResources.Strings;

import java.util.HashMap;

public class FdaDetailActivity extends BaseSwipeBackActivity {

    /**
     * English description phrases mapped to Chinese notes. Matching is a case-sensitive substring
     * test, so the key "Chronic" is not found in "for chronic use", which has its own key.
     */
    private static final HashMap<String, String> translations = new HashMap<String, String>();

    private TextView levelTitle1;
    private TextView levelTitle2;
    private TextView levelTitle3;
    private TextView levelTitle4;
    private TextView levelTitle5;

    private LinearLayout levelLayout1;
    private LinearLayout levelLayout2;
    private LinearLayout levelLayout3;
    private LinearLayout levelLayout4;
    private LinearLayout levelLayout5;

    /**
     * Maps grade indexes 0 to 4 (A, B, C, D, X) to 1 when that grade appears; indexes never set
     * read as 0.
     */
    private SparseIntArray levelPresent;
    /**
     * Maps each grade index to the Chinese note of the last description recorded for it.
     */
    private SparseArray<String> levelTexts;
    private String[] levelCodes;
    private String[] levelDescriptions;
    /**
     * The five grade indexes renderLevels walks, in order from A to X.
     */
    private int[] levelIndexes;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layout.activity_fda_safety);

        pageName = "drug_safety_FDA";

        overridePendingTransition(Anim.push_down_in, Anim.push_down_out);

        parseLevel();
        setupToolbar();
        bindViews();

        // levelCodes is null when the extra was empty, and the sparse tables are then null too, so
        // applyLevels must be skipped.
        if (levelCodes != null && levelCodes.length > 0) {
            applyLevels();
        }
    }

    private void parseLevel() {
        String level = getIntent().getStringExtra("level");
        if (TextUtils.isEmpty(level)) {
            return;
        }

        levelIndexes = new int[]{0, 1, 2, 3, 4};
        levelPresent = new SparseIntArray(5);
        levelTexts = new SparseArray<String>(5);

        // Drops five characters from each end before parsing, so the extra must be at least ten
        // characters long or substring throws.
        String levelInfo = level.substring(5, level.length() - 5);

        // Codes come before the first "(" and descriptions lie between it and the first ")". Both
        // are split on "/" and paired by index. For example, "C/D(acute/for chronic use)" gives
        // codes C and D and descriptions "acute" and "for chronic use". There must be a ")"; a code
        // with no description at its index gets an empty one.
        if (levelInfo.contains("(")) {
            levelCodes = levelInfo.substring(0, levelInfo.indexOf("(")).split("/");
            levelDescriptions = levelInfo
                    .substring(levelInfo.indexOf("(") + 1, levelInfo.indexOf(")")).split("/");
        } else {
            // Without "(", the whole trimmed string serves as both code and description. For
            // example, "B" gives code B and description "B", which contains no table phrase and so
            // gets an empty note.
            levelCodes = new String[]{levelInfo};
            levelDescriptions = new String[]{levelInfo};
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(0, Anim.push_up_out);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(Id.toolbar);
        DrugsToolbarView toolbarView = new DrugsToolbarView(this);

        toolbarView.setBackIcon(Drawable2.top_close);
        toolbarView.setTitle(getString(Strings.pregnancy_drug_safe_level));
        super.initToolbar(toolbar, toolbarView);
    }

    @Override
    public void onToolbarClick(DrugsToolbarView.ToolbarTarget target) {
        if (target == DrugsToolbarView.ToolbarTarget.BACK) {
            finish();
            overridePendingTransition(0, Anim.push_up_out);
        }
    }

    private void bindViews() {
        levelTitle1 = (TextView) findViewById(Id.tv_lv_title_1);
        levelTitle2 = (TextView) findViewById(Id.tv_lv_title_2);
        levelTitle3 = (TextView) findViewById(Id.tv_lv_title_3);
        levelTitle4 = (TextView) findViewById(Id.tv_lv_title_4);
        levelTitle5 = (TextView) findViewById(Id.tv_lv_title_5);

        levelLayout1 = (LinearLayout) findViewById(Id.ll_safe_lv_1);
        levelLayout2 = (LinearLayout) findViewById(Id.ll_safe_lv_2);
        levelLayout3 = (LinearLayout) findViewById(Id.ll_safe_lv_3);
        levelLayout4 = (LinearLayout) findViewById(Id.ll_safe_lv_4);
        levelLayout5 = (LinearLayout) findViewById(Id.ll_safe_lv_5);

    }

    /**
     * For each code, looks up the note for the description at the same index and records it. A
     * code past the end of the descriptions gets "" and therefore no note.
     */
    private void applyLevels() {
        String desc;
        for (int i = 0; i < levelCodes.length; i++) {
            String code = levelCodes[i];
            desc = i < levelDescriptions.length ? levelDescriptions[i] : "";

            String translation = "";
            // The first key found inside desc wins, in HashMap order. "acute" also occurs inside
            // "for acute use", so that case is forced to the longer phrase's note whichever key is
            // reached first; "for acute use" therefore always yields 紧急使用.
            for (String key : translations.keySet()) {
                if (desc.contains(key)) {
                    translation = translations.get(key);
                    if (key.equals("acute")
                            && desc.contains("for acute use")) {
                        translation = translations.get("for acute use");
                    }
                    break;
                }
            }
            markGrade(code, translation);
        }

        renderLevels();
    }

    /**
     * Only the exact codes A, B, C, D and X are recorded. Any other code, including one with
     * spaces around it, is ignored.
     */
    private void markGrade(String grade, String desc) {
        switch (grade) {
            case "A":
                setLevelFlags(true, false, false, false, false, desc);
                break;
            case "B":
                setLevelFlags(false, true, false, false, false, desc);
                break;
            case "C":
                setLevelFlags(false, false, true, false, false, desc);
                break;
            case "D":
                setLevelFlags(false, false, false, true, false, desc);
                break;
            case "X":
                setLevelFlags(false, false, false, false, true, desc);
                break;
        }
    }

    /**
     * Each call from markGrade sets exactly one flag. A grade that occurs twice keeps the note
     * from its later occurrence, because put overwrites.
     */
    private void setLevelFlags(boolean lv1, boolean lv2, boolean lv3, boolean lv4, boolean lv5,
                               String desc) {
        if (lv1) {
            levelPresent.put(0, 1);
            levelTexts.put(0, desc);
        }

        if (lv2) {
            levelPresent.put(1, 1);
            levelTexts.put(1, desc);
        }

        if (lv3) {
            levelPresent.put(2, 1);
            levelTexts.put(2, desc);
        }

        if (lv4) {
            levelPresent.put(3, 1);
            levelTexts.put(3, desc);
        }

        if (lv5) {
            levelPresent.put(4, 1);
            levelTexts.put(4, desc);
        }
    }

    private void renderLevels() {
        for (int index : levelIndexes) {
            // Reading with a default of 0 marks grades that were never recorded as absent.
            renderLevel(index, levelPresent.get(index, 0));
        }
    }

    /**
     * Maps a grade index to its section, title view and title string resource; indexes outside 0
     * to 4 do nothing.
     */
    private void renderLevel(int index, int present) {
        String translation = levelTexts.get(index);
        switch (index) {
            case 0:
                showLevel(levelLayout1, present, levelTitle1,
                        Strings.pregnancy_safety_a_text, translation);
                break;
            case 1:
                showLevel(levelLayout2, present, levelTitle2,
                        Strings.pregnancy_safety_b_text, translation);
                break;
            case 2:
                showLevel(levelLayout3, present, levelTitle3,
                        Strings.pregnancy_safety_c_text, translation);
                break;
            case 3:
                showLevel(levelLayout4, present, levelTitle4,
                        Strings.pregnancy_safety_d_text, translation);
                break;
            case 4:
                showLevel(levelLayout5, present, levelTitle5,
                        Strings.pregnancy_safety_x_text, translation);
                break;
            default:
                break;
        }
    }

    /**
     * A present section is shown with its title built from the string resource, whose format
     * placeholder gets "(note)", or "" when there is no note. For example, the note 急性 becomes
     * "(急性)". An absent section is hidden.
     */
    private void showLevel(LinearLayout layout, int present, TextView title, int stringRes,
                           String translation) {
        if (present == 1) {
            layout.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(translation)) {
                String level = String.format("(%s)", translation);
                title.setText(String.format(getString(stringRes), level));
            } else {
                title.setText(String.format(getString(stringRes), ""));
            }
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the grade string under "level", the key parseLevel reads.
     */
    public static Intent createIntent(Context context, String data) {
        Intent intent = new Intent(context, FdaDetailActivity.class);
        intent.putExtra("level", data);
        return intent;
    }
}
