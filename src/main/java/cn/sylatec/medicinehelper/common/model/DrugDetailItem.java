/*
 * Holds one labelled detail entry of a drug, a Chinese and an English heading plus its text value.
 * toString prints all four fields for logging.
 */
package cn.sylatec.medicinehelper.common.model;

public class DrugDetailItem {

    public int id;
    public String cnName;
    public String engName;
    public String value;

    @Override
    public String toString() {
        return "DrugDetailItem{" +
                "id=" + id +
                ", cnName='" + cnName + '\'' +
                ", engName='" + engName + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
