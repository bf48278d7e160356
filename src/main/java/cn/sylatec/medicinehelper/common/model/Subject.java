package cn.sylatec.medicinehelper.common.model;

/**
 * FileName: Subject
 * Profile: 关注科室实体类
 */

public class Subject {
    public int id;
    public String name;
    /**
     * parent and focusStatus are plain ints that read 0 when unset.
     */
    public int parent;
    public int focusStatus;

}
