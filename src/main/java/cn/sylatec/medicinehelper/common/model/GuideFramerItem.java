/*
 * Holds one entry with an id, a name and a count. toString prints all three for logging.
 */
package cn.sylatec.medicinehelper.common.model;

/**
 * 各个框的子项
 */
public class GuideFramerItem {

    public int id;
    public String name;
    public int count;

    @Override
    public String toString() {
        return "GuideFramerItem{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", count=" + count +
                '}';
    }
}
