/*
 * Shows a lactation safety rating page. The "level" extra is cut into level names (L1–L5) and
 * matching conditions, and each condition becomes a short Chinese note by substring lookup in a
 * fixed table. The note is then placed in that level's row. onCreate keeps a fixed order: extras
 * are read first, views are bound before any row is shown, and rows for levels not named are
 * hidden. Reliability and explanation text appear only when their extras are non-empty. Closing by
 * back or the toolbar plays the upward exit animation.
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
import cn.sylatec.medicinehelper.drug.R;

import java.util.HashMap;

public class LrcDetailActivity extends BaseSwipeBackActivity {

    private LinearLayout safeLevelLayout1;
    private LinearLayout safeLevelLayout2;
    private LinearLayout safeLevelLayout3;
    private LinearLayout safeLevelLayout4;
    private LinearLayout safeLevelLayout5;

    private TextView levelTitle1;
    private TextView levelTitle2;
    private TextView levelTitle3;
    private TextView levelTitle4;
    private TextView levelTitle5;

    private View reliabilityLayout;
    private View explainLayout;

    /**
     * Keys are matched as case-sensitive substrings of a condition, in HashMap iteration order,
     * which is unspecified. A condition holding two keys gets whichever key the loop meets first,
     * apart from the "acute" case that showLevels corrects.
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

    /**
     * Names and conditions pair by index. Both stay null when the "level" extra is empty, which is
     * why onCreate checks levelNames before calling showLevels.
     */
    private String[] levelNames;
    private String[] levelConditions;

    private String reliability;
    private String explain;

    /**
     * Indexed 0–4 for L1–L5. A flag of 1 marks a level named in the extra, and levelExplains holds
     * its note; indexes never written read as 0 and null.
     */
    private SparseIntArray levelFlags;
    private SparseArray<String> levelExplains;
    /**
     * Fixed order in which applyLevelVisibility visits the rows, so every row is shown or hidden
     * even when no name refers to it.
     */
    private int[] levels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lrc_safety);
        pageName = "drug_safety_LRC";

        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);

        readIntentExtras();

        setupToolbar();

        bindViews();

        // Skipped when the extra was empty, which leaves every row at its layout's default
        // visibility.
        if (levelNames != null && levelNames.length > 0) {
            showLevels();
        }

        showReliabilityAndExplain();
    }

    private void showReliabilityAndExplain() {
        // Layouts here are only ever made visible, never hidden, so with empty text they keep
        // their layout default.
        if (!TextUtils.isEmpty(reliability)) {
            reliabilityLayout.setVisibility(View.VISIBLE);
            TextView tv = (TextView) findViewById(R.id.tv_lrcreliability);
            tv.setText(reliability);
        }

        if (!TextUtils.isEmpty(explain)) {
            explainLayout.setVisibility(View.VISIBLE);
            TextView tv = (TextView) findViewById(R.id.tv_lrcexplain);
            tv.setText(explain);
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();

        String levelString = intent.getStringExtra("level");

        if (TextUtils.isEmpty(levelString)) {
            return;
        }

        // Created only after the empty check. showLevels relies on these being non-null whenever
        // levelNames is set.
        levels = new int[]{0, 1, 2, 3, 4};

        levelFlags = new SparseIntArray(5);

        // The substring below needs at least 10 characters or it throws
        // StringIndexOutOfBoundsException. Exactly 10 leaves "", which splits into one empty name
        // that matches no level.
        levelExplains = new SparseArray<String>(5);

        // strip the 5-character wrapper at both ends of the level string
        String string = levelString.substring(5, levelString.length() - 5);

        // level names come before "(", their conditions inside the parentheses
        if (string.contains("(")) {
            // Names and conditions pair by index: "L2/L3(low dose/in high doses)" gives names [L2,
            // L3] and conditions [low dose, in high doses]. A name with no condition at its index
            // gets an empty one; a "(" needs a later ")", or this throws.
            levelNames = string.substring(0, string.indexOf("(")).split("/");

            // The first ")" ends the conditions, and any text after it is dropped.
            levelConditions = string.substring(string.indexOf("(") + 1, string.indexOf(")")).split("/");
        } else {
            // With no parentheses each slash-separated name is its own condition. The condition
            // then rarely contains a key, so no note is shown.
            levelNames = string.split("/");
            levelConditions = string.split("/");
        }

        // Read only when a level string was present. With an empty "level" extra both stay null
        // and nothing is shown below the rows.
        reliability = getIntent().getStringExtra("lrcreliability");
        explain = getIntent().getStringExtra("lrcexplain");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Applied after super.onBackPressed so this exit animation replaces the default one; the
        // toolbar BACK path does the same after finish().
        overridePendingTransition(0, R.anim.push_up_out);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        DrugsToolbarView toolbarView = new DrugsToolbarView(this);

        toolbarView.setTitle(getString(R.string.fda_detail_breast_title));

        toolbarView.setBackIcon(R.drawable.top_close);

        super.initToolbar(toolbar, toolbarView);
    }

    @Override
    public void onToolbarClick(DrugsToolbarView.ToolbarTarget toolbarTarget) {
        // Other toolbar targets are ignored here.
        if (toolbarTarget == DrugsToolbarView.ToolbarTarget.BACK) {
            finish();
            overridePendingTransition(0, R.anim.push_up_out);
        }
    }

    private void bindViews() {
        levelTitle1 = ((TextView) findViewById(R.id.tv_lv_title_1));

        levelTitle2 = ((TextView) findViewById(R.id.tv_lv_title_2));

        levelTitle3 = ((TextView) findViewById(R.id.tv_lv_title_3));

        levelTitle4 = ((TextView) findViewById(R.id.tv_lv_title_4));

        levelTitle5 = ((TextView) findViewById(R.id.tv_lv_title_5));

        safeLevelLayout1 = ((LinearLayout) findViewById(R.id.ll_safe_lv_1));

        safeLevelLayout2 = ((LinearLayout) findViewById(R.id.ll_safe_lv_2));

        safeLevelLayout3 = ((LinearLayout) findViewById(R.id.ll_safe_lv_3));

        safeLevelLayout4 = ((LinearLayout) findViewById(R.id.ll_safe_lv_4));

        safeLevelLayout5 = ((LinearLayout) findViewById(R.id.ll_safe_lv_5));

        reliabilityLayout = findViewById(R.id.ll_lrcreliability);

        explainLayout = findViewById(R.id.ll_lrcexplain);
    }

    private void showLevels() {
        for (int i = 0; i < levelNames.length; i++) {
            String level = levelNames[i];
            // There may be fewer conditions than names. A missing condition becomes "", which
            // matches no key and gives an empty note.
            String condition = i < levelConditions.length ? levelConditions[i] : "";

            String content = "";
            // The loop stops at the first key found in the condition.
            for (String key : TRANSLATIONS.keySet()) {
                if (condition.contains(key)) {
                    // "for acute use" contains both "acute" and "for acute use". If the loop meets
                    // "acute" first, the check below swaps in the note for the longer key instead.
                    content = TRANSLATIONS.get(key);

                    //不同语意的acute
                    if (key.equals("acute") && condition.contains("for acute use")) {
                        content = TRANSLATIONS.get("for acute use");
                    }
                    break;
                }
            }

            // Names other than L1–L5 match no case and leave no mark. A repeated name overwrites
            // its earlier note.
            markLevel(level, content);
        }

        // Runs once after every name is marked, so each row's visibility reflects all names
        // together.
        applyLevelVisibility();
    }

    private void markLevel(String level, String explain) {
        switch (level) {
            case "L1":
                setLevelFlags(true, false, false, false, false, explain);
                break;
            case "L2":
                setLevelFlags(false, true, false, false, false, explain);
                break;
            case "L3":
                setLevelFlags(false, false, true, false, false, explain);
                break;
            case "L4":
                setLevelFlags(false, false, false, true, false, explain);
                break;
            case "L5":
                setLevelFlags(false, false, false, false, true, explain);
                break;
        }
    }

    /**
     * Each true flag writes its index 0–4. markLevel passes exactly one true, so each call marks a
     * single level.
     */
    private void setLevelFlags(boolean l1, boolean l2, boolean l3, boolean l4, boolean l5, String explain) {
        if (l1) {
            levelFlags.put(0, 1);
            levelExplains.put(0, explain);
        }
        if (l2) {
            levelFlags.put(1, 1);
            levelExplains.put(1, explain);
        }
        if (l3) {
            levelFlags.put(2, 1);
            levelExplains.put(2, explain);
        }
        if (l4) {
            levelFlags.put(3, 1);
            levelExplains.put(3, explain);
        }
        if (l5) {
            levelFlags.put(4, 1);
            levelExplains.put(4, explain);
        }
    }

    private void applyLevelVisibility() {
        for (int level : levels) {
            // The default of 0 hides the row of any level that was never marked.
            updateLevelRow(level, levelFlags.get(level, 0));
        }
    }

    private void updateLevelRow(int level, int visibility) {
        // This is null for unmarked levels, and bindLevelRow reads it only when the row is shown.
        String explain = levelExplains.get(level);
        switch (level) {
            case 0:
                bindLevelRow(safeLevelLayout1, visibility, levelTitle1, R.string.lactation_safety_l1_title, explain);
                break;
            case 1:
                bindLevelRow(safeLevelLayout2, visibility, levelTitle2, R.string.lactation_safety_l2_title, explain);
                break;
            case 2:
                bindLevelRow(safeLevelLayout3, visibility, levelTitle3, R.string.lactation_safety_l3_title, explain);
                break;
            case 3:
                bindLevelRow(safeLevelLayout4, visibility, levelTitle4, R.string.lactation_safety_l4_title, explain);
                break;
            case 4:
                bindLevelRow(safeLevelLayout5, visibility, levelTitle5, R.string.lactation_safety_l5_title, explain);
                break;
        }
    }

    private void bindLevelRow(
        LinearLayout layout,
        int visibility,
        TextView titleView,
        int titleRes,
        String explain
    ) {
        // The title resource is formatted with one argument. A note "低剂量" goes in as "(低剂量)", and
        // with no note "" is passed.
        if (visibility == 1) {
            layout.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(explain)) {
                explain = "(" + explain + ")";
                titleView.setText(String.format(getString(titleRes), explain));
            } else {
                titleView.setText(String.format(getString(titleRes), ""));
            }

        } else {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * These keys must match those read in readIntentExtras. "level" must carry the 5-character
     * wrapper at both ends.
     */
    public static Intent newIntent(Context ctx, String level, String lrcReliability, String lrcExplain) {

        Intent intent = new Intent(ctx, LrcDetailActivity.class);
        intent.putExtra("level", level);
        intent.putExtra("lrcreliability", lrcReliability);
        intent.putExtra("lrcexplain", lrcExplain);
        return intent;
    }

}
