/*
 * Drives an in-app KeyboardView for the calculator's number rows in place of the system keyboard.
 * It tracks one current EditText, chosen by a touch, by the next and previous keys, or on first
 * layout as the first number row. For each choice it shows either a digits keyboard or a unit
 * keyboard whose first two keys are labelled with the row's unit names. Key presses edit the
 * field's text at the cursor, switch the row's unit label, or move focus between rows. Unit
 * changes ask the activity to recompute the output. Row order comes from the activity's input view
 * list.
 */
package cn.sylatec.medicinehelper.drug.biz.calculate.input;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.drug.DrugResources;
import cn.sylatec.medicinehelper.drug.biz.calculate.CalculateActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KeyboardController {

    private Keyboard numberKeyboard;

    private Keyboard unitKeyboard;

    private KeyboardView keyboardView;

    private CalculateActivity activity;


    private ArrayList<View> inputViews;

    /**
     * The field that key presses edit. It is set by the posted runnable or by a touch. Its tag
     * must be the NumberInput that created it, since updateKeyboard and onKey cast it.
     */
    private EditText currentInput;

    public KeyboardController(KeyboardView keyboardView, CalculateActivity activity) {
        this.keyboardView = keyboardView;
        this.activity = activity;
        this.inputViews = activity.getInputViews();
        setupKeyboard();
    }

    /**
     * Returning false leaves the touch to the EditText's own handling, so the cursor still moves
     * while the keyboard switches to this field.
     */
    View.OnTouchListener getTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                currentInput = (EditText) v;
                updateKeyboard();
                return false;
            }
        };
    }

    private void setupKeyboard() {
        numberKeyboard = new Keyboard(activity, DrugResources.Xml.number_keyboard);
        unitKeyboard = new Keyboard(activity, DrugResources.Xml.number_unit_keyboard);
        keyboardView.setEnabled(true);
        keyboardView.setOnKeyboardActionListener(keyListener);
        // Posted so it runs after the rows are attached. It focuses the first row that has a
        // number field and shows the matching keyboard. Select rows have no such field and are
        // skipped.
        keyboardView.post(new Runnable() {
            @Override
            public void run() {
                for (View v : inputViews) {
                    EditText et = (EditText) v.findViewById(DrugResources.Id.et_cal_input_value);
                    if (et != null) {
                        currentInput = et;
                        currentInput.requestFocus();
                        updateKeyboard();
                        break;
                    }
                }
            }
        });
    }

    /**
     * True when the row at index is not the last and the following row is not a select row. With
     * rows [number, select, number] and index 0, this is false. The close icon is then shown, and
     * key 3 hides the keyboard because the next row has no field.
     */
    private boolean hasNextInput(int index) {
        return (index != inputViews.size() - 1 && inputViews.get(index + 1)
                .findViewById(DrugResources.Id.calculate_input_select_radiogroup) == null);
    }

    private void showNumberKeys(boolean hasNext) {
        List<Keyboard.Key> keys = numberKeyboard.getKeys();
        // The key at index 10 is the one whose icon swaps between next and close, so the
        // number_keyboard layout must keep it at that position.
        keys.get(10).icon = hasNext ? ContextCompat.getDrawable(activity, DrugResources.Drawable.keynext) :
                ContextCompat.getDrawable(activity, DrugResources.Drawable.keyclose);
        keyboardView.setKeyboard(numberKeyboard);
        int visibility = keyboardView.getVisibility();
        // Only reveals the view when it is hidden, which is how a touch brings the keyboard back
        // after key 3 has hidden it.
        if (visibility == View.GONE || visibility == View.INVISIBLE)
            keyboardView.setVisibility(View.VISIBLE);
    }

    private void showUnitKeys(boolean hasNext, String firstUnit, String secondUnit) {
        List<Keyboard.Key> keys = unitKeyboard.getKeys();
        keys.get(0).label = firstUnit;
        keys.get(1).label = secondUnit;
        keys.get(12).icon = hasNext ? ContextCompat.getDrawable(activity, DrugResources.Drawable.keynext) :
                ContextCompat.getDrawable(activity, DrugResources.Drawable.keyclose);
        keyboardView.setKeyboard(unitKeyboard);
        int visibility = keyboardView.getVisibility();
        if (visibility == View.GONE || visibility == View.INVISIBLE)
            keyboardView.setVisibility(View.VISIBLE);
    }

    private void updateKeyboard() {
        HashMap<String, String> units = ((NumberInput) currentInput.getTag()).getUnits();
        // The EditText sits three parents below its row view, so this climbs back up to the row to
        // find its index. Changing the nesting of the row layout would break this and the same
        // lookups in onKey.
        int inputIndex = inputViews.indexOf(currentInput.getParent().getParent().getParent());
        boolean hasNext = hasNextInput(inputIndex);
        if (units.size() > 1) {
            // With two or more units, the unit keyboard offers the first two in insertion order,
            // which the LinkedHashMap in NumberInput keeps. Any further units cannot be chosen
            // from the keyboard.
            showUnitKeys(hasNext, (String) units.keySet().toArray()[0], (String) units.keySet().toArray()[1]);
        } else {
            showNumberKeys(hasNext);
        }
    }

    private TextView getUnitView() {
        // The unit label is a child of the EditText's immediate RelativeLayout parent, unlike the
        // row lookup above, which climbs three levels.
        return (TextView) ((RelativeLayout) currentInput.getParent())
                .findViewById(DrugResources.Id.tv_cal_unit);
    }

    private void refreshOutput() {
        // Calls updateOutput with null, as SelectInput does on a radio change. NumberInput's
        // watcher passes the edited field instead.
        activity.updateOutput(null);
    }

    private final KeyboardView.OnKeyboardActionListener keyListener =
            new KeyboardView.OnKeyboardActionListener() {

                // codes 1 and 2 pick a unit, 3 moves to the next input, 4 to the previous one
                @Override public void onKey(int primaryCode, int[] keyCodes) {
                    Editable editable = currentInput.getText();
                    int start = currentInput.getSelectionStart();

                    switch (primaryCode) {
                        case Keyboard.KEYCODE_DELETE:
                            // Deletes the one character before the cursor. With the cursor at the
                            // start, or with empty text, nothing changes.
                            if (editable != null && editable.length() > 0) {
                                if (start != 0)
                                    editable.delete(start - 1, start);
                            }
                            break;
                        case 1:
                            NumberInput input = (NumberInput) currentInput.getTag();
                            // The label text set here is what FormulaCalculator later uses to look
                            // up the conversion factor.
                            getUnitView().setText((String) input.getUnits().keySet().toArray()[0]);
                            refreshOutput();
                            break;
                        case 2:
                            input = (NumberInput) currentInput.getTag();
                            getUnitView().setText((String) input.getUnits().keySet().toArray()[1]);
                            refreshOutput();
                            break;
                        case 3:
                            // If a next row exists and has a number field, focus moves there and
                            // the case breaks early. Otherwise, on the last row or before a select
                            // row, control reaches the lines that hide the keyboard and clear
                            // focus.
                            int inputIndex = inputViews.indexOf(currentInput.getParent().getParent().getParent());
                            if (inputIndex < inputViews.size() - 1) {
                                View v = inputViews.get(inputIndex + 1);
                                EditText nextInput = (EditText) v.findViewById(DrugResources.Id.et_cal_input_value);
                                if (nextInput != null) {
                                    currentInput = nextInput;
                                    currentInput.requestFocus();
                                    updateKeyboard();
                                    break;
                                }
                            }
                            keyboardView.setVisibility(View.GONE);
                            currentInput.clearFocus();
                            break;
                        case 4:
                            // Moving back stops at the first row, or when the previous row is a
                            // select row. The keyboard stays visible in both cases.
                            inputIndex = inputViews.indexOf(currentInput.getParent().getParent().getParent());
                            if (inputIndex > 0) {
                                View v = inputViews.get(inputIndex - 1);
                                EditText prevInput = (EditText) v.findViewById(DrugResources.Id.et_cal_input_value);
                                if (prevInput != null) {
                                    currentInput = prevInput;
                                    currentInput.requestFocus();
                                    updateKeyboard();
                                    break;
                                }
                            }
                            break;
                        default:
                            // Any other code is taken as a character value and inserted at the
                            // cursor; a key whose code is the value of '7' inserts "7".
                            char code = (char) primaryCode;
                            editable.insert(start, Character.toString(code));
                            break;
                    }

                }

                @Override public void onPress(int primaryCode) {
                    // Key previews are turned off while delete, next and previous are held.
                    // onRelease turns them back on for every key.
                    if (primaryCode == Keyboard.KEYCODE_DELETE
                            || primaryCode == 3
                            || primaryCode == 4) {
                        keyboardView.setPreviewEnabled(false);
                    }
                }

                @Override public void onRelease(int primaryCode) {
                    keyboardView.setPreviewEnabled(true);
                }

                @Override public void onText(CharSequence text) {}


                @Override public void swipeLeft() {}

                @Override public void swipeRight() {}

                @Override public void swipeDown() {}

                @Override public void swipeUp() {}
            };
}
