/*
 * Holds a task's state, progress, title, detail and URL, plus three int constants NONE, CREATED
 * and UPDATED valued 1 to 3.
 */
package cn.sylatec.medicinehelper.common.model;

public class ResumeState {
    public static final int NONE = 1;
    public static final int CREATED = 2;
    public static final int UPDATED = 3;
    public boolean taskState;
    public int taskProcess;
    public String title;
    public String detail;
    public String url;
}
