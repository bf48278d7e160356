/*
 * A numeric calculator row read from a dictionary holding min and max and the parallel arrays unit
 * and unitTransForm. createView inflates the row and shows the first unit. It tags the EditText
 * with this object so KeyboardController and FormulaCalculator can reach it, and sends the field's
 * touches to the activity's KeyboardController. A text watcher colours the entry against the
 * allowed range and asks the activity to refresh its output after each change.
 */
package cn.sylatec.medicinehelper.drug.biz.calculate.input;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import cn.sylatec.medicinehelper.drug.DrugResources;
import cn.sylatec.medicinehelper.drug.biz.calculate.CalculateActivity;

import java.util.HashMap;
import java.util.LinkedHashMap;

class NumberInput extends CalculateInput {

    private LayoutInflater inflater;

    private double max;

    private double min;

    /**
     * Maps each unit name to its conversion factor, kept as text, in plist order.
     * FormulaCalculator divides the entry by the factor of the shown unit.
     */
    private HashMap<String, String> units;

    private CalculateActivity activity;

    private KeyboardController keyboard;

    NumberInput(String key, NSDictionary child, CalculateActivity activity) {
        super(key, child);
        this.activity = activity;
        this.max = Double.parseDouble(child.objectForKey("max").toString());
        this.min = Double.parseDouble(child.objectForKey("min").toString());
        initUnits((NSArray) child.objectForKey("unit"), (NSArray) child.objectForKey("unitTransForm"));
        this.inflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // The activity's keyboard controller must already exist, because createView attaches its
        // touch listener to the field.
        this.keyboard = activity.getInputKeyboard();
    }

    public double getMax() {
        return max;
    }

    public double getMin() {
        return min;
    }

    HashMap<String, String> getUnits() {
        return units;
    }

    private void initUnits(NSArray unit, NSArray units) {
        this.units = new LinkedHashMap<String, String>();
        // Pairs names with factors by index, so unitTransForm needs at least as many entries as
        // unit. A unit listed twice keeps its first position but takes its later factor.
        for (int i = 0; i < unit.count(); i++) {
            this.units.put(unit.objectAtIndex(i).toString(), units.objectAtIndex(i).toString());
        }
    }

    @Override
    public View createView() {
        RelativeLayout view = (RelativeLayout) inflater.inflate(DrugResources.Layout.layout_cal_input_item, null);

        TextView title = (TextView) view.findViewById(DrugResources.Id.tv_cal_label);
        title.setText(getTitle());

        TextView unitView = (TextView) view.findViewById(DrugResources.Id.tv_cal_unit);

        // The first unit in insertion order is the starting label, so the unit array needs at
        // least one entry.
        unitView.setText((String) getUnits().keySet().toArray()[0]);
        unitView.setTag(getUnits());

        EditText editText = (EditText) view.findViewById(DrugResources.Id.et_cal_input_value);
        editText.setTag(this);
        // input comes from the in-app keyboard, not the system one
        editText.setInputType(InputType.TYPE_NULL);
        // TYPE_NULL keeps the system keyboard from editing the field. Selectable text keeps a
        // cursor, which KeyboardController reads to insert and delete at.
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        editText.setTextIsSelectable(true);
        editText.addTextChangedListener(new NumberTextWatcher(editText));
        editText.setOnTouchListener(keyboard.getTouchListener());
        return view;
    }

    private class NumberTextWatcher implements TextWatcher {

        private EditText editText;

        NumberTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            NumberInput numberInput = (NumberInput) editText.getTag();

            String input = editText.getEditableText().toString();

            // A lone "." is rewritten to "0." with the cursor after it. setText runs this watcher
            // again, which parses "0." as 0, so updateOutput is called twice for that keystroke.
            if (input.equals(".")) {
                input = "0.";
                editText.setText(input);
                editText.setSelection(2);
            }

            if (!input.equals("")) {
                try {
                    double value = Double.parseDouble(input);
                    // Out-of-range or unparsable text is kept but shown in red. With min 0 and max
                    // 200, "250" turns red and "12" black. Empty text keeps its last colour.
                    if (value < numberInput.getMin() || value > numberInput.getMax()) {
                        editText.setTextColor(Color.RED);
                    } else {
                        editText.setTextColor(Color.BLACK);
                    }
                } catch (Exception e) {
                    editText.setTextColor(Color.RED);
                }
            }
            // Runs for every change, including empty or invalid text, and passes the edited field
            // to the activity.
            activity.updateOutput(editText);
        }

    }


}
