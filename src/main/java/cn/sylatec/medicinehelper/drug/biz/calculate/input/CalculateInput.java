/*
 * Base type for one calculator input row built from a property-list dictionary. The static factory
 * returns a NumberInput for type "number", a SelectInput for "functionSegmented", and null for any
 * other type. The base keeps only the key and the title. Subclasses override createView to build
 * the row.
 */
package cn.sylatec.medicinehelper.drug.biz.calculate.input;

import android.view.View;

import com.dd.plist.NSDictionary;

import cn.sylatec.medicinehelper.drug.biz.calculate.CalculateActivity;

public class CalculateInput {

    private String key;

    private String title;


    public static CalculateInput create(String key, NSDictionary obj, CalculateActivity activity) {
        switch (obj.objectForKey("type").toString()) {
            case "number":
                return new NumberInput(key, obj, activity);
            case "functionSegmented":
                return new SelectInput(key, obj, activity);
        }
        return null;
    }


    CalculateInput(String key, NSDictionary child) {
        this.key = key;
        this.title = child.objectForKey("title").toString();
    }

    public String getTitle() {
        return title;
    }

    public String getKey() {
        return key;
    }

    public View createView() {
        return null;
    }
}
