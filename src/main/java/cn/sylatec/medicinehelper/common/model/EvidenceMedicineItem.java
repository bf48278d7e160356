/*
 * Names an item by cnName and a numeric id, with an optional postLabelId.
 */
package cn.sylatec.medicinehelper.common.model;

public class EvidenceMedicineItem {
    public String cnName;
    public long id;
    public int postLabelId;

    public EvidenceMedicineItem() {
    }

    /**
     * This overload leaves postLabelId at 0.
     */
    public EvidenceMedicineItem(String name, long id) {
        this.cnName = name;
        this.id = id;
    }

    public EvidenceMedicineItem(String name, long id, int postLabelId) {
        this.cnName = name;
        this.id = id;
        this.postLabelId = postLabelId;
    }
}
