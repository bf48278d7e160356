/*
 * A choice row read from a dictionary with parallel itemsKey and itemsName arrays, shown as a
 * radio group of up to four buttons. Each button's tag is its item key and its text is the item
 * name. FormulaCalculator joins the checked tags to find the expression, so the keys must match
 * the formula's functions entries. Any change of choice asks the activity to recompute its output.
 */
package cn.sylatec.medicinehelper.drug.biz.calculate.input;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import cn.sylatec.medicinehelper.drug.DrugResources;
import cn.sylatec.medicinehelper.drug.biz.calculate.CalculateActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

class SelectInput extends CalculateInput {

    /**
     * Item key to display name, in plist order. That order decides which button each item lands
     * on.
     */
    private HashMap<String, String> items;

    private LayoutInflater inflater;

    private CalculateActivity activity;

    SelectInput(String key, NSDictionary child, CalculateActivity activity) {
        super(key, child);
        NSArray dk = (NSArray) child.objectForKey("itemsKey");
        NSArray dn = (NSArray) child.objectForKey("itemsName");
        this.activity = activity;
        this.inflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        initItems(dk, dn);
    }

    private HashMap<String, String> getItems() {
        return items;
    }

    private void initItems(NSArray keys, NSArray names) {
        this.items = new LinkedHashMap<>();
        // Pairs keys and names by index. A repeated key keeps its first position and its last
        // name, leaving fewer distinct items for the buttons.
        for (int i = 0; i < keys.count(); i++) {
            String key = keys.objectAtIndex(i).toString();
            String value = names.objectAtIndex(i).toString();
            items.put(key, value);
        }
    }

    @Override public View createView() {

        RelativeLayout view = (RelativeLayout) inflater.inflate(DrugResources.Layout.layout_cal_select_item, null);

        TextView label = (TextView) view.findViewById(DrugResources.Id.calculate_input_select_label);
        label.setText(getTitle());

        RadioGroup group = (RadioGroup) view.findViewById(DrugResources.Id.calculate_input_select_radiogroup);
        group.setTag(this);
        group.setOnCheckedChangeListener(checkListener);

        RadioButton radio1 = (RadioButton) view.findViewById(DrugResources.Id.calculate_input_select_radiobt1);
        RadioButton radio2 = (RadioButton) view.findViewById(DrugResources.Id.calculate_input_select_radiobt2);
        RadioButton radio3 = (RadioButton) view.findViewById(DrugResources.Id.calculate_input_select_radiobt3);
        RadioButton radio4 = (RadioButton) view.findViewById(DrugResources.Id.calculate_input_select_radiobt4);
        HashMap<String, String> items = getItems();
        // At least two items are needed, because the first two buttons are always filled. The
        // third and fourth buttons are made visible only when there are three or four items, and
        // items beyond the fourth are not shown.
        String key = (String) items.keySet().toArray()[0];
        radio1.setTag(key);
        radio1.setText(items.get(key));
        key = (String) items.keySet().toArray()[1];
        radio2.setTag(key);
        radio2.setText(items.get(key));
        if (items.size() > 2) {
            key = (String) items.keySet().toArray()[2];
            radio3.setTag(key);
            radio3.setText(items.get(key));
            radio3.setVisibility(View.VISIBLE);
        }
        if (items.size() > 3) {
            key = (String) items.keySet().toArray()[3];
            radio4.setTag(key);
            radio4.setText(items.get(key));
            radio4.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * On any change it calls updateOutput with null. The call is skipped when the activity's input
     * view list is null or empty.
     */
    private final RadioGroup.OnCheckedChangeListener checkListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            ArrayList<View> inputViews = activity.getInputViews();
            if (inputViews != null && inputViews.size() > 0) {
                activity.updateOutput(null);
            }
        }
    };
}
