/*
 * Subject list response: a success flag and the Subject entries.
 */
package cn.sylatec.medicinehelper.model;

import java.util.ArrayList;

/**
 * 科室列表接口
 */
public class SubjectResponse {

    public boolean success;
    public ArrayList<Subject> data;

}
