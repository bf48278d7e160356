/*
 * Subject entry with an id, a name, a parent id and a focus selection flag.
 */
package cn.sylatec.medicinehelper.model;

public class Subject {
    public int id;
    public String name;
    public int parent;
    /**
     * 0 未选中， 1 选中
     */
    public int focusStatus;
}
