package cn.sylatec.medicinehelper.drug.biz.calculate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.data.DrugDatabaseHelper;
import cn.sylatec.medicinehelper.drug.R;
import cn.sylatec.testing.DrugDb;
import cn.sylatec.testing.MainLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The native calculator: the formula of assets/calculate.plist is evaluated from the typed
 * values in their units; an empty field leaves the result blank; the chooser picks the expression;
 * a calculator that medicine_calc does not mark free shows a non-member the Pro hint over its result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class CalculateActivityTest {

    @Before
    public void installDrugDb() throws Exception {
        // medicine_calc in drug.db keeps the free flags
        DrugDb.install();
    }

    @After
    public void release() {
        DrugDatabaseHelper.getInstance().closeDatabase();
    }

    private static CalculateActivity open(String id) {
        return Robolectric.buildActivity(CalculateActivity.class,
                CalculateActivity.newIntent(RuntimeEnvironment.getApplication(), id)).setup().get();
    }

    /** The number field of the input row titled {@code title}. */
    private static EditText field(CalculateActivity activity, String title) {
        ViewGroup rows = activity.findViewById(R.id.ll_cal_input_field);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView label = row.findViewById(R.id.tv_cal_label);
            if (label != null && title.equals(label.getText().toString())) {
                return row.findViewById(R.id.et_cal_input_value);
            }
        }
        throw new AssertionError("no input " + title);
    }

    private static String result(CalculateActivity activity) {
        return ((TextView) activity.findViewById(R.id.out_value)).getText().toString();
    }

    /** The Pro hint is shown, laid out over the whole result and drawn after it, so the result can't be read. */
    private static boolean hintCoversResult(CalculateActivity activity) {
        View hint = activity.findViewById(R.id.limit);
        View value = activity.findViewById(R.id.out_value);
        ViewGroup frame = (ViewGroup) hint.getParent();
        int[] h = new int[2];
        int[] v = new int[2];
        hint.getLocationInWindow(h);
        value.getLocationInWindow(v);
        return hint.isShown() && hint.getHeight() > 0
                && frame.indexOfChild(hint) > frame.indexOfChild(activity.findViewById(R.id.rl_cal_output_field))
                && frame.indexOfChild(activity.findViewById(R.id.rl_cal_output_field)) >= 0
                && h[0] <= v[0] && h[1] <= v[1]
                && h[0] + hint.getWidth() >= v[0] + value.getWidth() && h[1] + hint.getHeight() >= v[1] + value.getHeight();
    }

    @Test
    public void bmiIsComputedFromTheTypedWeightAndHeight() {
        CalculateActivity activity = open("1");
        assertEquals("kg/m²", ((TextView) activity.findViewById(R.id.out_unit)).getText().toString());

        field(activity, "体重").setText("70");
        field(activity, "身高").setText("175");
        // 70 / (1.75 * 1.75)
        assertEquals("22.857", result(activity));

        // a value out of the field's range turns red and counts as empty
        field(activity, "身高").setText("400");
        assertEquals("", result(activity));
    }

    @Test
    public void anEmptyFieldLeavesTheResultBlank() {
        CalculateActivity activity = open("1");
        field(activity, "体重").setText("70");
        assertEquals("", result(activity));
        field(activity, "身高").setText("   ");
        assertEquals("", result(activity));
    }

    @Test
    public void theChooserPicksTheExpressionAndANonFreeCalculatorShowsTheProLimit() {
        CalculateActivity activity = open("3");
        field(activity, "年龄").setText("60");
        field(activity, "体重").setText("60");
        field(activity, "血肌酐").setText("1");
        // male: (140 - 60) * 60 / (72 * 1)
        assertEquals("66.667", result(activity));
        RadioGroup chooser = activity.getChooserGroup();
        chooser.check(chooser.getChildAt(1).getId());
        // female: the same times 0.85
        assertEquals("56.667", result(activity));

        // medicine_calc marks this calculator not free, and nobody is a member: the hint lies over the result
        MainLooper.await(() -> activity.findViewById(R.id.rl_goto_buy).isShown());
        assertTrue(hintCoversResult(activity));

        CalculateActivity free = open("1");
        MainLooper.await(() -> free.findViewById(R.id.limit).getVisibility() == View.GONE);
        assertFalse(free.findViewById(R.id.limit).isShown());
        assertTrue(free.findViewById(R.id.out_value).isShown());
    }
}
