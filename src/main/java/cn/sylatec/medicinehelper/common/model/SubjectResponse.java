/*
 * Pairs a success flag with the list of Subject entries, each carrying its id, name, parent and
 * focusStatus.
 */
package cn.sylatec.medicinehelper.common.model;

import java.util.ArrayList;

/**
 * FileName: SubjectResponse
 * Profile: 关注科室请求响应实体类
 */

public class SubjectResponse {

    public boolean success;
    public ArrayList<Subject> data;

}
