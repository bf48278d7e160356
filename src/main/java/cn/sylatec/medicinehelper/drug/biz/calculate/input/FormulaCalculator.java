/*
 * Evaluates the chosen formula against the values typed into the calculator's rows. calculate
 * first picks an expression string from the formula's functions dictionary, using the chooser and
 * select-row choices. It then binds each number row's entry, converted by the factor of its shown
 * unit, as a variable named by that row's key. Finally it formats the result to three decimals.
 * The input views, chooser group and formula are all taken from the activity once, in the
 * constructor.
 */
package cn.sylatec.medicinehelper.drug.biz.calculate.input;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.congrace.exp4j.Calculable;
import de.congrace.exp4j.ExpressionBuilder;
import de.congrace.exp4j.UnknownFunctionException;
import de.congrace.exp4j.UnparsableExpressionException;

import com.dd.plist.NSDictionary;

import cn.sylatec.medicinehelper.drug.DrugResources;
import cn.sylatec.medicinehelper.drug.biz.calculate.CalculateActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class FormulaCalculator {

    private ArrayList<View> inputViews;

    private RadioGroup typeGroup;

    private FormulaList.Formula formula;

    public FormulaCalculator(CalculateActivity activity) {
        this.inputViews = activity.getInputViews();
        this.typeGroup = activity.getChooserGroup();
        this.formula = activity.getItem();
    }

    /**
     * Returns the tag of the checked chooser button, or "" when there is no chooser group or it
     * has no buttons. In that case the lookup key in resolveValue is built from the select rows
     * alone.
     */
    private String getSelectedType() {
        if (typeGroup == null || typeGroup.getChildCount() == 0) {
            return "";
        } else {
            View selected = typeGroup.findViewById(typeGroup.getCheckedRadioButtonId());
            return (String) selected.getTag();
        }
    }

    // Uses the default expression, or the one keyed by the tags of all selected options
    private String resolveValue(NSDictionary functions) {
        if (functions.objectForKey("default") != null) {
            return functions.objectForKey("default").toString();
        } else {
            String key = this.getSelectedType();
            // Appends each select row's checked-button tag in row order. With chooser tag "a" and
            // two select rows tagged "x" and "y", the lookup key is "axy". The functions
            // dictionary must hold an entry under exactly that concatenation.
            for (int i = 0; i < inputViews.size(); i++) {
                View view = inputViews.get(i);
                View select = (View) view.findViewById(DrugResources.Id.calculate_input_select_radiogroup);
                if (select != null) {
                    int selectedId = ((RadioGroup) select).getCheckedRadioButtonId();
                    select = (View) select.findViewById(selectedId);
                    key = key + (String) select.getTag();
                }
            }
            return functions.objectForKey(key).toString();
        }
    }

    public String calculate() {
        String funcStr = resolveValue(formula.getFunctions());
        ExpressionBuilder expression = new ExpressionBuilder(funcStr);
        for (View view : inputViews) {
            EditText editText = (EditText) view.findViewById(DrugResources.Id.et_cal_input_value);
            if (editText != null) {
                TextView unitView = (TextView) view.findViewById(DrugResources.Id.tv_cal_unit);
                NumberInput numberInput = (NumberInput) editText.getTag();
                String key = numberInput.getKey();
                String selectedUnit = unitView.getText().toString();
                // The factor is looked up by the unit text currently shown in the row, so that
                // label must match a key of the units map exactly.
                double transformValue = Double.parseDouble(numberInput.getUnits().get(selectedUnit));
                double inputValue = Double.parseDouble(editText.getEditableText().toString());
                // Each variable is named by the row's key, so the formula text must use those
                // keys. Example: an entry of 500 with a factor of 1000 binds 0.5.
                expression.withVariable(key, inputValue / transformValue);
            }
        }
        try {
            Calculable t = expression.build();
            // The pattern gives at least one integer digit and exactly three decimals, so a result
            // of 2.5 becomes "2.500".
            DecimalFormat dm = new DecimalFormat("####0.000");
            return String.valueOf(dm.format(t.calculate()));
        } catch (UnknownFunctionException e) {
        } catch (UnparsableExpressionException e) {
        } catch (ArithmeticException e) {
        }
        // an expression that cannot be evaluated gives no result
        return null;
    }
}
