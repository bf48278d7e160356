/*
 * Wraps a list of DrugInteractionResultItem entries. toString prints them through each item's own
 * toString.
 */
package cn.sylatec.medicinehelper.common.model;

import java.util.ArrayList;

public class DrugInteractionActionResult {

    public ArrayList<DrugInteractionResultItem> items;

    @Override
    public String toString() {
        return "DrugInteractionActionResult{" +
                "items=" + items +
                '}';
    }
}
