package cn.sylatec.medicinehelper.drug.biz.calculate.input;

import android.view.View;

import com.b.a.g;

import cn.sylatec.medicinehelper.drug.biz.calculate.CalculateActivity;

public class CalculateInput {

    private String key;

    private String title;


    /**
     * Picks the subclass from the entry's "type". Any other type returns null, so callers must
     * handle a null input.
     */
    public static CalculateInput create(String key, g obj, CalculateActivity activity) {
        switch (obj.a("type").toString()) {
            case "number":
                return new NumberInput(key, obj, activity);
            case "functionSegmented":
                return new SelectInput(key, obj, activity);
        }
        return null;
    }


    CalculateInput(String key, g child) {
        this.key = key;
        this.title = child.a("title").toString();
    }

    public String getTitle() {
        return title;
    }

    public String getKey() {
        return key;
    }

    /**
     * The base class has no view. Subclasses supply the row.
     */
    public View createView() {
        return null;
    }
}
