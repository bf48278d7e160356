/*
 * Holds the list of interaction result items; its toString prints each item through that item's
 * own toString.
 */
package cn.sylatec.medicinehelper.model;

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
